/*
 * Fills three int arrays once, while this class is being initialized, and holds no other state.
 * The single static block runs in a fixed order. First, kindMap, already allocated by its
 * declaration, gets five fixed slots from LexerContext fields. Then parseModeSwitchMap is
 * allocated and filled by ParseMode ordinal, and finally syntaxKindSwitchMap by SyntaxKind
 * ordinal. Every store has its own try, so a NoSuchFieldError for one constant leaves only that
 * element at 0 and the later stores still run. A reader indexes a table by slot or ordinal and
 * gets a number from 1 upward, or 0 for anything unassigned.
 */
package com.selreto.inference;

/**
 * Lookup tables that translate constants of the parser's enums into the case numbers
 * used by its switch statements. Constants missing at run time are skipped.
 */
final class LexerKindMap
{
    /**
     * Indexed by SyntaxKind ordinal, with one element per value returned by
     * SyntaxKind.allValues(). The static block gives the 217 constants it names the numbers 1
     * through 217, each number used once. For example, if IF_KEYWORD has ordinal k,
     * syntaxKindSwitchMap[k] becomes 13. Constants it does not name read 0. As a blank static
     * final it is assigned exactly once, by the allocation inside the static block.
     */
    static final int[] syntaxKindSwitchMap;
    /**
     * Indexed by ParseMode ordinal and sized from ParseMode.allValues(). Ten modes receive 1
     * through 10 in the order written below; for example, AFTER_IS yields 4 and NORMAL yields 8.
     * Any other mode, or a listed mode whose field is missing at run time, reads 0.
     */
    static final int[] parseModeSwitchMap;
    /**
     * Unlike the other two tables, this one has a fixed length of 9 and is indexed by chosen slot,
     * not by ordinal, so its size does not follow LexerContext.allValues(). Its initializer runs
     * before the static block because it comes first in the text; the block only writes into it
     * and never allocates it. After the block, slots 4, 5, 7 and 8 still hold 0.
     */
    static final int[] kindMap = new int[9];

    static
    {
        // Calling a static method of LexerContext initializes that class here, before its fields
        // are read below; the returned array is discarded. Nothing catches an exception from this
        // call, so if it throws, initialization of LexerKindMap itself fails and later uses of the
        // class fail with NoClassDefFoundError.
        ExpressionParser.LexerContext.allValues();
        // each field is read only so that a missing constant skips its entry
        try
        {
            // The local n is not used after the read. When FIRST resolves, slot 0 becomes 1. When
            // it does not, the read throws before the store, slot 0 keeps 0, and the next try
            // still runs.
            int n = ExpressionParser.LexerContext.FIRST;
            kindMap[0] = 1;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // SECOND maps to slot 1 with value 2, whether or not FIRST was found.
            int n = ExpressionParser.LexerContext.SECOND;
            kindMap[1] = 2;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // Values follow the order of these blocks, not the slot order. SEVENTH is handled
            // third, so slot 6 gets 3, while THIRD, handled last, puts 5 into slot 2.
            int n = ExpressionParser.LexerContext.SEVENTH;
            kindMap[6] = 3;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // FOURTH fills slot 3 with 4, its place as the fourth block.
            int n = ExpressionParser.LexerContext.FOURTH;
            kindMap[3] = 4;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // With all five fields present the table ends as {1, 2, 5, 4, 0, 0, 3, 0, 0}. A new
            // entry needs a slot below 9 and a value not yet used here. A slot of 9 or more throws
            // ArrayIndexOutOfBoundsException, which no handler here catches, and a reused value
            // would make two fields read the same number.
            int n = ExpressionParser.LexerContext.THIRD;
            kindMap[2] = 5;
        }
        catch (NoSuchFieldError e)
        {

        }

        // Allocated before any store, since every store below indexes it. Its length is the count
        // ParseMode.allValues() returns, and every ordinal stored below must be smaller than that
        // count. An ArrayIndexOutOfBoundsException is not caught and would abort class
        // initialization. All elements start at 0.
        parseModeSwitchMap = new int[ExpressionParser.ParseMode.allValues().length];
        try
        {
            // Reading the constant is the step that can throw NoSuchFieldError. When the ParseMode
            // loaded at run time lacks this name, ordinal() is never reached and nothing is
            // stored. If the constant is present at ordinal 0, for example, element 0 becomes 1.
            parseModeSwitchMap[ExpressionParser.ParseMode.FIRST_ELEMENT_OF_POSSIBLE_TUPLE_LITERAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // Each mode has its own try, so a missing constant skips only its own element.
            // Wrapping several stores in one try would abandon every store after the first
            // failure.
            parseModeSwitchMap[ExpressionParser.ParseMode.AFTER_TUPLE_COMMA.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            parseModeSwitchMap[ExpressionParser.ParseMode.DEFINITE_PATTERN.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // The mode is found by name, not by position, so reordering ParseMode constants still
            // gives AFTER_IS the value 4; only the index it is stored at moves.
            parseModeSwitchMap[ExpressionParser.ParseMode.AFTER_IS.ordinal()] = 4;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            parseModeSwitchMap[ExpressionParser.ParseMode.AFTER_OUT.ordinal()] = 5;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // NEW_EXPRESSION takes 6 and AS_EXPRESSION below takes 7. These numbers do not
            // interact with the SyntaxKind table, where AS_EXPRESSION is 153, because each array
            // has its own index space.
            parseModeSwitchMap[ExpressionParser.ParseMode.NEW_EXPRESSION.ordinal()] = 6;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            parseModeSwitchMap[ExpressionParser.ParseMode.AS_EXPRESSION.ordinal()] = 7;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // NORMAL gets 8 like any other listed mode rather than being left at 0, so 0 stays
            // reserved for modes not in this list.
            parseModeSwitchMap[ExpressionParser.ParseMode.NORMAL.ordinal()] = 8;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            parseModeSwitchMap[ExpressionParser.ParseMode.PARAMETER.ordinal()] = 9;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // AFTER_REF closes the table at 10, the highest value it holds. A new mode needs 11 or
            // another unused number; reusing one would make two modes read the same value.
            parseModeSwitchMap[ExpressionParser.ParseMode.AFTER_REF.ordinal()] = 10;
        }
        catch (NoSuchFieldError e)
        {

        }

        // Built after the ParseMode table, but the two share no data, so swapping the sections
        // would give the same arrays. It is sized from SyntaxKind.allValues() under the same rule
        // as above: every ordinal stored must be below that length.
        syntaxKindSwitchMap = new int[SyntaxKind.allValues().length];
        try
        {
            // Numbering starts at 1, never 0, so an element still at its default 0 can be told
            // apart from a mapped kind. FIXED_KEYWORD through WHILE_KEYWORD take 1 to 21 in the
            // order written.
            syntaxKindSwitchMap[SyntaxKind.FIXED_KEYWORD.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.BREAK_KEYWORD.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CONTINUE_KEYWORD.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.TRY_KEYWORD.ordinal()] = 4;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CATCH_KEYWORD.ordinal()] = 5;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.FINALLY_KEYWORD.ordinal()] = 6;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CHECKED_KEYWORD.ordinal()] = 7;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.UNCHECKED_KEYWORD.ordinal()] = 8;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DO_KEYWORD.ordinal()] = 9;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.FOR_KEYWORD.ordinal()] = 10;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.FOR_EACH_KEYWORD.ordinal()] = 11;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.GOTO_KEYWORD.ordinal()] = 12;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IF_KEYWORD.ordinal()] = 13;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ELSE_KEYWORD.ordinal()] = 14;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LOCK_KEYWORD.ordinal()] = 15;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.RETURN_KEYWORD.ordinal()] = 16;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SWITCH_KEYWORD.ordinal()] = 17;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.THROW_KEYWORD.ordinal()] = 18;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.UNSAFE_KEYWORD.ordinal()] = 19;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.USING_KEYWORD.ordinal()] = 20;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.WHILE_KEYWORD.ordinal()] = 21;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // OPEN_BRACE_TOKEN through EQUALS_TOKEN continue at 22 to 27. Token and keyword
            // constants share one number range because all of them belong to the same enum.
            syntaxKindSwitchMap[SyntaxKind.OPEN_BRACE_TOKEN.ordinal()] = 22;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SEMICOLON_TOKEN.ordinal()] = 23;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IDENTIFIER_TOKEN.ordinal()] = 24;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.COMMA_TOKEN.ordinal()] = 25;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CLOSE_PAREN_TOKEN.ordinal()] = 26;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.EQUALS_TOKEN.ordinal()] = 27;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // CONST_KEYWORD through EXTERN_KEYWORD take 28 to 33. OPEN_BRACKET_TOKEN at 34 then
            // sits between them and the access keywords.
            syntaxKindSwitchMap[SyntaxKind.CONST_KEYWORD.ordinal()] = 28;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.STATIC_KEYWORD.ordinal()] = 29;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.READ_ONLY_KEYWORD.ordinal()] = 30;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.VOLATILE_KEYWORD.ordinal()] = 31;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.REF_KEYWORD.ordinal()] = 32;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.EXTERN_KEYWORD.ordinal()] = 33;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.OPEN_BRACKET_TOKEN.ordinal()] = 34;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // PUBLIC_KEYWORD, INTERNAL_KEYWORD, PROTECTED_KEYWORD and PRIVATE_KEYWORD take 35 to
            // 38, one number each, so a reader can tell all four apart.
            syntaxKindSwitchMap[SyntaxKind.PUBLIC_KEYWORD.ordinal()] = 35;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.INTERNAL_KEYWORD.ordinal()] = 36;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PROTECTED_KEYWORD.ordinal()] = 37;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PRIVATE_KEYWORD.ordinal()] = 38;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CLOSE_BRACE_TOKEN.ordinal()] = 39;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CLOSE_BRACKET_TOKEN.ordinal()] = 40;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // EQUALS_GREATER_THAN_TOKEN (41) and EQUALS_TOKEN (27) are separate constants with
            // separate numbers, each looked up through its own field.
            syntaxKindSwitchMap[SyntaxKind.EQUALS_GREATER_THAN_TOKEN.ordinal()] = 41;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DOT_TOKEN.ordinal()] = 42;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.COLON_COLON_TOKEN.ordinal()] = 43;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LESS_THAN_TOKEN.ordinal()] = 44;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.OPEN_PAREN_TOKEN.ordinal()] = 45;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // ON_KEYWORD through LET_KEYWORD take 46 to 58, thirteen consecutive numbers.
            syntaxKindSwitchMap[SyntaxKind.ON_KEYWORD.ordinal()] = 46;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.EQUALS_KEYWORD.ordinal()] = 47;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ASCENDING_KEYWORD.ordinal()] = 48;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DESCENDING_KEYWORD.ordinal()] = 49;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.BY_KEYWORD.ordinal()] = 50;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.FROM_KEYWORD.ordinal()] = 51;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.JOIN_KEYWORD.ordinal()] = 52;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.INTO_KEYWORD.ordinal()] = 53;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.WHERE_KEYWORD.ordinal()] = 54;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ORDER_BY_KEYWORD.ordinal()] = 55;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.GROUP_KEYWORD.ordinal()] = 56;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SELECT_KEYWORD.ordinal()] = 57;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LET_KEYWORD.ordinal()] = 58;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ASTERISK_TOKEN.ordinal()] = 59;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.QUESTION_TOKEN.ordinal()] = 60;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.THIS_KEYWORD.ordinal()] = 61;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // ASYNC_KEYWORD at 62 is the last entry before the expression kinds begin at 63.
            syntaxKindSwitchMap[SyntaxKind.ASYNC_KEYWORD.ordinal()] = 62;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // SIMPLE_ASSIGNMENT_EXPRESSION through COALESCE_ASSIGNMENT_EXPRESSION take 63 to 74.
            // COALESCE_EXPRESSION follows at 75 as a separate kind.
            syntaxKindSwitchMap[SyntaxKind.SIMPLE_ASSIGNMENT_EXPRESSION.ordinal()] = 63;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ADD_ASSIGNMENT_EXPRESSION.ordinal()] = 64;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SUBTRACT_ASSIGNMENT_EXPRESSION.ordinal()] = 65;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MULTIPLY_ASSIGNMENT_EXPRESSION.ordinal()] = 66;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DIVIDE_ASSIGNMENT_EXPRESSION.ordinal()] = 67;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MODULO_ASSIGNMENT_EXPRESSION.ordinal()] = 68;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.AND_ASSIGNMENT_EXPRESSION.ordinal()] = 69;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.EXCLUSIVE_OR_ASSIGNMENT_EXPRESSION.ordinal()] = 70;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.OR_ASSIGNMENT_EXPRESSION.ordinal()] = 71;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LEFT_SHIFT_ASSIGNMENT_EXPRESSION.ordinal()] = 72;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.RIGHT_SHIFT_ASSIGNMENT_EXPRESSION.ordinal()] = 73;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.COALESCE_ASSIGNMENT_EXPRESSION.ordinal()] = 74;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.COALESCE_EXPRESSION.ordinal()] = 75;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // TYPE_OF_KEYWORD through NULL_KEYWORD take 76 to 86. Keyword kinds such as
            // TYPE_OF_KEYWORD (76) and expression kinds such as TYPE_OF_EXPRESSION (169) are
            // distinct entries with distinct numbers.
            syntaxKindSwitchMap[SyntaxKind.TYPE_OF_KEYWORD.ordinal()] = 76;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DEFAULT_KEYWORD.ordinal()] = 77;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SIZE_OF_KEYWORD.ordinal()] = 78;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MAKE_REF_KEYWORD.ordinal()] = 79;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.REF_TYPE_KEYWORD.ordinal()] = 80;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.REF_VALUE_KEYWORD.ordinal()] = 81;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.BASE_KEYWORD.ordinal()] = 82;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ARG_LIST_KEYWORD.ordinal()] = 83;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.FALSE_KEYWORD.ordinal()] = 84;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.TRUE_KEYWORD.ordinal()] = 85;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.NULL_KEYWORD.ordinal()] = 86;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // NUMERIC_LITERAL_TOKEN through INTERPOLATED_STRING_TOKEN take 87 to 91, while
            // NUMERIC_LITERAL_EXPRESSION, a separate constant, is numbered 203.
            syntaxKindSwitchMap[SyntaxKind.NUMERIC_LITERAL_TOKEN.ordinal()] = 87;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.STRING_LITERAL_TOKEN.ordinal()] = 88;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CHARACTER_LITERAL_TOKEN.ordinal()] = 89;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.INTERPOLATED_STRING_START_TOKEN.ordinal()] = 90;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.INTERPOLATED_STRING_TOKEN.ordinal()] = 91;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.NEW_KEYWORD.ordinal()] = 92;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.STACK_ALLOC_KEYWORD.ordinal()] = 93;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DELEGATE_KEYWORD.ordinal()] = 94;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // OUT_KEYWORD gets 95 here, and the mode AFTER_OUT gets 5 in the ParseMode table. The
            // two live in different arrays, so similar names never share a value.
            syntaxKindSwitchMap[SyntaxKind.OUT_KEYWORD.ordinal()] = 95;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IN_KEYWORD.ordinal()] = 96;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PARAMS_KEYWORD.ordinal()] = 97;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // END_OF_FILE_TOKEN gets 98 among the keywords. Numbers carry no meaning beyond being
            // distinct and nonzero, so a block's position decides only which number its kind
            // receives.
            syntaxKindSwitchMap[SyntaxKind.END_OF_FILE_TOKEN.ordinal()] = 98;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.AS_KEYWORD.ordinal()] = 99;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IS_KEYWORD.ordinal()] = 100;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // PLUS_EQUALS_TOKEN through GREATER_THAN_GREATER_THAN_EQUALS_TOKEN take 101 to 110, in
            // the same order that ADD_ASSIGNMENT_EXPRESSION through
            // RIGHT_SHIFT_ASSIGNMENT_EXPRESSION take 64 to 73. Each token's number is therefore 37
            // higher; for example, MINUS_EQUALS_TOKEN is 102 and SUBTRACT_ASSIGNMENT_EXPRESSION is
            // 65.
            syntaxKindSwitchMap[SyntaxKind.PLUS_EQUALS_TOKEN.ordinal()] = 101;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MINUS_EQUALS_TOKEN.ordinal()] = 102;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ASTERISK_EQUALS_TOKEN.ordinal()] = 103;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SLASH_EQUALS_TOKEN.ordinal()] = 104;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PERCENT_EQUALS_TOKEN.ordinal()] = 105;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.AMPERSAND_EQUALS_TOKEN.ordinal()] = 106;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CARET_EQUALS_TOKEN.ordinal()] = 107;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.BAR_EQUALS_TOKEN.ordinal()] = 108;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LESS_THAN_LESS_THAN_EQUALS_TOKEN.ordinal()] = 109;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.GREATER_THAN_GREATER_THAN_EQUALS_TOKEN.ordinal()] = 110;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // COLON_TOKEN at 111 is distinct from COLON_COLON_TOKEN at 43.
            syntaxKindSwitchMap[SyntaxKind.COLON_TOKEN.ordinal()] = 111;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // BAR_BAR_TOKEN through PERCENT_TOKEN take 112 to 128. Each multi-character token is
            // its own constant; for example, LESS_THAN_LESS_THAN_TOKEN (123) differs from
            // LESS_THAN_TOKEN (44) and from LESS_THAN_LESS_THAN_EQUALS_TOKEN (109).
            syntaxKindSwitchMap[SyntaxKind.BAR_BAR_TOKEN.ordinal()] = 112;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.AMPERSAND_AMPERSAND_TOKEN.ordinal()] = 113;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.BAR_TOKEN.ordinal()] = 114;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CARET_TOKEN.ordinal()] = 115;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.AMPERSAND_TOKEN.ordinal()] = 116;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.EQUALS_EQUALS_TOKEN.ordinal()] = 117;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.EXCLAMATION_EQUALS_TOKEN.ordinal()] = 118;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LESS_THAN_EQUALS_TOKEN.ordinal()] = 119;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.GREATER_THAN_TOKEN.ordinal()] = 120;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.GREATER_THAN_EQUALS_TOKEN.ordinal()] = 121;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // QUESTION_QUESTION_EQUALS_TOKEN falls outside the 101 to 110 run and gets 122, which
            // is 48 above COALESCE_ASSIGNMENT_EXPRESSION's 74 instead of the 37 gap the other ten
            // keep.
            syntaxKindSwitchMap[SyntaxKind.QUESTION_QUESTION_EQUALS_TOKEN.ordinal()] = 122;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LESS_THAN_LESS_THAN_TOKEN.ordinal()] = 123;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.GREATER_THAN_GREATER_THAN_TOKEN.ordinal()] = 124;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PLUS_TOKEN.ordinal()] = 125;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MINUS_TOKEN.ordinal()] = 126;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SLASH_TOKEN.ordinal()] = 127;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PERCENT_TOKEN.ordinal()] = 128;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // PLUS_PLUS_TOKEN through EXCLAMATION_TOKEN take 129 to 134, and CASE_KEYWORD follows
            // at 135 as the last token or keyword before the remaining expression kinds.
            syntaxKindSwitchMap[SyntaxKind.PLUS_PLUS_TOKEN.ordinal()] = 129;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MINUS_MINUS_TOKEN.ordinal()] = 130;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MINUS_GREATER_THAN_TOKEN.ordinal()] = 131;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.QUESTION_QUESTION_TOKEN.ordinal()] = 132;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DOT_DOT_TOKEN.ordinal()] = 133;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.EXCLAMATION_TOKEN.ordinal()] = 134;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CASE_KEYWORD.ordinal()] = 135;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // QUERY_EXPRESSION through THROW_EXPRESSION take 136 to 140.
            syntaxKindSwitchMap[SyntaxKind.QUERY_EXPRESSION.ordinal()] = 136;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PARENTHESIZED_LAMBDA_EXPRESSION.ordinal()] = 137;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SIMPLE_LAMBDA_EXPRESSION.ordinal()] = 138;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ANONYMOUS_METHOD_EXPRESSION.ordinal()] = 139;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.THROW_EXPRESSION.ordinal()] = 140;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // LOGICAL_OR_EXPRESSION through MODULO_EXPRESSION take 141 to 162. This run includes
            // IS_EXPRESSION, AS_EXPRESSION, IS_PATTERN_EXPRESSION and SWITCH_EXPRESSION at 152 to
            // 155.
            syntaxKindSwitchMap[SyntaxKind.LOGICAL_OR_EXPRESSION.ordinal()] = 141;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LOGICAL_AND_EXPRESSION.ordinal()] = 142;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.BITWISE_OR_EXPRESSION.ordinal()] = 143;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.EXCLUSIVE_OR_EXPRESSION.ordinal()] = 144;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.BITWISE_AND_EXPRESSION.ordinal()] = 145;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.EQUALS_EXPRESSION.ordinal()] = 146;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.NOT_EQUALS_EXPRESSION.ordinal()] = 147;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LESS_THAN_EXPRESSION.ordinal()] = 148;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LESS_THAN_OR_EQUAL_EXPRESSION.ordinal()] = 149;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.GREATER_THAN_EXPRESSION.ordinal()] = 150;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.GREATER_THAN_OR_EQUAL_EXPRESSION.ordinal()] = 151;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IS_EXPRESSION.ordinal()] = 152;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.AS_EXPRESSION.ordinal()] = 153;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IS_PATTERN_EXPRESSION.ordinal()] = 154;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SWITCH_EXPRESSION.ordinal()] = 155;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LEFT_SHIFT_EXPRESSION.ordinal()] = 156;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.RIGHT_SHIFT_EXPRESSION.ordinal()] = 157;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ADD_EXPRESSION.ordinal()] = 158;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SUBTRACT_EXPRESSION.ordinal()] = 159;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MULTIPLY_EXPRESSION.ordinal()] = 160;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DIVIDE_EXPRESSION.ordinal()] = 161;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MODULO_EXPRESSION.ordinal()] = 162;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // UNARY_PLUS_EXPRESSION through PRE_DECREMENT_EXPRESSION take 163 to 168.
            // POST_DECREMENT_EXPRESSION and POST_INCREMENT_EXPRESSION are numbered much later, at
            // 207 and 208.
            syntaxKindSwitchMap[SyntaxKind.UNARY_PLUS_EXPRESSION.ordinal()] = 163;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.UNARY_MINUS_EXPRESSION.ordinal()] = 164;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.BITWISE_NOT_EXPRESSION.ordinal()] = 165;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.LOGICAL_NOT_EXPRESSION.ordinal()] = 166;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PRE_INCREMENT_EXPRESSION.ordinal()] = 167;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PRE_DECREMENT_EXPRESSION.ordinal()] = 168;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // TYPE_OF_EXPRESSION through CONDITIONAL_EXPRESSION take 169 to 182.
            syntaxKindSwitchMap[SyntaxKind.TYPE_OF_EXPRESSION.ordinal()] = 169;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SIZE_OF_EXPRESSION.ordinal()] = 170;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CHECKED_EXPRESSION.ordinal()] = 171;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.UNCHECKED_EXPRESSION.ordinal()] = 172;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.MAKE_REF_EXPRESSION.ordinal()] = 173;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.REF_VALUE_EXPRESSION.ordinal()] = 174;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.REF_TYPE_EXPRESSION.ordinal()] = 175;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.AWAIT_EXPRESSION.ordinal()] = 176;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.INDEX_EXPRESSION.ordinal()] = 177;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CAST_EXPRESSION.ordinal()] = 178;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.POINTER_INDIRECTION_EXPRESSION.ordinal()] = 179;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ADDRESS_OF_EXPRESSION.ordinal()] = 180;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.RANGE_EXPRESSION.ordinal()] = 181;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CONDITIONAL_EXPRESSION.ordinal()] = 182;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // ALIAS_QUALIFIED_NAME through TUPLE_EXPRESSION take 183 to 217. Each store stands
            // alone, so the order of these blocks affects only which number a kind gets, not
            // whether it is stored.
            syntaxKindSwitchMap[SyntaxKind.ALIAS_QUALIFIED_NAME.ordinal()] = 183;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ANONYMOUS_OBJECT_CREATION_EXPRESSION.ordinal()] = 184;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ARG_LIST_EXPRESSION.ordinal()] = 185;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ARRAY_CREATION_EXPRESSION.ordinal()] = 186;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.BASE_EXPRESSION.ordinal()] = 187;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CHARACTER_LITERAL_EXPRESSION.ordinal()] = 188;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.CONDITIONAL_ACCESS_EXPRESSION.ordinal()] = 189;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DECLARATION_EXPRESSION.ordinal()] = 190;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DEFAULT_EXPRESSION.ordinal()] = 191;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.DEFAULT_LITERAL_EXPRESSION.ordinal()] = 192;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.ELEMENT_ACCESS_EXPRESSION.ordinal()] = 193;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.FALSE_LITERAL_EXPRESSION.ordinal()] = 194;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.GENERIC_NAME.ordinal()] = 195;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IDENTIFIER_NAME.ordinal()] = 196;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IMPLICIT_ARRAY_CREATION_EXPRESSION.ordinal()] = 197;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IMPLICIT_STACK_ALLOC_ARRAY_CREATION_EXPRESSION.ordinal()] = 198;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.IMPLICIT_OBJECT_CREATION_EXPRESSION.ordinal()] = 199;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.INTERPOLATED_STRING_EXPRESSION.ordinal()] = 200;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.INVOCATION_EXPRESSION.ordinal()] = 201;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.NULL_LITERAL_EXPRESSION.ordinal()] = 202;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.NUMERIC_LITERAL_EXPRESSION.ordinal()] = 203;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.OBJECT_CREATION_EXPRESSION.ordinal()] = 204;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PARENTHESIZED_EXPRESSION.ordinal()] = 205;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.POINTER_MEMBER_ACCESS_EXPRESSION.ordinal()] = 206;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.POST_DECREMENT_EXPRESSION.ordinal()] = 207;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.POST_INCREMENT_EXPRESSION.ordinal()] = 208;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.PREDEFINED_TYPE.ordinal()] = 209;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // REF_EXPRESSION (210), REF_KEYWORD (32), REF_TYPE_EXPRESSION (175) and
            // REF_VALUE_EXPRESSION (174) are four separate entries with four numbers.
            syntaxKindSwitchMap[SyntaxKind.REF_EXPRESSION.ordinal()] = 210;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SIMPLE_MEMBER_ACCESS_EXPRESSION.ordinal()] = 211;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.STACK_ALLOC_ARRAY_CREATION_EXPRESSION.ordinal()] = 212;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.STRING_LITERAL_EXPRESSION.ordinal()] = 213;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.SUPPRESS_NULLABLE_WARNING_EXPRESSION.ordinal()] = 214;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.THIS_EXPRESSION.ordinal()] = 215;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            syntaxKindSwitchMap[SyntaxKind.TRUE_LITERAL_EXPRESSION.ordinal()] = 216;
        }
        catch (NoSuchFieldError e)
        {

        }
        try
        {
            // TUPLE_EXPRESSION gets 217, the highest number in any of the three tables. Any
            // SyntaxKind constant not named in this block reads 0. After this last store the
            // static block ends and class initialization completes, so a thread that then uses
            // LexerKindMap sees all three arrays filled.
            syntaxKindSwitchMap[SyntaxKind.TUPLE_EXPRESSION.ordinal()] = 217;
        }
        catch (NoSuchFieldError e)
        {

        }
    }
}
