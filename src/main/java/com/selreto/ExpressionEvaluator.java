/*
 * Interprets a parsed statement and expression tree by visiting each node and returning its
 * runtime value as a boxed Java object (Integer, Double, Float, Boolean, String or an arbitrary
 * host object). Statements that yield nothing return an UnsetValue, and control flow travels back
 * up the visitor as marker results: BreakSignal for break, SingletonHolder for continue and
 * ValueBox wrapping a return value. Two stacks move in step: scopes holds the runtime values of
 * each scope and symbolTables holds the names declared in it, and enterScope and exitScope always
 * push and pop both together. Identifiers are resolved through the symbol table and then read from
 * the runtime scope. Member access and method calls go through Java reflection on types that must
 * be declared in the symbol table, and they reach only members carrying an annotation whose simple
 * name is ExpressionMemberPresent.
 */
package com.selreto;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * UnsetValue is returned both as the shared INSTANCE and as fresh instances, so every caller tests
 * results with instanceof and never by identity; keep it that way if new statement kinds are
 * added.
 */
final class ExpressionEvaluator extends ExpressionVisitor<Object> {
    /**
     * Runtime value scopes, one per entered scope; its depth must stay equal to the depth of
     * symbolTables because both are pushed and popped only as a pair.
     */
    private DistributionXmlReader scopes = new DistributionXmlReader();
    /**
     * Declared-name tables, parallel to scopes; the top table is where declarations go and where
     * identifier and type lookups start.
     */
    private Stack<LocalScope> symbolTables = new Stack<LocalScope>();

    /**
     * Passes null, so only the built-in type names and the DoubleProxy class are declared.
     */
    public ExpressionEvaluator() {
        this(null);
    }

    /**
     * Builds the outermost scope pair before anything else, so every later peek on either stack
     * has something to return and nested scopes have a parent.
     */
    public ExpressionEvaluator(final List<Named> globals) {
        // The Global scope is entered with StepCodes.first and is never exited by this class, so
        // it stays at the bottom of both stacks for the evaluator's lifetime.
        enterScope("Global", StepCodes.first);
        LocalScope globalSymbolTable = symbolTables.peek();
        // These four names are what getTypeSymbol looks up for explicit or var-inferred types, so
        // removing one breaks declarations of that type.
        globalSymbolTable.declare(new NamedType("int"));
        globalSymbolTable.declare(new NamedType("double"));
        globalSymbolTable.declare(new NamedType("bool"));
        globalSymbolTable.declare(new NamedType("string"));
        // DoubleProxy is declared twice: under its own simple name, which ensureTypeKnown checks
        // for reflective access, and under Double, which lets scripts name it as a class.
        globalSymbolTable.declare(new NamedClass("DoubleProxy", DoubleProxy.class));
        globalSymbolTable.declare(new NamedClass("Double", DoubleProxy.class));
        // Caller-supplied symbols go into the same global table after the built-ins; a null list
        // is simply skipped.
        if (globals != null) {
            Iterator globalsIterator = globals.iterator();

            while(globalsIterator.hasNext()) {
                // The raw iterator needs this cast; each element is declared in list order.
                Named n = (Named)globalsIterator.next();
                globalSymbolTable.declare(n);
            }
        }

    }

    /**
     * Any node kind the visitor has no dedicated handler for ends here and stops evaluation with
     * an ExpressionException naming the syntax kind.
     */
    @Override
    protected final Object visitUnsupportedSyntax(CompiledExpression node) {
        throw new ExpressionException("Expressions do not currently support syntax kind [" + node.describe() + "].");
    }

    /**
     * Used for the initializer part of a for loop; it declares the variable in the current top
     * scope and reports no value.
     */
    @Override
    public final Object visitLocalDeclaration(ContextItem item) {
        this.declareLocals(item);
        return UnsetValue.INSTANCE;
    }

    /**
     * Creates a runtime scope and a symbol table with the same name, each linked to the current
     * top of its own stack as parent (null only for the first, global pair), then pushes both.
     */
    private void enterScope(String name, int stepCode) {
        NetworkUtils parentScope = null;
        if (scopes.depth() > 0) {
            parentScope = scopes.peek();
        }

        // The step code is handed to the new runtime scope so exitScope can later check that it is
        // closing the scope it expects.
        NetworkUtils childScope = new NetworkUtils(name, stepCode, parentScope);
        scopes.push(childScope);
        LocalScope parentTable = null;
        if (symbolTables.size() > 0) {
            parentTable = symbolTables.peek();
        }

        // The child table is linked to the parent table, which is how lookups can reach names
        // declared in enclosing scopes.
        LocalScope childTable = new LocalScope(name, parentTable);
        symbolTables.push(childTable);
    }

    /**
     * Pops the runtime scope first and compares its getDepth with the step code the caller passes;
     * on a mismatch it throws IllegalStateException without popping the symbol table, so enter and
     * exit calls must pair up with the same StepCodes constant.
     */
    private void exitScope(int stepCode) {
        NetworkUtils childScope = scopes.pop();
        if (childScope.getDepth() != stepCode) {
            throw new IllegalStateException();
        } else {
            symbolTables.pop();
        }
    }

    /**
     * Runs a for loop inside its own For scope, so a variable declared in the initializer is
     * visible to the condition, body and iterators but is gone once the loop ends.
     */
    @Override
    public final Object visitFor(ForStatement statement) {
        this.enterScope("For", StepCodes.fourth);

        // The finally block exits the For scope on every path: normal end, break, return and
        // thrown exceptions alike.
        try {
            // The declaration is optional; when present it must report no value, which
            // declareLocals always produces unless it throws.
            if (statement.declaration != null) {
                Object declResult = this.visitLocalDeclaration(statement.declaration);
                if (!(declResult instanceof UnsetValue)) {
                    throw new ExpressionException("Unexpected return value from variable declaration in for loop initializer.");
                }
            }

            // Initializer expressions run once, in order, after any declaration and before the
            // first condition test; their results are discarded.
            for(int i = 0; i < statement.initializers().size(); ++i) {
                (statement.initializers().get(i)).accept(this);
            }

            // Each pass tests the condition, runs the body, then runs the iterators; for example
            // for (int i = 0; i < 3; i++) tests the condition four times and runs the body three
            // times.
            while(true) {
                // A for loop with no condition is rejected rather than treated as endless, so the
                // loop is always bounded by a Boolean test.
                if (statement.condition == null) {
                    throw new ExpressionException("Missing condition in for loop not supported.");
                }

                Object conditionResult = statement.condition.accept(this);
                // A non-Boolean condition, including null, stops evaluation; there is no
                // truthiness conversion.
                if (!(conditionResult instanceof Boolean)) {
                    throw new ExpressionException("For loop condition must return a bool.");
                }

                if (!((Boolean)conditionResult)) {
                    return UnsetValue.INSTANCE;
                }

                // A body that is a block enters and leaves its own Block scope on every pass, so
                // variables declared inside it are fresh each iteration.
                Object loopResult = statement.body.accept(this);
                // UnsetValue (the body completed) and SingletonHolder (a continue) both fall
                // through to the iterators, which is how continue still advances the loop.
                if (!(loopResult instanceof UnsetValue) && !(loopResult instanceof SingletonHolder)) {
                    // break ends the loop, and the for statement itself then yields no value.
                    if (loopResult instanceof BreakSignal) {
                        return UnsetValue.INSTANCE;
                    }

                    // A return inside the body propagates the ValueBox unchanged, so the enclosing
                    // block stops and passes it outward.
                    if (loopResult instanceof ValueBox) {
                        return loopResult;
                    }

                    throw new ExpressionException("Non void/break loop statement not supported.");
                }

                for(int i = 0; i < statement.iterators().size(); ++i) {
                    (statement.iterators().get(i)).accept(this);
                }
            }
        } finally {
            this.exitScope(StepCodes.fourth);
        }
    }

    /**
     * Evaluates the operand first, then supports only casts to the predefined double and int
     * keywords; every other target type, a string operand and a null operand throw.
     */
    @Override
    public final Object visitCast(NormalPair node) {
        Object value = node.expression.accept(this);
        WrapperNode predefined = node.type instanceof WrapperNode ? (WrapperNode)node.type : null;
        if (predefined != null) {
            if (value instanceof String) {
                throw new ExpressionException("Cast from string to other types not supported.");
            } else if (value == null) {
                throw new ExpressionException("Cast from null to other types not supported.");
            } else {
                // Dispatch is on the keyword kind of the predefined type, so a cast to a named
                // type such as a declared class never reaches this switch.
                switch(Kinds.of(predefined.operand.kind())) {
                    case DOUBLE_KEYWORD:
                        if (value instanceof String) {
                            throw new ExpressionException("Conversion from string to double not directly supported.");
                        } else if (value instanceof Number) {
                            // Any Number is accepted here; for example (double)3 with an Integer 3
                            // returns Double 3.0.
                            return ((Number)value).doubleValue();
                        } else {
                            throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", value));
                        }
                    case INT_KEYWORD:
                        if (value instanceof String) {
                            throw new ExpressionException("Conversion from string to double not directly supported.");
                        }

                        if (!(value instanceof Number)) {
                            throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", value));
                        }

                        // intValue truncates toward zero, so (int)2.9 gives 2 and (int)-2.9 gives
                        // -2; a Float or Double outside the int range saturates per Java's
                        // narrowing rules.
                        return ((Number)value).intValue();
                    default:
                        throw new ExpressionException("Cast to type [" + predefined.operand.describe() + "] not supported.");
                }
            }
        } else {
            throw new ExpressionException("Cast to type [" + node.type.describe() + "] not supported.");
        }
    }

    /**
     * Member access whose target is a predefined keyword: only the double keyword is supported,
     * and it evaluates to the single DoubleProxy instance, which visitMemberAccess then treats as
     * an ordinary object of the declared DoubleProxy type.
     */
    @Override
    public final Object visitPredefinedMemberAccess(WrapperNode node) {
        switch(Kinds.of(node.operand.kind())) {
            case DOUBLE_KEYWORD:
                return DoubleProxy.instance;
            default:
                throw new ExpressionException("Member access on predefined type [" + node.operand + "] not supported.");
        }
    }

    /**
     * The expression runs for its side effects, such as an assignment or a call, and its value is
     * dropped so that runBlock keeps going to the next statement.
     */
    @Override
    public final Object visitExpressionStatement(ExpressionStatement statement) {
        statement.expression.accept(this);
        return UnsetValue.INSTANCE;
    }

    /**
     * Parentheses only group; the inner value is returned unchanged.
     */
    @Override
    public final Object visitParenthesized(SingleOperandExpression node) {
        return node.expression.accept(this);
    }

    /**
     * A switch section's statements are run with requireReturn set, so a section that ends without
     * break or return throws instead of falling through to the next section.
     */
    @Override
    public final Object visitSwitchSection(BinaryExpression node) {
        ExpressionArgs<AbstractExpression> statements = new ExpressionArgs(node.right);
        return this.runBlock(statements, true);
    }

    /**
     * Evaluates the switch value once, then scans sections in order and, within each, its labels
     * in order; the first label whose value equals the switch value selects its section.
     */
    @Override
    public final Object visitSwitch(ConditionalExpression node) {
        Object switchValue = node.condition.accept(this);
        ExpressionArgs<BinaryExpression> sections = new ExpressionArgs(node.fallback);
        Iterator sectionIterator = sections.iterator();
        // Remembers a section holding a default label but runs it only after every section has
        // been scanned without a match, so the position of default does not matter.
        BinaryExpression defaultSection = null;

        while(true) {
            BinaryExpression section;
            do {
                // All sections are exhausted here: the default section runs if one was seen,
                // otherwise the switch yields no value.
                if (!sectionIterator.hasNext()) {
                    if (defaultSection != null) {
                        return switchLabelResult(this.visitSwitchSection(defaultSection));
                    }
                    return UnsetValue.INSTANCE;
                }

                section = (BinaryExpression)sectionIterator.next();
                ExpressionArgs<AbstractStatement> labels = new ExpressionArgs(section.left);
                Iterator labelIterator = labels.iterator();

                while(labelIterator.hasNext()) {
                    AbstractStatement label = (AbstractStatement)labelIterator.next();
                    // A default label is recorded and skipped rather than evaluated.
                    if (label instanceof DefaultLabel) {
                        defaultSection = section;
                        continue;
                    }

                    // Labels are evaluated lazily, one at a time, so labels after the matching one
                    // are never evaluated.
                    Object v = label.accept(this);
                    // Equality is decided by NetworkUtils.valuesEqual, not by visitBinary, so
                    // switch matching can differ from what the == operator gives.
                    if (NetworkUtils.valuesEqual(v, switchValue)) {
                        return switchLabelResult(this.visitSwitchSection(section));
                    }
                }
            } while(true);
        }
    }

    /**
     * Maps a switch section's result onto the switch statement's result: break ends the switch
     * with no value, a ValueBox return passes through to the enclosing block, and continue or a
     * plain Unset result throws.
     */
    private static Object switchLabelResult(Object result) {
        if (result instanceof UnsetValue) {
            throw new ExpressionException("Unexpected void return value from switch label section.");
        } else if (result instanceof BreakSignal) {
            return UnsetValue.INSTANCE;
        } else if (result instanceof SingletonHolder) {
            throw new ExpressionException("Continue statement not supported in switch section.");
        } else if (result instanceof ValueBox) {
            return result;
        } else {
            throw new ExpressionException("Switch label return value [" + result + "] not supported.");
        }
    }

    /**
     * Evaluates the operand first, then applies the operator by token kind; ! accepts only
     * Boolean, while unary minus and plus accept Integer, Double and Float and keep the operand's
     * type.
     */
    @Override
    public final Object visitPrefixUnary(ChainNode node) {
        Object value = node.member.accept(this);
        switch(Kinds.of(node.target.kind())) {
            case EXCLAMATION_TOKEN:
                if (value instanceof Boolean) {
                    return !(Boolean)value;
                }

                throw new ExpressionException("Unary exclamation operator not support on type [" + value + "].");
            case MINUS_TOKEN:
                if (value instanceof Integer) {
                    // Integer negation wraps on overflow, so negating Integer.MIN_VALUE returns
                    // Integer.MIN_VALUE.
                    return -((Integer)value);
                }

                if (value instanceof Double) {
                    return -((Double)value);
                }

                if (value instanceof Float) {
                    return -((Float)value);
                }

                throw new ExpressionException("Unary minus operator not support on type [" + value + "].");
            case PLUS_TOKEN:
                // Unary plus returns the same numeric value; it mainly rejects non-numeric
                // operands.
                if (value instanceof Integer) {
                    return +((Integer)value);
                }

                if (value instanceof Double) {
                    return +((Double)value);
                }

                if (value instanceof Float) {
                    return +((Float)value);
                }

                throw new ExpressionException("Unary plus operator not supported on type [" + value + "].");
            default:
                throw new ExpressionException("Unary prefix operator [" + node.target.describe() + "] not supported");
        }
    }

    /**
     * Returns the inner expression's value unchanged.
     */
    @Override
    public final Object visitGroup(GroupExpression node) {
        return node.expression.accept(this);
    }

    /**
     * Wrapping the value is what lets blocks, loops and switches tell a return apart from a plain
     * statement result and pass it outward untouched.
     */
    @Override
    public final Object visitReturn(SourceNode node) {
        return new ValueBox(node.source.accept(this));
    }

    /**
     * Runs statements in order and stops at the first result that is not an UnsetValue, returning
     * it; that covers break, continue and return markers and also any bare value a statement
     * produces.
     */
    private Object runBlock(ExpressionArgs<AbstractExpression> statements, boolean requireReturn) {
        Iterator statementIterator = statements.iterator();

        while(statementIterator.hasNext()) {
            AbstractExpression statement = (AbstractExpression)statementIterator.next();
            Object result = statement.accept(this);
            if (!(result instanceof UnsetValue)) {
                return result;
            }
        }

        // With requireReturn true, which switch sections use, reaching the end without such a
        // result is an error; otherwise the block yields no value.
        if (requireReturn) {
            throw new ExpressionException("Block did not return a value");
        } else {
            return new UnsetValue();
        }
    }

    /**
     * Each block gets its own Block scope pair, so its declarations vanish when it ends; the
     * finally block also exits the scope when a statement throws.
     */
    @Override
    public final Object visitBlock(BlockStatement block) {
        enterScope("Block", StepCodes.second);
        try {
            return this.runBlock(new ExpressionArgs(block.statements), false);
        } finally {
            exitScope(StepCodes.second);
        }
    }

    /**
     * Returns the shared marker; the enclosing for loop or switch turns it into the end of that
     * construct.
     */
    @Override
    public final Object visitBreak(BreakStatement statement) {
        return BreakSignal.INSTANCE;
    }

    /**
     * Returns the shared continue marker; for loops treat it like normal completion and switch
     * sections reject it.
     */
    @Override
    public final Object visitContinue(ContinueStatement statement) {
        return SingletonHolder.INSTANCE;
    }

    /**
     * While loops are rejected outright; only for loops are interpreted.
     */
    @Override
    public final Object visitWhile(WhileStatement statement) {
        throw new ExpressionException("While statement not supported.");
    }

    /**
     * Only the branch the condition picks is evaluated, so side effects in the other branch never
     * run; a non-Boolean condition throws.
     */
    @Override
    public final Object visitConditional(TernaryExpression node) {
        Object value = node.condition.accept(this);
        if (value instanceof Boolean) {
            return (Boolean)value ? node.whenTrue.accept(this) : node.whenFalse.accept(this);
        } else {
            throw new ExpressionException("Conditional expression returned [" + value + "] instead of a Boolean result");
        }
    }

    /**
     * Matches by simple name only, so an annotation type called ExpressionMemberPresent in any
     * package qualifies; getAnnotations only sees annotations kept at run time.
     */
    private static boolean hasExpressionMemberAnnotation(Annotation[] annotations) {
        int length = annotations.length;

        for(int index = 0; index < length; ++index) {
            Annotation annotation;
            if ((annotation = annotations[index]).annotationType().getSimpleName() != null && annotation.annotationType().getSimpleName().equals("ExpressionMemberPresent")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Evaluates all arguments left to right, then the invocation target, then picks a public
     * method by name and argument count and invokes it reflectively.
     */
    @Override
    public final Object visitInvocation(BoundStatementWrapper node) {
        Object[] targetArguments = new Object[node.condition.arguments().size()];
        Class<?>[] contextTypes = new Class[targetArguments.length];

        // Each argument's runtime class is recorded so overloads can be matched; a null argument
        // leaves its slot null, which later matches only reference parameters.
        for(int i = 0; i < targetArguments.length; ++i) {
            ChildNode argItem = (ChildNode)node.condition.arguments().get(i);
            targetArguments[i] = argItem.expression.accept(this);
            if (targetArguments[i] != null) {
                contextTypes[i] = targetArguments[i].getClass();
                // Boxed classes are mapped to their primitive types so that, for example, an
                // Integer argument matches an int parameter as EXACT rather than needing a
                // conversion.
                if (contextTypes[i] == Double.class) {
                    contextTypes[i] = Double.TYPE;
                } else if (contextTypes[i] == Float.class) {
                    contextTypes[i] = Float.TYPE;
                } else if (contextTypes[i] == Integer.class) {
                    contextTypes[i] = Integer.TYPE;
                } else if (contextTypes[i] == Boolean.class) {
                    contextTypes[i] = Boolean.TYPE;
                }
            }
        }

        // The target must be the BoundMethodTarget produced by visitMemberAccess; calling a bare
        // name or a class symbol fails with a hint to add .MethodName.
        Object target = node.body.accept(this);
        BoundMethodTarget methodTarget = null;
        if (!(target instanceof BoundMethodTarget)) {
            String targetDesc = "(null)";
            if (target != null) {
                targetDesc = target.toString();
            }

            if (target instanceof NamedClass) {
                targetDesc = ((NamedClass)target).getName();
            } else if (target instanceof NamedNodeGroup) {
                targetDesc = ((NamedNodeGroup)target).getName();
            }

            throw new ExpressionException("Cannot invoke [" + targetDesc + "] directly.  Are you missing .MethodName ?");
        } else {
            methodTarget = (BoundMethodTarget)target;
            // The owner type must be declared in the symbol table, which restricts calls to types
            // that were explicitly made known to the evaluator.
            this.ensureTypeKnown(methodTarget.ownerType());
            String functionName = methodTarget.member().getExpression().text();
            Method matchingMethod = null;
            Method[] methods = methodTarget.ownerType().getMethods();
            List<MethodMatch> candidates = new ArrayList();
            int methodCount = methods.length;

            // getMethods lists public methods, including inherited ones; each with the right name
            // and parameter count is graded argument by argument, and any incompatible argument
            // removes it.
            for(int methodNo = 0; methodNo < methodCount; ++methodNo) {
                Method m;
                if (((m = methods[methodNo]).getName() == null ? functionName == null : m.getName().equals(functionName)) && m.getParameters().length == contextTypes.length) {
                    boolean isCandidate = true;
                    int[] conversions = new int[contextTypes.length];
                    Class<?>[] targetTypes = m.getParameterTypes();

                    for(int argNo = 0; argNo < contextTypes.length; ++argNo) {
                        Class c = targetTypes[argNo];
                        Class t = contextTypes[argNo];
                        int kind;
                        // Null fits any reference parameter but no primitive one.
                        if (t == null) {
                            if (!c.isPrimitive()) {
                                kind = MatchKind.NULL_TO_REFERENCE;
                            } else {
                                kind = MatchKind.INCOMPATIBLE;
                            }
                        } else if (t == null ? c == null : t.equals(c)) {
                            kind = MatchKind.EXACT;
                        } else if (c.isAssignableFrom(t)) {
                            kind = MatchKind.ASSIGNABLE;
                        } else if ((t == null ? Integer.TYPE == null : t.equals(Integer.TYPE)) && (c == null ? Double.TYPE == null : c.equals(Double.TYPE))) {
                            kind = MatchKind.WIDENING;
                        } else if ((t == null ? Integer.TYPE == null : t.equals(Integer.TYPE)) && (c == null ? Double.class == null : c.equals(Double.class))) {
                            kind = MatchKind.WIDENING;
                        } else if ((t == null ? Integer.class == null : t.equals(Integer.class)) && (c == null ? Double.class == null : c.equals(Double.class))) {
                            kind = MatchKind.WIDENING;
                        } else if ((t == null ? Integer.TYPE == null : t.equals(Integer.TYPE)) && (c == null ? Float.TYPE == null : c.equals(Float.TYPE))) {
                            kind = MatchKind.WIDENING;
                        } else if ((t == null ? Float.TYPE == null : t.equals(Float.TYPE)) && (c == null ? Double.TYPE == null : c.equals(Double.TYPE))) {
                            kind = MatchKind.WIDENING;
                        } else {
                            kind = MatchKind.INCOMPATIBLE;
                        }

                        conversions[argNo] = kind;
                        if (conversions[argNo] == MatchKind.INCOMPATIBLE) {
                            isCandidate = false;
                        }
                    }

                    if (isCandidate) {
                        candidates.add(new MethodMatch(m, conversions));
                    }
                }
            }

            // A single candidate is used whatever its grading; for example with only f(double)
            // available, f(2) is accepted through widening.
            if (candidates.size() > 0) {
                MethodMatch bestCandidate;
                if (candidates.size() == 1) {
                    bestCandidate = (MethodMatch)candidates.get(0);
                } else {
                    Iterator candidateIterator = candidates.iterator();

                    // with several candidates, only one whose arguments all match exactly is accepted
                    do {
                        if (!candidateIterator.hasNext()) {
                            throw new ExpressionException("Multiple matching methods found [" + functionName + "]. Try casting to the exact types required.");
                        }
                    } while((bestCandidate = (MethodMatch)candidateIterator.next()).getExactCount() != bestCandidate.getConversions().length);
                }

                matchingMethod = bestCandidate.getMethod();

                try {
                    // Only methods carrying the ExpressionMemberPresent annotation may be called;
                    // a matching method without it is reported as not found.
                    if (hasExpressionMemberAnnotation(matchingMethod.getAnnotations())) {
                        Class<?>[] parameterTypes = matchingMethod.getParameterTypes();
                        for(int argNo = 0; argNo < targetArguments.length; ++argNo) {
                            // Method.invoke already unboxes and widens for primitive parameters,
                            // but a boxed Double parameter will not take an Integer, so such
                            // arguments are converted here first.
                            if (targetArguments[argNo] instanceof Integer && parameterTypes[argNo] == Double.class) {
                                targetArguments[argNo] = ((Integer)targetArguments[argNo]).doubleValue();
                            }
                        }
                        // methodTarget.target() is null for a class-level access, which is what
                        // static methods expect.
                        return matchingMethod.invoke(methodTarget.target(), targetArguments);
                    }
                } catch (InvocationTargetException e) {
                    // An unchecked exception thrown by the called method is rethrown as-is so
                    // callers see the original type; checked exceptions are wrapped in
                    // RuntimeException.
                    if (e.getTargetException() instanceof RuntimeException) {
                        throw (RuntimeException)e.getTargetException();
                    }

                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException)e.getCause();
                    }

                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }

                throw memberNotFound(matchingMethod.getName(), methodTarget.ownerType());
            } else {
                // No candidate survived, so the error lists the argument types, with null shown as
                // null, to show which overload was wanted.
                List<String> argStrings = new ArrayList();
                int paramCount = contextTypes.length;

                for(int paramNo = 0; paramNo < paramCount; ++paramNo) {
                    argStrings.add(contextTypes[paramNo] == null ? "null" : contextTypes[paramNo].getSimpleName());
                }

                String args = String.join(",", argStrings);
                throw new ExpressionException("Method [" + methodTarget.ownerType().getSimpleName() + "." + methodTarget.member().getExpression().value() + "] that accepts the arguments (" + args + ") not found.");
            }
        }
    }

    /**
     * Evaluates a type-name node to the value of its type part.
     */
    @Override
    public final Object visitTypeName(TypeName node) {
        return node.type.value();
    }

    /**
     * Only the middle part of this node is evaluated; its value is returned unchanged.
     */
    @Override
    public final Object visitWrapper(TernaryNode node) {
        return node.middle.accept(this);
    }

    /**
     * Lets code outside the visitor set a variable's value in the innermost runtime scope; it does
     * not declare a symbol, so the name must already be known to visitIdentifier for scripts to
     * read it.
     */
    final void setVariable(String identifier, Object value) {
        scopes.peek().assign(identifier, value);
    }

    /**
     * Lets through only null, Integer, Boolean, Double, Float and String; any other operand type
     * in a binary expression throws before arithmetic is tried.
     */
    private static void checkComparable(Object top) {
        if (top == null) {
        } else if (top instanceof Integer) {
        } else if (top instanceof Boolean) {
        } else if (top instanceof Double) {
        } else if (top instanceof Float) {
        } else if (top instanceof String) {
        } else {
            throw new ExpressionException("Value [" + top + "], has type [" + top.getClass() + "], which is not currently supported in a comparison.");
        }
    }

    /**
     * Handles a binary operator where at least one side is a string: == and != use String.equals
     * (null equals only null), + concatenates and every other operator throws; for example "a" + 1
     * gives "a1" and "1" == 1 gives true.
     */
    private static Object concatOrCompare(String lhs, BinaryOp node, String rhs) {
        switch(Kinds.of(node.kind())) {
            case EQUALS_EXPRESSION:
                return lhs == null ? rhs == null : lhs.equals(rhs);
            case NOT_EQUALS_EXPRESSION:
                return lhs == null ? rhs != null : !lhs.equals(rhs);
            case ADD_EXPRESSION:
                // Java string concatenation writes a null side as the text null, so null + "x"
                // gives "nullx".
                return lhs + rhs;
            default:
                throw new ExpressionException(node.describe() + " not currently supported on type [string].");
        }
    }

    /**
     * Evaluates the left operand, short-circuits && and ||, then evaluates the right, checks both
     * types, promotes the numbers and dispatches on the pair of runtime types.
     */
    @Override
    public final Object visitBinary(BinaryOp node) {
        Object left = node.left.accept(this);
        switch(Kinds.of(node.kind())) {
            case LOGICAL_AND_EXPRESSION:
                // Only an actual Boolean false or true short-circuits; any other left value still
                // evaluates the right side and is then rejected by the type checks.
                if (Boolean.FALSE.equals(left)) {
                    return false;
                }
                break;
            case LOGICAL_OR_EXPRESSION:
                if (Boolean.TRUE.equals(left)) {
                    return true;
                }
                break;
            default:
                break;
        }
        Object right = node.right.accept(this);
        checkComparable(left);
        checkComparable(right);
        // Each side is promoted against the other before the type branches, so the branch chosen
        // depends on the promoted pair; operands still of unequal types after promotion reach the
        // string branches or the final error.
        left = NetworkUtils.promoteNumeric(left, right);
        right = NetworkUtils.promoteNumeric(right, left);
        double d;
        double e;
        int i;
        int j;
        float a;
        float b;
        if (left instanceof Double && right instanceof Double) {
            d = (Double)left;
            e = (Double)right;
            switch(Kinds.of(node.kind())) {
                case EQUALS_EXPRESSION:
                    return d == e;
                case NOT_EQUALS_EXPRESSION:
                    return d != e;
                case GREATER_THAN_EXPRESSION:
                    return d > e;
                case GREATER_THAN_OR_EQUAL_EXPRESSION:
                    return d >= e;
                case LESS_THAN_EXPRESSION:
                    return d < e;
                case LESS_THAN_OR_EQUAL_EXPRESSION:
                    return d <= e;
                case MULTIPLY_EXPRESSION:
                    // Double arithmetic follows IEEE rules, so 1.0 / 0.0 gives Infinity rather
                    // than throwing.
                    return d * e;
                case DIVIDE_EXPRESSION:
                    return d / e;
                case SUBTRACT_EXPRESSION:
                    return d - e;
                case ADD_EXPRESSION:
                    return d + e;
                case MODULO_EXPRESSION:
                    return d % e;
                default:
                    throw new ExpressionException(node.describe() + " not currently supported on type [double].");
            }
        } else if (left instanceof Integer && right instanceof Integer) {
            i = (Integer)left;
            j = (Integer)right;
            switch(Kinds.of(node.kind())) {
                case EQUALS_EXPRESSION:
                    return i == j;
                case NOT_EQUALS_EXPRESSION:
                    return i != j;
                case GREATER_THAN_EXPRESSION:
                    return i > j;
                case GREATER_THAN_OR_EQUAL_EXPRESSION:
                    return i >= j;
                case LESS_THAN_EXPRESSION:
                    return i < j;
                case LESS_THAN_OR_EQUAL_EXPRESSION:
                    return i <= j;
                case MULTIPLY_EXPRESSION:
                    // Int arithmetic wraps on overflow; division truncates toward zero, so 7 / 2
                    // gives 3 and 7 % 2 gives 1, and division or modulo by zero throws
                    // ArithmeticException.
                    return i * j;
                case DIVIDE_EXPRESSION:
                    return i / j;
                case SUBTRACT_EXPRESSION:
                    return i - j;
                case ADD_EXPRESSION:
                    return i + j;
                case MODULO_EXPRESSION:
                    return i % j;
                default:
                    throw new ExpressionException(node.describe() + " not currently supported on type [int].");
            }
        } else if (left instanceof Boolean && right instanceof Boolean) {
            boolean a2 = (Boolean)left;
            boolean b2 = (Boolean)right;
            switch(Kinds.of(node.kind())) {
                case EQUALS_EXPRESSION:
                    return a2 == b2;
                case NOT_EQUALS_EXPRESSION:
                    return a2 != b2;
                case LOGICAL_AND_EXPRESSION:
                    // Both sides were already evaluated here; the real short-circuit happened
                    // above.
                    return a2 && b2;
                case LOGICAL_OR_EXPRESSION:
                    return a2 || b2;
                default:
                    throw new ExpressionException(node.describe() + " not currently supported on type [bool].");
            }
        } else if (left instanceof Float && right instanceof Float) {
            a = (Float)left;
            b = (Float)right;
            switch(Kinds.of(node.kind())) {
                case EQUALS_EXPRESSION:
                    return a == b;
                case NOT_EQUALS_EXPRESSION:
                    return a != b;
                case GREATER_THAN_EXPRESSION:
                    return a > b;
                case GREATER_THAN_OR_EQUAL_EXPRESSION:
                    return a >= b;
                case LESS_THAN_EXPRESSION:
                    return a < b;
                case LESS_THAN_OR_EQUAL_EXPRESSION:
                    return a <= b;
                case MULTIPLY_EXPRESSION:
                    return a * b;
                case DIVIDE_EXPRESSION:
                    return a / b;
                case SUBTRACT_EXPRESSION:
                    return a - b;
                case ADD_EXPRESSION:
                    return a + b;
                case MODULO_EXPRESSION:
                    return a % b;
                default:
                    throw new ExpressionException(node.describe() + " not currently supported on type [float].");
            }
        } else if (left instanceof String) {
            return concatOrCompare((String)left, node, right == null ? null : right.toString());
        } else if (right instanceof String) {
            return concatOrCompare(left == null ? null : left.toString(), node, (String)right);
        } else {
            throw new ExpressionException("Binary operations do not currently support combination of [" + left + "] and [" + right + "].");
        }
    }

    /**
     * Evaluates the right-hand side first, then writes it into the innermost runtime scope; only
     * simple identifiers may be assigned, and member targets are rejected.
     */
    @Override
    public final Object visitAssignment(AssignmentExpression node) {
        Object value = node.value.accept(this);
        MemberAccess memberAccess = node.target instanceof MemberAccess ? (MemberAccess)node.target : null;
        if (memberAccess != null) {
            throw new ExpressionException("Assignment to member not currently supported.");
        } else {
            BoundValue identifier = node.target instanceof BoundValue ? (BoundValue)node.target : null;
            if (identifier == null) {
                throw new ExpressionException("Expected identifier name syntax in assignment.");
            } else {
                switch(Kinds.of(node.operator.kind())) {
                    case EQUALS_TOKEN:
                        // Plain = returns the assigned value, so a = b = 3 leaves 3 in both.
                        scopes.peek().assign(identifier.expression.text(), value);
                        return value;
                    case PLUS_EQUALS_TOKEN: {
                        NetworkUtils scope;
                        // Compound assignment reads the current value, combines it and writes back
                        // through the same scope object; the right side must be an Integer or
                        // Double.
                        Object existing = (scope = scopes.peek()).lookup(identifier.expression.text(), true);
                        Object newValue;
                        // The result type follows addInt or addDouble, so an int variable can
                        // become a double: x = 5 then x += 0.5 stores Double 5.5.
                        if (value instanceof Integer) {
                            newValue = addInt(existing, (Integer)value);
                        } else {
                            if (!(value instanceof Double)) {
                                throw new ExpressionException("Add/subtraction of [" + value + "] not supported.");
                            }

                            newValue = addDouble(existing, (Double)value);
                        }

                        scope.assign(identifier.expression.text(), newValue);
                        return newValue;
                    }
                    case MINUS_EQUALS_TOKEN: {
                        NetworkUtils scope;
                        Object oldValue = (scope = scopes.peek()).lookup(identifier.expression.text(), true);
                        Object newValue;
                        if (value instanceof Integer) {
                            // Subtraction is done as addition of the negated right side; for
                            // example x = 5 then x -= 2 stores 3.
                            newValue = addInt(oldValue, -(Integer)value);
                        } else {
                            if (!(value instanceof Double)) {
                                throw new ExpressionException("Add/subtraction of [" + value + "] not supported.");
                            }

                            newValue = addDouble(oldValue, -(Double)value);
                        }

                        scope.assign(identifier.expression.text(), newValue);
                        return newValue;
                    }
                    default:
                        throw new ExpressionException("Assignment operator [" + Kinds.of(node.operator.kind()) + "] not supported.");
                }
            }
        }
    }

    /**
     * Evaluates body as the test; if true, the result of condition is returned, otherwise the else
     * clause in target is visited, or no value when there is none.
     */
    @Override
    public final Object visitShortCircuit(BoundConditional node) {
        // The test result is cast and unboxed directly, so a non-Boolean result throws
        // ClassCastException and null throws NullPointerException rather than an
        // ExpressionException.
        boolean b = (Boolean)node.body.accept(this);
        if (b) {
            return node.condition.accept(this);
        } else {
            return node.target != null ? visitElseClause(node.target) : UnsetValue.INSTANCE;
        }
    }

    /**
     * Class and namespace-group symbols are returned as symbols so that a following member access
     * can use them; a value symbol is read from the innermost runtime scope by its name.
     */
    @Override
    public final Object visitIdentifier(BoundValue identifier) {
        LocalScope symTbl = symbolTables.peek();
        Named sym = symTbl.find(identifier.expression.text(), true);
        if (sym instanceof NamedClass) {
            return sym;
        } else if (sym instanceof NamedNodeGroup) {
            return sym;
        } else {
            if (sym instanceof NamedValue) {
                NetworkUtils scope = scopes.peek();
                return scope.lookup(sym.getName(), true);
            } else {
                // An unknown name makes the lookup return null, which matches none of the branches
                // and ends here with "Symbol type [null] not recognized."
                throw new ExpressionException("Symbol type [" + sym + "] not recognized.");
            }
        }
    }

    /**
     * Rejects reflective access on a class whose simple name is not declared in the current symbol
     * table; the lookup passes false as its second argument, unlike identifier lookups.
     */
    private void ensureTypeKnown(Class targetType) {
        LocalScope symbols = symbolTables.peek();
        if (symbols.find(targetType.getSimpleName(), false) == null) {
            throw new ExpressionException("The target type [" + targetType.getSimpleName() + "] of a member access or invocation, not found in symbol table.  Only recognised targets are supported.");
        }
    }

    /**
     * Builds the exception without throwing it, so callers write throw memberNotFound(...) and the
     * compiler sees the path end.
     */
    private static ExpressionException memberNotFound(String name, Class targetType) {
        return new ExpressionException("No method or field [" + name + "] found on [" + targetType.getSimpleName() + "].");
    }

    /**
     * Resolves target.name in one of four ways: a class symbol gives static access, a namespace
     * group returns its named child, other symbols and null throw, and any other value is treated
     * as an object instance.
     */
    @Override
    public final Object visitMemberAccess(MemberAccess node) {
        Object target = node.target.accept(this);
        Object instance = null;
        Class targetType;
        if (target instanceof NamedClass) {
            targetType = ((NamedClass)target).getType();
        } else {
            if (target instanceof NamedNodeGroup) {
                NamedNodeGroup group = (NamedNodeGroup)target;
                Map<String, Named> groupChildren = group.getChildren();
                // Namespace groups resolve purely by child name, without reflection, so nested
                // namespaces and types can be reached step by step.
                Named child = groupChildren.get(node.name.getExpression().text());
                if (child != null) {
                    return child;
                }

                throw new ExpressionException("Type or nested namesapce [" + node.name.getExpression().text() + "] not found.");
            }

            if (target instanceof Named) {
                Named sym = (Named)target;
                throw new ExpressionException("Member access not supported for symbol [" + sym + "].");
            }

            if (target == null) {
                throw new ExpressionException("Member access [" + node.name.getExpression().text() + "] attempted on null object.");
            }

            instance = target;
            // For an instance, the reflective type is its runtime class, which must itself be
            // declared; the double keyword's DoubleProxy instance passes because DoubleProxy is
            // declared globally.
            targetType = target.getClass();
        }

        this.ensureTypeKnown(targetType);
        Field memberField = null;

        try {
            // getField only finds public fields; a missing field is not an error yet, because the
            // name may be a method.
            memberField = targetType.getField(node.name.getExpression().text());
        } catch (NoSuchFieldException ignored) {
        }

        if (memberField != null) {
            // A public field without the ExpressionMemberPresent annotation is reported as not
            // found rather than read; instance is null for static access.
            if (hasExpressionMemberAnnotation(memberField.getAnnotations())) {
                try {
                    return memberField.get(instance);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }

            throw memberNotFound(memberField.getName(), memberField.getDeclaringClass());
        } else {
            // A method name is only checked for existence here; the overload is chosen later by
            // visitInvocation once argument types are known, so a method reference not followed by
            // a call just yields the BoundMethodTarget.
            Method[] methods = targetType.getMethods();
            boolean found = false;
            if (methods != null) {
                int methodCount = methods.length;

                for(int methodNo = 0; methodNo < methodCount; ++methodNo) {
                    Method m;
                    if ((m = methods[methodNo]).getName() == null ? node.name.getExpression().text() == null : m.getName().equals(node.name.getExpression().text())) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                throw memberNotFound(node.name.getExpression().text(), targetType);
            } else {
                return new BoundMethodTarget(targetType, instance, node.name);
            }
        }
    }

    /**
     * Finds the declared type symbol for a local variable: var infers it from the initializer's
     * value, a named type is looked up by name and a predefined keyword is mapped to its built-in
     * name.
     */
    private static Named getTypeSymbol(BaseNode typeNode, Object value, LocalScope symbols) {
        BoundValue identifier = typeNode instanceof BoundValue ? (BoundValue)typeNode : null;
        Named sym;
        if (identifier != null) {
            if (identifier.expression.text() != null && identifier.expression.text().equals("var")) {
                // var maps Integer, Double, Boolean and String to the four built-in names; any
                // other value is looked up by its class's simple name, so a Float value looks up
                // "Float".
                if (value instanceof Integer) {
                    sym = symbols.find("int", true);
                } else if (value instanceof Double) {
                    sym = symbols.find("double", true);
                } else if (value instanceof Boolean) {
                    sym = symbols.find("bool", true);
                } else if (value instanceof String) {
                    sym = symbols.find("string", true);
                } else {
                    // A null initializer gives var nothing to infer from, so it is rejected.
                    if (value == null) {
                        throw new ExpressionException("Cannot assign null to var declaration.");
                    }

                    sym = symbols.find(value.getClass().getSimpleName(), true);
                }
            } else {
                sym = symbols.find(identifier.expression.text(), true);
            }

            return sym;
        } else {
            WrapperNode predefined = typeNode instanceof WrapperNode ? (WrapperNode)typeNode : null;
            if (predefined != null) {
                switch(Kinds.of(predefined.operand.kind())) {
                    case BOOL_KEYWORD:
                        sym = symbols.find("bool", true);
                        return sym;
                    case INT_KEYWORD:
                        sym = symbols.find("int", true);
                        return sym;
                    case STRING_KEYWORD:
                        sym = symbols.find("string", true);
                        return sym;
                    case DOUBLE_KEYWORD:
                        sym = symbols.find("double", true);
                        return sym;
                    default:
                        throw new ExpressionException("Predefined type [" + Kinds.of(predefined.operand.kind()) + "] not supported.");
                }
            }

            throw new ExpressionException("GetTypeSymbol failed for " + value);
        }
    }

    /**
     * Local declaration statements accept no await, using or modifiers; otherwise they declare the
     * variable like the for-loop initializer does.
     */
    @Override
    public final Object visitLocalDeclarationStatement(VariableStatement statement) {
        if (statement.await != null) {
            throw new ExpressionException("await keyword not supported");
        } else if (statement.using != null) {
            throw new ExpressionException("using keyword not supported");
        } else if ((new ExpressionArgs(statement.modifiers)).size() > 0) {
            throw new ExpressionException("Local variable declaration modifiers not supported.");
        } else {
            this.declareLocals(statement.declaration);
            return new UnsetValue();
        }
    }

    /**
     * Accepts at most one declarator, which must have an initializer and no argument list; the
     * initializer is evaluated before the name is declared, so it cannot refer to the variable
     * being declared in this scope.
     */
    private void declareLocals(ContextItem declaration) {
        if (declaration.declarators().size() > 1) {
            throw new ExpressionException("Multi-variable declarations not supported.");
        } else {
            BaseNode type = declaration.typeNode;

            for(int index = 0; index < declaration.declarators().size(); ++index) {
                ExpressionResult variable;
                if ((variable = declaration.declarators().get(index)).arguments != null && variable.arguments.list().size() > 0) {
                    throw new ExpressionException("Variable declaration argument lists not supported.");
                }

                String varName = variable.identifier.text();
                if (variable.initializer == null) {
                    throw new ExpressionException("Uninitialized variables not supported.");
                }

                Object varValue = variable.initializer.expression.accept(this);
                // The type symbol is chosen after evaluation because var needs the value; the
                // symbol goes into the top symbol table and the value into the top runtime scope,
                // keeping the two stacks in agreement.
                Named varSym = getTypeSymbol(type, varValue, symbolTables.peek());
                symbolTables.peek().declare(new NamedValue(varName, varSym));
                scopes.peek().define(varName, varValue);
            }

        }
    }

    /**
     * Adds an int delta while keeping the old value's type: Double 1.5 plus 1 gives 2.5, Integer 3
     * plus 1 gives 4, Float stays Float; any other old value, including null, throws.
     */
    private static Object addInt(Object oldValue, int i) {
        if (oldValue instanceof Double) {
            return (Double)oldValue + (double)i;
        } else if (oldValue instanceof Integer) {
            return (Integer)oldValue + i;
        } else if (oldValue instanceof Float) {
            return (Float)oldValue + (float)i;
        } else {
            throw new ExpressionException("Addition/subtraction not supported on [" + oldValue + "]");
        }
    }

    /**
     * Adding a double always yields a Double, since Java widens the int or float side; for example
     * Integer 5 plus 0.5 gives 5.5.
     */
    private static Object addDouble(Object oldValue, double d) {
        if (oldValue instanceof Double) {
            return (Double)oldValue + d;
        } else if (oldValue instanceof Integer) {
            return (Integer)oldValue + d;
        } else if (oldValue instanceof Float) {
            return (Float)oldValue + d;
        } else {
            throw new ExpressionException("Addition/subtraction not supported on [" + oldValue + "]");
        }
    }

    /**
     * Handles x++ and x--: the operand is first evaluated as an expression, which makes an
     * undeclared name fail in visitIdentifier; then the new value is stored and the old one
     * returned.
     */
    @Override
    public final Object visitPostfixUnary(FilterNode node) {
        node.source.accept(this);
        switch(Kinds.of(node.predicate.kind())) {
            case MINUS_MINUS_TOKEN:
            case PLUS_PLUS_TOKEN:
                if (node.source instanceof BoundValue) {
                    BoundValue target = (BoundValue)node.source;
                    NetworkUtils scope = scopes.peek();
                    Object oldValue = scope.lookup(target.expression.text(), true);
                    Object newValue;
                    // For example with i holding 3, i++ stores 4 and yields 3; with a Double 1.5
                    // it stores 2.5.
                    if (Kinds.of(node.predicate.kind()) == TokenKind.PLUS_PLUS_TOKEN) {
                        newValue = addInt(oldValue, 1);
                    } else {
                        if (Kinds.of(node.predicate.kind()) != TokenKind.MINUS_MINUS_TOKEN) {
                            throw new IllegalStateException();
                        }

                        newValue = addInt(oldValue, -1);
                    }

                    scopes.peek().assign(target.expression.text(), newValue);
                    return oldValue;
                }

                throw new ExpressionException("The operand of an increment or decrement operator must be a variable.");
            default:
                throw new ExpressionException("Expressions do not currently support postfix unary expressions of kind [" + node.describe() + "].");
        }
    }

    /**
     * Records a candidate overload and tallies how each of its arguments matched; visitInvocation
     * only reads the exact count, to find a candidate whose arguments all match exactly.
     */
    static final class MethodMatch {
        private Method method;
        private int[] conversions;
        private int widenings;
        private int nullArgs;
        private int assignables;
        private int exacts;

        public MethodMatch(Method method, int[] conversions) {
            this.method = method;
            this.conversions = conversions;
            int conversionCount = conversions.length;

            for(int index = 0; index < conversionCount; ++index) {
                int conv = conversions[index];
                // Candidates are only built when no argument is INCOMPATIBLE, so that case throws
                // IllegalStateException, and a value outside the five kinds throws
                // UnsupportedOperationException.
                switch(conv) {
                    case MatchKind.INCOMPATIBLE:
                        throw new IllegalStateException();
                    case MatchKind.WIDENING:
                        ++this.widenings;
                        break;
                    case MatchKind.ASSIGNABLE:
                        ++this.assignables;
                        break;
                    case MatchKind.NULL_TO_REFERENCE:
                        ++this.nullArgs;
                        break;
                    case MatchKind.EXACT:
                        ++this.exacts;
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

        }

        public final Method getMethod() {
            return this.method;
        }

        public final int[] getConversions() {
            return this.conversions;
        }

        public final int getExactCount() {
            return this.exacts;
        }
    }

    /**
     * Argument match grades, from INCOMPATIBLE (1) to EXACT (5); visitInvocation compares them
     * only against INCOMPATIBLE and EXACT.
     */
    static final class MatchKind {
        public static final int INCOMPATIBLE = 1;
        public static final int WIDENING = 2;
        public static final int ASSIGNABLE = 3;
        public static final int NULL_TO_REFERENCE = 4;
        public static final int EXACT = 5;
        private static final int[] values = new int[]{1, 2, 3, 4, 5};

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] getValues() {
            return values.clone();
        }
    }
}
