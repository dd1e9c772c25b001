/*
 * Tests the expression language from end to end: table expressions that build a node's probability
 * table from parent states, function nodes evaluated after a query by each engine, syntax
 * validation, aliases, operator precedence and casts, statements, and the errors it refuses.
 * addFunction adds a function node F with given text and return type and returns the
 * QueryFunctionOutput that holds F's value once a query has run. evaluate wraps this in a one-node
 * network A with a known prior, so short texts can be run and their returned Object compared
 * directly. assertRainTable checks the table that RAIN_TEXT should produce, and the stored table,
 * the directly built table and the table after save and load are all held to it.
 */
package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.CLGaussian;
import com.selreto.ExpressionException;
import com.selreto.ExpressionReturnType;
import com.selreto.FunctionVariableExpression;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.Table;
import com.selreto.TableExpression;
import com.selreto.TableExpressionNormalization;
import com.selreto.ValidationOptions;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import org.junit.jupiter.api.Test;

/** The expression language, and the parser and interpreter rules it rests on. */
class ExpressionTest {

    /** Rain's table from its parent: weight 4 for Rain == Cloudy, 1 otherwise, normalized per row. */
    private static final String RAIN_TEXT =
            "return ctx.CurrentState(Cloud).Index == ctx.CurrentState(ctx.Variable(\"Rain\", true)).Index ? 4.0 : 1.0;";

    /** Adds a function node F with the given text to network; the output reads its value after a query. */
    static QueryFunctionOutput addFunction(Network network, String text, ExpressionReturnType type) {
        // The node is always named F, so one network takes one call; the G node in
        // contextMembersAndDistributions finds it by that name.
        Node node = new Node("F", VariableValueType.FUNCTION, VariableKind.FUNCTION);
        network.getNodes().add(node);
        Variable variable = node.getVariables().get(0);
        variable.setFunction(new FunctionVariableExpression(text, type));
        // The output is bound to the variable, but it holds a value only after a query that lists
        // it as a QueryFunction.
        return new QueryFunctionOutput(variable);
    }

    /** Evaluates a function on the one-node network A (P(A) = 0.25, 0.75) with the relevance tree. */
    static Object evaluate(String text, ExpressionReturnType type) throws Exception {
        Network network = new Network("one");
        Node a = new Node("A", new String[] {"False", "True"});
        network.getNodes().add(a);
        // P(A = True) = 0.75 is the value that the statements test reads back through
        // ctx.TableValue.
        RelevanceTreeInferenceTest.setTable(a, 0.25, 0.75);
        // The alias lets expression text name the variable as A directly.
        a.getVariables().get(0).setExpressionAlias("A");
        QueryFunctionOutput output = addFunction(network, text, type);
        RelevanceTreeInference inference = new RelevanceTreeInference(network);
        // A's table is queried alongside F.
        inference.getQueryDistributions().add(new Table(a.getVariables().get(0)));
        inference.getQueryFunctions().add(new QueryFunction(output));
        inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
        // The Object's runtime type follows the requested return type; the tests compare it
        // against an Integer, Double, Boolean or String.
        return output.getValue();
    }

    private static void assertRainTable(Network network, Table table) {
        Variable cloudy = network.getVariables().get("Cloudy");
        Variable rain = network.getVariables().get("Rain");
        // c runs over Cloudy's states and r over Rain's states.
        for (int c = 0; c < 2; c++) {
            for (int r = 0; r < 2; r++) {
                // row Cloudy = c: (4, 1) or (1, 4) normalized -> 0.8 on the diagonal, 0.2 off it
                assertEquals(c == r ? 0.8 : 0.2, table.get(cloudy.getStates().get(c), rain.getStates().get(r)), 1e-12);
            }
        }
    }

    @Test
    void x1TableFromExpressionUsesTheParentState() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        // The alias must be Cloud, because RAIN_TEXT refers to the parent by that name.
        network.getVariables().get("Cloudy").setExpressionAlias("Cloud");
        Node rain = network.getNodes().get("Rain");

        // The expression is stored under the default key, and the node's distribution then holds
        // the table it generates.
        rain.getDistributions().getExpressions().set(new NodeDistributionKey(), NodeDistributionKind.PROBABILITY,
                new TableExpression(RAIN_TEXT, ExpressionReturnType.DOUBLE, TableExpressionNormalization.NORMALIZE));
        assertRainTable(network, rain.getDistribution().getTable());

        // A table built straight from the same expression must equal the stored one.
        Table direct = (Table) rain.newDistribution(new NodeDistributionKey(), NodeDistributionKind.PROBABILITY,
                new TableExpression(RAIN_TEXT, ExpressionReturnType.DOUBLE, TableExpressionNormalization.NORMALIZE));
        assertRainTable(network, direct);

        Network loaded = new Network();
        // The loaded network keeps the exact text and a table equal to the one built before
        // saving.
        loaded.loadFromString(network.saveToString());
        Node loadedRain = loaded.getNodes().get("Rain");
        assertEquals(RAIN_TEXT, ((TableExpression) loadedRain.getDistributions().getExpressions()
                .get(new NodeDistributionKey(), NodeDistributionKind.PROBABILITY)).getText());
        assertRainTable(loaded, loadedRain.getDistribution().getTable());
    }

    @Test
    void x2FunctionOfAPosteriorWithEveryEngine() throws Exception {
        // The same function is checked on all four engines.
        InferenceFactory[] factories = {new RelevanceTreeInferenceFactory(), new VariableEliminationInferenceFactory(),
                new LoopyBeliefInferenceFactory(), new LikelihoodSamplingInferenceFactory()};
        for (InferenceFactory factory : factories) {
            // The chain is rebuilt on every pass because addFunction adds F to the network
            // permanently.
            Network network = RelevanceTreeInferenceTest.chain();
            network.getVariables().get("Cloudy").setExpressionAlias("Cloudy");
            QueryFunctionOutput output = addFunction(network,
                    "double p = ctx.TableValue(Cloudy.States.Get(1));\n"
                    + "return 10 * p + Math.Sqrt(4.0) + Normal.Pdf(0.0, 0.0, 1.0);",
                    ExpressionReturnType.DOUBLE);
            Inference inference = factory.createInferenceEngine(network);
            RelevanceTreeInferenceTest.queryCloudyGivenWet(inference);
            inference.getQueryFunctions().add(new QueryFunction(output));
            QueryOptions options = factory.createQueryOptions();
            // The sampling tolerance of 0.1 allows an error of 0.01 in the sampled probability,
            // since it is multiplied by 10; the fixed seed keeps the run repeatable.
            boolean sampling = options instanceof LikelihoodSamplingQueryOptions;
            if (sampling) {
                ((LikelihoodSamplingQueryOptions) options).setSampleCount(100000);
                ((LikelihoodSamplingQueryOptions) options).setSeed(7);
            }
            inference.query(options, factory.createQueryOutput());
            // P(C=T | W=T) = 0.74 (see RelevanceTreeInferenceTest), so 10 * 0.74 + sqrt(4) + 1 / sqrt(2 pi)
            assertEquals(9.4 + 1 / Math.sqrt(2 * Math.PI), (Double) output.getValue(), sampling ? 0.1 : 1e-9,
                    factory.getClass().getSimpleName());
        }
    }

    @Test
    void contextMembersAndDistributions() throws Exception {
        Network network = new Network("ctx");
        Node a = new Node("A", new String[] {"False", "True"});
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        network.getNodes().add(a);
        network.getNodes().add(x);
        RelevanceTreeInferenceTest.setTable(a, 0.25, 0.75);
        CLGaussian gaussian = (CLGaussian) x.newDistribution();
        gaussian.setMean(0, 0, 2.0);
        gaussian.setVariance(0, 0, 3.0);
        x.setDistribution(gaussian);
        x.getVariables().get(0).setExpressionAlias("X");
        // With X's mean 2 and variance 3, F is 5 plus the log-likelihood.
        QueryFunctionOutput first = addFunction(network,
                "return ctx.Mean(X) + ctx.Variance(X) + ctx.LogLikelihood();", ExpressionReturnType.DOUBLE);
        Node second = new Node("G", VariableValueType.FUNCTION, VariableKind.FUNCTION);
        network.getNodes().add(second);
        // The link from F to G lets G read F's value through ctx.FunctionValue.
        network.getLinks().add(new Link(network.getNodes().get("F"), second));
        second.getVariables().get(0).setFunction(new FunctionVariableExpression(
                "Assert.IsTrue(ctx.Node(\"A\", true).Variables.Count == 1, \"one variable\");\n"
                + "return ctx.FunctionValue(ctx.Variable(\"F\", true)) * 2 + Beta.Pdf(0.5, 2.0, 2.0);",
                ExpressionReturnType.DOUBLE));
        QueryFunctionOutput last = new QueryFunctionOutput(second.getVariables().get(0));

        RelevanceTreeInference inference = new RelevanceTreeInference(network);
        DefaultEvidence evidence = new DefaultEvidence(network);
        // Evidence A = True makes the log-likelihood ln P(A=T) = ln 0.75.
        evidence.setState(a.getVariables().get(0).getStates().get("True"));
        inference.setEvidence(evidence);
        inference.getQueryDistributions().add(new Table(a.getVariables().get(0)));
        inference.getQueryDistributions().add(new CLGaussian(x.getVariables().get(0)));
        // G is listed before F, and G's value still uses F's, so evaluation does not follow the
        // order of this list.
        inference.getQueryFunctions().add(new QueryFunction(last));
        inference.getQueryFunctions().add(new QueryFunction(first));
        RelevanceTreeQueryOptions options = new RelevanceTreeQueryOptions();
        // Turns on the log-likelihood that ctx.LogLikelihood() reads in F.
        options.setLogLikelihood(true);
        inference.query(options, new RelevanceTreeQueryOutput());

        // F = 2 + 3 + ln P(A=T) = 5 + ln 0.75; G = 2 F + Beta(2,2) density at 0.5 (= 6 * 0.5 * 0.5 = 1.5)
        double f = 5 + Math.log(0.75);
        assertEquals(f, (Double) first.getValue(), 1e-9);
        assertEquals(2 * f + 1.5, (Double) last.getValue(), 1e-9);
    }

    @Test
    void x3SyntaxValidation() throws Exception {
        // validateSyntax is static and needs no network; this text uses a declaration, a for loop
        // and a compound assignment.
        FunctionVariableExpression.validateSyntax("int s = 0;\nfor (int i = 0; i < 3; i++) { s += i; }\nreturn s;");
        assertThrows(ExpressionException.class, () -> FunctionVariableExpression.validateSyntax("return (1 + ;"));

        Network network = RelevanceTreeInferenceTest.chain();
        addFunction(network, "return 1.0;", ExpressionReturnType.DOUBLE);
        // Network validation also checks function syntax: valid text passes, while the broken copy
        // below throws ExpressionException.
        network.validate(new ValidationOptions());
        Network broken = RelevanceTreeInferenceTest.chain();
        addFunction(broken, "return 1.0 +;", ExpressionReturnType.DOUBLE);
        assertThrows(ExpressionException.class, () -> broken.validate(new ValidationOptions()));
    }

    @Test
    void x4ExpressionAlias() throws Exception {
        // the alias A stands for variable A's proxy: its name and the name of its state 1
        assertEquals("A:True", evaluate("return A.Name + \":\" + A.States.Get(1).Name;", ExpressionReturnType.STRING));

        Network network = RelevanceTreeInferenceTest.chain();
        network.getVariables().get("Cloudy").setExpressionAlias("c1");
        Variable rain = network.getVariables().get("Rain");
        // An alias already taken by Cloudy is refused.
        assertThrows(IllegalArgumentException.class, () -> rain.setExpressionAlias("c1"));
        // An alias may not start with a digit or contain a space, but an underscore and a later
        // digit are accepted.
        assertThrows(IllegalArgumentException.class, () -> rain.setExpressionAlias("1c"));
        assertThrows(IllegalArgumentException.class, () -> rain.setExpressionAlias("a b"));
        rain.setExpressionAlias("_rain2");
    }

    @Test
    void operatorPrecedenceAndConversions() throws Exception {
        // 1 + 2 * 3 - 8 / 4 % 3 = 1 + 6 - (2 % 3) = 5
        assertEquals(5, evaluate("return 1 + 2 * 3 - 8 / 4 % 3;", ExpressionReturnType.INT));
        // (1 + 2) * 3 = 9; -2 * -3 = 6; 7 / 2 = 3 in ints, 3.5 in doubles
        assertEquals(18, evaluate("return (1 + 2) * 3 + -2 * -3 + +3;", ExpressionReturnType.INT));
        // The cast applies before the division, so 7.0 / 2 gives 3.5 and not 3.
        assertEquals(3.5, evaluate("return (double)7 / 2;", ExpressionReturnType.DOUBLE));
        // Casting to int truncates, so 3.9 gives 3.
        assertEquals(3, evaluate("return (int)3.9;", ExpressionReturnType.INT));
        // && binds tighter than ||, comparisons tighter than &&
        assertEquals(true, evaluate("return 1 < 2 || 3 > 4 && false;", ExpressionReturnType.BOOL));
        assertEquals(false, evaluate("return !(1 <= 2) || 2 >= 3 || 1 == 2 || !(1 != 2);", ExpressionReturnType.BOOL));
        // ?: is right-associative and lowest
        assertEquals("b", evaluate("return 1 > 2 ? \"a\" : 2 > 1 ? \"b\" : \"c\";", ExpressionReturnType.STRING));
        // The boxed comparison uses Double.equals, which counts NaN equal to NaN, so this
        // assertion holds.
        assertEquals(Double.NaN, evaluate("return double.NaN;", ExpressionReturnType.DOUBLE));
        // && and || leave the right side alone once the left side decides
        assertEquals(false, evaluate("int x = 0; return x != 0 && 10 / x > 1;", ExpressionReturnType.BOOL));
        // Here the left side is true, so the division by zero on the right is never evaluated.
        assertEquals(true, evaluate("int x = 0; return x == 0 || 10 / x > 1;", ExpressionReturnType.BOOL));
        // a null string compared with a string, on either side
        assertEquals(true, evaluate("string s = null; return s != \"a\" && !(\"a\" == s);", ExpressionReturnType.BOOL));
        assertEquals(true, evaluate("return 1.5f < 2.0f;", ExpressionReturnType.BOOL));
    }

    @Test
    void statements() throws Exception {
        // if/else chain
        assertEquals(2, evaluate("int x = 5; if (x < 3) { return 1; } else if (x < 10) return 2; else return 3;",
                ExpressionReturnType.INT));
        // for with continue and break: 0 + 1 + 3 + 4 (2 skipped, stop before 5)
        assertEquals(8, evaluate("int s = 0; for (int i = 0; i < 10; i++) { if (i == 2) continue; if (i == 5) break; s += i; } return s;",
                ExpressionReturnType.INT));
        // var, -=, postfix --: 10 - 3 = 7, then 6
        assertEquals(6, evaluate("var y = 10; y -= 3; y--; return y;", ExpressionReturnType.INT));
        // a text ending in a line comment evaluates as it validates
        assertEquals(1, evaluate("return 1; // one", ExpressionReturnType.INT));
        // switch with default
        assertEquals("two", evaluate("string r = \"none\"; switch (1 + 1) { case 1: r = \"one\"; break; case 2: r = \"two\"; break; default: r = \"other\"; break; } return r;",
                ExpressionReturnType.STRING));
        // A default placed before a matching case still lets case 2 be chosen.
        assertEquals("two", evaluate("string r = \"\"; switch (2) { default: r = \"other\"; break; case 2: r = \"two\"; break; } return r;",
                ExpressionReturnType.STRING));
        // When no case matches, control goes to default.
        assertEquals("other", evaluate("string r = \"\"; switch (9) { case 1: r = \"one\"; break; default: r = \"other\"; break; } return r;",
                ExpressionReturnType.STRING));
        // bool local and posterior of A read through ctx: P(A=T) = 0.75
        assertEquals(true, evaluate("bool b = ctx.TableValue(A.States.Get(\"True\", true)) == 0.75; return b;",
                ExpressionReturnType.BOOL));
    }

    /**
     * A value of the wrong type for the declared return type throws IllegalArgumentException;
     * every other failure here throws ExpressionException.
     */
    @Test
    void errorsAreRefused() {
        // an int where a double is declared
        assertThrows(IllegalArgumentException.class, () -> evaluate("return 1;", ExpressionReturnType.DOUBLE));
        // an unknown name
        assertThrows(ExpressionException.class, () -> evaluate("return nosuch + 1;", ExpressionReturnType.INT));
        // no return statement
        assertThrows(ExpressionException.class, () -> evaluate("int x = 1;", ExpressionReturnType.INT));
        // a while loop is parsed but not evaluated
        assertThrows(ExpressionException.class, () -> evaluate("while (true) { } return 1;", ExpressionReturnType.INT));
        // an error inside a for loop's block is the one reported
        assertThrows(ExpressionException.class,
                () -> evaluate("int s = 0; for (int i = 0; i < 3; i++) { s += nosuch; } return s;", ExpressionReturnType.INT));
        // a null argument that no overload takes
        assertThrows(ExpressionException.class, () -> evaluate("return Math.Sqrt(null);", ExpressionReturnType.DOUBLE));
    }
}
