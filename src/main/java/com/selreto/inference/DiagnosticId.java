/*
 * Declares a fixed set of diagnostic ids, each constant tagged with an int in ascending order from
 * 0 through 13970. Because the constructor drops its argument, at runtime a constant carries only
 * its name and its declaration position. Code can compare constants, switch on them or look them
 * up with valueOf by exact name, but cannot read the number back. Reordering or inserting
 * constants shifts ordinal() and the order of values(), which matters to anything that persists or
 * indexes by position.
 */
package com.selreto.inference;

enum DiagnosticId
{
    /**
     * NONE is declared first, so its ordinal is 0; it is the only constant whose ordinal equals
     * the number passed to it.
     */
    NONE(0),
    /**
     * MESSAGE_BASE stands alone at 1200, yet its ordinal is 1, showing how position and passed
     * number diverge.
     */
    MESSAGE_BASE(1200),
    /**
     * The 3200 block runs to 3213 and skips 3209 and 3211. I_D_S__S_K__M_E_T_H_O_D has ordinal 2
     * despite its number 3200, and valueOf needs the name spelled exactly as declared, underscores
     * included.
     */
    I_D_S__S_K__M_E_T_H_O_D(3200),
    I_D_S__S_K__T_Y_P_E(3201),
    I_D_S__S_K__N_A_M_E_S_P_A_C_E(3202),
    I_D_S__S_K__F_I_E_L_D(3203),
    I_D_S__S_K__P_R_O_P_E_R_T_Y(3204),
    I_D_S__S_K__U_N_K_N_O_W_N(3205),
    I_D_S__S_K__V_A_R_I_A_B_L_E(3206),
    I_D_S__S_K__E_V_E_N_T(3207),
    I_D_S__S_K__T_Y_V_A_R(3208),
    I_D_S__S_K__A_L_I_A_S(3210),
    I_D_S__S_K__L_A_B_E_L(3212),
    I_D_S__S_K__C_O_N_S_T_R_U_C_T_O_R(3213),
    /**
     * The 11201 block skips 11202 and 11203 and ends at 11211. The numbers exist only in the
     * source and no shown code compares them, so the gaps carry no behaviour.
     */
    I_D_S__N_U_L_L(11201),
    I_D_S__X_M_L_I_G_N_O_R_E_D(11204),
    I_D_S__X_M_L_I_G_N_O_R_E_D2(11205),
    I_D_S__X_M_L_F_A_I_L_E_D_I_N_C_L_U_D_E(11206),
    I_D_S__X_M_L_B_A_D_I_N_C_L_U_D_E(11207),
    I_D_S__X_M_L_N_O_I_N_C_L_U_D_E(11208),
    I_D_S__X_M_L_M_I_S_S_I_N_G_I_N_C_L_U_D_E_F_I_L_E(11209),
    I_D_S__X_M_L_M_I_S_S_I_N_G_I_N_C_L_U_D_E_P_A_T_H(11210),
    I_D_S__GLOBAL_NAMESPACE(11211),
    /**
     * From here every number falls in the 13700 to 13970 range, still ascending but with gaps,
     * such as 13709 and 13710 between I_D_S__F_I_X_E_D_L_O_C_A_L and
     * I_D_S__FEATURE_STATIC_CLASSES.
     */
    I_D_S__FEATURE_GENERICS(13700),
    I_D_S__FEATURE_ANON_DELEGATES(13701),
    I_D_S__FEATURE_MODULE_ATTR_LOC(13702),
    I_D_S__FEATURE_GLOBAL_NAMESPACE(13703),
    I_D_S__FEATURE_FIXED_BUFFER(13704),
    I_D_S__FEATURE_PRAGMA(13705),
    I_D_S__F_O_R_E_A_C_H_L_O_C_A_L(13706),
    I_D_S__U_S_I_N_G_L_O_C_A_L(13707),
    I_D_S__F_I_X_E_D_L_O_C_A_L(13708),
    I_D_S__FEATURE_STATIC_CLASSES(13711),
    I_D_S__FEATURE_PARTIAL_TYPES(13712),
    I_D_S__METHOD_GROUP(13713),
    I_D_S__ANON_METHOD(13714),
    I_D_S__FEATURE_SWITCH_ON_BOOL(13717),
    I_D_S__COLLECTION(13720),
    I_D_S__FEATURE_PROPERTY_ACCESSOR_MODS(13722),
    I_D_S__FEATURE_EXTERN_ALIAS(13723),
    I_D_S__FEATURE_ITERATORS(13724),
    I_D_S__FEATURE_DEFAULT(13725),
    I_D_S__FEATURE_NULLABLE(13728),
    I_D_S__LAMBDA(13731),
    I_D_S__FEATURE_PATTERN_MATCHING(13732),
    I_D_S__FEATURE_THROW_EXPRESSION(13733),
    /**
     * The numbers jump from 13733 to 13757 here, and later from 13766 to 13844, yet the ordinals
     * stay consecutive because ordinal() counts declared constants only.
     */
    I_D_S__FEATURE_IMPLICIT_ARRAY(13757),
    I_D_S__FEATURE_IMPLICIT_LOCAL(13758),
    I_D_S__FEATURE_ANONYMOUS_TYPES(13759),
    I_D_S__FEATURE_AUTO_IMPLEMENTED_PROPERTIES(13760),
    I_D_S__FEATURE_OBJECT_INITIALIZER(13761),
    I_D_S__FEATURE_COLLECTION_INITIALIZER(13762),
    I_D_S__FEATURE_LAMBDA(13763),
    I_D_S__FEATURE_QUERY_EXPRESSION(13764),
    I_D_S__FEATURE_EXTENSION_METHOD(13765),
    I_D_S__FEATURE_PARTIAL_METHOD(13766),
    I_D_S__FEATURE_DYNAMIC(13844),
    I_D_S__FEATURE_TYPE_VARIANCE(13845),
    I_D_S__FEATURE_NAMED_ARGUMENT(13846),
    I_D_S__FEATURE_OPTIONAL_PARAMETER(13847),
    I_D_S__FEATURE_EXCEPTION_FILTER(13848),
    I_D_S__FEATURE_AUTO_PROPERTY_INITIALIZER(13849),
    I_D_S__S_K__T_Y_P_E__O_R__N_A_M_E_S_P_A_C_E(13852),
    I_D_S__CONTRAVARIANT(13859),
    I_D_S__CONTRAVARIANTLY(13860),
    I_D_S__COVARIANT(13861),
    I_D_S__COVARIANTLY(13862),
    I_D_S__INVARIANTLY(13863),
    I_D_S__FEATURE_ASYNC(13868),
    /**
     * Constants such as I_D_S__L_I_B__O_P_T_I_O_N sit between feature entries; grouping by name
     * has no effect, only declaration order does.
     */
    I_D_S__L_I_B__E_N_V(13880),
    I_D_S__L_I_B__O_P_T_I_O_N(13881),
    I_D_S__R_E_F_E_R_E_N_C_E_P_A_T_H__O_P_T_I_O_N(13882),
    I_D_S__DIRECTORY_DOES_NOT_EXIST(13883),
    I_D_S__DIRECTORY_HAS_INVALID_PATH(13884),
    I_D_S__NAMESPACE1(13885),
    I_D_S__PATH_LIST(13886),
    I_D_S__TEXT(13887),
    I_D_S__FEATURE_NULL_PROPAGATING_OPERATOR(13890),
    I_D_S__FEATURE_EXPRESSION_BODIED_METHOD(13891),
    I_D_S__FEATURE_EXPRESSION_BODIED_PROPERTY(13892),
    I_D_S__FEATURE_EXPRESSION_BODIED_INDEXER(13893),
    I_D_S__FEATURE_NAMEOF(13895),
    I_D_S__FEATURE_DICTIONARY_INITIALIZER(13896),
    I_D_S__TOOL_NAME(13897),
    I_D_S__LOGO_LINE1(13898),
    I_D_S__LOGO_LINE2(13899),
    I_D_S__C_S_C_HELP(13900),
    I_D_S__FEATURE_USING_STATIC(13901),
    I_D_S__FEATURE_INTERPOLATED_STRINGS(13902),
    I_D_S__OPERATION_CAUSED_STACK_OVERFLOW(13903),
    I_D_S__AWAIT_IN_CATCH_AND_FINALLY(13904),
    I_D_S__FEATURE_READONLY_AUTO_IMPLEMENTED_PROPERTIES(13905),
    I_D_S__FEATURE_BINARY_LITERAL(13906),
    I_D_S__FEATURE_DIGIT_SEPARATOR(13907),
    I_D_S__FEATURE_LOCAL_FUNCTIONS(13908),
    I_D_S__FEATURE_NULLABLE_REFERENCE_TYPES(13909),
    I_D_S__FEATURE_REF_LOCALS_RETURNS(13910),
    I_D_S__FEATURE_TUPLES(13911),
    /**
     * 13912 and 13914 are absent around this constant; adding a constant with one of those numbers
     * in sorted position would shift the ordinal of every later constant.
     */
    I_D_S__FEATURE_OUT_VAR(13913),
    I_D_S__FEATURE_EXPRESSION_BODIED_ACCESSOR(13915),
    I_D_S__FEATURE_EXPRESSION_BODIED_DE_OR_CONSTRUCTOR(13916),
    I_D_S__THROW_EXPRESSION(13917),
    I_D_S__FEATURE_DEFAULT_LITERAL(13918),
    I_D_S__FEATURE_INFERRED_TUPLE_NAMES(13919),
    I_D_S__FEATURE_GENERIC_PATTERN_MATCHING(13920),
    I_D_S__FEATURE_ASYNC_MAIN(13921),
    I_D_S__LANG_VERSIONS(13922),
    I_D_S__FEATURE_LEADING_DIGIT_SEPARATOR(13923),
    I_D_S__FEATURE_NON_TRAILING_NAMED_ARGUMENTS(13924),
    I_D_S__FEATURE_READ_ONLY_REFERENCES(13925),
    I_D_S__FEATURE_REF_STRUCTS(13926),
    I_D_S__FEATURE_READ_ONLY_STRUCTS(13927),
    I_D_S__FEATURE_REF_EXTENSION_METHODS(13928),
    I_D_S__FEATURE_PRIVATE_PROTECTED(13930),
    I_D_S__FEATURE_REF_CONDITIONAL(13931),
    I_D_S__FEATURE_ATTRIBUTES_ON_BACKING_FIELDS(13932),
    I_D_S__FEATURE_IMPROVED_OVERLOAD_CANDIDATES(13933),
    I_D_S__FEATURE_REF_REASSIGNMENT(13934),
    I_D_S__FEATURE_REF_FOR(13935),
    I_D_S__FEATURE_REF_FOR_EACH(13936),
    I_D_S__FEATURE_ENUM_GENERIC_TYPE_CONSTRAINT(13937),
    I_D_S__FEATURE_DELEGATE_GENERIC_TYPE_CONSTRAINT(13938),
    I_D_S__FEATURE_UNMANAGED_GENERIC_TYPE_CONSTRAINT(13939),
    I_D_S__FEATURE_STACK_ALLOC_INITIALIZER(13940),
    I_D_S__FEATURE_TUPLE_EQUALITY(13941),
    I_D_S__FEATURE_EXPRESSION_VARIABLES_IN_QUERIES_AND_INITIALIZERS(13942),
    I_D_S__FEATURE_EXTENSIBLE_FIXED_STATEMENT(13943),
    I_D_S__FEATURE_INDEXING_MOVABLE_FIXED_BUFFERS(13944),
    I_D_S__FEATURE_ALT_INTERPOLATED_VERBATIM_STRINGS(13945),
    I_D_S__FEATURE_COALESCE_ASSIGNMENT_EXPRESSION(13946),
    I_D_S__FEATURE_UNCONSTRAINED_TYPE_PARAMETER_IN_NULL_COALESCING_OPERATOR(13947),
    I_D_S__FEATURE_NOT_NULL_GENERIC_TYPE_CONSTRAINT(13948),
    I_D_S__FEATURE_INDEX_OPERATOR(13949),
    I_D_S__FEATURE_RANGE_OPERATOR(13950),
    I_D_S__FEATURE_ASYNC_STREAMS(13951),
    I_D_S__FEATURE_RECURSIVE_PATTERNS(13952),
    I_D_S__DISPOSABLE(13953),
    I_D_S__FEATURE_USING_DECLARATIONS(13954),
    I_D_S__FEATURE_STATIC_LOCAL_FUNCTIONS(13955),
    I_D_S__FEATURE_NAME_SHADOWING_IN_NESTED_FUNCTIONS(13956),
    I_D_S__FEATURE_UNMANAGED_CONSTRUCTED_TYPES(13957),
    I_D_S__FEATURE_OBSOLETE_ON_PROPERTY_ACCESSOR(13958),
    I_D_S__FEATURE_READ_ONLY_MEMBERS(13959),
    I_D_S__DEFAULT_INTERFACE_IMPLEMENTATION(13960),
    I_D_S__OVERRIDE_WITH_CONSTRAINTS(13961),
    I_D_S__FEATURE_NESTED_STACKALLOC(13962),
    I_D_S__FEATURE_SWITCH_EXPRESSION(13963),
    I_D_S__FEATURE_ASYNC_USING(13964),
    I_D_S__FEATURE_LAMBDA_DISCARD_PARAMETERS(13965),
    I_D_S__FEATURE_LOCAL_FUNCTION_ATTRIBUTES(13966),
    I_D_S__FEATURE_EXTERN_LOCAL_FUNCTIONS(13967),
    I_D_S__FEATURE_MEMBER_NOT_NULL(13968),
    I_D_S__FEATURE_NATIVE_INT(13969),
    /**
     * The last constant closes the list with a semicolon, so new constants go before it; appending
     * new ones at the end leaves all earlier ordinals unchanged.
     */
    I_D_S__FEATURE_TARGET_TYPED_OBJECT_CREATION(13970);

    // The id is accepted but not stored.
    DiagnosticId(int id)
    {
    }
}
