/*
 * Holds a graph of nodes, links and variables, and owns the collections that change it. Those
 * collections report each change through the package-private fire methods. For node and link
 * changes these first clear the cached DAG and tree results, and all of them then notify weakly
 * held monitors, ignoring any exception a monitor throws. copy builds an independent graph in
 * three passes: nodes first, then links matched by node index, then distributions translated
 * through a map between the two graphs' variables. load resets the graph before parsing XML, save
 * writes it, and a static trial timer limits use when no license is valid.
 */
package com.selreto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
* Represents a network of nodes and links.
*/
public final class Network implements Cloneable {
    
    /**
     * Static, so this one flag is shared by every network in the process.
     */
    private static boolean syncNodeVariableName;
    /**
     * Captured once when the class is initialised, so the trial window runs from first use of the
     * class, not from when a particular network is created.
     */
    private static final Date startTime = new Date();
    
    /**
    * Validates that the current license is valid or that the current trial session has not expired.
    */
    public static void validateTrialSession() {
        if (License.getIsValid())
        {
            // all good
            return;
        }
        // Elapsed milliseconds since class initialisation. For example, 7,260,000 ms gives 7,260
        // seconds, which is 121 minutes, and throws. Exactly 120 minutes still passes because the
        // test is strictly greater than.
        long diff = new Date().getTime() - startTime.getTime();
        
        double elapsedSeconds = diff / 1000.0;
        double elapsedMinutes = elapsedSeconds / 60.0;
        
        if (elapsedMinutes > 120)
        {
            throw new IllegalStateException("This trial session has expired." + System.getProperty("line.separator") + "Each trial session is limited to 120" + " minutes.");
        }
    }
    
    private String name;
    private String description;
    
    private boolean internal = false;
    
    private NetworkNodeCollection nodes;
    private NetworkLinkCollection links;
    private NetworkVariableCollection variables;
    
    /**
     * Keys are weak references, so a monitor with no other references can be collected, and its
     * dead entry is pruned later. Values are unused placeholders. A ConcurrentHashMap is used so
     * entries can be removed while the map is being iterated, which every pruning loop below does.
     */
    private ConcurrentHashMap<WeakReference<NetworkMonitor>, Object> monitors = new ConcurrentHashMap<WeakReference<NetworkMonitor>, Object>();
    
    /**
     * Three states: null means stale and is recomputed on the next isDag call. It starts as true
     * because an empty network has no cycles. Node and link changes and load reset it to null.
     */
    private Boolean dagCache = true;
    
    /**
     * Cache for isTree that follows the same null-means-stale rule and is cleared by the same
     * events as dagCache.
     */
    private Boolean treeCache = true;
    
    private CustomPropertyCollection customProperties;
    
    public CustomPropertyCollection getCustomProperties() {
        return customProperties;
    }
    
    private NetworkNodeGroupCollection nodeGroups;
    
    public NetworkNodeGroupCollection getNodeGroups() {
        return nodeGroups;
    }
    
    /**
    * Gets an advanced flag which specifies whether node variable names are synchronized with the node name.
    */
    public static boolean getSyncNodeVariableName() {
        return syncNodeVariableName;
    }
    /**
    * Sets an advanced flag which specifies whether node variable names are synchronized with the node name.
    */
    public static void setSyncNodeVariableName(boolean value) {
        syncNodeVariableName = value;
    }
    
    /**
     * Object.clone gives a shallow copy that shares name, description, the internal flag and both
     * caches, so every collection field is replaced before anything is added. Nodes must be copied
     * before links because links are resolved to clone nodes by index. Distributions are copied
     * last, once every clone node and link exists, because their keys may refer to other clone
     * nodes.
     */
    public Network copy()
    {
        Network clone;
        try {
            clone = (Network)clone();
        } catch (CloneNotSupportedException e)
        {
            // Should not happen as this class supports clone
            throw new UnsupportedOperationException();
        }
        // A fresh map means monitors registered on the source are never notified by the copy.
        clone.monitors =  new ConcurrentHashMap<WeakReference<NetworkMonitor>, Object>();
        clone.nodes = new NetworkNodeCollection(clone);
        clone.links = new NetworkLinkCollection(clone);
        clone.variables = new NetworkVariableCollection(clone);
        clone.customProperties  =  new CustomPropertyCollection(clone);
        clone.nodeGroups  =  new NetworkNodeGroupCollection(clone);
        
        for (CustomProperty customProperty : customProperties) {
            CustomProperty customPropertyClone = customProperty.copy();
            clone.customProperties.add(customPropertyClone);
        }
        for (NodeGroup nodeGroup : nodeGroups) {
            NodeGroup nodeGroupClone = nodeGroup.copy();
            clone.nodeGroups.add(nodeGroupClone);
        }
        
        // Sized from the network-wide variable count, since every variable of every node is
        // entered here, in both directions.
        Map<Variable, Variable> cloneVariableLookup = new HashMap<Variable, Variable>(variables.size());
        
        for (Node node : nodes)
        {
            final Node nodeClone = node.copy();
            clone.getNodes().add(nodeClone);
            
            for (int index = 0; index < node.getVariables().size(); ++index)
            {
                // Pairs source and clone variables by position, so it relies on a node copy
                // listing its variables in the same order. Both directions are stored, so a
                // variable from either graph can be translated.
                cloneVariableLookup.put(node.getVariables().get(index), nodeClone.getVariables().get(index));
                cloneVariableLookup.put(nodeClone.getVariables().get(index), node.getVariables().get(index));
            }
        }
        
        for (Link link : links)
        {
            // Each clone node was added in the same order as its source node, so equal indices
            // identify matching endpoints. The temporal order is carried over unchanged.
            final Link linkClone = link.copy(clone.getNodes().get(link.getFrom().getIndex()), clone.getNodes().get(link.getTo().getIndex()), link.getTemporalOrder());
            clone.getLinks().add(linkClone);
        }
        
        for (Node node : nodes)
        {
            // Same index-based match as for links: the clone node sits at the source node's index.
            final Node nodeClone = clone.getNodes().get(node.getIndex());
            
            for (Map.Entry<NodeDistributionKey, Distribution> distributionEntry : node.getDistributions().entrySet())
            {
                NodeDistributionKey sourceKey = distributionEntry.getKey();
                // A key that names another node is rebuilt to point at the clone node with the
                // same index. A key with no related node keeps null.
                NodeDistributionKey cloneKey = new NodeDistributionKey(sourceKey.getOrder(), (sourceKey.getRelatedNode() == null) ? null : clone.nodes.get(sourceKey.getRelatedNode().getIndex()));
                
                // Each of the three kinds is copied separately under the same key. A kind with no
                // source distribution is skipped inside copyDistribution.
                copyDistribution(node, nodeClone, sourceKey, cloneKey, NodeDistributionKind.PROBABILITY, cloneVariableLookup);
                
                copyDistribution(node, nodeClone, sourceKey, cloneKey, NodeDistributionKind.EXPERIENCE, cloneVariableLookup);
                
                copyDistribution(node, nodeClone, sourceKey, cloneKey, NodeDistributionKind.FADING, cloneVariableLookup);
            }
            
        }
        
        return clone;
    }
    
    /**
    * Gets whether this network is flagged as internal.
    */
    public boolean getIsInternal() {
        return internal;
    }
    /**
    * Sets whether this network is flagged as internal.
    */
    public void setIsInternal(boolean value) {
        internal = value;
    }
    
    /**
     * Stops first when the target collection refuses updates for the key. After that a null source
     * leaves the target slot untouched. Otherwise a new distribution is created for the target
     * node, its contents are copied with variables translated through the lookup, and it is stored
     * under the target key and kind.
     */
    private static void copyDistribution(final Node nodeSource, final Node nodeTarget, NodeDistributionKey keySource, NodeDistributionKey keyTarget, NodeDistributionKind kind, Map<Variable, Variable> cloneVariableLookup)
    {
        final Distribution distributionSource = nodeSource.getDistributions().get(keySource, kind);
        
        if (!nodeTarget.getDistributions().canUpdate(keyTarget))
        {
            return;
        }
        
        if (distributionSource != null)
        {
            // copy if I can update
            Distribution target = nodeTarget.newDistribution(keyTarget, kind);
            
            NetworkUtils.copyDistribution(distributionSource, target, cloneVariableLookup);
            
            nodeTarget.getDistributions().set(keyTarget, kind, target);
        }
    }
    
    /**
    * Initializes a new instance of the Network class.
    */
    public Network() {
        // Delegates with a null name, so getName returns null until a name is set.
        this(null);
    }
    /**
    * Initializes a new instance of the Network class.
    * @param name The name of the network.
    */
    public Network(String name)
    {
        // Every collection is created with this network as its owner, which lets the collections
        // report changes back through the fire methods.
        this.name = name;
        nodes = new NetworkNodeCollection(this);
        links = new NetworkLinkCollection(this);
        variables = new NetworkVariableCollection(this);
        customProperties = new CustomPropertyCollection(this);
        nodeGroups = new NetworkNodeGroupCollection(this);
    }
    
    /**
    * Validates the network.
    * 
    * An exception will be thrown if the network is invalid.
    */
    public void validate(ValidationOptions options)
    {
        // Checks run in a fixed order and the first failure throws InvalidNetworkException. The
        // order is: each node has variables, distributions are non-null unless allowed or the node
        // is a function node, each variable has states, function variables have a function unless
        // allowed, and any function text parses. The acyclic check comes last.
        final int nodeCount =nodes.size();
        final int linkCount =links.size();
        
        // An empty network passes without any of the checks.
        if (nodeCount == 0 && linkCount == 0) {
            return;
        }
        
        for (int index1 = 0; index1 < nodeCount; index1++) {
            final Node node = nodes.get(index1);
            
            final NodeVariableCollection variables = node.getVariables();
            final int vc = variables.size();
            
            if (node.getVariables().size() == 0)
            {
                throw new InvalidNetworkException(String.format("Node [%s] has zero variables.", node.getName()));
            }
            
            // Function nodes are exempt from the null-distribution check below.
            final boolean functionNode = NetworkUtils.isFunctionNode(node, false);
            
            if (!options.getAllowNullDistributions() && !functionNode)
            {
                for (Distribution distribution : node.getDistributions().values())
                {
                    if (distribution == null)
                    {
                        throw new InvalidNetworkException(String.format("Node [%s] has a null distribution.", node.getName()));
                    }
                }
            }
            
            for (int index2 = 0; index2 < vc; index2++) {
                Variable variable = variables.get(index2);
                if (variable.getStates().size() == 0) {
                    throw new InvalidNetworkException(String.format("Node [%s] has no states defined for one or more variables.", node.getName()));
                }
                
                // Runs for every variable that has states, so validation also prepares each
                // variable's state lookup as a side effect.
                variable.prepareStateLookup();
                
                if (!options.getAllowNullFunctions() && variable.getKind() == VariableKind.FUNCTION && variable.getFunction() == null)
                {
                    throw new InvalidNetworkException(String.format("Variable [%s] has a null function.", variable.getName()));
                }
                
                if (variable.getFunction() != null)
                {
                    // The parsed result is discarded; only whether parsing completes matters here.
                    // This runs for any variable with a function, not only function-kind
                    // variables.
                    NetworkUtils.parseExpression(variable.getFunction().getText());
                }
            }
            
        }
        // Uses the cached result when no node or link has changed since it was last computed.
        if (!isDag())
        {
            throw new InvalidNetworkException("The network is not a Directed Acyclic Graph (DAG).");
        }
    }
    
    /**
    * Validates whether the network is a Directed Acyclic Graph (DAG).
    *
    * @return true if the network is a Directed Acyclic Graph, otherwise false.
    */
    public boolean isDag() {
        // Recomputed only after a node or link change, or a load, has cleared the cache.
        if (dagCache == null) {
            dagCache = Dag.isDag(this);
        }
        return dagCache;
    }
    
    /**
    * Validates whether the network is a Tree.
    *
    * @return true if the network is a Tree, otherwise false.
    */
    public boolean isTree()
    {
        if (treeCache == null)
        {
            // The result comes from NetworkUtils.isSchedulable over all nodes and is kept until
            // the next node or link change.
            treeCache = NetworkUtils.isSchedulable(nodes, nodes.size());
        }
        return treeCache;
    }
    
    /**
    * Adds a monitor which is notified of changes to the network.
    */
    public void addMonitor(final NetworkMonitor monitor)
    {
        // Entries whose monitor has been collected are pruned before adding, so dead references do
        // not pile up. Each WeakReference is a distinct key, so adding the same monitor twice
        // makes two entries and it is then notified twice.
        if (monitor == null) throw new NullPointerException("monitor");
        
        for (Map.Entry<WeakReference<NetworkMonitor>,Object> wr : monitors.entrySet())
        {
            NetworkMonitor d = wr.getKey().get();
            if (d == null)
            {
                monitors.remove(wr.getKey());
            }
        }
        
        monitors.put(new WeakReference<NetworkMonitor>(monitor), Boolean.TRUE);
    }
    
    /**
    * Removes a monitor previously added with addMonitor.
    */
    public void removeMonitor(final NetworkMonitor monitor)
    {
        if (monitor == null) {
            throw new NullPointerException("monitor");
        }
        
        // With no monitors there is nothing to remove or prune.
        if (monitors.size() == 0)
        {
            return;
        }
        
        // Removes every entry whose monitor is this same object (an identity test), and prunes
        // dead entries along the way. Removing a monitor that was never added does nothing.
        for (Map.Entry<WeakReference<NetworkMonitor>,Object> wr : monitors.entrySet())
        {
            NetworkMonitor d = wr.getKey().get();
            if (d == null)
            {
                monitors.remove(wr.getKey());
            } else {
                if (d == monitor)
                {
                    monitors.remove(wr.getKey());
                }
            }
        }
    }
    
    void fireLinkCollectionChange(final int index, final Link newItem, final Link oldItem, final CollectionAction action, final boolean endEdit) {
        // A link change can create or break a cycle or a tree, so both caches are cleared before
        // monitors hear about it. The link collection calls this twice per change: before the
        // change with endEdit false and after it with true.
        dagCache = null;
        treeCache = null;
        notifyMonitors(new Consumer<NetworkMonitor>() {
            @Override
            public void accept(final NetworkMonitor nm)
            {
                nm.linkCollectionChange(index, newItem, oldItem, action, endEdit);
            }
        });
    }
    
    private void notifyMonitors(Consumer<NetworkMonitor> action)
    {
        // Monitors are called in the map's iteration order, which follows no fixed sequence. Dead
        // references are removed during the same pass. Any Exception a monitor throws is caught so
        // the remaining monitors still run and the caller's change goes ahead; Errors are not
        // caught.
        if (monitors.size() == 0)
        {
            return;
        }
        
        for (Map.Entry<WeakReference<NetworkMonitor>,Object> wr : monitors.entrySet())
        {
            NetworkMonitor d = wr.getKey().get();
            if (d == null)
            {
                monitors.remove(wr.getKey());
            } else {
                try {
                    action.accept(d);
                } catch (Exception exception)
                {
                    // monitor exceptions are ignored
                }
            }
        }
    }
    
    /**
    * Gets a collection of the nodes in the network.
    */
    public NetworkNodeCollection getNodes() {
        return nodes;
    }
    
    /**
    * Gets a collection of all the variables in the network.
    */
    public NetworkVariableCollection getVariables() {
        return variables;
    }
    
    /**
    * Gets a collection of links in the network.
    */
    public NetworkLinkCollection getLinks() {
        return links;
    }
    
    /**
    * Gets or sets the name of the network.
    */
    public String getName() {
        return name;
    }
    /**
    * Gets or sets the name of the network.
    */
    public void setName(String value) {
        // Returns early when the value is unchanged, including when both are null. No monitor is
        // notified in either case.
        if (name == null) {
            if (value == null) {
                return;
            }
        } else if (name.equals(value)) { return; }
        name = value;
    }
    
    /**
    * Gets or sets the description of the network.
    */
    public String getDescription() {
        return description;
    }
    /**
    * Gets or sets the description of the network.
    */
    public void setDescription(String value) {
        // Same equality short-circuit as setName; no notification is fired.
        if (description == null) {
            if (value == null) {
                return;
            }
        } else if (description.equals(value)) { return; }
        description = value;
    }
    
    /**
    * Saves a network to a string.
    */
    public String saveToString(final String encoding) throws XMLStreamException
    {
        // The XML is always written as UTF-8 and the bytes are then decoded with the supplied
        // encoding by NetworkUtils.readStream.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        save(stream);
        
        return NetworkUtils.readStream(new ByteArrayInputStream(stream.toByteArray()), encoding);
    }
    
    /**
    * Saves a network to a string.
    */
    public String saveToString() throws XMLStreamException
    {
        return saveToString("UTF-8");
    }
    /**
    * Loads a network from a string.
    */
    public void loadFromString(String source, final String encoding) throws UnsupportedEncodingException, XMLStreamException
    {
        // Encodes the text with the supplied encoding, while load always parses its input as
        // UTF-8.
        load(new ByteArrayInputStream(source.getBytes(encoding)));
    }
    /**
    * Loads a network from a string.
    */
    public void loadFromString(String source) throws UnsupportedEncodingException, XMLStreamException
    {
        loadFromString(source, "UTF-8");
    }
    
    /**
    * Saves a network to an output stream.
    */
    public void save(OutputStream output) throws XMLStreamException
    {
        // The stream overload has no license check; only the file overload below has one.
        if (output == null)
        {
            throw new NullPointerException("output");
        }
        
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        
        // The writer is created for UTF-8 no matter which overload the caller started from.
        XMLStreamWriter writer = outputFactory.createXMLStreamWriter(output,"UTF-8");
        
        NetworkUtils.writeNetwork(this, writer);
        
        // The writer is flushed but not closed, so the stream stays open and remains the caller's
        // to close.
        writer.flush();
    }
    
    /**
    * Saves the network to file.
    *
    * @param fileName The file name where the network is to be saved.
    */
    public void save(final String fileName) throws IOException, XMLStreamException
    {
        
        // Saving to a file requires a valid license, unlike saving to a stream.
        if (!License.getIsValid())
        {
            throw new UnsupportedOperationException("The trial version does not support saving networks.");
        }
        
        OutputStream output = null;
        try {
            // The finally block closes the file even when writing throws, but any bytes already
            // written stay in the file.
            output = new BufferedOutputStream(new FileOutputStream(fileName));
            save(output);
        } finally {
            if (output != null) output.close();
        }
        
        
    }
    
    /**
    * Loads the network given a path.
    *
    * @param fileName A fully qualified path which points to the network to load.
    */
    public void load(final String fileName) throws IOException, XMLStreamException
    {
        InputStream input = null;
        try {
            // The finally block closes the file whether parsing succeeds or throws.
            input = new BufferedInputStream(new FileInputStream(fileName));
            load(input);
        } finally {
            if (input != null) input.close();
        }
    }
    
    /**
    * Loads the network from an input stream.
    */
    public void load(InputStream input) throws XMLStreamException
    {
        if (input == null)
        {
            throw new NullPointerException("input");
        }
        
        // Existing content is cleared before parsing, so a parse failure leaves the network partly
        // or wholly emptied rather than in its earlier state.
        getNodes().clear();
        getCustomProperties().clear();
        getNodeGroups().clear();
        name = null;
        description = null;
        
        // Both caches are marked stale while the graph is rebuilt.
        dagCache = null;
        treeCache = null;
        
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // external entities are not resolved when reading networks
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // The reader is created for UTF-8, matching how save writes.
        XMLStreamReader reader = inputFactory.createXMLStreamReader(input, "UTF-8");
        
        NetworkUtils.readNetwork(this, reader);
        
        // isDag stores its own result, so the DAG flag is cached right after loading. The tree
        // cache stays null until isTree is next called.
        dagCache = isDag();
    }
    
    void fireNoisyNodeTypeChanged(final Node node, final NoisyType noisyType)
    {
        notifyMonitors(new Consumer<NetworkMonitor>()
        {
            @Override
            public void accept(final NetworkMonitor nm)
            {
                // The monitor receives the node's noisy type as read at the moment it runs,
                // followed by the supplied noisyType.
                nm.noisyNodeTypeChanged(node, node.getDistributionOptions().getNoisyType(), noisyType);
            }
        });
    }
    
    void fireNoisyOrderChanged(final Link link, final NoisyOrder noisyOrder)
    {
        notifyMonitors(new Consumer<NetworkMonitor>()
        {
            @Override
            public void accept(final NetworkMonitor nm)
            {
                // As with noisy types, the link's current noisy order is read when each monitor
                // runs and passed before the supplied value.
                nm.noisyOrderChanged(link, link.getNoisyOrder(), noisyOrder);
            }
        });
    }
    
    void fireNodeCollectionChange(final int index, final Node newItem, final Node oldItem, final CollectionAction action, final boolean endEdit) {
        // Node changes clear both caches in the same way link changes do, since adding or removing
        // nodes changes the graph.
        dagCache = null;
        treeCache = null;
        notifyMonitors(new Consumer<NetworkMonitor>()
        {
            @Override
            public void accept(final NetworkMonitor nm)
            {
                nm.nodeCollectionChange(index, newItem, oldItem, action, endEdit);
            }
        });
    }
    
    void fireVariableCollectionChange(final int index, final Variable newItem, final Variable oldItem, final CollectionAction action, final boolean endEdit)
    {
        // Variable, state and distribution changes leave the DAG and tree caches untouched; only
        // monitors are told.
        notifyMonitors(new Consumer<NetworkMonitor>()
        {
            @Override
            public void accept(final NetworkMonitor nm)
            {
                nm.variableCollectionChange(index, newItem, oldItem, action, endEdit);
            }
        });
    }
    
    void fireStatesCollectionChange(final StateCollection collection, final int index, final State newItem, final State oldItem, final CollectionAction action, final boolean endEdit)
    {
        notifyMonitors(new Consumer<NetworkMonitor>()
        {
            @Override
            public void accept(final NetworkMonitor nm)
            {
                // Monitors receive the variable that owns the state collection, not the collection
                // itself.
                nm.statesCollectionChange(collection.getVariable(), index, newItem, oldItem, action, endEdit);
            }
        });
    }
    
    void fireDistributionChanged(final Node node, final NodeDistributionKey key, final NodeDistributionKind kind, final Distribution newItem, final Distribution oldItem)
    {
        notifyMonitors(new Consumer<NetworkMonitor>()
        {
            @Override
            public void accept(final NetworkMonitor nm)
            {
                nm.distributionChanged(node, key, kind, newItem, oldItem);
            }
        });
    }
    
}
