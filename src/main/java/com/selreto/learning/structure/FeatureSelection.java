package com.selreto.learning.structure;

import com.selreto.DefaultCancellation;
import com.selreto.Network;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Feature selection is used to select variables that may have a significant
 * non-linear statistical relationship with a specified target variable.
 * Note that the term "feature" can have different meaning depending on the context.
 *
 */
public final class FeatureSelection {

    private FeatureSelection(){
    }

    /**
     * Feature selection is used to select variables that may have a significant
     * non-linear statistical relationship with a specified target variable.
     * Note that the term "feature" can have different meaning depending on the context.
     *
     * @param variables The list of candidate features that we test against the target.
     * @param evidenceReaderCommand The reader command used to read the data.
     * @param target The target variable.
     * @param options The test options.
     */
    public static FeatureSelectionOutput detect(List<Variable> variables,EvidenceReaderCommand evidenceReaderCommand,Variable target,FeatureSelectionOptions options){
        if(variables==null){
            throw new NullPointerException("variables");
        }
        if(evidenceReaderCommand==null){
            throw new NullPointerException("evidenceReaderCommand");
        }
        if(options==null){
            throw new NullPointerException("options");
        }
        if(target==null){
            throw new UnsupportedOperationException("A null target is not currently supported");
        }

        if(variables.size()==0){
            throw new IllegalArgumentException("Zero variables detected");
        }

        TestBatch testBatch= new TestBatch();

        Network network=null;
        if(target!=null){
            network=resolveNetwork(target, network);
        }

        for(Variable v : variables){
            if(v==target){
                if(v.getNode().getTemporalType() != TemporalType.TEMPORAL){
                    throw new IllegalArgumentException("Target cannot also be in variables, unless it is a temporal variable");
                }
            }

            // Check that all variables belong to the same network
            network=resolveNetwork(v, network);

            TimedVariable y=new TimedVariable(target, target.getNode().getTemporalType() == TemporalType.TEMPORAL ? 0 : null);

            if(v.getNode().getTemporalType() == TemporalType.TEMPORAL){
                if(target!=v){
                    throw new UnsupportedOperationException("Cross correlation not yet supported.");
                }

                if(target!=v){
                    throw new IllegalStateException();
                }

                for (int i = 1; i <=options.getMaximumTemporalOrder(); ++i) {
                    // condition on all lower lags of the variable
                    java.util.List<TimedVariable> conditioningSet=new ArrayList<TimedVariable>();
                    for(int j=1; j<i;++j){
                        conditioningSet.add(new TimedVariable(v, -j));
                    }
                    IndependenceStatement test=new IndependenceStatement(
                            new TimedVariable(v,-i),
                            y,
                            conditioningSet
                    );

                    testBatch.add(test);

                }
            } else {
                testBatch.add(new IndependenceStatement(new TimedVariable(v), y));
            }

        }

        IndependenceOptions cOptions=new IndependenceOptions();
        cOptions.setMutualInformation(options.getMutualInformation());

        FeatureSelectionTest[] results=new FeatureSelectionTest[testBatch.size()];

        NetworkLearningContext context=new NetworkLearningContext(network);
        {
            LearningContext learningContext=new LearningContext();
            learningContext.initialize();

            IndependenceResult[] tests= context.search(testBatch, evidenceReaderCommand, cOptions, learningContext, new DefaultCancellation());

            for(int i=0; i < tests.length; ++i){
                IndependenceResult test=tests[i];
                IndependenceStatement testStatement=test.getStatement();

                int candidateIndex= testBatch.indexOf(testStatement);

                if(testStatement.getX().getTime()!=null && testStatement.getX().getTime().intValue()!=0){
                    throw new IllegalStateException();
                }
                results[candidateIndex]=new FeatureSelectionTest(
                        testStatement.getX().getVariable(),
                        testStatement.getY().getVariable(),
                        testStatement.getY().getTime(),
                        test.getPValue()!=null ? 1.0 - test.getPValue() : null,
                        test.getMutualInformation()!=null ? test.getMutualInformation() : null
                );

            }
        }


        return new FeatureSelectionOutput(Arrays.asList(results));
    }


    private static Network resolveNetwork(Variable variable, Network network){
        if(variable==null){
            throw new IllegalArgumentException("Variables cannot be null");
        }
        if(variable.getNode()==null){
            throw new IllegalArgumentException("Variables must belong to nodes");
        }
        if(variable.getNode().getTemporalType() != TemporalType.CONTEMPORAL){
            throw new UnsupportedOperationException("Only non temporal nodes are currently supported");
        }
        if(variable.getNode().getNetwork()==null){
            throw new IllegalArgumentException("Variables must belong to a network");
        }
        if(network ==null){
            network=variable.getNode().getNetwork();
        } else {
            if(variable.getNode().getNetwork() != network){
                throw new IllegalArgumentException("Variables must belong to the same network");
            }
        }
        return network;
    }

}
