/*
 * Keeps the network's ordered list of links in step with each link's stored index and network, and
 * with the link lists of its endpoint nodes. Every change follows the same order: validate the
 * incoming link, fire a pre-change notification, detach or attach links at their nodes and the
 * child's distributions, update the list and renumber the indices, then fire a post-change
 * notification. Both notifications go through the owning network, which also clears its DAG and
 * tree caches. contains, indexOf and remove(Link) rely on the link's own network and index fields
 * instead of scanning the list.
 */
package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
* Represents a collection of all the links for a network.
*/
public final class NetworkLinkCollection extends AbstractList<Link> {
    
    private final Network network;
    /**
     * Position in this list always equals the link's stored index; every insert, remove and
     * replace restores that match.
     */
    private final List<Link> links;
    
    /**
     * Package-private, so a collection is created by a network for itself and is never attached to
     * another one.
     */
    NetworkLinkCollection(final Network network)
    {
        this.network = network;
        
        links = new ArrayList<>();
    }
    
    /**
    * Gets the network for this collection.
    */
    public Network getNetwork() {
        return network;
    }
    
    /**
    * Gets the link with the specified index
    * 
    * @param index The link index
    */
    @Override
    public Link get(int index) {
        return links.get(index);
    }
    
    /**
    * Sets the link with the specified index.
    */
    @Override
    public Link set(final int index, final Link link)
    {
        
        // Validation runs before anything changes, so a rejected link leaves the collection and
        // both the old and new links untouched.
        validateNewLink(link);
        
        Link oldLink = links.get(index);
        
        fireLinkChanging(index, link, oldLink, CollectionAction.REPLACE);
        
        // The old link is detached before the new one is attached. Detaching resets the old link's
        // index to -1 and its network to null.
        detachLink(oldLink);
        
        attachLink(link);
        
        links.set(index, link);
        
        // The replacement takes the same position, so no other link needs renumbering.
        link.setIndex(index);
        
        fireLinkChanged(index, link, oldLink, CollectionAction.REPLACE);
        
        return oldLink;
    }
    
    /**
    * Clears the collection.
    */
    @Override
    public void clear()
    {
        final int linkCount = links.size();
        // Clearing an empty collection fires no notifications.
        if (linkCount == 0)
        {
            return;
        }
        
        // One CLEAR notification is sent before and one after, with index -1 and no links. Each
        // link's own detach is not reported separately.
        fireLinkChanging(-1, null, null, CollectionAction.CLEAR);
        
        for (int index = 0; index < linkCount; ++index)
        {
            final Link link = links.get(index);
            detachLink(link);
        }
        
        links.clear();
        
        fireLinkChanged(-1, null, null, CollectionAction.CLEAR);
    }
    
    /**
    * Returns whether the collection contains the specified item.
    */
    @Override
    public boolean contains(final Object item)
    {
        // A null item fails the instanceof test and returns false. Membership is read from the
        // link's network field, so this takes constant time.
        if (!(item instanceof Link))
        {
            return false;
        }
        Link link = (Link)item;
        if (link == null)
        {
            return false;
        }
        return (link.getNetwork() == this.getNetwork());
    }
    
    /**
    * Finds a link between the specified nodes.
    *
    * @param from The parent link node.
    * @param to The child link node.
    *
    * @return A link between the from and to nodes, otherwise null.
    */
    public Link find(final Node from, final Node to)
    {
        // The order-0 default is allowed only when at least one node is not temporal. When both
        // are temporal the caller must pass an explicit order.
        if (from.getTemporalType() == TemporalType.TEMPORAL && to.getTemporalType() == TemporalType.TEMPORAL)
        {
            throw new IllegalStateException("Find must be called with a temporal order when both nodes are temporal nodes.");
        }
        return find(from, to, 0);
    }
    
    /**
    * Finds the link between the specified nodes at the specified temporal order.
    *
    * @param from       The parent link node.
    * @param to         The child link node.
    * @param temporalOrder The temporal order.
    *
    * @return A link between the from and to nodes at the specified temporal order, otherwise null.
    */
    public Link find(final Node from, final Node to, final int temporalOrder)
    {
        
        // The endpoints are checked before their link lists are read; a null node throws here with
        // its parameter name.
        if (from == null)
        {
            throw new NullPointerException("from");
        }
        
        if (to == null)
        {
            throw new NullPointerException("to");
        }
        
        // we can check from this side or the other side
        
        if (from.getLinksOut().size() < to.getLinksIn().size())
        {
            // Scans the shorter side. For example, a parent with 2 outgoing links and a child with
            // 10 incoming links scans the 2; on a tie the child's incoming list is used. Both
            // lists hold the same links between this pair, so either side finds the same first
            // match.
            for (Link link : from.getLinksOut())
            {
                if (link.getTo() == to && link.getTemporalOrder() == temporalOrder)
                {
                    return link;
                }
            }
        }
        else
        {
            for (Link link : to.getLinksIn())
            {
                if (link.getFrom() == from && link.getTemporalOrder() == temporalOrder)
                {
                    return link;
                }
            }
        }
        
        return null;
    }
    
    
    /**
    * Gets the index of the specified link.
    */
    @Override
    public int indexOf(final Object item)
    {
        if (!(item instanceof Link))
        {
            return -1;
        }
        Link link = (Link)item;
        if (link == null)
        {
            return -1;
        }
        // Returns the stored index without scanning, which is valid only because every change
        // renumbers the links it shifts.
        if (link.getNetwork() == this.network)
        {
            return link.getIndex();
        }
        return -1;
    }
    
    /**
    * Inserts a link at the given position.
    */
    @Override
    public void add(int index, final Link link)
    {
        // Validation runs before the pre-change notification, so monitors are never told about a
        // link that would be rejected. AbstractList.add(Link) reaches this method with index equal
        // to size().
        validateNewLink(link);
        
        fireLinkChanging(index, link, null, CollectionAction.INSERT);
        
        attachLink(link);
        
        links.add(index, link);
        
        int linkCount = links.size();
        
        // Renumbers from the insertion point to the end. For example, inserting at 1 into [a, b,
        // c] gives a=0, new=1, b=2, c=3, while links before the insertion point keep their
        // indices.
        for (int i = index; i < linkCount; ++i)
        {
            links.get(i).setIndex(i);
        }
        
        fireLinkChanged(index, link, null, CollectionAction.INSERT);
    }
    
    /**
    * Removes the given link from the collection.
    * 
    * @return true if the specified link was found in the collection.
    */
    public boolean remove(final Link link)
    {
        // The exception names "item" rather than "link". A link belonging to another network, or
        // to none, returns false without any notification.
        if (link == null)
        {
            throw new NullPointerException("item");
        }
        
        if (link.getNetwork() != this.network)
        {
            return false;
        }
        
        // Uses the link's stored index, so it depends on that index being current, which the
        // renumbering loops keep true.
        remove(link.getIndex());
        
        return true;
    }
    
    /**
    * Removes a link from the collection at the given position.
    *
    * @param index The link index.
    */
    @Override
    public Link remove(final int index)
    {
        // The link is fetched before anything else, so an out-of-range index throws from the list
        // before any notification is fired.
        final Link link = links.get(index);
        
        fireLinkChanging(index, null, link, CollectionAction.REMOVE);
        
        detachLink(link);
        
        links.remove(index);
        
        final int linkCount = links.size();
        
        // Renumbers the links that shifted down. For example, removing index 1 from [a, b, c]
        // leaves a=0 and c=1.
        for (int i = index; i < linkCount; ++i)
        {
            links.get(i).setIndex(i);
        }
        
        fireLinkChanged(index, null, link, CollectionAction.REMOVE);
        
        return link;
    }
    
    /**
     * Reverses attachLink exactly. It clears the link's network and index, removes the link from
     * both nodes' general lists, from the parent's outgoing list and from the child's incoming
     * list, and finally tells the child's distributions the link is gone.
     */
    private static void detachLink(final Link link)
    {
        link.setNetwork(null);
        link.setIndex(-1);
        
        link.getFrom().getLinks().removeLink(link);
        // For a self-link the two ends are the same node, so its general list is touched only
        // once, just as attachLink adds it only once.
        if (link.getFrom() != link.getTo())
        {
            link.getTo().getLinks().removeLink(link);
        }
        
        link.getFrom().getLinksOut().removeLink(link);
        link.getTo().getLinksIn().removeLink(link);
        
        link.getTo().getDistributions().onLinkRemoved(link);
        
    }
    private void attachLink(final Link link)
    {
        
        // The network is set first, which is what contains, indexOf and validateNewLink later read
        // to decide membership.
        link.setNetwork(network);
        
        link.getFrom().getLinks().addLink(link);
        if (link.getFrom() != link.getTo())
        {
            link.getTo().getLinks().addLink(link);
        }
        
        link.getFrom().getLinksOut().addLink(link);
        link.getTo().getLinksIn().addLink(link);
        
        // Child distributions are told last, after every link list already includes the new link.
        link.getTo().getDistributions().onLinkAdded(link);
        
    }
    
    /**
     * Post-change notification; it passes endEdit as true.
     */
    private void fireLinkChanged(final int index, final Link newLink, final Link oldLink, final CollectionAction action) {
        network.fireLinkCollectionChange(index, newLink, oldLink, action, true);
    }
    /**
     * Pre-change notification; it passes endEdit as false.
     */
    private void fireLinkChanging(final int index, final Link newLink, final Link oldLink, final CollectionAction action) {
        network.fireLinkCollectionChange(index, newLink, oldLink, action, false);
    }
    
    private void verifyLinkNode(final Node node)
    {
        // A node with no network, or one in a different network, fails this check, so links can
        // only join nodes already added to this network.
        if (node.getNetwork() == null || node.getNetwork() != this.network)
        {
            throw new IllegalStateException("The link node [" + node.toString() + "] must belong to the same network as the links collection");
        }
    }
    
    
    private void validateNewLink(final Link link)
    {
        if (link == null)
        {
            throw new NullPointerException("link");
        }
        
        // A link's network is set only while it is attached, so a match here means this link is
        // already in the list.
        if (link.getNetwork() == this.getNetwork())
        {
            throw new IllegalStateException("Item already in the collection");
        }
        
        if (link.getNetwork() != null)
        {
            throw new IllegalStateException("Item already a member of another network");
        }
        
        // These flags summarise the parent node's variables. Any function variable in the parent
        // requires every child variable to be a function. Any continuous variable in the parent
        // forbids every discrete child variable; for example, a parent with one continuous
        // variable and a child with one discrete variable among two is rejected.
        boolean containsFunction = false;
        boolean containsContinuous = false;
        
        final NodeVariableCollection fromVariables = link.getFrom().getVariables();
        int vc = fromVariables.size();
        for (int index = 0; index < vc; index++) {
            Variable variable = fromVariables.get(index);
            if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                containsContinuous = true;
            }
            if (variable.getKind() == VariableKind.FUNCTION) {
                containsFunction = true;
            }
        }
        
        if (containsFunction)
        {
            final NodeVariableCollection toVariables = link.getTo().getVariables();
            int vc2 = toVariables.size();
            for (int index = 0; index < vc2; index++) {
                Variable variableAfter = toVariables.get(index);
                if (variableAfter.getKind() != VariableKind.FUNCTION)
                {
                    throw new IllegalArgumentException("Function nodes cannot have non-function children.");
                }
            }
        }
        
        if (containsContinuous)
        {
            final NodeVariableCollection toVariables = link.getTo().getVariables();
            int vc2 = toVariables.size();
            for (int index = 0; index < vc2; index++) {
                Variable variableAfter = toVariables.get(index);
                if (variableAfter.getValueType() == VariableValueType.DISCRETE)
                {
                    throw new IllegalArgumentException("Nodes containing any continuous variables cannot have child nodes containing any discrete variables.  Instead, the link can be reversed (if appropriate), or a latent discrete parent added and linked to instead, or the continuous variable can be discretized.");
                }
            }
        }
        
        // Scans every link touching the parent in either direction. At order 0, any existing
        // order-0 link between the pair is rejected whichever way it points, because an existing
        // link into the parent from the child has that child as its from node. At a non-zero order
        // only a link in the same direction is rejected, so opposite links at the same order may
        // coexist.
        NodeLinkCollection linksFrom = link.getFrom().getLinks();
        int linkCount = linksFrom.size();
        
        for (int i = 0; i < linkCount; i++) {
            Link fromLink = linksFrom.get(i);
            
            if (fromLink.getTemporalOrder() == link.getTemporalOrder())
            {
                if (link.getTemporalOrder() == 0)
                {
                    if (fromLink.getFrom() == link.getTo() || fromLink.getTo() == link.getTo())
                    {
                        throw new IllegalStateException("A link already exists between these two nodes");
                    }
                }
                else
                {
                    if (fromLink.getFrom() == link.getFrom() && fromLink.getTo() == link.getTo())
                    {
                        throw new IllegalStateException("A link already exists between these two nodes at the specified temporal order");
                    }
                }
            }
        }
        
        // both link nodes must belong to this network
        verifyLinkNode(link.getFrom());
        // Node membership is checked last, after the variable-kind and duplicate rules, so a link
        // failing both reports the earlier rule.
        verifyLinkNode(link.getTo());
        
    }
    
    @Override
    public int size() {
        // The count comes straight from the backing list, which AbstractList's inherited iteration
        // and add(Link) rely on.
        return links.size();
    }
    
}
