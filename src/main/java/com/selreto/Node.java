/*
 * Models one network node: its variables, links, groups, custom properties, layout bounds and the
 * distributions built over its own variables and its parents' variables. Every constructor runs
 * initCollections first, so each collection is bound to this node before the name is set.
 * createDistribution builds new distributions. It takes variable contexts from the incoming links
 * and the node's own variables and passes them to a table or conditional Gaussian factory. When a
 * state-collection edit ends, resetDistributions clears this node's distributions and the affected
 * orders of each child. setName also rekeys the node in its network's node collection.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Node implements Cloneable {
    /**
     * Starts at -1. copy resets it to -1 together with the network, so a copy is detached.
     */
    private int index = -1;
    private String name;
    private String description;
    private Network network;
    private NodeLinkCollection links;
    private NodeLinkCollection linksIn;
    private NodeLinkCollection linksOut;
    private NodeVariableCollection variables;
    private NodeDistributions distributions;
    private NodeDistributionOptions distributionOptions;
    private NodeGroupCollection groups;
    private Bounds bounds = new Bounds(0.0, 0.0, 0.0, 0.0);
    private CustomPropertyCollection customProperties;
    /**
     * Can change only while the node has no network; see setTemporalType.
     */
    private TemporalType temporalType = TemporalType.CONTEMPORAL;

    /**
     * Returns a detached copy. The shallow clone keeps name, description, bounds and temporal
     * type. It then gets fresh collections, its own copy of the options, a copy of every variable
     * and custom property, and the same group names. Links start empty.
     */
    public final Node copy() {
        Node node;
        try {
            node = (Node) this.clone();
        } catch (CloneNotSupportedException e) {
            // Node implements Cloneable, so the checked exception is only wrapped to keep copy
            // free of checked exceptions.
            throw new UnsupportedOperationException();
        }
        node.index = -1;
        node.network = null;

        // Replaces every collection reference the clone still shares with the original; without
        // this the copy would add its variables and properties into the original's collections.
        node.initCollections(null);

        // Overwrites the options made by initCollections with a copy of the original's settings,
        // rebound to the new node.
        node.distributionOptions = this.distributionOptions.copy();
        node.distributionOptions.setNode(node);

        node.getDistributions().reset();

        // variables here is the original's field, while node.getVariables() is the fresh
        // collection, so each original variable is copied across.
        for (Variable variable : variables){
            node.getVariables().add(variable.copy());
        }

        // The fresh collection from initCollections is expected to be empty; a non-empty one would
        // mix copies with other entries.
        if (node.customProperties.size() != 0) {
            throw new IllegalStateException();
        }
        for (CustomProperty customProperty : customProperties) {
            node.customProperties.add(customProperty.copy());
        }

        if (node.groups.size() != 0) {
            throw new IllegalStateException();
        }
        // Groups are plain name strings, so they are added as they are.
        for (String group : groups) {
            node.getGroups().add(group);
        }

        return node;
    }

    public Node() {
        initCollections(null);
    }

    /**
     * setName runs after initCollections because it reads the variables collection when the
     * node/variable name sync flag is on.
     */
    public Node(Variable variable) {
        initCollections(Arrays.asList(variable));
        setName(variable.getName());
    }

    public Node(String name, VariableValueType valueType, VariableKind kind) {
        initCollections(Arrays.asList(new Variable(name, valueType, kind)));
        setName(name);
    }

    public Node(String name, VariableValueType valueType) {
        initCollections(Arrays.asList(new Variable(name, valueType)));
        setName(name);
    }

    public Node(String name, int states) {
        // A negative state count is rejected before any collection exists; zero is allowed.
        if (states < 0) throw new IllegalArgumentException("states");
        initCollections(Arrays.asList(new Variable(name, states)));
        setName(name);
    }

    public Node(String name, String[] states) {
        if (states == null) throw new NullPointerException("states");
        initCollections(Arrays.asList(new Variable(name, states)));
        setName(name);
    }

    public Node(String name, State... states) {
        if (states == null) throw new NullPointerException("states");
        initCollections(Arrays.asList(new Variable(name, states)));
        setName(name);
    }

    public Node(String name, Variable... variables) {
        if (variables == null) throw new NullPointerException("variables");
        initCollections(Arrays.asList(variables));
        setName(name);
    }

    public Node(String name, List<Variable> variables) {
        if (variables == null) throw new NullPointerException("variables");
        initCollections(variables);
        setName(name);
    }

    public final CustomPropertyCollection getCustomProperties() {
        return customProperties;
    }

    public final NodeGroupCollection getGroups() {
        return groups;
    }

    public final TemporalType getTemporalType() {
        return temporalType;
    }

    public final void setTemporalType(TemporalType value) {
        // Setting the current value returns before the checks, so it succeeds even on a node in a
        // network or with function variables.
        if (value == this.temporalType) {
            return;
        }

        if (network != null)
            throw new IllegalStateException("TemporalType cannot be changed if a node belongs to a network.");

        for(Variable variable:variables){
            if(variable.getKind()==VariableKind.FUNCTION){
                throw new UnsupportedOperationException("Temporal function nodes not supported.");
            }
        }

        this.temporalType = value;
    }

    public final NodeDistributionOptions getDistributionOptions() {
        return this.distributionOptions;
    }

    public final Bounds getBounds() {
            return this.bounds;
    }

    public final void setBounds(Bounds value) {
        if (value == null)
                throw new NullPointerException();
        // Rejects null and any negative coordinate or size; zero width and height are accepted.
        // The given object is stored as it is.
        if (value.getX() < 0 || value.getY() < 0 || value.getHeight() < 0 || value.getWidth() < 0)
            throw new IllegalArgumentException("Value cannot be negative.");
        this.bounds = value;
    }

    public final String toString() {
        // Never returns null; an unnamed node prints as an empty string.
        return name == null ? "" : name;
    }

    /**
     * Builds every per-node collection bound to this node. variables may be null, as the empty
     * constructor and copy pass. distributions is assigned after variables, and the null check in
     * resetDistributions relies on that order.
     */
    private void initCollections(List<Variable> variables) {
        this.distributionOptions = new NodeDistributionOptions(this);
        this.links = new NodeLinkCollection(this, new ArrayList<Link>());
        this.linksIn = new NodeLinkCollection(this, new ArrayList<Link>());
        this.linksOut = new NodeLinkCollection(this, new ArrayList<Link>());
        this.variables = new NodeVariableCollection(this, variables);
        this.distributions = new NodeDistributions(this);
        this.groups = new NodeGroupCollection(this,null);
        this.customProperties =new CustomPropertyCollection(this);
    }

    /**
     * Runs on edits to a state collection. Once an edit ends, distributions are cleared before the
     * network is notified, so the notification never precedes the clearing. Without a network,
     * only the clearing happens.
     */
    final void notifyCollectionChange(StateCollection collection, int collectionIndex,
                                      State item, State oldItem, CollectionAction action, boolean endEdit) {
        if (endEdit)
            resetDistributions(false);

        if (network != null) {
            network.fireStatesCollectionChange(collection, collectionIndex, item, oldItem, action, endEdit);
        }
    }

    /**
     * Clears this node's distributions from order 0. For each outgoing link, it clears the child's
     * distributions starting at that link's temporal order. createDistribution includes a parent
     * only when the link's order is at most the distribution's order. So for a link of order 2,
     * the child's order 0 and 1 distributions never contain this node's variables, and clearing
     * starts at 2.
     */
    final void resetDistributions(boolean bypassNotifications) {
        if (distributions == null)
            return; // being constructed

        distributions.clearFromOrder(0, bypassNotifications);

        int count = linksOut.size();
        for (int n = 0; n < count; n++) {
            Link childLink;
            NodeDistributions childDistributions;
            {
                childLink = linksOut.get(n);
                childDistributions = childLink.getTo().getDistributions();
            }
            {
                childDistributions.clearFromOrder(childLink.getTemporalOrder(), bypassNotifications);
            }
        }
    }

    /**
     * These overloads funnel into newDistribution(key, kind, expression). They default to order 0
     * with no related node, PROBABILITY and no expression.
     */
    public final Distribution newDistribution(int temporalOrder) {
        return newDistribution(new NodeDistributionKey(temporalOrder,null));
    }

    public final Distribution newDistribution(NodeDistributionKey key) {
        return newDistribution(key, NodeDistributionKind.PROBABILITY);
    }

    public final Distribution newDistribution(NodeDistributionKind kind) {
        return newDistribution(NodeDistributionKey.getDefault(), kind);
    }

    public final Distribution newDistribution(NodeDistributionKey key, NodeDistributionKind kind) {
        return newDistribution(key, kind, null);
    }

    /**
     * Supplies the two factories createDistribution chooses between: a Table when no variable is
     * continuous, a CLGaussian otherwise. The unchecked cast holds because createDistribution
     * passes only lists of VariableContext.
     */
    public final Distribution newDistribution(NodeDistributionKey key, NodeDistributionKind kind, DistributionExpression expression) {

        return createDistribution(key, kind, expression,new CharPredicate(){
            public Object execute(Object contexts) {
                List<VariableContext> variableContexts =(List<VariableContext>)contexts;
                return new Table(variableContexts);
            }
        },
                new CharPredicate(){
            public Object execute(Object contexts) {
                List<VariableContext> variableContexts =(List<VariableContext>)contexts;
                return  new CLGaussian(variableContexts);
            }
        }
        );

    }

    /**
     * Builds a distribution for the key and kind without storing it. Checks run first: the order
     * must pass checkTemporalOrder, a single function variable has no distribution, and a related
     * node must share this node's network. A related node is also required exactly when the node
     * is noisy.
     */
    final Distribution createDistribution(NodeDistributionKey key,
                                                                      NodeDistributionKind kind,
                                                                      DistributionExpression expression,
                                                                      CharPredicate<List<VariableContext>, Table> tableFactory,
                                                                      CharPredicate<List<VariableContext>, CLGaussian> gaussianFactory)
     {
        this.distributions.checkTemporalOrder(key.getOrder());

        if (variables.size() == 1 && variables.get(0).getKind() == VariableKind.FUNCTION)
            throw new UnsupportedOperationException("Distributions are not applicable for function nodes.");

        if (key.getRelatedNode()!=null && network != key.getRelatedNode().getNetwork())
            throw new IllegalArgumentException(String.format("Related node [%s] does not belong to the same network.", key.getRelatedNode().getName()));

        // A noisy node holds one distribution per parent plus a leak keyed on the node itself.
        // Other nodes must leave the related node null.
        if (distributionOptions.getNoisyType() != NoisyType.NONE) {
            if (key.getRelatedNode()==null)
                throw new IllegalArgumentException("A noisy node is specified using multiple distributions.  One for each parent and a leak distribution.  Set the related node property to a parent, or set it to the current node to set the leak distribution.");
        } else {
            if (key.getRelatedNode()!=null)
                throw new IllegalArgumentException("The related node should only be used when setting distributions on a noisy node.");
        }

        if (expression != null) {
            TableExpression tableExpression;
            if(expression instanceof TableExpression)
                tableExpression = (TableExpression) expression;
            else
                tableExpression = null;
            if (tableExpression == null)
                throw new IllegalArgumentException("Expressions of type [" + expression + "] not supported.");

            // The expression path returns the computed table directly, so the noisy order limit
            // and default values below do not apply to it.
            return StridedPropagator.computeTable(getNetwork(), this, key, kind, tableExpression);
        } else {

            Distribution r;

            // Parent contexts are tails, except for EXPERIENCE where they are heads. Own variables
            // are added as heads in the parent and standard branches.
            HeadTail type = HeadTail.TAIL;
            if(kind == NodeDistributionKind.EXPERIENCE)
                type = HeadTail.HEAD;

            if (distributionOptions.getNoisyType() != NoisyType.NONE) {
                if (key.getOrder() > 0)
                    throw new UnsupportedOperationException("Temporal orders greater than 0 are not supported for noisy nodes.");

                // Leak: only this node's variables, and only for PROBABILITY; for EXPERIENCE or
                // FADING the context list stays empty. The result is returned with no default
                // values set.
                if (key.getRelatedNode()==this) {
                    // leak tail distribution
                    boolean any_continuous = false;
                    List<VariableContext> variableContexts = new ArrayList();
                    if(kind == NodeDistributionKind.PROBABILITY) {
                        for(Variable v:variables){
                            if(v.getValueType()==VariableValueType.CONTINUOUS)
                                any_continuous=true;
                            variableContexts.add(new VariableContext(v));}
                    }

                    if(any_continuous )
                        r = gaussianFactory.execute(variableContexts);
                    else
                        r = tableFactory.execute(variableContexts);

                    return r;

                } else {

                    // parent distribution
                    boolean any_continuous = false;
                    // The related parent's variables come first. For PROBABILITY, this node's
                    // variables follow as heads, so EXPERIENCE and FADING distributions span the
                    // parent's variables alone.
                    List<VariableContext> variableContexts = new ArrayList();

                    {
                        for(Variable v:key.getRelatedNode().getVariables()){
                            if(v.getValueType()==VariableValueType.CONTINUOUS)
                                any_continuous=true;
                            variableContexts.add(new VariableContext(v,type));}
                    }

                    if (kind == NodeDistributionKind.PROBABILITY) {

                        for(Variable v:variables){
                            if (v.getValueType() == VariableValueType.CONTINUOUS) {
                                any_continuous = true;
                            }
                            variableContexts.add(new VariableContext(v, HeadTail.HEAD));
                        }
                    }

                    {
                        if(any_continuous)
                            r= gaussianFactory.execute(variableContexts);
                        else
                            r= tableFactory.execute(variableContexts);
                    }

                    // Unlike the leak, a parent distribution gets defaults. A Gaussian here is
                    // accepted for any kind and becomes uniform if it has no head. A table gets
                    // noisy defaults for PROBABILITY, zeros for EXPERIENCE and ones for FADING.
                    if (r != null) {
                        // need to set the default value

                        if (r instanceof CLGaussian) {
                            setUniformIfNoHead((CLGaussian) r);
                        } else {
                            if (kind == NodeDistributionKind.PROBABILITY) {
                                CovarianceWriter.setNoisyDefaults(r.getTable(), this, variableContexts);
                            }
                            if (kind == NodeDistributionKind.EXPERIENCE) {
                                r.getTable().setAll(0);
                            } else if (kind == NodeDistributionKind.FADING) {
                                r.getTable().setAll(1.0);
                            }

                        }
                    }
                    return r;
                }
            } else {
                // Each incoming link whose temporal order is at most the requested order adds all
                // its parent's variables, time-shifted back by that link's order. For order 1,
                // links of order 0 and 1 contribute and a link of order 2 is skipped. An INITIAL
                // parent contributes only to order 0.
                int order = key.getOrder();
                int count = linksIn.size();
                boolean any_continuous = false;
                List<VariableContext> variableContexts = new ArrayList();

                for (int n = 0; n < count; n++) {
                    Link link = linksIn.get(n);
                    if (link.getTemporalOrder() > order)
                        continue;
                    Node parent = link.getFrom();

                    if (parent.getTemporalType() == TemporalType.INITIAL && order != 0)
                        continue;
                    NodeVariableCollection parentVariables = parent.getVariables();
                    int variablesCount = parentVariables.size();
                    for (int variableIndex = 0; variableIndex < variablesCount; variableIndex++) {
                        Variable parentVariable = parentVariables.get(variableIndex);
                        if (parentVariable.getValueType() == VariableValueType.CONTINUOUS)
                            any_continuous = true;
                        Integer time = NetworkUtils.getTemporalTime(parentVariable, -link.getTemporalOrder());
                        variableContexts.add(new VariableContext(parentVariable, time, type ));
                    }
                }

                if (kind == NodeDistributionKind.PROBABILITY) {

                    int variablesCount = variables.size();
                    for (int n = 0; n < variablesCount; n++) {
                        Variable variable = variables.get(n);
                        Integer time = NetworkUtils.getDefaultTime(variable);
                        if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                            any_continuous = true;
                        }
                        variableContexts.add(new VariableContext(variable, time, HeadTail.HEAD));
                    }
                }

                if (any_continuous) {

                    // Continuous variables are allowed only for PROBABILITY here, so an EXPERIENCE
                    // or FADING request with any continuous parent fails.
                    if (kind != NodeDistributionKind.PROBABILITY)
                        throw new UnsupportedOperationException(String.format("The kind requested [%s] is not currently supported for distributions with continuous variables.", kind));

                    CLGaussian result = gaussianFactory.execute(variableContexts);

                    // For PROBABILITY the node's own variables are heads, so the uniform fill
                    // happens only when the node has no variables.
                    setUniformIfNoHead(result);

                    r = result;
                } else {
                    Table result = tableFactory.execute(variableContexts);
                    if (result != null) {

                        // PROBABILITY tables keep the factory's initial values. Experience counts
                        // start at zero and fading factors at one.
                        if (kind == NodeDistributionKind.EXPERIENCE) {
                                result.setAll(0);

                            } else if (kind == NodeDistributionKind.FADING) {
                                result.setAll(1);
                            }
                    }

                    r = result;
                }

                return r;
            }
        }
    }

    /**
     * Fills every entry with 1 when no variable context is a head. A null input is ignored,
     * matching the null checks on factory results.
     */
    private static void setUniformIfNoHead(CLGaussian result) {
        if (result == null)
            return;
        boolean foundHead = false;
        VariableContextCollection sorted = result.getTable().getSortedVariables();
        for (int n = 0; n < sorted.size(); n++) {
            if (sorted.get(n).isHead()) {
                foundHead = true;
                break;
            }
        }

        if (!foundHead)
            result.getTable().setAll(1);
        // uniform
    }

    public final Distribution newDistribution() {
        return newDistribution(0);
    }

    public final Distribution getDistribution() {
        // Noisy nodes hold per-parent distributions rather than a single one, so only the order 0
        // distribution of a standard node is returned.
        if (distributionOptions.getNoisyType() != NoisyType.NONE) {
            throw new UnsupportedOperationException("Getting or setting the full distribution for a noisy node is not supported, except via a query. It may be that the current operation, such as inference, does not support noisy nodes.");
        }
        return distributions.get(0);
    }

    public final void setDistribution(Distribution value) {
        if (distributionOptions.getNoisyType() != NoisyType.NONE) {
            throw new UnsupportedOperationException("Getting or setting the full distribution for a noisy node is not supported, except via a query. It may be that the current operation, such as inference, does not support noisy nodes.");
        }

        // Assigning the instance already stored is a no-op, so the distributions collection sees
        // no change.
        if (distributions.get(0) == value) {
            return;
        }

        distributions.set(new NodeDistributionKey(0,null), value);
    }

    public final NodeDistributions getDistributions() {
        return distributions;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String value) {
        // Null and equal names return early. If the sync flag is on and the node's only variable
        // carries the current node name, that variable is renamed as well. Both names are checked
        // against the network before anything changes, so a rejected name leaves node, variable
        // and network keys untouched.
        if (name == null) {
                if (value == null) {
                    return;
                }
            } else if (name.equals(value)) {
                return;
            }

            boolean syncVariableName = false;
            if (Network.getSyncNodeVariableName() && variables.size() == 1)
                syncVariableName = (variables.get(0).getName() == null ? name == null : variables.get(0).getName().equals(name));

            if (network != null) {
                network.getNodes().checkNameAvailable(value);
                if (syncVariableName)
                    network.getVariables().checkNameAvailable(value);
            }

            if (network != null) {
                // Rekeying needs the old name, so it must run before the field is overwritten.
                network.getNodes().rekeyNode(this, this.name, value);
            }
            this.name = value;
            if (syncVariableName)
                variables.get(0).setName(value);
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String value){
        if (this.description == null) {
                if (value == null) {
                    return;
                }
            } else if (this.description.equals(value)) {
                return;
            }
        this.description = value;
    }

    public final Network getNetwork() {
        return this.network;
    }

    /**
     * Only stores the reference; nothing is added to the network's collections here.
     */
    final void setNetwork(Network value) {
        this.network = value;
    }

    public final NodeLinkCollection getLinks() {
        return this.links;
    }

    public final NodeVariableCollection getVariables() {
        return this.variables;
    }

    final public NodeLinkCollection getLinksIn() {
        return this.linksIn;
    }

    public final NodeLinkCollection getLinksOut() {
        return this.linksOut;
    }

    public final int getIndex() {
        return this.index;
    }

    final void setIndex(int value) {
        this.index = value;
    }
}
