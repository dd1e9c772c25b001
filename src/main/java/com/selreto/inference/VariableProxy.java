/*
 * Exposes a variable's name, description, expression alias and states as fields copied once at
 * construction, with the annotations marking them for expression use.
 */
package com.selreto.inference;

import com.selreto.Variable;

@ExpressionTypePresent
final class VariableProxy
{
    @ExpressionMemberPresent 
    public final String Name;
    @ExpressionMemberPresent 
    public final String Description;
    @ExpressionMemberPresent 
    public final String ExpressionAlias;
    @ExpressionMemberPresent 
    public final StatesProxy States;
    /**
     * Not final and not set by the constructor, so it stays null until assigned.
     */
    @ExpressionMemberPresent 
    public NodeProxy Node;

    VariableProxy(Variable variable)
    {
        this.Name = variable.getName();
        this.Description = variable.getDescription();
        this.ExpressionAlias = variable.getExpressionAlias();
        // The states proxy receives both the variable and this proxy.
        this.States = new StatesProxy(variable,this);
    }
}
