/*
 * Tests the variable-elimination engine in three ways. It runs the shared exact-posterior checks
 * from RelevanceTreeInferenceTest and checks that conflict is reported when the log-likelihood
 * option is off. It also checks query functions added after the network gains a node, a case also
 * run through the loopy and relevance-tree engines.
 */
package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.ExpressionReturnType;
import com.selreto.FunctionVariableExpression;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import org.junit.jupiter.api.Test;

class VariableEliminationInferenceTest {

    @Test
    void exactPosteriorsOnDiscreteAndGaussianNetworks() throws Exception {
        // Runs the shared checks on the discrete chain, the Gaussian mixture and the Gaussian
        // chain, at a tolerance of 1e-12.
        RelevanceTreeInferenceTest.assertExactPosteriors(new VariableEliminationInferenceFactory());
    }

    @Test
    void conflictWithoutTheLogLikelihoodOption() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Inference inference = new VariableEliminationInference(network);
        inference.getEvidence().setState(network.getVariables().get("Cloudy").getStates().get("True"));
        inference.getEvidence().setState(network.getVariables().get("WetGrass").getStates().get("False"));
        inference.getQueryDistributions().add(new Table(network.getVariables().get("Rain")));
        VariableEliminationQueryOptions options = new VariableEliminationQueryOptions();
        // Only conflict is requested and the log-likelihood stays unset, yet the conflict still
        // needs P(C=T, W=F) = 0.13.
        options.setConflict(true);
        VariableEliminationQueryOutput output = new VariableEliminationQueryOutput();

        inference.query(options, output);

        // log(P(C=T) P(W=F) / P(C=T, W=F)) = log(0.5 * 0.5 / 0.13)
        assertEquals(Math.log(0.25 / 0.13), output.getConflict(), 1e-12);
    }

    @Test
    void queryFunctionsAfterTheStructureChanges() throws Exception {
        for (InferenceFactory factory : new InferenceFactory[] {new VariableEliminationInferenceFactory(), new LoopyBeliefInferenceFactory(),
                new RelevanceTreeInferenceFactory()}) {
            // the noisy node makes the fallback answer each query
            Network network = RelevanceTreeInferenceTest.noisyOr(false);
            QueryFunctionOutput first = ExpressionTest.addFunction(network, "return 1.0;", ExpressionReturnType.DOUBLE);
            Inference inference = factory.createInferenceEngine(network);
            inference.getQueryDistributions().add(new Table(network.getVariables().get("Y")));
            inference.getQueryFunctions().add(new QueryFunction(first));
            // The first query runs on the original structure, before node G exists.
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());

            Node node = new Node("G", VariableValueType.FUNCTION, VariableKind.FUNCTION);
            // Adding G after a query changes the network's structure; the next query must evaluate
            // G's expression, so the engine has to see the new node.
            network.getNodes().add(node);
            Variable variable = node.getVariables().get(0);
            variable.setFunction(new FunctionVariableExpression("return 2.0;", ExpressionReturnType.DOUBLE));
            QueryFunctionOutput second = new QueryFunctionOutput(variable);
            inference.getQueryFunctions().add(new QueryFunction(second));
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());

            // The value comes back as an object and is cast to Double; the factory's class name is
            // the failure message, so a failure names the engine.
            assertEquals(2.0, (Double) second.getValue(), 0.0, factory.getClass().getSimpleName());
        }
    }
}
