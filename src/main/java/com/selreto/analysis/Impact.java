/*
 * Measures how a hypothesis distribution, and optionally the probability of one state combination,
 * shifts as subsets of hard, non-temporal evidence are applied. The variable overloads build a
 * Table or CLGaussian query and delegate, and calculate collects the streamed items into a list.
 * calculateStreamed uses one inference engine to query first with all analyzed evidence, then with
 * that evidence cleared, then once per evidence subset. For each subset it emits an item with the
 * probability, differences, lifts and KL divergences against both baselines. The order of these
 * steps matters because each one edits the engine's shared evidence.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.State;
import com.selreto.StateContext;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A class for doing an impact analysis for a particular hypothesis distribution or query
 */
public final class Impact {

  /**
   * Only static members, so no instances are created.
   */
  private Impact() {
  }

  /**
   * Runs an impact analysis for a particular hypothesis variable and optional hypothesis state.
   */
  public static ImpactOutput calculate(Network network, Variable hypothesisVariable, State hypothesisState, Evidence evidence, List<Variable> evidenceToAnalyse, ImpactOptions options) throws InconsistentEvidenceException {
    if (hypothesisVariable == null) {
      throw new NullPointerException("hypothesisVariable");
    }

    StateContext[] sc = null;

    if (hypothesisState != null) {
      // The single-entry combination is built only when a state is given; otherwise sc stays null
      // and every state-probability figure is left null.
      sc = new StateContext[]{new StateContext(hypothesisState, null)};
    }

    VariableContext vc = new VariableContext(hypothesisVariable);

    boolean isContinuous = vc.getVariable().getValueType() == VariableValueType.CONTINUOUS;

    // Continuous variables get a CLGaussian hypothesis and all others get a Table.
    return calculate(network, isContinuous ? new CLGaussian(vc) : (Distribution) new Table(vc), sc, evidence, evidenceToAnalyse, options);
  }

  /**
   * Runs an impact analysis for a particular hypothesis variable.
   */
  public static ImpactOutput calculate(Network network, Variable hypothesisVariable, Evidence evidence, List<Variable> evidenceToAnalyse, ImpactOptions options) throws InconsistentEvidenceException {
    return calculate(network, hypothesisVariable, null, evidence, evidenceToAnalyse, options);
  }

  /**
   * Runs an impact analysis for a particular hypothesis query.
   */
  public static ImpactOutput calculate(Network network, Distribution hypothesisQuery, Evidence evidence, List<Variable> evidenceToAnalyse, ImpactOptions options) throws InconsistentEvidenceException {
    return calculate(network, hypothesisQuery, null, evidence, evidenceToAnalyse, options);
  }

  /**
   * Runs an impact analysis for a particular hypothesis query.
   *
   * @param hypothesisCombination  The hypothesis state combination, or null. Optional.
   */
  public static ImpactOutput calculate(Network network, Distribution hypothesisQuery, StateContext[] hypothesisCombination, Evidence evidence, List<Variable> evidenceToAnalyse, ImpactOptions options) throws InconsistentEvidenceException {
    ArrayList<ImpactOutputItem> outputItems = new ArrayList<ImpactOutputItem>();

    // Adapter that appends each streamed item to outputItems, so the returned list follows the
    // order in which subsets are emitted.
    ImpactHypothesisOutput ho = calculateStreamed(network, hypothesisQuery, hypothesisCombination, evidence, evidenceToAnalyse, new ImpactAction() {
      private List<ImpactOutputItem> items;
      {
        items = outputItems;
      }

      @Override
      public void execute(ImpactOutputItem output) {
        items.add(output);
      }
    }, options);

    return new ImpactOutput(outputItems, ho);
  }

  /**
   * Runs an impact analysis for a particular hypothesis query using a delegate to receive the impact output items.
   */
  public static ImpactHypothesisOutput calculateStreamed(Network network, Distribution hypothesisQuery, Evidence evidence, List<Variable> evidenceToAnalyse, ImpactAction outputItem, ImpactOptions options) throws InconsistentEvidenceException {
    return calculateStreamed(network, hypothesisQuery, null, evidence, evidenceToAnalyse, outputItem, options);
  }

  /**
   * Runs an impact analysis for a particular hypothesis query using a delegate to receive the impact output items.
   *
   * @param hypothesisState  The hypothesis state combination, or null. Optional.
   */
  public static ImpactHypothesisOutput calculateStreamed(Network network, Distribution hypothesisQuery, StateContext[] hypothesisState, Evidence evidence, List<Variable> evidenceToAnalyse, ImpactAction outputItem, ImpactOptions options) throws InconsistentEvidenceException {
    if (network == null) {
      throw new NullPointerException("network");
    }

    if (hypothesisQuery == null) {
      throw new NullPointerException("hypothesisQuery");
    }

    if (evidence == null) {
      throw new NullPointerException("evidence");
    }

    if (evidence.getNetwork() != network) {
      throw new IllegalArgumentException("evidence does not refer to the same network");
    }

    if (evidenceToAnalyse == null) {
      throw new NullPointerException("evidenceToAnalyse");
    }

    if (options == null) {
      throw new NullPointerException("options");
    }

    if (outputItem == null) {
      throw new NullPointerException("outputItem");
    }

    // Each analyzed variable must be contemporal and hold hard evidence, because every subset
    // re-sets its value from evidence.get(v).
    for (Variable v : evidenceToAnalyse) {
      if (v.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
        throw new UnsupportedOperationException("Not supported for temporal evidence");
      }

      if (evidence.getEvidenceType(v) != EvidenceType.HARD) {
        throw new IllegalArgumentException("All evidence variables to be analyzed must have hard evidence");
      }
    }

    // The engine, query options and output all come from the options' factory and are reused for
    // every query below.
    Inference inference = options.getFactory().createInferenceEngine(network);

    QueryOptions qOptions = options.getFactory().createQueryOptions();

    QueryOutput qOutput = options.getFactory().createQueryOutput();

    // Without keepEvidenceNotAnalyzed, only the analyzed variables' values and intervention types
    // are copied, so both baselines and every subset ignore other evidence; with it, evidence
    // outside the analyzed list stays set throughout.
    if (options.getKeepEvidenceNotAnalyzed()) {
      inference.getEvidence().copy(evidence);
    } else {
      for (Variable v : evidenceToAnalyse) {
        EvidenceTypes ev = evidence.getEvidenceTypes(v);
        inference.getEvidence().set(v, evidence.get(v), null, ev.getInterventionType());
      }
    }

    // get the hypothesis, with all evidence

    Distribution hd;
    Double stateProbabilityAll;
    {
      // The all-evidence query must run before the analyzed evidence is cleared below, and the
      // query list is cleared afterwards so that hn is queried on its own.
      hd = hypothesisQuery.copy();
      Double stateProbabilityAll1 = null;

      inference.getQueryDistributions().add(hd);

      inference.query(qOptions, qOutput);

      // The state probability is read only when a combination was given; otherwise it stays null.
      if (hypothesisState != null) {
        Table table = hd.getTable();
        stateProbabilityAll1 = table.get(hypothesisState);
      }

      inference.getQueryDistributions().clear();

      stateProbabilityAll = stateProbabilityAll1;
    }

    // get the hypothesis, with none of the analyzed evidence

    Distribution hn;
    Double stateProbabilityNone;
    {
      Double stateProbabilityNone1 = null;
      hn = hypothesisQuery.copy();

      inference.getQueryDistributions().add(hn);

      // Clearing only the analyzed variables leaves any kept evidence in place, so "none" means
      // none of the analyzed evidence.
      for (Variable v : evidenceToAnalyse) {
        inference.getEvidence().clear(v);
      }

      inference.query(qOptions, qOutput);

      if (hypothesisState != null) {
        Table hnTable = hn.getTable();

        stateProbabilityNone1 = hnTable.get(hypothesisState);
      }

      inference.getQueryDistributions().clear();

      stateProbabilityNone = stateProbabilityNone1;
    }

    // get the hypothesis for each subset of the analyzed evidence

    Distribution hdd = hypothesisQuery.copy();

    inference.getQueryDistributions().add(hdd);

    // The callback receives int arrays of indexes, and subset size is capped at one less than the
    // analyzed count: with 4 variables and a maximum of 10, the cap is 3.
    InformationMeasures.forEachCombination(evidenceToAnalyse.size(), Math.min(options.getMaxEvidenceSubsetSize(), evidenceToAnalyse.size() - 1), new Callback() {
      @Override
      public void accept(Object item) {
        // These are indexes into evidenceToAnalyse, and the set makes the membership tests below
        // cheap.
        int[] indexes = (int[]) item;
        HashSet<Integer> set = new HashSet<Integer>();
        for (int i : indexes) {
          set.add(i);
        }

        for (int i = 0; i < evidenceToAnalyse.size(); i++) {
          Variable v = evidenceToAnalyse.get(i);
          boolean include = set.contains(i);

          // EXCLUDE flips the meaning: with 3 variables and indexes {0}, INCLUDE sets only
          // variable 0, while EXCLUDE sets variables 1 and 2 and clears 0.
          if (options.getSubsetMethod() == ImpactSubsetMethod.EXCLUDE)
            include = !include;

          if (include) {
            EvidenceTypes e = evidence.getEvidenceTypes(v);
            inference.getEvidence().set(v, evidence.get(v), null, e.getInterventionType());
          } else {
            inference.getEvidence().clear(v);
          }
        }

        // accept cannot throw the checked exception, so inconsistent subset evidence escapes
        // wrapped in a RuntimeException.
        try {
          inference.query(qOptions, qOutput);
        } catch (InconsistentEvidenceException ex) {
          throw new RuntimeException(ex);
        }

        Double stateProbabilityPartial = null;

        if (hypothesisState != null) {
          Table hddTable = hdd.getTable();

          stateProbabilityPartial = hddTable.get(hypothesisState);
        }

        Double thisLiftNone = null, thisDiffNone = null;

        // The guard avoids dividing by zero: a partial of 0.6 against a none of 0.3 gives lift 2.0
        // and difference 0.3, and both are left null when the baseline is zero.
        if (hypothesisState != null && stateProbabilityNone > 0) {
          thisLiftNone = stateProbabilityPartial / stateProbabilityNone;

          thisDiffNone = stateProbabilityPartial - stateProbabilityNone;
        }

        Double allLiftThis = null, allDiffThis = null;

        // Lift toward all evidence is all over partial, for example 0.9 / 0.6 = 1.5, skipped when
        // partial is zero; the difference, here 0.3, is always set when a state was given.
        if (hypothesisState != null) {
          if (stateProbabilityPartial > 0) {
            allLiftThis = stateProbabilityAll / stateProbabilityPartial;
          }

          allDiffThis = stateProbabilityAll - stateProbabilityPartial;
        }

        // klNone compares the no-analyzed-evidence result with this subset, and klAll compares
        // this subset with the all-evidence result, with the arguments in that order.
        Double klNone = InformationMeasures.klDivergence(hn, hdd, false);
        Double klAll = InformationMeasures.klDivergence(hdd, hd, false);

        // One flag per analyzed variable, in list order, records whether its evidence was set for
        // this subset, using the same inversion as above.
        List<Boolean> outcomes = new ArrayList<Boolean>(evidenceToAnalyse.size());

        for (int i = 0; i < evidenceToAnalyse.size(); i++) {
          boolean include = set.contains(i);
          if (options.getSubsetMethod() == ImpactSubsetMethod.EXCLUDE)
            include = !include;
          outcomes.add(i, include);
        }

        ImpactOutputItem output = new ImpactOutputItem(outcomes, stateProbabilityPartial, thisDiffNone, allDiffThis, thisLiftNone, allLiftThis, klNone, klAll);
        // Each item goes to the caller as soon as it is computed.
        outputItem.execute(output);

      }
    });

    // Both values are null when no state combination was given.
    return new ImpactHypothesisOutput(stateProbabilityNone, stateProbabilityAll);
  }
}
