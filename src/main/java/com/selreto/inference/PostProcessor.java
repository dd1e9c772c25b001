/*
 * Evaluates enabled query functions after inference. Each instance also holds the parts that map a
 * head-only replacement query back onto an original query with tail variables. evaluateFunctions
 * groups functions by the maximum topological depth of their output node and evaluates the depths
 * in ascending order. After each depth it pushes that depth's values into one shared
 * FunctionExpressionContext, so deeper functions can read the results of shallower ones.
 * evaluateExpression parses the function text in braces, has evaluate run it with an interpreter
 * built from the type list, a ctx variable and the network aliases (table expressions use evaluate
 * too), and checks the result against the declared return type.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.ExpressionException;
import com.selreto.ExpressionReturnType;
import com.selreto.FunctionVariableExpression;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.QueryExpression;
import com.selreto.TopologicalSort;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PostProcessor {

    /**
     * Head-only query that InferenceCache.queryWithSplit runs on its engine in place of original.
     */
    public QueryDistribution                     replacement;
    public QueryDistribution                     original;
    /**
     * Distribution over the original query's tail variables; it is passed with replacement and
     * original to copyMarginalInto.
     */
    public Distribution                          shared;
    
    /**
     * Reuses the depth map in refDepths when present, else builds it from a topological sort; the
     * finally block writes it back even if a function throws, so the next call can skip the sort.
     */
    public static void evaluateFunctions(
        Inference inference, 
        QueryOptions options, 
        QueryOutput output,
        CharRef<Map<Node, TopologicalSortNodeInfo>> refDepths) {
        
        Map<Node, TopologicalSortNodeInfo> depths = refDepths.value;
        
        try
        {
            if (inference.getQueryFunctions().size() == 0) {
                return;
            }
            
            if (depths == null)
            {
                
                TopologicalSortNodeInfo[] sorted = TopologicalSort.sortWithDepth(inference.getNetwork());
                
                depths = new HashMap<Node, TopologicalSortNodeInfo>();
                
                // index the sort results by node
                
                for (TopologicalSortNodeInfo info : sorted) {
                    
                    depths.put(info.getNode(), info);
                }
            }
            
            // Bucketing by the output node's maximum depth means every function runs after all
            // functions at smaller depths.
            Map<Integer, List<QueryFunction>> functionsByDepth = new HashMap<Integer, List<QueryFunction>>();
            
            for (QueryFunction function : inference.getQueryFunctions()) {
                
                if (function.getIsEnabled() == false) {
                    continue;
                }
                
                Variable variable = function.getFunctionOutput().getVariable();
                Node node = variable.getNode();
                if (node == null) {
                    throw new IllegalArgumentException(String.format("Variable [%s] does not belong to a node.", variable.getName()));
                }
                
                TopologicalSortNodeInfo info = depths.get(node);
                
                int depth = info.getMaxDepth();
                
                List<QueryFunction> funcs = functionsByDepth.get(depth);
                if (funcs == null) {
                    
                    funcs = new ArrayList<QueryFunction>();
                    functionsByDepth.put(depth, funcs);
                }
                
                funcs.add(function);
            }
                        
            // sort ascending
                        
            Integer[] depthArray = new Integer[functionsByDepth.size()];
            functionsByDepth.keySet().toArray(depthArray);
            // Keys such as {2, 0, 1} are evaluated in the order 0, 1, 2.
            Arrays.sort(depthArray);
            
            
            // One proxy and one context serve all depths, so values set after a depth stay visible
            // to every later depth.
            ProxyIndex proxy = new ProxyIndex(inference.getNetwork());
            
            FunctionExpressionContext context = new FunctionExpressionContext(inference, options, output, proxy);
            
            // now evaluate each function
            
            for (int depth : depthArray) {
                
                List<QueryFunction> functions = functionsByDepth.get(depth);

                // Results are cached per output variable within a depth, so two enabled functions
                // on the same variable run the expression once and get the same object.
                Map<Variable, Object> values = new HashMap<Variable, Object>();
                
                for (QueryFunction function : functions) {
                    
                    Variable variable = function.getFunctionOutput().getVariable();
                    
                    // ensure single node
                    if (variable.getNode().getVariables().size() != 1) {
                        throw new UnsupportedOperationException("Multi-variable function nodes not supported.");
                    }
                    
                    QueryExpression expression = variable.getFunction();
                    
                    if (expression == null) {
                        throw new IllegalArgumentException(String.format("No function expression found for variable [%s].", variable.getName()));
                    }
                    
                    if (expression instanceof FunctionVariableExpression) {
                        
                        FunctionVariableExpression source = (FunctionVariableExpression) expression;
                        
                        Object result = values.get(variable);
                        if (result == null) {
                            result = PostProcessor.evaluateExpression(variable, source, context, proxy);
                            values.put(variable, result);
                        }

                        function.getFunctionOutput().setValue(result);
                    }
                    else {
                        throw new UnsupportedOperationException(String.format("Function expressions of type [%s] not supported", expression));
                    }
                }
                
                // now update context with values from this depth
                
                for (Map.Entry<Variable, Object> pair : values.entrySet()) {
                    
                    context.setFunctionValue(pair.getKey(), pair.getValue());
                }
            }
            
        }
        finally {
            
            refDepths.value = depths;
        }
    }
    
    /**
     * Returns the evaluated value when its runtime class matches the declared return type; the
     * interpreter must produce a ValueHolder, or ExpressionException reports a missing return.
     */
    private static Object evaluateExpression(
        Variable variable, 
        FunctionVariableExpression function, 
        FunctionExpressionContext evidenceContext,
        ProxyIndex proxy) {
        
        String text = function.getText();
        // Function text T is parsed as the block {T}.
        String concatenated = "{\r\n" + text + "\r\n}";
        ExpressionParser parser = new ExpressionParser(new CharSource(concatenated));
        
        ExpressionBase2 parsed = parser.parse(true);
        
        Object obj = evaluate(variable.getNode().getNetwork(), "FunctionExpressionContext", FunctionExpressionContext.class,
                evidenceContext, proxy, parsed);
        
        
        if (obj instanceof ValueHolder) {
            
            ValueHolder holder  = (ValueHolder) obj;
            
            // check return type is compatible
            
            Object value = holder.getValue();
            
            ExpressionReturnType returnType = function.getReturnType();
            
            // Matching uses the exact boxed class, so a DOUBLE return type with an Integer value
            // falls through to the exception, as does any null value.
            if (returnType == ExpressionReturnType.DOUBLE && value instanceof Double) {
                
                return value;
            }
            else if (returnType == ExpressionReturnType.INT && value instanceof Integer) {
                
                return value;
            }
            else if (returnType == ExpressionReturnType.STRING && value instanceof String) {
                
                return value;
            }
            else if (returnType == ExpressionReturnType.BOOL && value instanceof Boolean) {
                
                return value;
            }
            
            String actualToString = "(null)";
            if (value != null) {
                
                actualToString = value.getClass().toString();
            }
            
            throw new IllegalArgumentException(
                String.format(
                    "Return type [%s] from evaluation of variable [%s] does not match expected return type [%s].",
                    actualToString, 
                    variable.getName(), 
                    function.getReturnType()));
        }
        else {
            
            throw new ExpressionException("Return statement missing.");
        }        
    }

    /**
     * Evaluates a parsed block with a new interpreter and returns what the interpreter returns: a
     * ValueHolder for a return statement. The interpreter knows the standard types plus ctxClass
     * under ctxTypeName, declares ctx (bound to context) and the network's aliases, and loads the
     * alias values through proxy.
     */
    static Object evaluate(
        Network network,
        String ctxTypeName,
        Class<?> ctxClass,
        Object context,
        ProxyIndex proxy,
        ExpressionBase2 parsed) {
        
        List<Symbol> types = EvidenceScope.createTypeReferences();
        types.add(new NamedType(ctxTypeName, ctxClass));
        
        String evidenceContextName = "ctx";
        
        List<Context2> contexts = new ArrayList<Context2>();
        contexts.add(EvidenceScope.declareNullVariable(ctxTypeName, evidenceContextName));
        
        EvidenceScope.addVariableDeclarations(network, contexts);
        
        ExpressionInterpreter interpreter = new ExpressionInterpreter(types);
        for (Context2 declaration : contexts) {
            
            interpreter.visitVariableDeclaration(declaration);
        }
        
        interpreter.setVariable(evidenceContextName, context);
        
        EvidenceScope.defineVariableProxies(network, proxy, interpreter);
        
        return parsed.accept(interpreter);
    }
}
