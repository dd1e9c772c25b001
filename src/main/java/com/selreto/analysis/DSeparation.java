/*
 * Classifies test nodes, each at an optional time, against a set of source nodes under given
 * evidence. The short overload fills both time lists with nulls and delegates. The long overload
 * checks its arguments, runs one search from all sources together, then reads each test's result
 * from that same search. A test node whose variables all carry hard evidence at its time is
 * reported as fully instantiated without consulting the search, and results come back in test-node
 * order.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Variable;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;

import java.util.Arrays;
import java.util.List;

public final class DSeparation {

  /**
   * Only static members, so no instances are created.
   */
  private DSeparation() {
  }

  /**
   * Runs d-separation queries from the specified source nodes to each of the specified test nodes
   */
  public static DSeparationOutput calculate(Network network, List<Node> sourceNodes, List<Node> testNodes, Evidence evidence, DSeparationOptions options) {

    // Checked here because both list sizes are read before the full overload repeats its own
    // checks.
    if (sourceNodes == null) {
      throw new NullPointerException("sourceNodes");
    }

    if (testNodes == null) {
      throw new NullPointerException("testNodes");
    }

    // Lists of nulls sized to match, so every source and test node is given no time.
    List<Integer> sourceNodeTimes = Arrays.asList(new Integer[sourceNodes.size()]);

    List<Integer> testTimes = Arrays.asList(new Integer[testNodes.size()]);

    return calculate(
        network,
        sourceNodes,
        sourceNodeTimes,
        testNodes,
        testTimes,
        evidence,
        options);
  }

  /**
   * Runs d-separation queries from the specified source nodes to each of the specified test nodes
   */
  public static DSeparationOutput calculate(
      Network network,
      List<Node> sourceNodes,
      List<Integer> sourceNodeTimes,
      List<Node> testNodes,
      List<Integer> testTimes,
      Evidence evidence,
      DSeparationOptions options) {

    if (network == null) {
      throw new NullPointerException("network");
    }

    if (sourceNodes == null) {
      throw new NullPointerException("sourceNodes");
    }

    if (sourceNodeTimes == null) {
      throw new NullPointerException("sourceTimes");
    }

    if (evidence == null) {
      throw new NullPointerException("evidence");
    }

    if (options == null) {
      throw new NullPointerException("options");
    }

    if (testNodes == null) {
      throw new NullPointerException("testNodes");
    }

    if (testTimes == null) {
      throw new NullPointerException("testTimes");
    }

    // Nodes and times are paired by index, so the lengths must match.
    if (sourceNodes.size() != sourceNodeTimes.size()) {
      throw new IllegalArgumentException("sourceNodes count must equal sourceTimes count");
    }

    if (testNodes.size() != testTimes.size()) {
      throw new IllegalArgumentException("testNodes count must equal testTimes count");
    }

    DSeparationSearch search = new DSeparationSearch(network.getNodes().size());

    Node[] sourceNodeArray = sourceNodes.toArray(new Node[sourceNodes.size()]);

    Integer[] times = sourceNodeTimes.toArray(new Integer[sourceNodeTimes.size()]);

    Variable[] evidenceVariables = new Variable[evidence.size()];

    evidence.getVariables(evidenceVariables);

    // e is the latest evidence time and c the latest source time, and either can be null; with e =
    // 3 and c = 5 tStar is 5, with e = 3 and c null it is 3, and with both null it stays null.
    Integer e = InformationMeasures.maxEvidenceTime(evidence, evidenceVariables, evidenceVariables.length, options.getTerminalTime());

    Integer c = InformationMeasures.maxTimeOfNodes(
        sourceNodes,
        sourceNodeTimes,
        options.getTerminalTime());

    // keep the latest time in the evidence or nodes
    Integer tStar = (e != null) && (c != null)
        ? Integer.valueOf(Math.max(e, c))
        : (e != null) && (c == null)
        ? e
        : ((c != null) && (e == null)
        ? c
        : null);

    // One query seeds all sources together, so each test below is only a lookup on this shared
    // search state.
    search.query(
        sourceNodeArray,
        times,
        sourceNodes.size(),
        tStar,
        evidence,
        false,
        null,
        true,
        options.getTerminalTime(),
        PropagationMethod.SUM);

    DSeparationTestResult[] outputs = new DSeparationTestResult[testNodes.size()];

    for (int i = 0; i < testNodes.size(); i++) {
      Node testNode = testNodes.get(i);
      Integer testTime = testTimes.get(i);

      // Check if fully instantiated
      boolean fullyInst = true;

      // Any variable without hard evidence at testTime ends the scan; a node with no variables
      // stays fully instantiated.
      for (Variable v : testNode.getVariables()) {
        if (evidence.getEvidenceType(v, testTime) != EvidenceType.HARD) {
          fullyInst = false;
          break;
        }
      }

      if (fullyInst) {
        outputs[i] = new DSeparationTestResult(testNode, testTime, DSeparationCategory.FULLY_INSTANTIATED);
      } else {
        boolean separated = search.isSeparated(testNode.getIndex(), testTime, false);

        outputs[i] = new DSeparationTestResult(testNode, testTime, separated ? DSeparationCategory.D_SEPARATED : DSeparationCategory.D_CONNECTED);
      }

    }

    // Results keep the index order of testNodes.
    return new DSeparationOutput(Arrays.asList(outputs));

  }

}
