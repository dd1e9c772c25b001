/*
 * Evaluates a parsed statement and expression tree directly, returning runtime values as the tree
 * is walked. Two stacks move in step: symbol scopes that map names to types, namespaces and
 * variables, and evidence frames that hold the variables' values. pushScope and popScope always
 * push and pop one of each, for the global, block and for-loop levels. Statements report how they
 * finished through marker objects: DefaultMarker for normal completion, EmptyMarker for break,
 * InstanceHolder for continue, and ValueHolder wrapping a return value. Blocks, loops and switches
 * inspect and pass these markers up. Java members are reached by reflection, and only when their
 * type is registered in the symbol table and they carry an annotation named
 * ExpressionMemberPresent.
 */
package com.selreto.inference;

import com.selreto.ExpressionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Each visit method returns either an evaluated value or one of the control-flow markers.
 * Unsupported constructs raise ExpressionException rather than returning a default.
 */
final class ExpressionInterpreter
		extends
			com.selreto.inference.ExpressionVisitor<Object> {

	/**
	 * Runtime value frames, one per open scope, each chained to the frame below it. Variables are
	 * read and written through the top frame only.
	 */
	private Triangulator frames = new Triangulator();

	/**
	 * Symbol scopes kept parallel to frames. Identifiers are resolved here first, and only
	 * variables then read their value from the matching frame.
	 */
	private Stack<Scope> scopes = new Stack<Scope>();

	public ExpressionInterpreter() {
		this(null);
	}

	/**
	 * A null list is allowed and adds nothing beyond the built-in entries.
	 */
	public ExpressionInterpreter(List<Symbol> symbols) {
		// The global level must exist before anything is declared, because every later scope and
		// frame chains back to it.
		pushScope("Global", PriorityLevel.FIRST);
		Scope global = scopes.peek();
		global.declare(new NamedValue("int"));
		global.declare(new NamedValue("double"));
		global.declare(new NamedValue("bool"));
		global.declare(new NamedValue("string"));
		// DoubleProxy is registered under two names so either can be written in source.
		// ensureTypeExists can then accept member access on it by its simple name.
		global.declare(new NamedType("DoubleProxy", DoubleProxy.class));
		global.declare(new NamedType("Double", DoubleProxy.class));
		if (symbols != null) {
			for (Symbol symbol : symbols) {
				global.declare(symbol);
			}
		}
	}

	/**
	 * Postfix ++ or -- on a plain variable. The old value is the result and the adjusted value is
	 * stored, so with i = 3, i++ yields 3 and leaves 4 in the frame.
	 */
	@Override
	public final Object visitPostfixUnary(PrefixedPattern context) {
		// Evaluating the operand first lets unsupported operand syntax fail before the variable
		// check. The result is discarded and the value is read again from the frame.
		context.pattern.accept(this);

		switch (TokenKinds.of(context.suffix.getKind())) {
			case PLUS_PLUS_TOKEN :
			case MINUS_MINUS_TOKEN : {
				if (!(context.pattern instanceof Reference)) {
					throw new ExpressionException(
							"The operand of an increment or decrement operator must be a variable.");
				} else {
					Reference identifier = (Reference) context.pattern;
					Object oldValue = frames.peek().lookup(identifier.source.getText(), true);

					int addValue = 0;
					switch (TokenKinds.of(context.suffix.getKind())) {
						case PLUS_PLUS_TOKEN :
							addValue = 1;
							break;
						case MINUS_MINUS_TOKEN :
							addValue = -1;
							break;
						default :
							throw new IllegalStateException();
					}
					// addInt keeps the stored numeric type: an Integer stays Integer and a Double
					// stays Double.
					Object newValue = addInt(oldValue, addValue);
					frames.peek().assign(identifier.source.getText(), newValue);
					return oldValue;
				}
			}
			default : {
				throw new ExpressionException(
						"Expressions do not currently support postfix unary expressions of kind ["
								+ context.describe() + "].");
			}
		}

	}

	/**
	 * Adds a whole step while keeping the boxed type of the operand, for example Float 1.5f plus 1
	 * gives Float 2.5f. A null or non-numeric value throws.
	 */
	private static Object addInt(Object lhs, int n) {
		if (lhs instanceof Double) {
			return (((Double) lhs) + n);
		}
		if (lhs instanceof Integer) {
			return (((Integer) lhs) + n);
		}
		if (lhs instanceof Float) {
			return (((Float) lhs) + n);
		}
		throw new ExpressionException(
				"Addition/subtraction not supported on [" + lhs + "]");
	}

	/**
	 * Used by += and -= with a double right side. An Integer operand widens, so Integer 2 plus 0.5
	 * becomes Double 2.5, and the variable's stored type changes.
	 */
	private static Object addDouble(Object lhs, double n) {
		if (lhs instanceof Double) {
			return (((Double) lhs) + n);
		}

		if (lhs instanceof Integer) {
			return (((Integer) lhs) + n);
		}
		if (lhs instanceof Float) {
			return (((Float) lhs) + n);
		}
		throw new ExpressionException(
				"Addition/subtraction not supported on [" + lhs + "]");
	}

	@Override
	protected final Object visitUnsupportedSyntax(ExpressionBase2 context) {
		throw new ExpressionException(
				"Expressions do not currently support syntax kind ["
						+ context.describe() + "].");
	}

	@Override
	public final Object visitVariableDeclaration(Context2 context) {
		declareVariables(context);
		return DefaultMarker.instance;
	}

	/**
	 * Creates a frame and a scope with the same name. Each becomes a child of the current top of
	 * its own stack, or a root when that stack is empty.
	 */
	private void pushScope(String name, int depth) {

		EvidenceScope parent = null;
		if (frames.size() > 0) {
			parent = frames.peek();
		}
		EvidenceScope frame = new EvidenceScope(name, depth, parent);
		frames.push(frame);

		Scope previousScope = null;
		if (scopes.size() > 0) {
			previousScope = scopes.peek();
		}
		Scope next = new Scope(name, previousScope);
		scopes.push(next);
	}

	/**
	 * The expected depth confirms that pops match their pushes; a mismatch throws
	 * IllegalStateException.
	 */
	private void popScope(int depth) {
		EvidenceScope current = frames.pop();
		if (current.getDepth() != depth) {
			throw new IllegalStateException();
		}
		scopes.pop();
	}

	/**
	 * The initializer runs inside the loop's own scope, so variables it declares disappear once
	 * the loop ends.
	 */
	@Override
	public final Object visitFor(QueryPartition context) {
		pushScope("For", PriorityLevel.FOURTH);
		try {
			// visitVariableDeclaration always returns DefaultMarker, so any other result here
			// means the initializer was routed elsewhere.
			if (context.context != null) {
				Object result = visitVariableDeclaration(context.context);
				if (result instanceof DefaultMarker == false) {
					throw new ExpressionException(
							"Unexpected return value from variable declaration in for loop initializer.");
				}
			}
			for (int i = 0; i < context.getPrimaryItems().size(); i++) {
				BaseExpression expression = context.getPrimaryItems().get(i);
				expression.accept(this);
			}
			// The condition is re-evaluated before every pass and must be a Boolean. For example,
			// for (int i = 0; i < 2; i++) runs the body at i = 0 and i = 1, then stops when 2 < 2
			// is false.
			while (true) {
				if (context.value == null) {
					throw new ExpressionException(
							"Missing condition in for loop not supported.");
				}

				Object conditionResult = context.value.accept(this);
				if (conditionResult instanceof Boolean == false) {
					throw new ExpressionException(
							"For loop condition must return a bool.");
				}

				if ((Boolean) conditionResult) {

					// The body's marker decides what happens next. Normal completion and continue
					// both fall through to the iterators, break leaves the loop, and a ValueHolder
					// return leaves the whole method still wrapped.
					Object result = context.inner.accept(this);
					if (result instanceof DefaultMarker) {
						// just continue
					} else {
						if (result instanceof EmptyMarker) {
							// break statement
							break;
						}
						if (result instanceof InstanceHolder) {
							// continue statement
						} else {
							if (result instanceof ValueHolder) {
								// return
								return result;
							}
							throw new ExpressionException(
									"Non void/break loop statement not supported.");
						}
					}

					// loop iterators
					for (int i = 0; i < context.getSecondaryItems().size(); i++) {
						BaseExpression expression = context.getSecondaryItems().get(i);
						expression.accept(this);
					}
				} else {
					break;
				}
			}
		} finally {
			// The pop runs in finally so that a throw or an early return still removes the loop's
			// frame and scope.
			popScope(PriorityLevel.FOURTH);
		}
		return DefaultMarker.instance;
	}

	/**
	 * Only the predefined int and double keywords are valid targets. The operand is evaluated
	 * first, and string or null operands are rejected before the keyword is examined.
	 */
	@Override
	public final Object visitCast(PartitionExpression context) {

		Object value = context.tail.accept(this);

		WrappedPattern type = null;
		if (context.head instanceof WrappedPattern) {
			type = (WrappedPattern) context.head;
		}
		if (type != null) {
			if (value instanceof String) {
				throw new ExpressionException(
						"Cast from string to other types not supported.");
			}
			if (value == null) {
				throw new ExpressionException(
						"Cast from null to other types not supported.");
			}

			switch (TokenKinds.of(type.inner.getKind())) {
				case INT_KEYWORD : {
					if (value instanceof String) {
						throw new ExpressionException(
								"Conversion from string to double not directly supported.");
					}

					// intValue truncates toward zero, so (int)3.7 gives 3 and (int)-3.7 gives -3.
					if (value instanceof Number) {
						return ((Number) value).intValue();
					}
					throw new IllegalStateException(String.format(
							"Could not convert value [%s] to a double.",
							value));
				}
				case DOUBLE_KEYWORD : {
					if (value instanceof String) {
						throw new ExpressionException(
								"Conversion from string to double not directly supported.");
					}

					if (value instanceof Number) {
						return ((Number) value).doubleValue();
					}
					throw new IllegalStateException(String.format(
							"Could not convert value [%s] to a double.",
							value));
				}
				default : {
					throw new ExpressionException("Cast to type ["
							+ type.inner.describe() + "] not supported.");
				}
			}
		}

		throw new ExpressionException(
				"Cast to type [" + context.head.describe() + "] not supported.");
	}

	/**
	 * Member access on the double keyword evaluates to the DoubleProxy singleton. A following
	 * member access then reflects on that object like any other instance.
	 */
	@Override
	public final Object visitPredefinedMemberAccess(WrappedPattern context) {

		switch (TokenKinds.of(context.inner.getKind())) {

			case DOUBLE_KEYWORD : {

				return DoubleProxy.instance;

			}
			default : {
				throw new ExpressionException(
						"Member access on predefined type ["
								+ context.inner + "] not supported.");
			}
		}
	}

	/**
	 * The branch's own result is discarded here. visitIf evaluates the else branch's target
	 * directly instead, so a return inside else still propagates.
	 */
	@Override
	public final Object visitElseClause(ReferenceExpression context) {
		context.target.accept(this);
		return DefaultMarker.instance;
	}

	@Override
	public final Object visitExpressionStatement(
			ExpressionWithContext context) {
		context.source.accept(this);
		return DefaultMarker.instance;
	}

	@Override
	public final Object visitCaseLabel(WrapExpression context) {
		return context.body.accept(this);
	}

	/**
	 * Wrapping the value lets blocks, loops and switches tell a return apart from a statement that
	 * produced an ordinary value.
	 */
	@Override
	public final Object visitReturn(CallNode context) {
		return new ValueHolder(context.target.accept(this));
	}

	/**
	 * Runs a switch section's statements with required set, so a section that neither breaks nor
	 * returns throws.
	 */
	@Override
	public final Object visitStatements(BinaryNode context) {

		return evaluateBlock(new Chain<PrimaryNode>(context.right), true);
	}

	/**
	 * The switch subject is evaluated once. Labels are then tried in source order, and the first
	 * equal pattern runs its section.
	 */
	@Override
	public final Object visitSwitch(SubscriptNode context) {

		Object match = context.target.accept(this);
		BinaryNode defaultLabel = null;
		for (BinaryNode label : new Chain<BinaryNode>(context.key)) {
			for (OperatorNode pattern : new Chain<OperatorNode>(label.left)) {
				Object value;
				// A default label is only remembered here. It runs after every other pattern has
				// failed to match, wherever it appears in the source.
				if (pattern instanceof VisitableGraphLeaf) {
					// default
					defaultLabel = label;
					continue;
				}

				value = pattern.accept(this);
				// Pattern values are themselves evaluated expressions, compared to the subject
				// through EvidenceScope.valuesEqual.
				if (EvidenceScope.valuesEqual(value, match)) {
					value = visitStatements(label);

					return evaluateSwitchLabelResult(value);
				}
			}
		}
		if (defaultLabel != null) {
			return evaluateSwitchLabelResult(visitStatements(defaultLabel));
		}
		return DefaultMarker.instance;
	}

	/**
	 * Turns a section's marker into the switch's result. A break ends the switch normally, a
	 * return passes up still wrapped, and normal fall-off or continue is rejected.
	 */
	private static Object evaluateSwitchLabelResult(Object result) {
		if (result instanceof DefaultMarker) {
			throw new ExpressionException(
					"Unexpected void return value from switch label section.");
		}
		if (result instanceof EmptyMarker) {
			return DefaultMarker.instance;
		}
		if (result instanceof InstanceHolder) {
			throw new ExpressionException(
					"Continue statement not supported in switch section.");
		}
		if (result instanceof ValueHolder) {
			return result;
		}
		throw new ExpressionException("Switch label return value [" + result
				+ "] not supported.");
	}

	/**
	 * Unary + returns numbers unchanged, unary - negates while keeping the boxed type, and !
	 * applies only to Boolean. Any other operand type throws.
	 */
	@Override
	public final Object visitUnaryPrefix(PairPattern context) {
		Object value = context.second.accept(this);

		switch (TokenKinds.of(context.first.getKind())) {
			case PLUS_TOKEN : {
				if (value instanceof Integer) {
					return (Integer) value;
				}
				if (value instanceof Double) {
					return (Double) value;
				}
				if (value instanceof Float) {
					return (Float) value;
				}
				throw new ExpressionException(
						"Unary plus operator not supported on type [" + value
								+ "].");
			}
			case MINUS_TOKEN : {
				if (value instanceof Integer) {
					return -((Integer) value).intValue();
				}
				if (value instanceof Double) {
					return -((Double) value);
				}
				if (value instanceof Float) {
					return -((Float) value);
				}
				throw new ExpressionException(
						"Unary minus operator not support on type [" + value
								+ "].");
			}
			case EXCLAMATION_TOKEN : {
				if (value instanceof Boolean) {
					return !((Boolean) value);
				}
				throw new ExpressionException(
						"Unary exclamation operator not support on type ["
								+ value + "].");
			}
			default : {
				throw new ExpressionException("Unary prefix operator ["
						+ context.first.describe() + "] not supported");
			}
		}
	}

	/**
	 * A block gets its own frame and scope, so declarations inside it are dropped when it ends.
	 */
	@Override
	public final Object visitBlock(ScopedExpression context) {

		pushScope("Block", PriorityLevel.SECOND);
		try {
			return evaluateBlock(new Chain<PrimaryNode>(context.key), false);
		} finally {
			popScope(PriorityLevel.SECOND);
		}
	}

	/**
	 * Stops at the first statement whose result is not a DefaultMarker, which is a break, continue
	 * or return marker or a plain value, and hands it to the caller. When the chain runs out,
	 * required makes that an error; otherwise normal completion is reported.
	 */
	private Object evaluateBlock(Chain<PrimaryNode> chain, boolean required) {

		for (PrimaryNode statement : chain) {
			Object value = statement.accept(this);
			if (value instanceof DefaultMarker) {
				continue;
			}
			return value;
		}
		// Switch sections pass true here, because falling off the end of a section is not allowed.
		if (required) {
			throw new ExpressionException("Block did not return a value");
		}
		return new DefaultMarker();
	}

	/**
	 * Break carries no value, only the EmptyMarker singleton, which the for loop and
	 * evaluateSwitchLabelResult test for.
	 */
	@Override
	public final Object visitBreak(UnionExpression context) {
		return EmptyMarker.instance;
	}

	@Override
	public final Object visitContinue(VisitableNode context) {
		return InstanceHolder.instance;
	}

	/**
	 * Loops are available only through for.
	 */
	@Override
	public final Object visitWhile(SelectExpression context) {
		throw new ExpressionException("While statement not supported.");
	}

	/**
	 * Only the chosen branch is evaluated, so side effects in the other branch never happen.
	 */
	@Override
	public final Object visitConditional(MergeExpression context) {
		Object test = context.first.accept(this);
		if (test instanceof Boolean == false) {
			throw new ExpressionException(
					"Conditional expression returned [" + test
							+ "] instead of a Boolean result");
		}
		if (((Boolean) test)) {
			return context.second.accept(this);
		} else {
			return context.third.accept(this);
		}
	}

	/**
	 * Resolves and calls a Java method on the ClassValueOwner produced by visitMemberAccess.
	 * Arguments are evaluated left to right before the target.
	 */
	@Override
	public final Object visitInvocation(BoundNodeWrapper context) {
		Object[] parameters = new Object[context.child.createQuery().size()];
		Class<?>[] types = new Class<?>[context.child.createQuery().size()];

		// Boxed argument classes are mapped to their primitive classes so they compare EXACT
		// against primitive parameters. A null argument keeps a null type.
		for (int i = 0; i < parameters.length; i++) {
			ReferenceNode argument = context.child.createQuery().get(i);
			parameters[i] = argument.target.accept(this);
			if (parameters[i] != null) {
				types[i] = parameters[i].getClass();
				if (types[i] == Double.class) {
					types[i] = double.class;
				} else {
					if (types[i] == Float.class) {
						types[i] = float.class;
					} else {
						if (types[i] == Integer.class) {
							types[i] = int.class;
						} else {
							if (types[i] == Boolean.class) {
								types[i] = boolean.class;
							}
						}
					}
				}
			}
		}

		// Only a ClassValueOwner can be invoked. A bare type, namespace or value ends in the error
		// below.
		Object target = context.operand.accept(this);
		if (target instanceof ClassValueOwner) {
			ClassValueOwner owner = (ClassValueOwner) target;

			ensureTypeExists(owner.getType());

			String name = owner.getOwner().getExpression().getText();
			Method[] methods = owner.getType().getMethods();
			List<MethodCandidate> matchingMethods = new ArrayList<>();
			// Candidates must match the method name and arity. Each argument is then graded, and
			// any INCOMPATIBLE grade removes the method.
			for (Method method : methods) {
				Parameter[] ms = method.getParameters();
				if ((method.getName() == null ? name != null
						: !method.getName().equals(name))) {
					continue;
				}
				if (ms.length != types.length) {
					continue;
				}

				int[] argMatches = new int[types.length];
				boolean ok = true;
				Class<?>[] methodParameterTypes = method.getParameterTypes();
				for (int i = 0; i < types.length; i++) {
					Class<?> mt = methodParameterTypes[i];
					Class<?> pt = types[i];
					int match;

					// A null argument fits any reference parameter but no primitive parameter.
					if (pt == null) {
						if (!mt.isPrimitive()) {
							match = ArgMatch.NULL;
						} else {
							match = ArgMatch.INCOMPATIBLE;
						}
					} else if ((pt == null ? mt == null : pt.equals(mt))) {
						match = ArgMatch.EXACT;
					} else if (mt.isAssignableFrom(pt)) {
						match = ArgMatch.ASSIGNABLE;
					} else {

						// The PROMOTION conversions are int to double, int to Double, Integer to
						// Double, int to float and float to double. Any other mismatch is
						// INCOMPATIBLE.
						if ((pt == null ? int.class == null
								: pt.equals(int.class))
								&& (mt == null
										? double.class == null
										: mt.equals(double.class))) {
							match = ArgMatch.PROMOTION;
						} else {
							if (!(pt == null ? int.class == null
									: pt.equals(int.class))
									|| !(mt == null
											? Double.class == null
											: mt.equals(Double.class))) {
								if (!(pt == null ? Integer.class == null
										: pt.equals(Integer.class))
										|| !(mt == null
												? Double.class == null
												: mt.equals(Double.class))) {
									if ((pt == null ? int.class == null
											: pt.equals(int.class))
											&& (mt == null
													? float.class == null
													: mt.equals(float.class))) {
										match = ArgMatch.PROMOTION;
									} else {
										if ((pt == null ? float.class == null
												: pt.equals(float.class)) && (mt == null
														? double.class == null
														: mt.equals(double.class))) {
											match = ArgMatch.PROMOTION;
										} else {
											match = ArgMatch.INCOMPATIBLE;
										}
									}
								} else {
									match = ArgMatch.PROMOTION;
								}
							} else {
								match = ArgMatch.PROMOTION;
							}
						}
					}
					argMatches[i] = match;

					if (argMatches[i] == ArgMatch.INCOMPATIBLE) {
						ok = false;
					}
				}
				if (ok) {
					matchingMethods.add(new MethodCandidate(method, argMatches));
				}
			}
			// A single candidate is used as is. With several, the first one whose arguments are
			// all EXACT wins, and otherwise the call is ambiguous.
			if (matchingMethods.size() > 0) {
				Method method = null;
				if (matchingMethods.size() == 1) {
					method = matchingMethods.get(0).getMethod();
				} else {
					// pick the first candidate whose arguments all match exactly
					for (MethodCandidate x : matchingMethods) {
						if (x.getExactCount() == x.getArgMatches().length) {
							method = x.getMethod();
							break;
						}
					}
					if (method == null) {
						throw new ExpressionException("Multiple matching "
								+ "methods found [" + name + "]. Try casting to"
								+ " the exact types required.");
					}
				}
				try {
					if (hasExpressionMemberAnnotation(
							method.getAnnotations())) {
						// Reflection will not turn an Integer into a boxed Double parameter, so
						// such arguments are converted first; for example 2 becomes 2.0.
						Class<?>[] parameterTypes = method.getParameterTypes();
						for (int i = 0; i < parameters.length; i++) {
							if (parameters[i] instanceof Integer
									&& parameterTypes[i] == Double.class) {
								parameters[i] = ((Integer) parameters[i]).doubleValue();
							}
						}
						// owner.getValue() is the receiver for instance members and, as
						// visitMemberAccess shows, null when the member was reached through a
						// type.
						return method.invoke(owner.getValue(), parameters);
					}
					throw memberNotFound(method.getName(), owner.getType());

				} catch (java.lang.reflect.InvocationTargetException e) {

					// Runtime exceptions thrown by the called method are rethrown unwrapped, so an
					// ExpressionException raised inside it reaches the caller unchanged.
					if (e.getTargetException() instanceof RuntimeException) {
						throw (RuntimeException) e.getTargetException();
					}

					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}

					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			// Builds the argument signature for the error message, for example (int,null) for
			// arguments 1 and null.
			List<String> typeArgs = new ArrayList<>();
			for (Class<?> type : types) {
				typeArgs.add(type == null ? "null" : type.getSimpleName());
			}
			String signature = String.join(",", typeArgs);

			throw new ExpressionException(
					"Method [" + owner.getType().getSimpleName() + "."
							+ owner.getOwner().getExpression().getText()
							+ "] that accepts the arguments (" + signature
							+ ") not found.");
		}

		// Types and namespaces are reported by their symbol name instead of their toString text.
		String name = target == null ? "(null)" : target.toString();

		if (target instanceof NamedType) {
			name = ((NamedType) target).getName();
		} else {
			if (target instanceof NamedGroup) {
				name = ((NamedGroup) target).getName();
			}
		}

		throw new ExpressionException("Cannot invoke [" + name
				+ "] directly.  Are you missing" + " .MethodName ?");
	}

	/**
	 * Matches on the annotation's simple name only, so any annotation type named
	 * ExpressionMemberPresent qualifies whatever its package.
	 */
	private static boolean hasExpressionMemberAnnotation(Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			if (annotation.annotationType().getSimpleName() != null
					&& annotation.annotationType().getSimpleName()
							.equals("ExpressionMemberPresent")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final Object visitConstant(UnaryExpression context) {
		return context.operand.getValue();
	}

	@Override
	public final Object visitGroup(ThreePartPattern context) {
		return context.second.accept(this);
	}

	/**
	 * Writes through the top frame, the same path assignments use.
	 */
	final void setVariable(String identifierName, Object value) {
		EvidenceScope frame = frames.peek();

		frame.assign(identifierName, value);
	}

	/**
	 * Operands must be null, Integer, Boolean, Double, Float or String before any binary operator
	 * is applied. A Long, for example, is rejected even when joined with a string.
	 */
	private static void checkComparable(Object value) {
		if (value == null) {
			return;
		}
		if (value instanceof Integer) {
			return;
		}
		if (value instanceof Boolean) {
			return;
		}
		if (value instanceof Double) {
			return;
		}
		if (value instanceof Float) {
			return;
		}
		if (value instanceof String) {
			return;
		}
		throw new ExpressionException("Value [" + value + "], has type ["
				+ value.getClass() + "], which is not currently supported"
				+ " in a comparison.");
	}

	/**
	 * Supports only concatenation, ==, and !=. Equality compares content rather than identity, and
	 * null is handled on either side.
	 */
	private static Object evaluateStringOperator(String lhs,
			PairExpression context, String rhs) {

		switch (TokenKinds.of(context.operator.getKind())) {
			case PLUS_TOKEN : {
				return (lhs + rhs);
			}
			case EQUALS_EQUALS_TOKEN : {
				// With lhs null, == is true only when rhs is also null.
				return (lhs == null ? rhs == null : lhs.equals(rhs));
			}
			case EXCLAMATION_EQUALS_TOKEN : {
				return (lhs == null ? rhs != null : !lhs.equals(rhs));
			}
			default : {
				throw new ExpressionException(context.describe()
						+ " not currently supported on type [string].");
			}
		}
	}

	/**
	 * && and || short-circuit: a false left side of && or a true left side of || returns at once,
	 * and the right side is never evaluated.
	 */
	@Override
	public final Object visitBinary(PairExpression context) {

		Object lhs = context.first.accept(this);
		switch (TokenKinds.of(context.operator.getKind())) {
			case AMPERSAND_AMPERSAND_TOKEN :
				if (Boolean.FALSE.equals(lhs)) {
					return false;
				}
				break;
			case BAR_BAR_TOKEN :
				if (Boolean.TRUE.equals(lhs)) {
					return true;
				}
				break;
			default :
				break;
		}
		Object rhs = context.second.accept(this);

		// Checked after both sides are evaluated, so side effects of the right operand have
		// already happened when a type is rejected.
		checkComparable(lhs);
		checkComparable(rhs);

		// variable type cleanup
		lhs = EvidenceScope.coerceNumeric(lhs, rhs);
		rhs = EvidenceScope.coerceNumeric(rhs, lhs);

		// Both operands have passed through EvidenceScope.coerceNumeric, each against the other,
		// so the type dispatch below sees the coerced values. The operator is chosen by the first
		// pair type that matches.
		if (lhs instanceof Double && rhs instanceof Double) {
			double a = ((Double) lhs).doubleValue();
			double b = ((Double) rhs).doubleValue();

			switch (TokenKinds.of(context.operator.getKind())) {
				case PLUS_TOKEN :
					return a + b;
				case SLASH_TOKEN :
					return a / b;
				case GREATER_THAN_TOKEN :
					return a > b;
				case GREATER_THAN_EQUALS_TOKEN :
					return a >= b;
				case LESS_THAN_TOKEN :
					return a < b;
				case EQUALS_EQUALS_TOKEN :
					return a == b;
				case EXCLAMATION_EQUALS_TOKEN :
					return a != b;
				case LESS_THAN_EQUALS_TOKEN :
					return a <= b;
				case ASTERISK_TOKEN :
					return a * b;
				case MINUS_TOKEN :
					return a - b;
				case PERCENT_TOKEN :
					return a % b;
				default : {
					throw new ExpressionException(context.describe()
							+ " not currently supported on type [double].");
				}
			}
		} else {
			if (lhs instanceof Integer && rhs instanceof Integer) {
				int a = ((Integer) lhs).intValue();
				int b = ((Integer) rhs).intValue();

				switch (TokenKinds.of(context.operator.getKind())) {
					case PLUS_TOKEN :
						return a + b;

					case SLASH_TOKEN :
						// Integer division truncates, so 7 / 2 gives 3, and a zero divisor raises
						// Java's ArithmeticException.
						return a / b;
					case GREATER_THAN_TOKEN :
						return a > b;
					case GREATER_THAN_EQUALS_TOKEN :
						return a >= b;
					case LESS_THAN_TOKEN :
						return a < b;

					case EQUALS_EQUALS_TOKEN :
						return a == b;

					case EXCLAMATION_EQUALS_TOKEN :
						return a != b;

					case LESS_THAN_EQUALS_TOKEN :
						return a <= b;
					case ASTERISK_TOKEN :
						return a * b;
					case MINUS_TOKEN :
						return a - b;
					case PERCENT_TOKEN :
						return a % b;
					default : {
						throw new ExpressionException(context.describe()
								+ " not currently supported on type [int].");
					}
				}
			} else {
				if (lhs instanceof Boolean && rhs instanceof Boolean) {
					boolean a = ((Boolean) lhs).booleanValue();
					boolean b = ((Boolean) rhs).booleanValue();
					switch (TokenKinds.of(context.operator.getKind())) {
						case EQUALS_EQUALS_TOKEN :
							return a == b;

						case EXCLAMATION_EQUALS_TOKEN :
							return a != b;

						// a && b
						case AMPERSAND_AMPERSAND_TOKEN :
							return a && b;

						// a || b
						case BAR_BAR_TOKEN :
							return a || b;
						default : {
							throw new ExpressionException(context.describe()
									+ " not currently supported on type [bool].");
						}
					}

				} else {
					if (lhs instanceof Float && rhs instanceof Float) {
						float a = ((Float) lhs).floatValue();
						float b = ((Float) rhs).floatValue();
						switch (TokenKinds.of(context.operator.getKind())) {
							// a + b
							case PLUS_TOKEN :
								return a + b;

							// a / b
							case SLASH_TOKEN :
								return a / b;
							case GREATER_THAN_TOKEN :
								return a > b;
							case GREATER_THAN_EQUALS_TOKEN :
								return a >= b;
							case LESS_THAN_TOKEN :
								return a < b;

							case EQUALS_EQUALS_TOKEN :
								return a == b;

							case EXCLAMATION_EQUALS_TOKEN :
								return a != b;

							case LESS_THAN_EQUALS_TOKEN :
								return a <= b;
							case ASTERISK_TOKEN :
								return a * b;
							case MINUS_TOKEN :
								return a - b;
							case PERCENT_TOKEN :
								return a % b;
							default : {
								throw new ExpressionException(
										context.describe() + " not currently "
												+ "supported on type [float].");
							}
						}
					} else {
						// When either side is a String, the other side is turned into text, so "a"
						// + 1 gives "a1". A null left side gives "nullx" for null + "x".
						if (lhs instanceof String) {
							return evaluateStringOperator((String) lhs, context,
									rhs == null ? null : rhs.toString());
						}
						if (rhs instanceof String) {
							return evaluateStringOperator(lhs == null ? null : lhs.toString(), context,
									(String) rhs);
						}
						// Pairs of different types that the coercion left unmatched, and null with
						// null, end up here.
						throw new ExpressionException("Binary operations do not "
								+ "currently support combination of [" + lhs
								+ "] and [" + rhs + "].");
					}
				}
			}
		}
	}

	/**
	 * The right side is evaluated first, so an error there surfaces before the left side is
	 * checked. Only a plain identifier can be assigned.
	 */
	@Override
	public final Object visitAssignment(IfExpression context) {
		Object rhs = context.right.accept(this);

		InnerNodeExpression memberAccess = null;
		if (context.left instanceof InnerNodeExpression) {
			memberAccess = (InnerNodeExpression) context.left;
		}
		if (memberAccess != null) {
			throw new ExpressionException("Assignment to member not currently supported.");
		}

		Reference id = null;
		if (context.left instanceof Reference) {
			id = (Reference) context.left;
		}
		if (id == null) {
			throw new ExpressionException("Expected identifier name syntax in assignment.");
		}

		switch (TokenKinds.of(context.token.getKind())) {

			// Plain = breaks out and returns rhs, while += and -= return the updated value.
			case EQUALS_TOKEN : {
				EvidenceScope frame = frames.peek();
				frame.assign(id.source.getText(), rhs);
				break;
			}
			case PLUS_EQUALS_TOKEN : {
				EvidenceScope frame = frames.peek();
				Object value = frame.lookup(id.source.getText(), true);
				// The right side must be Integer or Double. With x = 5, x += 2.5 goes through
				// addDouble and stores Double 7.5.
				if (rhs instanceof Integer) {
					value = addInt(value, (Integer) rhs);
				} else {
					if (rhs instanceof Double) {
						value = addDouble(value, (Double) rhs);
					} else {
						throw new ExpressionException(
								"Add/subtraction of [" + rhs + "] not supported.");
					}
				}
				frames.peek().assign(id.source.getText(), value);
				return value;
			}
			// Subtraction reuses the add helpers with a negated right side, so x -= 2 is stored as
			// x + (-2).
			case MINUS_EQUALS_TOKEN : {
				EvidenceScope frame = frames.peek();
				Object value = frame.lookup(id.source.getText(), true);
				if (rhs instanceof Integer) {
					value = addInt(value, -(Integer) rhs);
				} else {
					if (rhs instanceof Double) {
						value = addDouble(value, -(Double) rhs);
					} else {
						throw new ExpressionException(
								"Add/subtraction of [" + rhs + "] not supported.");
					}
				}
				frames.peek().assign(id.source.getText(), value);
				return value;
			}
			default : {
				throw new ExpressionException("Assignment operator ["
						+ TokenKinds.of(context.token.getKind())
						+ "] not supported.");
			}
		}

		return rhs;
	}

	/**
	 * An if without an else completes normally with DefaultMarker. Otherwise the chosen branch's
	 * marker or value is returned unchanged.
	 */
	@Override
	public final Object visitIf(ChoiceNode context) {

		boolean test = ((Boolean) context.first.accept(this)).booleanValue();

		if (test) {
			return context.second.accept(this);
		} else {
			if (context.condition != null) {
				return context.condition.target.accept(this);
			}
			return DefaultMarker.instance;
		}
	}

	/**
	 * Types and namespaces resolve to their symbol objects, which visitMemberAccess and
	 * visitInvocation then act on. Variables resolve to the value held in the top frame.
	 */
	@Override
	public final Object visitIdentifier(Reference context) {
		// see if identifier refers to scope or variable

		Scope scope = scopes.peek();

		Symbol value = scope.lookup(context.source.getText(), true);
		if (value instanceof NamedType) {
			return value;
		} else {
			if (value instanceof NamedGroup) {
				return value;
			} else {
				// The symbol's own name is used for the frame lookup, so the symbol table and
				// frame must hold the same name for each variable.
				if (value instanceof NamedSymbol) {
					EvidenceScope frame = frames.peek();
					return frame.lookup(value.getName(), true);
				} else {
					throw new ExpressionException(
							"Symbol type [" + value + "] not recognized.");
				}
			}
		}
	}

	/**
	 * Member access and invocation are refused on any class whose simple name does not resolve in
	 * the current symbol scope.
	 */
	private void ensureTypeExists(Class<?> type) {
		Scope scope = scopes.peek();
		if (scope.lookup(type.getSimpleName(), false) == null) {
			throw new ExpressionException(
					"The target type [" + type.getSimpleName()
							+ "] of a member access or invocation, "
							+ "not found in symbol table.  Only recognised "
							+ "targets are supported.");
		}
	}

	/**
	 * A type gives static access with a null receiver, a namespace yields its child symbol with no
	 * reflection, and any other non-null value gives instance access on its runtime class.
	 */
	@Override
	public final Object visitMemberAccess(InnerNodeExpression context) {

		Object value = context.inner.accept(this);
		Class<?> type;
		Object target = null;
		if (value instanceof NamedType) {
			NamedType ts = (NamedType) value;
			type = ts.getType();
		} else {
			if (value instanceof NamedGroup) {
				NamedGroup ns = (NamedGroup) value;
				Map<String, Symbol> members = ns.getChildren();
				Symbol child = members
						.get(context.memberName.getExpression().getText());
				if (child != null) {
					return child;
				}
				throw new ExpressionException(
						"Type or nested namesapce ["
								+ context.memberName.getExpression().getText()
								+ "] not found.");
			} else {
				if (value instanceof Symbol) {
					Symbol symbol = (Symbol) value;
					throw new ExpressionException(
							"Member access not supported for symbol [" + symbol
									+ "].");
				} else {
					if (value == null) {
						throw new ExpressionException("Member access ["
								+ context.memberName.getExpression().getText()
								+ "] attempted on null object.");
					} else {
						// A plain runtime value becomes the receiver, and its class must still
						// pass ensureTypeExists.
						target = value;
						type = value.getClass();
					}
				}
			}
		}

		ensureTypeExists(type);

		Field f = null;
		try {
			// getField finds public fields only, including inherited ones. A missing field is not
			// an error here because a method may carry the name instead.
			f = type.getField(context.memberName.getExpression().getText());
		} catch (NoSuchFieldException e) {
		}
		// A field found without the required annotation is an error, and the method lookup below
		// is skipped.
		if (f != null) {
			if (hasExpressionMemberAnnotation(f.getAnnotations())) {
				try {
					return f.get(target);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			throw memberNotFound(f.getName(), f.getDeclaringClass());
		}

		boolean found = false;
		// Only the name is checked here. Overload choice and the annotation check wait until
		// visitInvocation, which receives the returned ClassValueOwner.
		for (final Method method : type.getMethods()) {
			if ((method.getName() == null
					? context.memberName.getExpression().getText() == null
					: method.getName()
							.equals(context.memberName.getExpression().getText()))) {
				found = true;
				break;
			}
		}
		if (found) {
			return new ClassValueOwner(type, target, context.memberName);
		}
		throw memberNotFound(context.memberName.getExpression().getText(), type);

	}

	private static ExpressionException memberNotFound(String name, Class<?> c) {
		return new ExpressionException("No method or field [" + name
				+ "] found on [" + c.getSimpleName() + "].");
	}

	/**
	 * Works out the declared type symbol of a new variable, either written explicitly or inferred
	 * from the value for var.
	 */
	private static Symbol resolveTypeSymbol(PatternRoot context,
			Object value, Scope scope) {
		Reference id = (context instanceof Reference)
				? (Reference) context
				: null;
		if (id != null) {
			// With var, the type follows the evaluated value: var x = 2.0 looks up "double", and
			// other objects are looked up by their class's simple name.
			if (id.source.getText() != null && id.source
					.getText().equals("var")) {

				if (value instanceof Integer) {
					return scope.lookup("int", true);
				}
				if (value instanceof Double) {
					return scope.lookup("double", true);
				}
				if (value instanceof Boolean) {
					return scope.lookup("bool", true);
				}
				if (value instanceof String) {
					return scope.lookup("string", true);
				}
				if (value == null) {
					throw new ExpressionException(
							"Cannot assign null to var declaration.");
				}
				return scope.lookup(value.getClass().getSimpleName(), true);
			} else {
				return scope.lookup(id.source.getText(), true);
			}
		}

		WrappedPattern type = (context instanceof WrappedPattern)
				? (WrappedPattern) context
				: null;
		// Predefined keywords map to the built-in names declared by the constructor.
		if (type != null) {
			switch (TokenKinds.of(type.inner.getKind())) {
				case INT_KEYWORD : {
					return scope.lookup("int", true);
				}
				case DOUBLE_KEYWORD : {
					return scope.lookup("double", true);
				}
				case BOOL_KEYWORD : {
					return scope.lookup("bool", true);
				}
				case STRING_KEYWORD : {
					return scope.lookup("string", true);
				}
				default : {
					throw new ExpressionException("Predefined type ["
							+ TokenKinds.of(type.inner.getKind())
							+ "] not supported.");
				}
			}
		}

		throw new ExpressionException(
				"GetTypeSymbol failed for " + value);
	}

	/**
	 * Rejects the await, using and modifier forms named in the messages, then declares the
	 * variable like a for-loop initializer.
	 */
	@Override
	public final Object visitLocalDeclarationStatement(
			CompositeExpression context) {
		if (context.left != null) {
			throw new ExpressionException(
					"await keyword not supported");
		}
		if (context.right != null) {
			throw new ExpressionException(
					"using keyword not supported");
		}
		if (new Chain<Expression>(context.bound)
				.getCount() > 0) {
			throw new ExpressionException(
					"Local variable declaration modifiers not supported.");
		}

		declareVariables(context.context);
		// Callers test markers with instanceof, so a new DefaultMarker counts the same as the
		// shared instance.
		return new DefaultMarker();
	}

	/**
	 * Handles exactly one declarator, which must have an initializer. The name is declared in the
	 * top symbol scope and its value in the top frame.
	 */
	private void declareVariables(Context2 context) {
		if (context.createSequence().size() > 1) {
			throw new ExpressionException(
					"Multi-variable declarations not supported.");
		}

		PatternRoot type = context.source;

		for (int i = 0; i < context.createSequence().size(); i++) {

			BinaryExpression variable = context.createSequence().get(i);

			if (variable.right != null
					&& variable.right.getSourceList().size() > 0) {
				throw new ExpressionException(
						"Variable declaration argument lists not supported.");
			}

			Expression name = variable.left;

			if (variable.operator == null) {
				throw new ExpressionException(
						"Uninitialized variables not supported.");
			}

			WrapperExpression init = variable.operator;
			// The initializer is evaluated before the new name is declared, and its value also
			// drives var type inference.
			Object value = init.inner.accept(this);

			Scope scope = scopes.peek();

			Symbol typeSymbol = resolveTypeSymbol(type, value, scope);
			// The symbol and the frame entry are added together. visitIdentifier needs both to
			// read the variable back.
			scope.declare(new NamedSymbol(name.getText(), typeSymbol));
			frames.peek().define(name.getText(), value);
		}
	}

	/**
	 * Holds one overload that passed every argument check, with a tally of how each argument
	 * matched. Only the EXACT count is read when choosing between candidates.
	 */
	static final class MethodCandidate {

		private int[] argMatches;

		public MethodCandidate(Method method, int[] argMatches) {

			this.method = method;
			this.argMatches = argMatches;
			// Candidates are built only from methods with no INCOMPATIBLE argument, so that case
			// throws IllegalStateException, as does any unknown grade.
			for (int match : argMatches) {
				switch (match) {
					case ArgMatch.EXACT :
						exactCount++;
						break;
					case ArgMatch.NULL :
						nullCount++;
						break;
					case ArgMatch.ASSIGNABLE :
						assignableCount++;
						break;
					case ArgMatch.PROMOTION :
						promotionCount++;
						break;
					case ArgMatch.INCOMPATIBLE :
						throw new IllegalStateException();
					default :
						throw new UnsupportedOperationException();

				}
			}
		}

		private Method method;

		public final Method getMethod() {
			return method;
		}

		public final int[] getArgMatches() {
			return argMatches;
		}

		private int promotionCount;
		private int nullCount;
		private int assignableCount;
		private int exactCount;

		public final int getExactCount() {
			return exactCount;
		}
	}

	/**
	 * Argument match grades, numbered from worst (INCOMPATIBLE) to best (EXACT).
	 */
	static final class ArgMatch {

		public static final int INCOMPATIBLE = 1;
		public static final int PROMOTION = 2;
		public static final int ASSIGNABLE = 3;
		public static final int NULL = 4;
		public static final int EXACT = 5;

		private static final int[] VALUES = new int[]{INCOMPATIBLE, PROMOTION, ASSIGNABLE, NULL, EXACT};

		/**
		 * Returns a copy of the array, so changing the result leaves VALUES intact.
		 */
		public static int[] values() {
			return VALUES.clone();
		}
	}

}
