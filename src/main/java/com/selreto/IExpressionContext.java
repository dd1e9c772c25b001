/*
 * Lets expressions fetch variable and node proxies by name and a global flag.
 */
package com.selreto;

@ExpressionTypePresent
interface IExpressionContext {
    @ExpressionMemberPresent
    VariableProxy Variable(String name, boolean global);

    @ExpressionMemberPresent
    NodeProxy Node(String name, boolean global);
}
