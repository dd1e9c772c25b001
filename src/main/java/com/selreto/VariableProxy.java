/*
 * Expression-facing view of a variable: name, description, alias and a states proxy are fixed at
 * construction, and the states proxy also receives this proxy. Node is the only writable member
 * and starts null.
 */
package com.selreto;

@ExpressionTypePresent
final class VariableProxy {
    VariableProxy(Variable variable) {
        this.Name = variable.getName();
        this.Description = variable.getDescription();
        this.ExpressionAlias = variable.getExpressionAlias();
        this.States = new StatesProxy(variable, this);
    }
    @ExpressionMemberPresent
    public final String Name;
    @ExpressionMemberPresent
    public final String Description;
    @ExpressionMemberPresent
    public final String ExpressionAlias;
    @ExpressionMemberPresent
    public final StatesProxy States;
    @ExpressionMemberPresent
    public NodeProxy Node;
}
