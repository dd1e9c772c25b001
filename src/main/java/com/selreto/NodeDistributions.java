/*
 * Stores a node's distributions in a sorted map from key (temporal order plus an optional related
 * node) to a slot that holds one distribution per kind. The map view seen by callers shows only
 * the probability kind. The set of slots follows the node's incoming links: onLinkAdded,
 * onLinkRemoved and reset create, clear and remove slots, and clearing goes through the same path
 * as setting. Every change goes through setDistribution, which checks that the key exists and has
 * no expression and validates the variables. It then moves ownership from the old distribution to
 * the new one and fires a network event. The default probability distribution is also cached in a
 * field, which get reads directly.
 */
package com.selreto;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A collection of distributions attached to a node.
 *
 * <p>Distributions can be retrieved and set using methods from this class. This class also provides
 * details of edits that can be made.
 *
 * <p>A property or expression may be used to get or set the default distribution. In general,
 * default distribution is the distribution for the node at time 0.
 *
 * @see Node#getDistributions()
 */
public final class NodeDistributions extends AbstractMap<NodeDistributionKey, Distribution> {

  /** Gets the node that this set of distributions corresponds to. */
  public final Node getNode() {
    return this.node;
  }

  /**
   * The slots are built before the expressions object is created, and the expressions object
   * receives the same map instance, so both see the same keys.
   */
  NodeDistributions(Node node) {
    this.node = node;
    initializeDefault();
    this.expressions = new NodeDistributionExpressions(this, this.distributions);
  }

  /**
   * Function nodes start with no slots. A node with no noisy type gets the single default slot. A
   * noisy node instead gets a slot at order 0 whose related node is the node itself, which the
   * validation messages describe as the leak distribution.
   */
  private void initializeDefault() {
    if (NetworkUtils.isFunctionNode(this.node, true)) {
      return;
      // starts empty
    }
    if (this.node.getDistributionOptions().getNoisyType() == NoisyType.NONE) {
      this.distributions.put(NodeDistributionKey.getDefault(), new DistributionTables());
    } else {
      this.distributions.put(new NodeDistributionKey(0, this.node), new DistributionTables());
    }
  }

  /**
   * The innermost distribution at, or before, the specified time.
   *
   * @param toTime specifies the required temporal order.
   */
  public final DistributionOrder findForTimeWithOrder(int toTime) {
    return findForTimeWithOrder(toTime, NodeDistributionKind.PROBABILITY);
  }

  /**
   * The innermost distribution at, or before, the specified time.
   *
   * @param toTime specifies the required temporal order.
   * @param kind specifies the kind of distribution required.
   */
  public final Distribution findForTime(int toTime, NodeDistributionKind kind) {
    return findForTimeWithOrder(toTime, kind).getDistribution();
  }

  /**
   * The innermost distribution at, or before, the specified time.
   *
   * @param toTime specifies the required temporal order.
   */
  public final Distribution findForTime(int toTime) {
    return findForTime(toTime, NodeDistributionKind.PROBABILITY);
  }

  /**
   * The innermost distribution at, or before, the specified time.
   *
   * @param toTime specifies the required temporal order.
   * @param kind specifies the kind of distribution required.
   */
  public final DistributionOrder findForTimeWithOrder(int toTime, NodeDistributionKind kind) {
    // Noisy nodes keep per-parent slots rather than a chain of slots by time, so this lookup is
    // refused for them.
    if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
      throw new UnsupportedOperationException("This method is not supported for noisy nodes.");
    }
    DistributionTables result = null;
    int lastOrder = 0;
    boolean anyFound = false; // can't rely on result as it might be null
    // Time 0 probability is served from the cached default without scanning the map, and it may be
    // null if nothing has been set.
    if (toTime == 0 && kind == NodeDistributionKind.PROBABILITY) {
      return new DistributionOrder(this.defaultDistribution, 0);
    }
    // Keeps the last slot whose order is at or below toTime and stops at the first larger order,
    // so the early break relies on keys being ordered by increasing order. Example: slots at
    // orders 0, 1 and 3 with toTime 2 yield the order 1 slot and lastOrder 1.
    for (Map.Entry<NodeDistributionKey, DistributionTables> entry : this.distributions.entrySet()) {
      int order;
      if ((order = entry.getKey().getOrder()) <= toTime) {
        result = entry.getValue();
        lastOrder = order; // temporal order of result
        anyFound = true;
      } else {
        break;
      }
    }
    // This case arises when no slot qualifies, such as a function node with no slots or a negative
    // toTime.
    if (anyFound == false) {
      throw new IllegalStateException(
          String.format("Temporal distribution could not be determined for time = %d.", toTime));
    }
    // The returned distribution is null when nothing of this kind has been set for the found slot.
    return new DistributionOrder(result.distributions.get(kind), lastOrder);
  }

  /**
   * Slots are kept and only their distributions are set to null; a function node instead loses all
   * slots. When clearExpressions is true, a slot that has an expression for a kind makes the clear
   * throw, because the flag is passed on as setDistribution's expression check.
   */
  final void clearFromOrder(int order, boolean clearExpressions) {
    if (NetworkUtils.isFunctionNode(this.node, true)) {
      this.distributions.clear();
      return;
    }
    // The keys are copied first so that the loop does not iterate the live key set while clearing
    // fires network events.
    NodeDistributionKey[] keys = new NodeDistributionKey[this.distributions.size()];
    this.distributions.keySet().toArray(keys);
    for (int i = 0; i < keys.length; i++) {
      NodeDistributionKey k;
      if ((k = keys[i]).getOrder() >= order) {
        clearKey(k, clearExpressions);
      }
    }
  }

  /**
   * Reports whether some other incoming link still supports this link's order. Another link counts
   * if it has the same temporal order, or if this link's order is 1 and the other link comes from
   * an INITIAL node. Example: removing one of two order-2 links returns true, so the order-2 slot
   * stays. Order-0 links never have a temporal slot, so asking about one is an error.
   */
  private boolean hasOtherLinkAtOrder(Link link) {
    if (link.getTemporalOrder() == 0) {
      throw new IllegalStateException();
    }
    for (Link l : this.node.getLinksIn()) {
      if (l != link) {
        if (l.getFrom().getTemporalType() == TemporalType.INITIAL
            && link.getTemporalOrder() == 1) {
          return true;
        } else if (l.getTemporalOrder() == link.getTemporalOrder()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * This method will reset all distributions for an entire node (i.e. for every time) and initiate
   * the distributions, so that a potentially new set of distributions can be created for the node
   * based on the incoming links the node has.
   */
  final void reset() {
    // Every non-null distribution is detached before the map is cleared, so no distribution keeps
    // this node as its owner. The map is then rebuilt from scratch: the cached default is dropped,
    // the initial slots are recreated, and every current incoming link is replayed through
    // onLinkAdded to recreate its slot. A noisy-type change relies on this to switch key layouts.
    for (Map.Entry<NodeDistributionKey, DistributionTables> entry : this.distributions.entrySet()) {
      DistributionTables d = entry.getValue();
      for (Map.Entry<NodeDistributionKind, Distribution> entry2 : d.distributions.entrySet()) {
        Distribution x;
        if ((x = entry2.getValue()) != null) {
          detachDistribution(x);
        }
      }
    }
    this.distributions.clear();
    this.defaultDistribution = null;
    initializeDefault();
    for (Link l : this.node.getLinksIn()) {
      onLinkAdded(l);
    }
  }

  private void clearForLink(Link link, boolean initial) {
    if (NetworkUtils.isFunctionNode(this.node, true)) {
      return;
    }
    Integer order = link.getTemporalOrder();
    if (initial) {
      // For a node with no noisy type, a link from an INITIAL node only changes the default slot.
      // That slot always exists for such nodes, so clearKey does not throw here.
      if (this.node.getDistributionOptions().getNoisyType() == NoisyType.NONE) {
        clearKey(new NodeDistributionKey(0, null), false);
      }
    } else {
      if (this.node.getDistributionOptions().getNoisyType() == NoisyType.NONE) {
        // A link of order k becomes part of every slot at order k or above, so all of them are
        // cleared. Example: a new order-1 link clears slots 1 and 2 but leaves slot 0.
        NodeDistributionKey[] keys =
            new NodeDistributionKey[this.distributions.size()];
        this.distributions.keySet().toArray(keys);
        for (int i = 0; i < keys.length; i++) {
          NodeDistributionKey k;
          if ((k = keys[i]).getOrder() >= order) {
            clearKey(k, false);
          }
        }
      } else {
        // Noisy nodes only have order-0 parent slots, so only that parent's slot, if present, is
        // cleared.
        if (order != null && order > 0) {
          throw new IllegalStateException();
        }
        NodeDistributionKey key = new NodeDistributionKey(0, link.getFrom());
        if (this.distributions.containsKey(key)) {
          clearKey(key, false);
        }
      }
    }
  }

  final void onLinkAdded(Link link) {
    if (NetworkUtils.isFunctionNode(this.node, true)) {
      return;
    }
    boolean initial = link.getFrom().getTemporalType() == TemporalType.INITIAL;
    // always clear
    clearForLink(link, initial);
    // A noisy node gets one order-0 slot per parent, and an existing one is reused rather than
    // replaced.
    if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
      Node from = link.getFrom();
      NodeDistributionKey key = new NodeDistributionKey(0, from);
      DistributionTables ds = this.distributions.get(key);
      if (ds == null) {
        ds = new DistributionTables();
        this.distributions.put(key, ds);
      }
    }
    // A link from an INITIAL node into a TEMPORAL node needs the order-1 slot, which is created
    // only if absent.
    if (initial && this.node.getTemporalType() == TemporalType.TEMPORAL) {
      NodeDistributionKey key = new NodeDistributionKey(1, null);
      DistributionTables ds = this.distributions.get(key);
      if (ds == null) {
        ds = new DistributionTables();
        this.distributions.put(key, ds);
      }
    } else {
      if (link.getTemporalOrder() != 0) {
        // The slot is created only when no other link already supports this order, so an existing
        // slot object is not replaced. Temporal links into noisy nodes are rejected here.
        if (hasOtherLinkAtOrder(link) == false) {
          if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            throw new IllegalStateException();
          }
          this.distributions.put(
              new NodeDistributionKey(link.getTemporalOrder(), null), new DistributionTables());
        }
      }
    }
  }

  final void onLinkRemoved(Link link) {
    if (NetworkUtils.isFunctionNode(this.node, true)) {
      return;
    }
    boolean initial = link.getFrom().getTemporalType() == TemporalType.INITIAL;
    // always clear
    clearForLink(link, initial);
    // The parent's slot was already cleared above, so removing it leaves no distribution still
    // owned by this node.
    if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
      if (this.node.getTemporalType() != TemporalType.CONTEMPORAL) {
        throw new UnsupportedOperationException(
            "Noisy nodes that are not contemporal are not supported.");
      }
      this.distributions.remove(new NodeDistributionKey(0, link.getFrom()));
    } else {
      if (initial && this.node.getTemporalType() == TemporalType.TEMPORAL) {
        if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
          throw new IllegalStateException();
        }
        // The order-1 slot stays while any other incoming link has temporal order 1 or comes from
        // an INITIAL node; otherwise it is cleared and removed.
        boolean otherFound = false;
        for (Link l : this.node.getLinksIn()) {
          if (l != link
              && (l.getTemporalOrder() == 1
                  || l.getFrom().getTemporalType() == TemporalType.INITIAL)) {
            otherFound = true;
            break;
          }
        }
        if (!otherFound) {
          NodeDistributionKey key1 = new NodeDistributionKey(1);
          clearKey(key1, false);
          this.distributions.remove(key1);
        }
      } else {
        if (link.getTemporalOrder() != 0) {
          if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            // shouldn't get here
            throw new IllegalStateException();
          }
          // The slot for this order is removed only if no remaining link supports the same order,
          // which mirrors the creation rule in onLinkAdded.
          if (!hasOtherLinkAtOrder(link)) {
            this.distributions.remove(new NodeDistributionKey(link.getTemporalOrder()));
          }
        }
      }
    }
  }

  /**
   * Order 0 is always valid. The <= test can only catch negative values here, because 0 has
   * already returned. A positive order is accepted when an INITIAL parent feeds a TEMPORAL node
   * and the order is 1, or when a non-initial link has exactly that order. Example: with links of
   * order 1 and 3, asking for 2 throws and asking for 3 passes.
   */
  final void checkTemporalOrder(int temporalOrder) {
    if (temporalOrder == 0) {
      return;
    }
    if (temporalOrder <= 0) {
      throw new IllegalArgumentException("Temporal order must be non negative");
    }
    for (Link link : this.node.getLinksIn()) {
      if (link.getTemporalOrder() <= temporalOrder) {
        if (link.getFrom().getTemporalType() == TemporalType.INITIAL
            && this.node.getTemporalType() == TemporalType.TEMPORAL
            && temporalOrder == 1) {
          // ok
          return;
        }
        if (link.getFrom().getTemporalType() == TemporalType.INITIAL && temporalOrder != 0
                || link.getTemporalOrder()
                    != temporalOrder) {
          continue;
        }
        return;
      }
    }
    throw new IllegalArgumentException(String.format(
        "An incoming link with temporal order %d could not be found to support the temporal distribution",
        temporalOrder));
  }

  /** Gets the keys for all distributions specified for this node. */
  public final Collection<NodeDistributionKey> getKeys() {
    // Returns the TreeMap's key view directly, so it reflects later slot changes.
    return this.distributions.keySet();
  }

  /** Gets the maximum temporal order for this node's distributions. */
  public final int getMaxTemporalOrder() {
    // Yields the order of the last key in sorted iteration, which relies on keys being ordered by
    // order; an empty map gives 0.
    int ret = 0;
    for (NodeDistributionKey k : this.distributions.keySet()) {
      ret = k.getOrder();
    }
    return ret;
  }

  /**
   * Determines whether the temporal order or related node property of the specified NodeDistributionProperties is valid.
   * @param key Specifies distribution key.
   * @see NodeDistributionKey
   */
  public final boolean canUpdate(NodeDistributionKey key) {
    return this.canUpdate(key, NodeDistributionKind.PROBABILITY);
  }

  /**
   * Determines whether the temporal order or related node property of the specified NodeDistributionProperties,
   * and the kind of distribution specified, is valid.
   * @param key Specifies distribution key.
   * @param kind Specifies distribution kind.
   * @see NodeDistributionKey
   * @see NodeDistributionKind
   */
  public final boolean canUpdate(NodeDistributionKey key, NodeDistributionKind kind) {
    // Either returns true or throws. The default key always passes, any other key must already
    // have a slot, and kind does not affect the result.
    if (!(key.getOrder() == 0 && key.getRelatedNode() == null || this.distributions.containsKey(key))) {
      throw new IllegalArgumentException(String.format(
          "Either the specified temporal order [%d] is invalid for the current set of incoming temporal links, or the related node for a noisy node distribution is not specified correctly.",
          key.getOrder()));
    }
    return true;
  }

  public final void validateDistribution(
          Distribution distribution, NodeDistributionKey key) {
    this.validateDistribution(distribution, key, NodeDistributionKind.PROBABILITY);
  }

  /**
   * The key checks (network membership, no function variables, related node matching the noisy
   * setting, a supported temporal order) run even for a null distribution, so a null can be used
   * to check only the key. The full variable checks run only for a non-null distribution.
   */
  public final void validateDistribution(
          Distribution distribution, NodeDistributionKey key, NodeDistributionKind distributionKind) {
    Node n;
    if ((n = this.node).getNetwork() == null) {
      throw new IllegalArgumentException(String.format("Node [%s] must belong to a network.", n.getName()));
    }
    for (Variable v : n.getVariables()) {
      if (v.getKind() == VariableKind.FUNCTION) {
        throw new IllegalArgumentException(
            "Distribution cannot be set on function node [" + n.getName() + "].");
      }
    }
    int order = key.getOrder();
    Node related = key.getRelatedNode();
    if (this.node.getDistributionOptions().getNoisyType() == NoisyType.NONE) {
      if (related != null) {
        throw new IllegalArgumentException(
            "Unless a node is a noisy node, a related node should not be specified in the key when setting a node's distribution.");
      }
    } else {
      if (related == null) {
        throw new IllegalArgumentException(
            "When a noisy node distribution is set a related node must be specified in the key, which is either the corresponding parent node, or the current node to specify a leak distribution.");
      }
    }
    checkTemporalOrder(order);
    if (distribution == null) {
      return;
    }
    if (distribution.getOwner() != null) {
      throw new IllegalArgumentException(String.format(
          "Distribution already belongs to node [%s].", distribution.getOwner().getName()));
    }
    VariableContextCollection sortedVariables = distribution.getSortedVariables();
    int variableCount = sortedVariables.size();
    // The count is compared first. Together with the per-variable lookups below, this leaves no
    // room for extra variables in the distribution.
    checkVariableCount(n, order, related, distributionKind, variableCount);
    int count2 = n.getVariables().size();
    // A probability distribution must hold the node's own variables as heads at their default
    // time. Other kinds must not hold them, and for those kinds the node must have no continuous
    // variables.
    if (distributionKind == NodeDistributionKind.PROBABILITY) {
      for (int i = 0; i < count2; i++) {
        Variable v;
        Integer time = NetworkUtils.getDefaultTime(v = n.getVariables().get(i));
        checkVariable(distribution, v, time, true);
      }
    } else {
      for (int i = 0; i < count2; i++) {
        Variable v;
        if ((v = n.getVariables().get(i)).getValueType() == VariableValueType.CONTINUOUS) {
          throw new UnsupportedOperationException(
              "Setting experience or fading on continuous nodes not currently supported");
        }
      }
    }
    checkSorted(sortedVariables);
    // For a parent slot of a noisy node, the parent's variables must be present; they are heads
    // only for EXPERIENCE and tails otherwise. A leak slot, whose related node is the node itself,
    // skips this step.
    if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
      if (n != related) {
        count2 = related.getVariables().size();
        for (int i = 0; i < count2; i++) {
          Variable v;
          Integer time = NetworkUtils.getDefaultTime(v = related.getVariables().get(i));
          checkVariable(distribution, v, time, distributionKind == NodeDistributionKind.EXPERIENCE);
        }
      }
    } else {
      // Each link at or below the key's order contributes its parent's variables, at the time
      // computed from the negated link order. INITIAL parents count only at order 0.
      NodeLinkCollection links = n.getLinksIn();
      count2 = links.size();
      for (int j = 0; j < count2; j++) {
        Link link;
        if ((link = links.get(j)).getTemporalOrder() <= order) {
          if (link.getFrom().getTemporalType() != TemporalType.INITIAL || order == 0) {
            Node parent;
            if ((parent = link.getFrom()).getNetwork() == null) {
              throw new IllegalArgumentException(
                  String.format("Node [%s] must belong to a network", parent.getName()));
            }
            int variableCount2 = parent.getVariables().size();
            for (int i = 0; i < variableCount2; i++) {
              Variable v;
              Integer time = NetworkUtils.getTemporalTime(v = parent.getVariables().get(i), -link.getTemporalOrder());
              checkVariable(distribution, v, time, distributionKind == NodeDistributionKind.EXPERIENCE);
            }
          }
        }
      }
    }
    NetworkUtils.checkDistribution(n, distribution, distributionKind);
  }

  /**
   * Example without a noisy type: a one-variable node with parent A (2 variables, order 0) and
   * parent B (1 variable, order 1) expects 1+2=3 variables at order 0 and 1+2+1=4 at order 1.
   * Non-probability kinds drop the node's own 1. For noisy nodes, a parent slot expects the node's
   * variables plus the parent's, and a leak slot expects only the node's variables, again without
   * them for other kinds.
   */
  private static void checkVariableCount(Node n, int order, Node related, NodeDistributionKind kind, int variableCount) {
    if (n.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
      if (order != 0) {
        throw new UnsupportedOperationException("Temporal noisy nodes not supported.");
      }
      int expectedCount = (kind == NodeDistributionKind.PROBABILITY) ? n.getVariables().size() : 0;
      if (n != related) {
        expectedCount += related.getVariables().size();
      }
      if (variableCount != expectedCount) {
        if (kind == NodeDistributionKind.PROBABILITY) {
          throw new IllegalArgumentException(String.format(
              "Distribution for noisy node [%s], must contain the variables in [%s] and if not the leak distribution must also contain the specified parent node [%s].",
              n.getName(), n.getName(), related.getName()));
        }
        throw new IllegalArgumentException(String.format(
            "Distribution of kind [%s] for noisy node [%s], must not contain the variables in [%s] and if not the leak distribution must also contain the specified parent node [%s].",
            kind, n.getName(), n.getName(), related.getName()));
      }
    }
    else {
      int expectedCount = (kind == NodeDistributionKind.PROBABILITY) ? n.getVariables().size() : 0;
      for (Link link : n.getLinksIn()) {
        if (link.getTemporalOrder() <= order) {
          if (link.getFrom().getTemporalType() != TemporalType.INITIAL || order == 0) {
            expectedCount += link.getFrom().getVariables().size();
          }
        }
      }
      if (variableCount != expectedCount) {
        if (kind == NodeDistributionKind.PROBABILITY) {
          throw new IllegalArgumentException(String.format(
              "Distribution must contain all variables in node [%s] and all variables in each parent node.",
              n.getName()));
        }
        throw new IllegalArgumentException(String.format(
            "Distribution of kind [%s] must contain all the variables in each parent node, but not the variables in [%s].",
            kind, n.getName()));
      }
    }
  }

  /**
   * The variable must be present at the given time with the expected head flag. A discrete
   * variable must also be present in the distribution's table with the same number of states as
   * the variable.
   */
  private static void checkVariable(
          Distribution dist, Variable v, Integer time, boolean head) {
    int index;
    if ((index = dist.getSortedVariables().indexOf(v, time)) < 0) {
      throw new IllegalArgumentException(
          String.format("Variable [%s] at time [%s] not found.", v.getName(), time));
    }
    if (dist.getSortedVariables().get(index).isHead() != head) {
      throw new IllegalArgumentException(String.format(
          "Variable [%s] at time [%s] is incorrectly marked as head or tail.", v.getName(), time));
    }
    if (v.getValueType() == VariableValueType.DISCRETE) {
      int index2;
      if ((index2 = dist.getTable().getSortedVariables().indexOf(v, time)) < 0) {
        throw new IllegalArgumentException(
            String.format("Variable [%s] at time [%s] not found in table.", v.getName(), time));
      }
      if (dist.getTable().stateCount(index2) != v.getStates().size()) {
        throw new IllegalArgumentException(String.format(
            "The state count for variable [%s] at time [%s] does not match the distribution.",
            v.getName(), time));
      }
    }
  }

  /**
   * Checks adjacent pairs. Untimed variables must precede timed ones and be in strictly increasing
   * variable order. Timed variables must not decrease in time, and within one time they must
   * strictly increase, so duplicates fail. Example: (A,null),(B,0),(A,1) passes, while
   * (B,0),(A,null) fails.
   */
  private static void checkSorted(VariableContextCollection sortedVariables) {
    for (int i = 0, count = sortedVariables.size(); i < count; i++) {
      Variable v2 = sortedVariables.get(i).getVariable();
      boolean ok = true;
      if (i > 0) {
        Variable v = sortedVariables.get(i - 1).getVariable();
        Integer t2 = sortedVariables.get(i).getTime();
        Integer t = sortedVariables.get(i - 1).getTime();
        if (t2 != null && t != null) {
          if (t2.intValue() == t.intValue()) {
            ok = v2.compareTo(v) > 0;
          } else {
            ok = t2 >= t;
          }
        } else if (t2 == null && t == null) {
          ok = v2.compareTo(v) > 0;
        } else if (t2 == null && t != null) {
          ok = false;
        }
        if (!ok) {
          throw new IllegalArgumentException(
              "Variables in the distribution are not sorted by time and variable.");
        }
      }
    }
  }

  /**
   * An unknown key throws rather than being ignored. Each stored kind is set to null through
   * setDistribution, so each old distribution is detached and an event fires per kind.
   */
  private void clearKey(NodeDistributionKey key, boolean clearExpression) {
    DistributionTables ds;
    if ((ds = this.distributions.get(key)) == null) {
      throw new IllegalArgumentException(
          "Either the order or related node specified in the node distribution properties are invalid for the current set of incoming links.");
    }
    NodeDistributionKind[] kinds = new NodeDistributionKind[ds.distributions.size()];
    ds.distributions.keySet().toArray(kinds);
    for (NodeDistributionKind kind : kinds) {
      setDistribution(key, null, kind, clearExpression);
    }
  }

  final void setDistribution(
      NodeDistributionKey key,
      Distribution distribution,
      NodeDistributionKind kind,
      boolean checkExpressions) {
    int order = key.getOrder();
    Node relatedNode = key.getRelatedNode();
    if (this.distributions.containsKey(key) == false) {
      throw new IllegalArgumentException(
          "Either the order or related node specified in the node distribution properties are invalid for the current set of incoming links.");
    }
    // Public set passes true, so a distribution cannot replace an expression on the same slot and
    // kind.
    if (checkExpressions && this.expressions.get(key, kind) != null) {
      throw new IllegalStateException("Distribution cannot be set when an expression is present.");
    }
    Distribution old = get(key, kind);
    // Reassigning the same instance, including null over null, returns without validation or an
    // event.
    if (old == distribution) {
      return;
    }
    if (distribution != null) {
      // Validation runs before the old distribution is detached, so a rejected distribution leaves
      // the slot unchanged.
      validateDistribution(distribution, key, kind);
    }
    if (old != null) {
      detachDistribution(old);
    }
    DistributionTables ds = this.distributions.get(key);
    ds.distributions.put(kind, distribution);
    // Keeps the cached default in step with the map, since get reads the field rather than the map
    // for this key.
    if (order == 0
        && relatedNode == null
        && kind == NodeDistributionKind.PROBABILITY) { // changes default distribution
      this.defaultDistribution = distribution;
    }
    // Ownership is recorded only for Table and CLGaussian, which are the only distribution types
    // this method accepts.
    if (distribution != null) {
      Table table;
      if ((table = distribution instanceof Table ? (Table) distribution : null) != null) {
        table.setOwner(this.node);
      } else {
        CLGaussian gaussian;
        if ((gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null) != null) {
          gaussian.setOwner(this.node);
        } else {
          throw new UnsupportedOperationException("Distribution type not supported");
        }
      }
    }
    Network n;
    if ((n = this.node.getNetwork()) != null) {
      // The event carries both the new and the old distribution, and either may be null.
      n.fireDistributionChanged(this.node, key, kind, distribution, old);
    }
  }

  /**
   * Reverses the ownership set in setDistribution, for the same two distribution types.
   */
  private static void detachDistribution(Distribution distribution) {
    Table table;
    if ((table = distribution instanceof Table ? (Table) distribution : null) != null) {
      table.setOwner(null);
    } else {
      CLGaussian gaussian;
      if ((gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null) != null) {
        gaussian.setOwner(null);
      } else {
        throw new UnsupportedOperationException("Distribution type not supported");
      }
    }
  }

  /**
   * Gets the probability distribution for the specified temporal order.
   *
   * @param temporalOrder The time in the unrolled DBN, where time zero is equivalent to this node's
   *     distributions.
   */
  public final Distribution get(int temporalOrder) {
    return get(new NodeDistributionKey(temporalOrder, null));
  }

  /**
   * Sets the probability distribution for the specified temporal order.
   *
   * @param temporalOrder The time in the unrolled DBN, where time zero is equivalent to this node's
   *     distributions.
   * @param value The distribution to set.
   */
  public final void set(int temporalOrder, Distribution value) {
    set(new NodeDistributionKey(temporalOrder, null), value);
  }

  /**
   * The probability distribution for the key specified with default distribution kind.
   *
   * <p>For static nodes, or if order and related node are both zero, this corresponds with {@link
   * #getExpressions() default distribution expression}.
   *
   * @param key The key to use. The temporal order is the time in the unrolled DBN, where time zero
   *     is equivalent to this node's distributions.
   */
  public final Distribution get(NodeDistributionKey key) {
    return get(key, NodeDistributionKind.PROBABILITY);
  }

  /**
   * Sets the probability  distribution for the specified key with default distribution kind.
   *
   * @param key The key to use. The temporal order is the time in the unrolled DBN, where time zero
   *     is equivalent to this node's distributions.
   * @param value The distribution to set.
   */
  public final void set(NodeDistributionKey key, Distribution value) {
    set(key, NodeDistributionKind.PROBABILITY, value);
  }

  /**
   * Gets the default distribution of the specified kind.
   *
   * @param kind type of distribution.
   */
  public final Distribution get(NodeDistributionKind kind) {
    return get(NodeDistributionKey.getDefault(), kind);
  }

  /**
   * Sets the default distribution of the specified kind.
   *
   * @param kind type of distribution.
   * @param value value of the distribution.
   */
  public final void set(NodeDistributionKind kind, Distribution value) {
    set(NodeDistributionKey.getDefault(), kind, value);
  }

  /**
   * The distribution of the specified kind for the key specified.
   *
   * <p>For static nodes, or if order and related node are both zero, this corresponds with {@link
   * #getExpressions() default distribution expression}.
   *
   * @param key The key to use. The temporal order is the time in the unrolled DBN, where time zero
   *     is equivalent to this node's distributions.
   * @param kind The kind of distribution to use.
   */
  public final Distribution get(NodeDistributionKey key, NodeDistributionKind kind) {
    // The default probability key reads the cached field and is refused for noisy nodes. A
    // negative order is rejected, while a key with no slot returns null instead of throwing as
    // setting would.
    int order = key.getOrder();
    Node related = key.getRelatedNode();
    if (order == 0 && related == null && kind == NodeDistributionKind.PROBABILITY) {
      if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
        throw new UnsupportedOperationException(
            "Getting or setting the full distribution for a noisy node is not supported, except via a query. It may be that the current operation, such as inference, does not support noisy nodes.");
      }
      return this.defaultDistribution;
    }
    if (order < 0) {
      throw new IllegalArgumentException("order: Value must be non negative");
    }
    DistributionTables ds;
    if ((ds = this.distributions.get(key)) != null) {
      if (ds == null) {
        throw new IllegalStateException();
      }
      return ds.distributions.get(kind);
    }
    return null;
  }

  /**
   * Sets the distribution of the specified kind for the key specified.
   *
   * <p>For static nodes, or if order and related node are both zero, this corresponds with default
   * distribution expression.
   *
   * @param key The key to use. The temporal order is the time in the unrolled DBN, where time zero
   *     is equivalent to this node's distributions.
   * @param kind The kind of distribution to use.
   * @param value The distribution to set.
   */
  public final void set(
      NodeDistributionKey key, NodeDistributionKind kind, Distribution value) {
    setDistribution(key, value, kind, true);
  }

  /** A distribution together with the temporal order it was found at. */
  public static final class DistributionOrder {

    /** Gets the distribution, which may be null. */
    public final Distribution getDistribution() {
      return this.distribution;
    }

    /** Gets the temporal order of the distribution. */
    public final int getTemporalOrder() {
      return this.temporalOrder;
    }

    /**
     * An immutable pair returned by findForTimeWithOrder; the distribution may be null.
     */
    DistributionOrder(Distribution distribution, int temporalOrder) {
      this.distribution = distribution;
      this.temporalOrder = temporalOrder;
    }

    private Distribution distribution;
    private int temporalOrder;
  }

  /** Expressions relative to this set of distributions. */
  public final NodeDistributionExpressions getExpressions() {
    return this.expressions;
  }

  private DistributionMap entryView;

  /** The number of distributions e.g. 1 for static, may be empty for a function node */
  @Override
  public final int size() {
    // Counts slots (keys), including slots whose distributions are still null.
    return this.distributions.size();
  }

  /** Not immutable Object but unmodifiable by the user */
  @Override
  public final Set<Map.Entry<NodeDistributionKey, Distribution>> entrySet() {
    // The view is fixed to the probability kind and wrapped read-only. AbstractMap's put is
    // unsupported by default, so changes must go through set.
    return Collections.unmodifiableSet(this.entryView.entrySet());
  }

  /**
   * The slots, one per key; each holds a distribution per kind.
   */
  private TreeMap<NodeDistributionKey, DistributionTables> distributions =
      new TreeMap<NodeDistributionKey, DistributionTables>();

  private NodeDistributionExpressions expressions;
  private Node node;
  /**
   * A cache of the probability distribution at the default key, updated by setDistribution and
   * cleared by reset.
   */
  private Distribution defaultDistribution;

  { // must be after distributions
    // Field initializers and instance initializer blocks run in textual order, so this block must
    // follow the distributions field; placed earlier, the view would receive null.
    this.entryView =
        new DistributionMap(this, this.distributions, NodeDistributionKind.PROBABILITY);
  }
}
