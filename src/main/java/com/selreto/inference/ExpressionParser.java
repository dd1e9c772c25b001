/*
 * Recursive-descent parser of the expression language, over the tokens of a CharSource. It builds
 * the syntax nodes that ExpressionInterpreter walks. Statements: blocks, local declarations (a type
 * that is var, int, double, bool, string or another predefined type, an identifier or a dotted
 * name, then one name with an optional initializer), expression statements, return, if/else, for,
 * while, switch with case/default sections, break and continue. Expressions, loosest first:
 * assignment (= += -=), ?:, ||, &&, == !=, < <= > >=, + -, * / %, prefix + - ! and casts to a
 * predefined type, then postfix ++ --, member access and invocation, and primaries (literals,
 * identifiers, parentheses, and a predefined type followed by a dot, as in double.NaN). A
 * declaration is told from an expression by looking ahead for a type followed by an identifier.
 * Anything else raises ExpressionException.
 */
package com.selreto.inference;

import com.selreto.ExpressionException;

/**
 * Parses expression text, given as a {@link CharSource}, into a syntax tree.
 */
public final class ExpressionParser extends SyntaxParserBase {

    /**
     * Supplies the list builders: typed builders collect statements, switch labels and switch
     * sections, while separated builders collect comma lists, with items added by add and commas
     * by addNode.
     */
    private final SyntaxBuilderFactory factory = new SyntaxBuilderFactory();

    /**
     * Creates a parser that reads its tokens from the given lexer.
     * @param lexer The lexer over the expression text.
     */
    public ExpressionParser(CharSource lexer) {
        // All tokens are read through the inherited peek, peekAhead, consume and eatToken, so the
        // parser keeps no position of its own.
        super(lexer);
    }

    /**
     * Parses a block statement <code>{ ... }</code>.
     * @param requireEnd When true, the block must be followed by the end of the text.
     * @return The block.
     * @throws ExpressionException When the text is not a valid block.
     */
    public ScopedExpression parse(boolean requireEnd) {
        // The text must open with a brace, because parseBlock eats OPEN_BRACE_TOKEN first. When
        // requireEnd is false, anything after the closing brace is left unread.
        ScopedExpression block = parseBlock();
        if (requireEnd) {
            eatToken(TokenKind.END_OF_FILE_TOKEN);
        }
        return block;
    }

    /**
     * Reads the current token's kind without consuming it. Every branch decision in the parser
     * goes through this or through peekAhead.
     */
    private TokenKind kind() {
        return peek().getKind();
    }

    private ScopedExpression parseBlock() {
        Expression open = eatToken(TokenKind.OPEN_BRACE_TOKEN);
        TypedSyntaxListBuilder<PrimaryNode> statements = factory.createTypedBuilder();
        // Stopping at END_OF_FILE_TOKEN as well as at the closing brace means that, for an
        // unclosed block, the loop ends and the closing eatToken meets end of text. Without that
        // check, parseStatement would reach parsePrimary and report an unexpected token instead.
        while (kind() != TokenKind.CLOSE_BRACE_TOKEN && kind() != TokenKind.END_OF_FILE_TOKEN) {
            statements.add(parseStatement());
        }
        return QueryGroup.createBlock(open, statements.toList(), eatToken(TokenKind.CLOSE_BRACE_TOKEN));
    }

    private PrimaryNode parseStatement() {
        switch (kind()) {
            case OPEN_BRACE_TOKEN :
                return parseBlock();
            case RETURN_KEYWORD : {
                // A return always parses a value expression, so "return;" sends the semicolon to
                // parsePrimary, which raises ExpressionException.
                Expression keyword = consume();
                BaseExpression value = parseExpression();
                return new CallNode(TokenKind.RETURN_STATEMENT, keyword, value, eatToken(TokenKind.SEMICOLON_TOKEN));
            }
            case BREAK_KEYWORD :
                // break and continue take no operand: just the keyword and a semicolon.
                return new UnionExpression(TokenKind.BREAK_STATEMENT, consume(), eatToken(TokenKind.SEMICOLON_TOKEN));
            case CONTINUE_KEYWORD :
                return new VisitableNode(TokenKind.CONTINUE_STATEMENT, consume(), eatToken(TokenKind.SEMICOLON_TOKEN));
            case IF_KEYWORD :
                return parseIf();
            case FOR_KEYWORD :
                return parseFor();
            case WHILE_KEYWORD : {
                Expression keyword = consume();
                Expression open = eatToken(TokenKind.OPEN_PAREN_TOKEN);
                BaseExpression condition = parseExpression();
                Expression close = eatToken(TokenKind.CLOSE_PAREN_TOKEN);
                // The loop body is one statement, parsed after the closing parenthesis; a braced
                // body arrives through the OPEN_BRACE_TOKEN case.
                return new SelectExpression(TokenKind.WHILE_STATEMENT, keyword, open, condition, close, parseStatement());
            }
            case SWITCH_KEYWORD :
                return parseSwitch();
            default :
                // The declaration test must come before expression parsing. Otherwise "Foo x;"
                // would parse Foo as an identifier expression and then find x where a semicolon is
                // expected.
                if (isDeclarationStart()) {
                    Context2 declaration = parseDeclaration();
                    return new CompositeExpression(TokenKind.LOCAL_DECLARATION_STATEMENT, null, null, null, declaration,
                            eatToken(TokenKind.SEMICOLON_TOKEN));
                }
                BaseExpression expression = parseExpression();
                return QueryGroup.createExpressionStatement(expression, eatToken(TokenKind.SEMICOLON_TOKEN));
        }
    }

    /**
     * These fifteen kinds are the types accepted at the start of a declaration, inside a cast and
     * as the target of a member access.
     */
    private static boolean isPredefinedType(TokenKind kind) {
        switch (kind) {
            case BOOL_KEYWORD :
            case BYTE_KEYWORD :
            case CHAR_KEYWORD :
            case DECIMAL_KEYWORD :
            case DOUBLE_KEYWORD :
            case FLOAT_KEYWORD :
            case INT_KEYWORD :
            case LONG_KEYWORD :
            case OBJECT_KEYWORD :
            case S_BYTE_KEYWORD :
            case SHORT_KEYWORD :
            case STRING_KEYWORD :
            case U_INT_KEYWORD :
            case U_LONG_KEYWORD :
            case U_SHORT_KEYWORD :
                return true;
            default :
                return false;
        }
    }

    // a type (predefined, or an identifier with optional .identifier parts) followed by an identifier
    private boolean isDeclarationStart() {
        // With a predefined type, a single following identifier is enough, as in "int x".
        TokenKind first = kind();
        if (isPredefinedType(first)) {
            return peekAhead(1).getKind() == TokenKind.IDENTIFIER_TOKEN;
        }
        if (first != TokenKind.IDENTIFIER_TOKEN) {
            return false;
        }
        // Skips dot-identifier pairs without consuming them. For "a . b c", n goes from 1 to 3,
        // and peekAhead(3) is the identifier c, so the result is true. For "a . b ;" the token at
        // n is a semicolon, so the result is false, and "a . b ( )" fails in the same way, which
        // keeps member calls out of declarations.
        int n = 1;
        while (peekAhead(n).getKind() == TokenKind.DOT_TOKEN && peekAhead(n + 1).getKind() == TokenKind.IDENTIFIER_TOKEN) {
            n += 2;
        }
        return peekAhead(n).getKind() == TokenKind.IDENTIFIER_TOKEN;
    }

    /**
     * Consumes exactly the shape that isDeclarationStart looked for. Qualified names nest to the
     * left, so a.b.c becomes ((a.b).c).
     */
    private PatternRoot parseType() {
        if (isPredefinedType(kind())) {
            return QueryGroup.createPredefinedType(consume());
        }
        PatternLeaf type = QueryGroup.createIdentifierName(eatToken(TokenKind.IDENTIFIER_TOKEN));
        while (kind() == TokenKind.DOT_TOKEN) {
            Expression dot = consume();
            type = QueryGroup.createQualifiedName(type, dot, QueryGroup.createIdentifierName(eatToken(TokenKind.IDENTIFIER_TOKEN)));
        }
        return type;
    }

    /**
     * Only one declarator is built, so the declaration's list always holds a single element. The
     * initializer stays null unless an equals sign follows the name.
     */
    private Context2 parseDeclaration() {
        PatternRoot type = parseType();
        Expression name = eatToken(TokenKind.IDENTIFIER_TOKEN);
        WrapperExpression initializer = null;
        if (kind() == TokenKind.EQUALS_TOKEN) {
            Expression equals = consume();
            initializer = QueryGroup.createEqualsValueClause(equals, parseExpression());
        }
        BinaryExpression declarator = QueryGroup.createVariableDeclarator(name, null, initializer);
        return QueryGroup.createVariableDeclaration(type, new NodeList2<BinaryExpression>(new Chain<BinaryExpression>(declarator)));
    }

    private PrimaryNode parseIf() {
        Expression keyword = consume();
        Expression open = eatToken(TokenKind.OPEN_PAREN_TOKEN);
        BaseExpression condition = parseExpression();
        Expression close = eatToken(TokenKind.CLOSE_PAREN_TOKEN);
        // The then-branch is parsed before the else check, so a nested if claims the else first.
        // In "if (a) if (b) x; else y;", the else belongs to the inner if.
        PrimaryNode then = parseStatement();
        ReferenceExpression elseClause = null;
        if (kind() == TokenKind.ELSE_KEYWORD) {
            Expression elseKeyword = consume();
            elseClause = new ReferenceExpression(TokenKind.ELSE_CLAUSE, elseKeyword, parseStatement());
        }
        return new ChoiceNode(TokenKind.IF_STATEMENT, keyword, open, condition, close, then, elseClause);
    }

    /**
     * All three header parts are optional. The initializer part is either one declaration or a
     * comma list of expressions, never both, and both stay null when the first semicolon follows
     * the parenthesis at once.
     */
    private PrimaryNode parseFor() {
        Expression keyword = consume();
        Expression open = eatToken(TokenKind.OPEN_PAREN_TOKEN);
        Context2 declaration = null;
        Condition initializers = null;
        if (kind() != TokenKind.SEMICOLON_TOKEN) {
            if (isDeclarationStart()) {
                declaration = parseDeclaration();
            } else {
                initializers = parseExpressionList();
            }
        }
        Expression firstSemicolon = eatToken(TokenKind.SEMICOLON_TOKEN);
        // An empty condition, as in "for (;;)", is stored as null. The same holds for empty
        // iterators before the closing parenthesis.
        BaseExpression condition = kind() == TokenKind.SEMICOLON_TOKEN ? null : parseExpression();
        Expression secondSemicolon = eatToken(TokenKind.SEMICOLON_TOKEN);
        Condition iterators = kind() == TokenKind.CLOSE_PAREN_TOKEN ? null : parseExpressionList();
        Expression close = eatToken(TokenKind.CLOSE_PAREN_TOKEN);
        return new QueryPartition(TokenKind.FOR_STATEMENT, keyword, open, declaration, initializers, firstSemicolon,
                condition, secondSemicolon, iterators, close, parseStatement());
    }

    // expressions separated by commas, as a separated list node
    private Condition parseExpressionList() {
        // Items and commas are interleaved in source order: expression, comma, expression, and so
        // on. The list always starts with one expression.
        NodeBuilder<BaseExpression> list = factory.createSeparatedBuilder();
        list.add(parseExpression());
        while (kind() == TokenKind.COMMA_TOKEN) {
            list.addNode(consume());
            list.add(parseExpression());
        }
        return list.build().first();
    }

    private PrimaryNode parseSwitch() {
        Expression keyword = consume();
        Expression open = eatToken(TokenKind.OPEN_PAREN_TOKEN);
        BaseExpression value = parseExpression();
        Expression close = eatToken(TokenKind.CLOSE_PAREN_TOKEN);
        Expression openBrace = eatToken(TokenKind.OPEN_BRACE_TOKEN);
        TypedSyntaxListBuilder<BinaryNode> sections = factory.createTypedBuilder();
        // Each outer pass builds one section: a run of labels followed by the statements up to the
        // next label. "case 1: case 2: x++; default: y++;" yields two sections, the first with two
        // labels. The loop ends on any token that is neither case nor default, and the closing
        // brace must come next.
        while (isSwitchLabelStart()) {
            TypedSyntaxListBuilder<OperatorNode> labels = factory.createTypedBuilder();
            while (isSwitchLabelStart()) {
                if (kind() == TokenKind.CASE_KEYWORD) {
                    Expression caseKeyword = consume();
                    // The label is a full expression, and it stops at the colon because a colon is
                    // neither a binary operator nor an assignment.
                    BaseExpression label = parseExpression();
                    labels.add(QueryGroup.createCaseSwitchLabel(caseKeyword, label, eatToken(TokenKind.COLON_TOKEN)));
                } else {
                    labels.add(new VisitableGraphLeaf(TokenKind.DEFAULT_SWITCH_LABEL, consume(), eatToken(TokenKind.COLON_TOKEN)));
                }
            }
            TypedSyntaxListBuilder<PrimaryNode> statements = factory.createTypedBuilder();
            // A label stops the statement loop and starts a new section, so only the last section
            // can have no statements.
            while (!isSwitchLabelStart() && kind() != TokenKind.CLOSE_BRACE_TOKEN && kind() != TokenKind.END_OF_FILE_TOKEN) {
                statements.add(parseStatement());
            }
            sections.add(new BinaryNode(TokenKind.SWITCH_SECTION, labels.toList().getNode(), statements.toList().getNode()));
        }
        Expression closeBrace = eatToken(TokenKind.CLOSE_BRACE_TOKEN);
        return new SubscriptNode(TokenKind.SWITCH_STATEMENT, keyword, open, value, close, openBrace,
                sections.toList().getNode(), closeBrace);
    }

    private boolean isSwitchLabelStart() {
        return kind() == TokenKind.CASE_KEYWORD || kind() == TokenKind.DEFAULT_KEYWORD;
    }

    // assignment (right associative) over a conditional expression
    private BaseExpression parseExpression() {
        // The left side is any conditional expression; nothing here checks that it can be assigned
        // to.
        BaseExpression left = parseConditional();
        TokenKind assignment;
        switch (kind()) {
            case EQUALS_TOKEN :
                assignment = TokenKind.SIMPLE_ASSIGNMENT_EXPRESSION;
                break;
            case PLUS_EQUALS_TOKEN :
                assignment = TokenKind.ADD_ASSIGNMENT_EXPRESSION;
                break;
            case MINUS_EQUALS_TOKEN :
                assignment = TokenKind.SUBTRACT_ASSIGNMENT_EXPRESSION;
                break;
            default :
                return left;
        }
        Expression operator = consume();
        // The right side recurses into parseExpression, which makes assignment right-associative:
        // "a = b += c" parses as a = (b += c).
        return new IfExpression(assignment, left, operator, parseExpression());
    }

    private BaseExpression parseConditional() {
        BaseExpression condition = parseBinary(0);
        if (kind() != TokenKind.QUESTION_TOKEN) {
            return condition;
        }
        Expression question = consume();
        // Both branches are full expressions, so they may hold assignments. The false branch nests
        // to the right: "a ? b : c ? d : e" groups as a ? b : (c ? d : e).
        BaseExpression whenTrue = parseExpression();
        Expression colon = eatToken(TokenKind.COLON_TOKEN);
        return new MergeExpression(TokenKind.CONDITIONAL_EXPRESSION, condition, question, whenTrue, colon, parseExpression());
    }

    // the node kind of a binary operator token, or null
    private static TokenKind binaryKind(TokenKind token) {
        // Any token not listed returns null, which ends the binary loop. Tokens such as & | ^ <<
        // >> and ?? are therefore never read as binary operators here.
        switch (token) {
            case BAR_BAR_TOKEN : return TokenKind.LOGICAL_OR_EXPRESSION;
            case AMPERSAND_AMPERSAND_TOKEN : return TokenKind.LOGICAL_AND_EXPRESSION;
            case EQUALS_EQUALS_TOKEN : return TokenKind.EQUALS_EXPRESSION;
            case EXCLAMATION_EQUALS_TOKEN : return TokenKind.NOT_EQUALS_EXPRESSION;
            case LESS_THAN_TOKEN : return TokenKind.LESS_THAN_EXPRESSION;
            case LESS_THAN_EQUALS_TOKEN : return TokenKind.LESS_THAN_OR_EQUAL_EXPRESSION;
            case GREATER_THAN_TOKEN : return TokenKind.GREATER_THAN_EXPRESSION;
            case GREATER_THAN_EQUALS_TOKEN : return TokenKind.GREATER_THAN_OR_EQUAL_EXPRESSION;
            case PLUS_TOKEN : return TokenKind.ADD_EXPRESSION;
            case MINUS_TOKEN : return TokenKind.SUBTRACT_EXPRESSION;
            case ASTERISK_TOKEN : return TokenKind.MULTIPLY_EXPRESSION;
            case SLASH_TOKEN : return TokenKind.DIVIDE_EXPRESSION;
            case PERCENT_TOKEN : return TokenKind.MODULO_EXPRESSION;
            default : return null;
        }
    }

    // binding strength of a binary node kind; higher binds tighter
    private static int precedence(TokenKind kind) {
        // precedence is only called with a kind returned by binaryKind, so the default value 6
        // covers exactly multiply, divide and modulo.
        switch (kind) {
            case LOGICAL_OR_EXPRESSION : return 1;
            case LOGICAL_AND_EXPRESSION : return 2;
            case EQUALS_EXPRESSION :
            case NOT_EQUALS_EXPRESSION : return 3;
            case LESS_THAN_EXPRESSION :
            case LESS_THAN_OR_EQUAL_EXPRESSION :
            case GREATER_THAN_EXPRESSION :
            case GREATER_THAN_OR_EQUAL_EXPRESSION : return 4;
            case ADD_EXPRESSION :
            case SUBTRACT_EXPRESSION : return 5;
            default : return 6;
        }
    }

    // left associative binary operators binding tighter than minPrecedence
    private BaseExpression parseBinary(int minPrecedence) {
        // Precedence climbing. The right operand is parsed with the operator's own precedence as
        // the bar, and the test is <=, so equal operators group to the left. For "1 - 2 - 3", the
        // inner call returns 2 on meeting the second '-' (5 <= 5), giving (1-2), and the loop then
        // adds -3. For "1 + 2 * 3", the inner call with bar 5 keeps '*' (6 > 5), giving 1 + (2*3).
        BaseExpression left = parseUnary();
        while (true) {
            TokenKind kind = binaryKind(kind());
            if (kind == null || precedence(kind) <= minPrecedence) {
                return left;
            }
            Expression operator = consume();
            left = QueryGroup.createBinaryExpression(kind, left, operator, parseBinary(precedence(kind)));
        }
    }

    private BaseExpression parseUnary() {
        TokenKind kind;
        switch (kind()) {
            case PLUS_TOKEN :
                kind = TokenKind.UNARY_PLUS_EXPRESSION;
                break;
            case MINUS_TOKEN :
                kind = TokenKind.UNARY_MINUS_EXPRESSION;
                break;
            case EXCLAMATION_TOKEN :
                kind = TokenKind.LOGICAL_NOT_EXPRESSION;
                break;
            case OPEN_PAREN_TOKEN :
                // a cast: ( predefined-type ) operand
                if (isPredefinedType(peekAhead(1).getKind()) && peekAhead(2).getKind() == TokenKind.CLOSE_PAREN_TOKEN) {
                    Expression open = consume();
                    PatternRoot type = QueryGroup.createPredefinedType(consume());
                    Expression close = consume();
                    // The operand is another unary expression, so "(int)-x" casts the negation.
                    return new PartitionExpression(TokenKind.CAST_EXPRESSION, open, type, close, parseUnary());
                }
                return parsePostfix();
            default :
                return parsePostfix();
        }
        Expression operator = consume();
        // Prefix operators recurse into parseUnary, so "!-x" nests, and they bind tighter than any
        // binary operator.
        return QueryGroup.createPrefixUnary(kind, operator, parseUnary());
    }

    private BaseExpression parsePostfix() {
        BaseExpression expression = parsePrimary();
        // Suffixes are applied left to right around the growing expression: "a.b(c)++" becomes a
        // post-increment of an invocation of the member access a.b.
        while (true) {
            switch (kind()) {
                case DOT_TOKEN : {
                    Expression dot = consume();
                    Reference name = QueryGroup.createIdentifierName(eatToken(TokenKind.IDENTIFIER_TOKEN));
                    expression = QueryGroup.createMemberAccess(TokenKind.SIMPLE_MEMBER_ACCESS_EXPRESSION, expression, dot, name);
                    break;
                }
                case OPEN_PAREN_TOKEN :
                    expression = QueryGroup.createInvocationExpression(expression, parseArguments());
                    break;
                case PLUS_PLUS_TOKEN :
                    expression = new PrefixedPattern(TokenKind.POST_INCREMENT_EXPRESSION, expression, consume());
                    break;
                case MINUS_MINUS_TOKEN :
                    expression = new PrefixedPattern(TokenKind.POST_DECREMENT_EXPRESSION, expression, consume());
                    break;
                default :
                    return expression;
            }
        }
    }

    private VariableSource parseArguments() {
        Expression open = eatToken(TokenKind.OPEN_PAREN_TOKEN);
        NodeBuilder<ReferenceNode> arguments = factory.createSeparatedBuilder();
        if (kind() != TokenKind.CLOSE_PAREN_TOKEN) {
            // Each argument is wrapped with its first two parts passed as null. An immediate
            // closing parenthesis leaves the list empty.
            arguments.add(QueryGroup.createArgument(null, null, parseExpression()));
            while (kind() == TokenKind.COMMA_TOKEN) {
                arguments.addNode(consume());
                arguments.add(QueryGroup.createArgument(null, null, parseExpression()));
            }
        }
        return QueryGroup.createArgumentList(open, arguments.build(), eatToken(TokenKind.CLOSE_PAREN_TOKEN));
    }

    private BaseExpression parsePrimary() {
        Expression token = peek();
        switch (token.getKind()) {
            case IDENTIFIER_TOKEN :
                return QueryGroup.createIdentifierName(consume());
            case NUMERIC_LITERAL_TOKEN :
                return QueryGroup.createLiteral(TokenKind.NUMERIC_LITERAL_EXPRESSION, consume());
            case STRING_LITERAL_TOKEN :
                return QueryGroup.createLiteral(TokenKind.STRING_LITERAL_EXPRESSION, consume());
            case CHARACTER_LITERAL_TOKEN :
                return QueryGroup.createLiteral(TokenKind.CHARACTER_LITERAL_EXPRESSION, consume());
            case TRUE_KEYWORD :
                return QueryGroup.createLiteral(TokenKind.TRUE_LITERAL_EXPRESSION, consume());
            case FALSE_KEYWORD :
                return QueryGroup.createLiteral(TokenKind.FALSE_LITERAL_EXPRESSION, consume());
            case NULL_KEYWORD :
                return QueryGroup.createLiteral(TokenKind.NULL_LITERAL_EXPRESSION, consume());
            case OPEN_PAREN_TOKEN : {
                Expression open = consume();
                BaseExpression inner = parseExpression();
                return new ThreePartPattern(TokenKind.PARENTHESIZED_EXPRESSION, open, inner, eatToken(TokenKind.CLOSE_PAREN_TOKEN));
            }
            default :
                // a predefined type as the target of a member access, as in double.NaN
                if (isPredefinedType(token.getKind()) && peekAhead(1).getKind() == TokenKind.DOT_TOKEN) {
                    return QueryGroup.createPredefinedType(consume());
                }
                throw new ExpressionException("Unexpected token [" + describe(token) + "] in expression.");
        }
    }

    private static String describe(Expression token) {
        // END_OF_FILE_TOKEN gets the words "end of text" in the message; every other token shows
        // its own text.
        return token.getKind() == TokenKind.END_OF_FILE_TOKEN ? "end of text" : token.getText();
    }
}
