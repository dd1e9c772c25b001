/*
 * Name lookups for variable proxies and node proxies that every expression context provides.
 */
package com.selreto.inference;

@ExpressionTypePresent
interface IExpressionContext {
    @ExpressionMemberPresent
    VariableProxy Variable(String name, boolean throwIfNotFound);
    @ExpressionMemberPresent
    NodeProxy Node(String name, boolean throwIfNotFound);
}
