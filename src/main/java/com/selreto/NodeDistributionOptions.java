/*
 * Holds the per-node options that change how a node's distributions are laid out: a noisy type and
 * a zero-intercepts flag. Each options value is bound to one node, and both setters work through
 * that node. Changing the noisy type first checks that the node is contemporal and all its
 * variables are discrete. It then rebuilds the node's distribution slots and notifies the owning
 * network. Changing the zero-intercepts flag checks every existing distribution against the new
 * value before storing it.
 */
package com.selreto;

import java.util.Map;

/** Specifies additional node distribution options. */
public final class NodeDistributionOptions implements Cloneable {

  /**
   * Gets the node that this options value correspond to.
   *
   * <p>Null for an options value created by {@link #copy()}.
   */
  public final Node getNode() {
    return this.node;
  }

  final void setNode(Node value) {
    this.node = value;
  }

  NodeDistributionOptions(Node node) {
    this.node = node;
  }

  /**
   * Returns a shallow field copy with the node cleared, so the copy keeps the same settings but is
   * bound to no node. The catch turns the checked clone exception into an unchecked one; it is not
   * expected here because the class implements Cloneable.
   */
  public final NodeDistributionOptions copy() {
    NodeDistributionOptions ret;
    try {
      ret = (NodeDistributionOptions) this.clone();
    } catch (CloneNotSupportedException ex) {
      throw new UnsupportedOperationException();
    }
    ret.node = null;
    return ret;
  }

  /**
   * NONE accepts any variable. Every other noisy type accepts only discrete variables: a
   * continuous variable is rejected with a message, and any other value type is rejected without
   * one.
   */
  static void checkNoisyVariable(NoisyType value, Variable v) {
    if (value == NoisyType.NONE) {
      return;
    }
    if (v.getValueType() == VariableValueType.CONTINUOUS) {
      throw new UnsupportedOperationException(
          "Noisy nodes can only contain discrete variables.");
    }
    if (v.getValueType() != VariableValueType.DISCRETE) {
      throw new UnsupportedOperationException();
    }
  }

  private static void checkNoisyNode(NoisyType value, Node n) {
    for (Variable v : n.getVariables()) {
      checkNoisyVariable(value, v);
    }
  }

  /**
   * Gets the noisy type of this node.
   *
   * <p>This can only be set to a noisy type (or back to none) if the value of TemporalType is
   * Contemporal, and all variables are discrete.
   *
   * @see #setNoisyType(NoisyType)
   */
  public final NoisyType getNoisyType() {
    return this.noisyType;
  }

  /**
   * Sets the noisy type of this node.
   *
   * <p>This can only be set to a noisy type if the value of TemporalType is Contemporal, and all
   * variables are discrete.
   *
   * @see #getNoisyType()
   */
  public final void setNoisyType(NoisyType value) {
    // Setting the current value again returns early, so no reset or event happens.
    if (this.noisyType == value) {
      return;
    }
    if (this.node.getTemporalType() != TemporalType.CONTEMPORAL) {
      throw new UnsupportedOperationException("Only contemporal noisy nodes are supported.");
    }
    // All validation runs before any state changes, so a rejected value leaves the noisy type and
    // distributions untouched.
    checkNoisyNode(value, this.node);
    NoisyType oldType = this.noisyType;
    this.noisyType = value;
    // The reset must follow the assignment, because rebuilding the slots reads the noisy type to
    // choose between a single default key and per-parent keys.
    this.node.getDistributions().reset();
    Network n;
    if ((n = this.node.getNetwork()) != null) {
      n.fireNoisyNodeTypeChanged(this.node, oldType);
    }
  }

  /**
   * Gets a value indicating whether this node has zero intercepts.
   *
   * @see #setHasZeroIntercepts(boolean)
   */
  public final boolean getHasZeroIntercepts() {
    return this.hasZeroIntercepts;
  }

  /**
   * Sets a value indicating whether this node has zero intercepts.
   *
   * <p>Existing distributions of the node are checked against the new value.
   *
   * @see #getHasZeroIntercepts()
   */
  public final void setHasZeroIntercepts(boolean value) {
    if (this.hasZeroIntercepts == value) {
      return;
    }
    // Every existing distribution is checked before the flag is stored, so one failing check
    // leaves the old value in place; with no bound node only the flag changes.
    Node n;
    if ((n = this.node) != null) {
      for (Map.Entry<NodeDistributionKey, Distribution> entry : n.getDistributions().entrySet()) {
        Distribution d;
        if ((d = entry.getValue()) != null) {
          NetworkUtils.checkDistributionWithIntercepts(n, d, NodeDistributionKind.PROBABILITY, value);
        }
      }
    }
    this.hasZeroIntercepts = value;
  }

  private boolean hasZeroIntercepts;
  private NoisyType noisyType = NoisyType.NONE;
  private Node node;
}
