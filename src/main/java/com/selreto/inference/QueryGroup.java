/*
 * Builds syntax tree nodes through static factory methods. Each factory tags its node with a fixed
 * TokenKind, or with a caller-given kind checked against an allowed set. Factories that check the
 * kind switch on it and throw IllegalArgumentException with the message "kind" for anything
 * outside the set. List arguments arrive as NodeList2 or Chain wrappers and are reduced to their
 * node with first() or getNode() before construction. The instance side only carries a
 * QueryDistribution and a list of IdentifierChars through plain getters and setters, which no
 * factory touches.
 */
package com.selreto.inference;

import java.util.List;

class QueryGroup {
    /**
     * Read and written only through getDistribution and setDistribution.
     */
    private QueryDistribution distribution;
    /**
     * setChildren stores the given list reference as is, and getChildren returns that same object.
     */
    private List<IdentifierChars> children;

    /**
     * The node keeps left, the dot token and right in source order under QUALIFIED_NAME; the kind
     * is fixed, so it needs no check.
     */
    public static DerivedPattern createQualifiedName(PatternLeaf left, Expression dotToken, ExpressionBase right) {
        return new DerivedPattern(TokenKind.QUALIFIED_NAME, left, dotToken, right);
    }

    /**
     * Wraps one identifier token; createNameColon takes the Reference returned here.
     */
    public static Reference createIdentifierName(Expression identifier) {
        return new Reference(TokenKind.IDENTIFIER_NAME, identifier);
    }

    /**
     * The argument list comes from createArgumentList, so an invocation is built bottom-up:
     * arguments first, then the list, then this node.
     */
    public static BoundNodeWrapper createInvocationExpression(BaseExpression expression, VariableSource argumentList) {
        return new BoundNodeWrapper(TokenKind.INVOCATION_EXPRESSION,
                expression,
                argumentList);
    }

    /**
     * Like createInvocationExpression, but the arguments are the bracketed list from
     * createBracketedArgumentList.
     */
    public static ParentedNode createElementAccess(BaseExpression expression, SequenceExpression argumentList) {
        return new ParentedNode(TokenKind.ELEMENT_ACCESS_EXPRESSION,
                expression,
                argumentList);
    }

    /**
     * Only SIMPLE_MEMBER_ACCESS_EXPRESSION and POINTER_MEMBER_ACCESS_EXPRESSION are accepted; both
     * use the same constructor, so only the kind tells them apart.
     */
    public static InnerNodeExpression createMemberAccess(TokenKind kind,
                                                         BaseExpression expression,
                                                         Expression operatorToken,
                                                         ExpressionBase name) {
        switch (kind) {
            case SIMPLE_MEMBER_ACCESS_EXPRESSION:
            case POINTER_MEMBER_ACCESS_EXPRESSION:
                return new InnerNodeExpression(kind, expression, operatorToken, name);
            default:
                throw new IllegalArgumentException("kind");
        }
    }

    /**
     * The NodeList2 wrapper is unwrapped with first() before it reaches the node, as in the other
     * list factories.
     */
    public static Context2 createVariableDeclaration(PatternRoot type,
                                                     NodeList2<BinaryExpression> variables) {
        return new Context2(TokenKind.VARIABLE_DECLARATION,
                type,
                variables.first());
    }

    public static ThisExpression createThisExpression(Expression token) {
        return new ThisExpression(TokenKind.THIS_EXPRESSION, token);
    }

    public static WrappedPattern createPredefinedType(Expression keyword) {
        return new WrappedPattern(TokenKind.PREDEFINED_TYPE, keyword);
    }

    /**
     * Nine prefix kinds share one PairPattern shape of operator token then operand; for example,
     * LOGICAL_NOT_EXPRESSION passes, while ADD_EXPRESSION is rejected.
     */
    public static PairPattern createPrefixUnary(TokenKind kind,
                                                  Expression operatorToken,
                                                  BaseExpression operand) {
        switch (kind) {
            case UNARY_PLUS_EXPRESSION:
            case UNARY_MINUS_EXPRESSION:
            case BITWISE_NOT_EXPRESSION:
            case LOGICAL_NOT_EXPRESSION:
            case PRE_INCREMENT_EXPRESSION:
            case PRE_DECREMENT_EXPRESSION:
            case ADDRESS_OF_EXPRESSION:
            case POINTER_INDIRECTION_EXPRESSION:
            case INDEX_EXPRESSION:
                return new PairPattern(kind,
                        operatorToken,
                        operand);
            default:
                throw new IllegalArgumentException("kind");
        }
    }

    /**
     * Twenty-one kinds (arithmetic, shift, logical, bitwise, comparison, IS, AS and COALESCE) all
     * map to one PairExpression of left, operator token and right; any other kind, such as
     * UNARY_MINUS_EXPRESSION, throws.
     */
    public static PairExpression createBinaryExpression(TokenKind kind,
                                                           BaseExpression left,
                                                           Expression operatorToken,
                                                           BaseExpression right) {
        switch (kind) {
            case ADD_EXPRESSION:
            case SUBTRACT_EXPRESSION:
            case MULTIPLY_EXPRESSION:
            case DIVIDE_EXPRESSION:
            case MODULO_EXPRESSION:
            case LEFT_SHIFT_EXPRESSION:
            case RIGHT_SHIFT_EXPRESSION:
            case LOGICAL_OR_EXPRESSION:
            case LOGICAL_AND_EXPRESSION:
            case BITWISE_OR_EXPRESSION:
            case BITWISE_AND_EXPRESSION:
            case EXCLUSIVE_OR_EXPRESSION:
            case EQUALS_EXPRESSION:
            case NOT_EQUALS_EXPRESSION:
            case LESS_THAN_EXPRESSION:
            case LESS_THAN_OR_EQUAL_EXPRESSION:
            case GREATER_THAN_EXPRESSION:
            case GREATER_THAN_OR_EQUAL_EXPRESSION:
            case IS_EXPRESSION:
            case AS_EXPRESSION:
            case COALESCE_EXPRESSION:
                return new PairExpression(kind,
                        left,
                        operatorToken,
                        right);
            default:
                throw new IllegalArgumentException("kind");
        }
    }

    /**
     * The semicolon token alone makes up this statement node.
     */
    public static ConstantExpression createEmptyStatement(Expression semicolonToken) {
        return new ConstantExpression(TokenKind.EMPTY_STATEMENT, semicolonToken);
    }

    /**
     * Only the Chain's node is kept; for a Chain built by NodeArray.build, that is null for no
     * statements, the lone statement for one, or the array node for several.
     */
    public static ScopedExpression createBlock(Expression openBraceToken,
                                               Chain<PrimaryNode> statements,
                                               Expression closeBraceToken) {
        return new ScopedExpression(TokenKind.BLOCK,
                openBraceToken,
                statements.getNode(),
                closeBraceToken);
    }

    /**
     * Keeps the case keyword, the label value and the colon in order under CASE_SWITCH_LABEL.
     */
    public static WrapExpression createCaseSwitchLabel(Expression keyword,
                                                                       BaseExpression value,
                                                                       Expression colonToken) {
        return new WrapExpression(TokenKind.CASE_SWITCH_LABEL,
                keyword,
                value,
                colonToken);
    }

    /**
     * ARG_LIST_EXPRESSION falls through into the literal cases, so it is accepted along with the
     * seven literal kinds and built as the same UnaryExpression.
     */
    public static UnaryExpression createLiteral(TokenKind kind, Expression token) {
        switch (kind) {
            case ARG_LIST_EXPRESSION:

            case NUMERIC_LITERAL_EXPRESSION:
            case STRING_LITERAL_EXPRESSION:
            case CHARACTER_LITERAL_EXPRESSION:
            case TRUE_LITERAL_EXPRESSION:
            case FALSE_LITERAL_EXPRESSION:
            case NULL_LITERAL_EXPRESSION:
            case DEFAULT_LITERAL_EXPRESSION:
                return new UnaryExpression(kind, token);
            default:
                throw new IllegalArgumentException("kind");
        }
    }

    /**
     * Builds one argument from a Context made by createNameColon, a keyword token and the
     * expression; the argument list factories collect such ReferenceNode items.
     */
    public static ReferenceNode createArgument(Context nameColon,
                                                 Expression refOrOutKeyword,
                                                 BaseExpression expression) {
        return new ReferenceNode(TokenKind.ARGUMENT,
                nameColon,
                refOrOutKeyword,
                expression);
    }

    /**
     * Pairs a type with a Literal designation under DECLARATION_EXPRESSION, without checking the
     * kind.
     */
    public static VisitableGraphNode createDeclarationExpression(PatternRoot type,
                                                                       Literal designation) {
        return new VisitableGraphNode(TokenKind.DECLARATION_EXPRESSION,
                type,
                designation);
    }

    /**
     * Keeps the expression, the operator token and the whenNotNull part in that order.
     */
    public static MappingExpression createConditionalAccess(BaseExpression expression,
                                                              Expression operatorToken,
                                                              BaseExpression whenNotNull) {
        return new MappingExpression(TokenKind.CONDITIONAL_ACCESS_EXPRESSION,
                expression,
                operatorToken,
                whenNotNull);
    }

    /**
     * Pairs an identifier with the TypeArgumentList that createTypeArgumentList produces.
     */
    public static ValueOperand createGenericName(Expression identifier,
                                                                 TypeArgumentList typeArgumentList) {
        return new ValueOperand(TokenKind.GENERIC_NAME,
                identifier,
                typeArgumentList);
    }

    /**
     * The type arguments arrive as a NodeList2 of PatternRoot; only first() is kept, between the
     * less-than and greater-than tokens.
     */
    public static TypeArgumentList createTypeArgumentList(Expression lessThanToken,
                                                            NodeList2<PatternRoot> arguments,
                                                            Expression greaterThanToken) {
        return new TypeArgumentList(TokenKind.TYPE_ARGUMENT_LIST,
                lessThanToken,
                arguments.first(),
                greaterThanToken);
    }

    /**
     * Parenthesized and bracketed argument lists differ only in node class and kind; both keep the
     * open token, arguments.first() and the close token.
     */
    public static VariableSource createArgumentList(Expression openParenToken,
                                                                 NodeList2<ReferenceNode> arguments,
                                                                 Expression closeParenToken) {
        return new VariableSource(TokenKind.ARGUMENT_LIST,
                openParenToken,
                arguments.first(),
                closeParenToken);
    }

    public static SequenceExpression createBracketedArgumentList(Expression openBracketToken,
                                                                                       NodeList2<ReferenceNode> arguments,
                                                                                       Expression closeBracketToken) {
        return new SequenceExpression(TokenKind.BRACKETED_ARGUMENT_LIST,
                openBracketToken,
                arguments.first(),
                closeBracketToken);
    }

    /**
     * A name-colon pairs a Reference from createIdentifierName with its colon token;
     * createArgument takes it as its first argument.
     */
    public static Context createNameColon(Reference name, Expression colonToken) {
        return new Context(TokenKind.NAME_COLON,
                name,
                colonToken);
    }

    /**
     * Pairs an expression with the semicolon token that ends the statement.
     */
    public static ExpressionWithContext createExpressionStatement(BaseExpression expression,
                                                                                    Expression semicolonToken) {
        return new ExpressionWithContext(TokenKind.EXPRESSION_STATEMENT,
                expression,
                semicolonToken);
    }

    /**
     * Produces the WrapperExpression that createVariableDeclarator takes as its initializer.
     */
    public static WrapperExpression createEqualsValueClause(Expression equalsToken, BaseExpression value) {
        return new WrapperExpression(TokenKind.EQUALS_VALUE_CLAUSE,
                equalsToken,
                value);
    }

    public static BinaryExpression createVariableDeclarator(Expression identifier,
                                                              SequenceExpression argumentList,
                                                              WrapperExpression initializer) {
        return new BinaryExpression(TokenKind.VARIABLE_DECLARATOR,
                identifier,
                argumentList,
                initializer);
    }



    public QueryDistribution getDistribution() {
        return this.distribution;
    }

    public void setDistribution(QueryDistribution distribution) {
        this.distribution = distribution;
    }

    public java.util.List<IdentifierChars> getChildren() {
        return this.children;
    }

    public void setChildren(java.util.List<IdentifierChars> children) {
        this.children = children;
    }

}
