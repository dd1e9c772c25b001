/*
 * Maps an identifier string to a Model keyword constant. The return value says whether the string
 * is a keyword, and the holder receives the constant that applies. Each instance remembers every
 * string it has resolved, keyword or not, so the switch runs once per distinct string and later
 * calls are a single map lookup. isKeyword is the only entry point and the cache is the only state
 * shared between calls.
 */
package com.selreto;

import java.util.HashMap;
import java.util.Map;

final class KeywordResolver {
    /**
     * Per-instance memo from the exact input string to its resolved Model, holding Model.NONE for
     * non-keywords too; entries are never removed, so it grows by one for each distinct string
     * passed in.
     */
    private Map<String, Model> cache = new HashMap<>();

    /**
     * Returns true when keyword resolves to any constant other than Model.NONE, and always writes
     * the resolved constant into exprDescription.value. Example: a first call with "int" misses
     * the cache, picks INT_KEYWORD, stores it and returns true; a second "int" is answered from
     * the cache; "Int" matches no case, so NONE is cached and false returned.
     */
    final boolean isKeyword(String keyword, ValueHolder<Model> exprDescription) {
        Model model = exprDescription.value;
        try {
            // The assignment inside the condition replaces the holder's earlier value with the
            // cached entry; a null result means this string has not been resolved yet, since only
            // non-null constants are ever stored.
            if ((model = cache.get(keyword)) == null) {
                // A String switch compares whole strings with equals, so matching is exact and
                // case-sensitive and " if" with a leading space falls to default. A null keyword
                // throws NullPointerException here, and the finally block then writes null into
                // the holder.
                switch (keyword) {
                    // Signed and unsigned spellings such as "byte"/"sbyte" and "short"/"ushort"
                    // map to distinct constants.
                    case "bool":
                        model = Model.BOOL_KEYWORD;
                        break;
                    case "byte":
                        model = Model.BYTE_KEYWORD;
                        break;
                    case "sbyte":
                        model = Model.S_BYTE_KEYWORD;
                        break;
                    case "short":
                        model = Model.SHORT_KEYWORD;
                        break;
                    case "ushort":
                        model = Model.U_SHORT_KEYWORD;
                        break;
                    case "int":
                        model = Model.INT_KEYWORD;
                        break;
                    case "uint":
                        model = Model.U_INT_KEYWORD;
                        break;
                    case "long":
                        model = Model.LONG_KEYWORD;
                        break;
                    case "ulong":
                        model = Model.U_LONG_KEYWORD;
                        break;
                    case "double":
                        model = Model.DOUBLE_KEYWORD;
                        break;
                    case "float":
                        model = Model.FLOAT_KEYWORD;
                        break;
                    case "decimal":
                        model = Model.DECIMAL_KEYWORD;
                        break;
                    case "string":
                        model = Model.STRING_KEYWORD;
                        break;
                    case "char":
                        model = Model.CHAR_KEYWORD;
                        break;
                    case "void":
                        model = Model.VOID_KEYWORD;
                        break;
                    case "object":
                        model = Model.OBJECT_KEYWORD;
                        break;
                    // Word operators and the literal words "null", "true" and "false" also get
                    // their own constants, so callers can tell them apart from ordinary
                    // identifiers.
                    case "typeof":
                        model = Model.TYPE_OF_KEYWORD;
                        break;
                    case "sizeof":
                        model = Model.SIZE_OF_KEYWORD;
                        break;
                    case "null":
                        model = Model.NULL_KEYWORD;
                        break;
                    case "true":
                        model = Model.TRUE_KEYWORD;
                        break;
                    case "false":
                        model = Model.FALSE_KEYWORD;
                        break;
                    case "if":
                        model = Model.IF_KEYWORD;
                        break;
                    case "else":
                        model = Model.ELSE_KEYWORD;
                        break;
                    case "while":
                        model = Model.WHILE_KEYWORD;
                        break;
                    case "for":
                        model = Model.FOR_KEYWORD;
                        break;
                    // Reached only by the full string "foreach"; the "for" case above never
                    // matches it because comparison is by whole string.
                    case "foreach":
                        model = Model.FOR_EACH_KEYWORD;
                        break;
                    case "do":
                        model = Model.DO_KEYWORD;
                        break;
                    case "switch":
                        model = Model.SWITCH_KEYWORD;
                        break;
                    case "case":
                        model = Model.CASE_KEYWORD;
                        break;
                    case "default":
                        model = Model.DEFAULT_KEYWORD;
                        break;
                    case "lock":
                        model = Model.LOCK_KEYWORD;
                        break;
                    case "try":
                        model = Model.TRY_KEYWORD;
                        break;
                    case "throw":
                        model = Model.THROW_KEYWORD;
                        break;
                    case "catch":
                        model = Model.CATCH_KEYWORD;
                        break;
                    case "finally":
                        model = Model.FINALLY_KEYWORD;
                        break;
                    case "goto":
                        model = Model.GOTO_KEYWORD;
                        break;
                    case "break":
                        model = Model.BREAK_KEYWORD;
                        break;
                    case "continue":
                        model = Model.CONTINUE_KEYWORD;
                        break;
                    case "return":
                        model = Model.RETURN_KEYWORD;
                        break;
                    // Access and declaration modifiers follow; Java rejects duplicate case labels,
                    // so each spelling resolves to exactly one constant.
                    case "public":
                        model = Model.PUBLIC_KEYWORD;
                        break;
                    case "private":
                        model = Model.PRIVATE_KEYWORD;
                        break;
                    case "internal":
                        model = Model.INTERNAL_KEYWORD;
                        break;
                    case "protected":
                        model = Model.PROTECTED_KEYWORD;
                        break;
                    case "static":
                        model = Model.STATIC_KEYWORD;
                        break;
                    case "readonly":
                        model = Model.READ_ONLY_KEYWORD;
                        break;
                    case "sealed":
                        model = Model.SEALED_KEYWORD;
                        break;
                    case "const":
                        model = Model.CONST_KEYWORD;
                        break;
                    case "fixed":
                        model = Model.FIXED_KEYWORD;
                        break;
                    case "stackalloc":
                        model = Model.STACK_ALLOC_KEYWORD;
                        break;
                    case "volatile":
                        model = Model.VOLATILE_KEYWORD;
                        break;
                    // The only case for "new", so every use of that word resolves to NEW_KEYWORD
                    // whatever its role.
                    case "new":
                        model = Model.NEW_KEYWORD;
                        break;
                    case "override":
                        model = Model.OVERRIDE_KEYWORD;
                        break;
                    case "abstract":
                        model = Model.ABSTRACT_KEYWORD;
                        break;
                    case "virtual":
                        model = Model.VIRTUAL_KEYWORD;
                        break;
                    case "event":
                        model = Model.EVENT_KEYWORD;
                        break;
                    case "extern":
                        model = Model.EXTERN_KEYWORD;
                        break;
                    // "in" and "is" match only as whole two-letter strings, so "int", "internal"
                    // and "interface" keep their own cases.
                    case "ref":
                        model = Model.REF_KEYWORD;
                        break;
                    case "out":
                        model = Model.OUT_KEYWORD;
                        break;
                    case "in":
                        model = Model.IN_KEYWORD;
                        break;
                    case "is":
                        model = Model.IS_KEYWORD;
                        break;
                    case "as":
                        model = Model.AS_KEYWORD;
                        break;
                    case "params":
                        model = Model.PARAMS_KEYWORD;
                        break;
                    // These four include their leading double underscores; "arglist" without them
                    // resolves to NONE.
                    case "__arglist":
                        model = Model.ARG_LIST_KEYWORD;
                        break;
                    case "__makeref":
                        model = Model.MAKE_REF_KEYWORD;
                        break;
                    case "__reftype":
                        model = Model.REF_TYPE_KEYWORD;
                        break;
                    case "__refvalue":
                        model = Model.REF_VALUE_KEYWORD;
                        break;
                    case "this":
                        model = Model.THIS_KEYWORD;
                        break;
                    case "base":
                        model = Model.BASE_KEYWORD;
                        break;
                    case "namespace":
                        model = Model.NAMESPACE_KEYWORD;
                        break;
                    case "using":
                        model = Model.USING_KEYWORD;
                        break;
                    case "class":
                        model = Model.CLASS_KEYWORD;
                        break;
                    case "struct":
                        model = Model.STRUCT_KEYWORD;
                        break;
                    case "interface":
                        model = Model.INTERFACE_KEYWORD;
                        break;
                    case "enum":
                        model = Model.ENUM_KEYWORD;
                        break;
                    case "delegate":
                        model = Model.DELEGATE_KEYWORD;
                        break;
                    case "checked":
                        model = Model.CHECKED_KEYWORD;
                        break;
                    case "unchecked":
                        model = Model.UNCHECKED_KEYWORD;
                        break;
                    case "unsafe":
                        model = Model.UNSAFE_KEYWORD;
                        break;
                    case "operator":
                        model = Model.OPERATOR_KEYWORD;
                        break;
                    case "implicit":
                        model = Model.IMPLICIT_KEYWORD;
                        break;
                    case "explicit":
                        model = Model.EXPLICIT_KEYWORD;
                        break;
                    // Any other string resolves to Model.NONE, which is cached like a real keyword
                    // so repeated identifiers skip the switch as well.
                    default:
                        model = Model.NONE;
                }

                // Reached only after the switch completes, so an input that throws leaves the
                // cache unchanged.
                cache.put(keyword, model);
            }

            // NONE is the sole non-keyword marker, so every constant chosen above counts as a
            // keyword.
            return model != Model.NONE;

        } finally {
            // Runs on both return and exception, so the holder always ends with whatever model
            // holds at that point, overwriting its earlier value.
            exprDescription.value = model;
        }

    }

}
