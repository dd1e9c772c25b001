/*
 * Learns a tree-shaped structure for the given nodes. It hands the data reader, the nodes and the
 * Chow-Liu options to StructureLearner.learnLinks and collects each link reported through a
 * callback. Once the search returns, it adds those links to the network of the first node and
 * returns them as output. Options must be the Chow-Liu type, and a progress object, if set, gets
 * one message before the search starts.
 */
package com.selreto.learning.structure;

import com.selreto.Link;
import com.selreto.Node;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Chow-Liu structural learning algorithm, which builds a weighted spanning tree.
 * <p>
 * For usage details see {@link com.selreto.learning.structure.StructuralLearning}.
 *
 */
public final class ChowLiuStructuralLearning implements StructuralLearning {
    /**
     * See {@link com.selreto.learning.structure.StructuralLearning#learn} for overridden documentation.
     */
    @Override
    public StructuralLearningOutput learn(EvidenceReaderCommand readerCommand,List<Node> nodes,StructuralLearningOptions options) {
        if(readerCommand==null){
            throw new NullPointerException("readerCommand");
        }
        if(nodes==null){
            throw new NullPointerException("nodes");
        }
        if(options==null){
            throw new NullPointerException("options");
        }

        // For any other option type the instanceof test yields null, so one null check rejects
        // both null and mismatched options.
        ChowLiuStructuralLearningOptions learningOptions=options instanceof ChowLiuStructuralLearningOptions ? (ChowLiuStructuralLearningOptions)options : null;
        if(learningOptions==null){
            throw new IllegalArgumentException("options: "+String.format("options must be of type [%s].",ChowLiuStructuralLearningOptions.class.getName()));
        }

        // Every node is checked before any progress is reported or data is read, so one function
        // node stops the whole call early.
        for(Node node : nodes){
            if(Combinations.isFunctionNode(node, false)){
                throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
            }
        }

        List<LinkOutput> links=new ArrayList<LinkOutput>();

        {
            String message="Building weighted spanning tree";

            if(learningOptions.getProgress()!=null){
                learningOptions.getProgress().update(new ChowLiuStructuralLearningProgressInfo(message));
            }
        }

        // The root, link constraints, cancellation and batch size all come from the options, and
        // links arrive one at a time through accept rather than as a return value.
        StructureLearner.learnLinks(
                readerCommand,
                nodes,
                learningOptions.getRoot(),
                null,
                learningOptions.getLinkConstraints(),
                learningOptions.getCancellation(),
                learningOptions.getMaximumBatchSize(),
                null,
                new ResultCallback<Link>() {
                    @Override
                    public void accept(Link link) {
                        links.add(new ChowLiuLinkOutput(link));
                    }
                }
        );

        // The links are added only after learnLinks has finished, so the network is unchanged
        // while the search runs, and all of them go into the network of the first node in the
        // list.
        for(LinkOutput link : links){
            nodes.get(0).getNetwork().getLinks().add(link.getLink());
        }


        // The caller gets a read-only view of the same list that the callback filled.
        return new ChowLiuStructuralLearningOutput(links);

    }
}
