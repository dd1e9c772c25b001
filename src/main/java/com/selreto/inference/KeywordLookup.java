/*
 * Maps an identifier string to a TokenKind keyword kind and caches every answer. isKeyword checks
 * the cache first. On a miss, a string switch picks the kind, with NONE for any unlisted name, and
 * the result is stored. The method then reports whether the kind differs from NONE. The kind is
 * also written back through the CharRef argument, so one call gives both a boolean and the kind.
 */
package com.selreto.inference;

import java.util.HashMap;
import java.util.Map;

final class KeywordLookup {

    /**
     * Remembers both hits and misses, NONE included, so each distinct name goes through the switch
     * at most once; the map has no bound and no locking, and it grows with every new name it sees.
     */
    private Map<String, TokenKind> cache = new HashMap<>();

    /**
     * Determine whether the given name is a keyword. If it is then kind is the kind of keyword.
     */
    public final boolean isKeyword(String name, CharRef<TokenKind> kind) {
        // k starts as the caller's incoming kind, but the cache lookup overwrites it before any
        // return.
        TokenKind k = kind.value;
        try {
            // A cached NONE is non-null, so remembered non-keywords also skip the switch; only
            // names absent from the map reach it.
            if ((k = cache.get(name)) == null) {
                TokenKind inner;

                // The switch compares with String.equals, so matching is exact and case-sensitive,
                // and 'If' or 'FOR' fall to NONE. A null name passes the cache lookup, because
                // HashMap allows a null key, and then throws NullPointerException here; the
                // finally block still runs and sets kind.value to null.
                switch (name) {
                    // Each case assigns inner and breaks, so exactly one value reaches the line
                    // after the switch; the default case makes inner definitely assigned, which
                    // Java requires before it is read.
                    case "abstract":
                        inner = TokenKind.ABSTRACT_KEYWORD;
                        break;
                    case "as":
                        inner = TokenKind.AS_KEYWORD;
                        break;
                    // Names with a leading double underscore are plain string cases like the rest,
                    // and no prefix rule is applied.
                    case "__arglist":
                        inner = TokenKind.ARG_LIST_KEYWORD;
                        break;
                    case "base":
                        inner = TokenKind.BASE_KEYWORD;
                        break;
                    case "bool":
                        inner = TokenKind.BOOL_KEYWORD;
                        break;
                    case "break":
                        inner = TokenKind.BREAK_KEYWORD;
                        break;
                    case "byte":
                        inner = TokenKind.BYTE_KEYWORD;
                        break;
                    case "case":
                        inner = TokenKind.CASE_KEYWORD;
                        break;
                    case "catch":
                        inner = TokenKind.CATCH_KEYWORD;
                        break;
                    case "char":
                        inner = TokenKind.CHAR_KEYWORD;
                        break;
                    case "checked":
                        inner = TokenKind.CHECKED_KEYWORD;
                        break;
                    case "class":
                        inner = TokenKind.CLASS_KEYWORD;
                        break;
                    case "const":
                        inner = TokenKind.CONST_KEYWORD;
                        break;
                    case "continue":
                        inner = TokenKind.CONTINUE_KEYWORD;
                        break;
                    case "decimal":
                        inner = TokenKind.DECIMAL_KEYWORD;
                        break;
                    case "default":
                        inner = TokenKind.DEFAULT_KEYWORD;
                        break;
                    case "delegate":
                        inner = TokenKind.DELEGATE_KEYWORD;
                        break;
                    case "do":
                        inner = TokenKind.DO_KEYWORD;
                        break;
                    case "double":
                        inner = TokenKind.DOUBLE_KEYWORD;
                        break;
                    case "else":
                        inner = TokenKind.ELSE_KEYWORD;
                        break;
                    case "enum":
                        inner = TokenKind.ENUM_KEYWORD;
                        break;
                    case "event":
                        inner = TokenKind.EVENT_KEYWORD;
                        break;
                    case "explicit":
                        inner = TokenKind.EXPLICIT_KEYWORD;
                        break;
                    case "extern":
                        inner = TokenKind.EXTERN_KEYWORD;
                        break;
                    // 'false', 'true' and 'null' return keyword kinds, so for them isKeyword
                    // answers true like any other keyword.
                    case "false":
                        inner = TokenKind.FALSE_KEYWORD;
                        break;
                    case "finally":
                        inner = TokenKind.FINALLY_KEYWORD;
                        break;
                    case "fixed":
                        inner = TokenKind.FIXED_KEYWORD;
                        break;
                    case "float":
                        inner = TokenKind.FLOAT_KEYWORD;
                        break;
                    case "for":
                        inner = TokenKind.FOR_KEYWORD;
                        break;
                    // Whole-string matching keeps 'for' and 'foreach' apart, and neither one
                    // matches a prefix of the other.
                    case "foreach":
                        inner = TokenKind.FOR_EACH_KEYWORD;
                        break;
                    case "goto":
                        inner = TokenKind.GOTO_KEYWORD;
                        break;
                    case "if":
                        inner = TokenKind.IF_KEYWORD;
                        break;
                    case "implicit":
                        inner = TokenKind.IMPLICIT_KEYWORD;
                        break;
                    // Short names such as 'as', 'do', 'if', 'in' and 'is' match only exactly; a
                    // name like 'i' or 'id' still falls to NONE.
                    case "in":
                        inner = TokenKind.IN_KEYWORD;
                        break;
                    case "__makeref":
                        inner = TokenKind.MAKE_REF_KEYWORD;
                        break;
                    case "int":
                        inner = TokenKind.INT_KEYWORD;
                        break;
                    case "interface":
                        inner = TokenKind.INTERFACE_KEYWORD;
                        break;
                    case "internal":
                        inner = TokenKind.INTERNAL_KEYWORD;
                        break;
                    case "is":
                        inner = TokenKind.IS_KEYWORD;
                        break;
                    case "lock":
                        inner = TokenKind.LOCK_KEYWORD;
                        break;
                    case "long":
                        inner = TokenKind.LONG_KEYWORD;
                        break;
                    case "namespace":
                        inner = TokenKind.NAMESPACE_KEYWORD;
                        break;
                    case "new":
                        inner = TokenKind.NEW_KEYWORD;
                        break;
                    case "null":
                        inner = TokenKind.NULL_KEYWORD;
                        break;
                    case "object":
                        inner = TokenKind.OBJECT_KEYWORD;
                        break;
                    case "operator":
                        inner = TokenKind.OPERATOR_KEYWORD;
                        break;
                    case "out":
                        inner = TokenKind.OUT_KEYWORD;
                        break;
                    case "override":
                        inner = TokenKind.OVERRIDE_KEYWORD;
                        break;
                    case "params":
                        inner = TokenKind.PARAMS_KEYWORD;
                        break;
                    case "private":
                        inner = TokenKind.PRIVATE_KEYWORD;
                        break;
                    case "protected":
                        inner = TokenKind.PROTECTED_KEYWORD;
                        break;
                    case "public":
                        inner = TokenKind.PUBLIC_KEYWORD;
                        break;
                    case "__reftype":
                        inner = TokenKind.REF_TYPE_KEYWORD;
                        break;
                    case "__refvalue":
                        inner = TokenKind.REF_VALUE_KEYWORD;
                        break;
                    case "readonly":
                        inner = TokenKind.READ_ONLY_KEYWORD;
                        break;
                    case "ref":
                        inner = TokenKind.REF_KEYWORD;
                        break;
                    case "return":
                        inner = TokenKind.RETURN_KEYWORD;
                        break;
                    // 'sbyte', 'uint', 'ulong' and 'ushort' map to constants that split off the
                    // first letter, such as S_BYTE_KEYWORD and U_INT_KEYWORD.
                    case "sbyte":
                        inner = TokenKind.S_BYTE_KEYWORD;
                        break;
                    case "sealed":
                        inner = TokenKind.SEALED_KEYWORD;
                        break;
                    case "short":
                        inner = TokenKind.SHORT_KEYWORD;
                        break;
                    case "sizeof":
                        inner = TokenKind.SIZE_OF_KEYWORD;
                        break;
                    case "stackalloc":
                        inner = TokenKind.STACK_ALLOC_KEYWORD;
                        break;
                    case "static":
                        inner = TokenKind.STATIC_KEYWORD;
                        break;
                    case "string":
                        inner = TokenKind.STRING_KEYWORD;
                        break;
                    case "struct":
                        inner = TokenKind.STRUCT_KEYWORD;
                        break;
                    case "switch":
                        inner = TokenKind.SWITCH_KEYWORD;
                        break;
                    case "this":
                        inner = TokenKind.THIS_KEYWORD;
                        break;
                    case "throw":
                        inner = TokenKind.THROW_KEYWORD;
                        break;
                    case "true":
                        inner = TokenKind.TRUE_KEYWORD;
                        break;
                    case "try":
                        inner = TokenKind.TRY_KEYWORD;
                        break;
                    case "typeof":
                        inner = TokenKind.TYPE_OF_KEYWORD;
                        break;
                    case "uint":
                        inner = TokenKind.U_INT_KEYWORD;
                        break;
                    case "ulong":
                        inner = TokenKind.U_LONG_KEYWORD;
                        break;
                    case "unchecked":
                        inner = TokenKind.UNCHECKED_KEYWORD;
                        break;
                    case "unsafe":
                        inner = TokenKind.UNSAFE_KEYWORD;
                        break;
                    case "ushort":
                        inner = TokenKind.U_SHORT_KEYWORD;
                        break;
                    case "using":
                        inner = TokenKind.USING_KEYWORD;
                        break;
                    case "virtual":
                        inner = TokenKind.VIRTUAL_KEYWORD;
                        break;
                    case "void":
                        inner = TokenKind.VOID_KEYWORD;
                        break;
                    case "volatile":
                        inner = TokenKind.VOLATILE_KEYWORD;
                        break;
                    case "while":
                        inner = TokenKind.WHILE_KEYWORD;
                        break;
                    // Any name not listed above falls here; NONE marks a non-keyword and is cached
                    // just like a keyword.
                    default:
                        inner = TokenKind.NONE;
                        break;
                }

                // The finally block publishes k, not inner, so k must be assigned before the entry
                // is cached.
                k = inner;

                // Because the result is cached after the switch, a name costs one switch
                // evaluation, on its first call only.
                cache.put(name, k);
            }

            // True only for listed keywords; for example, 'while' gives WHILE_KEYWORD and true,
            // while 'value' gives NONE and false.
            return k != TokenKind.NONE;
        }
        finally {
            // Runs on every exit, including a throw from the switch, so kind.value is written on
            // each path.
            kind.value = k;
        }
    }
}
