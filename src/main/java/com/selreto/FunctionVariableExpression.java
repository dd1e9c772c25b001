package com.selreto;

import com.selreto.inference.CharSource;
import com.selreto.inference.ExpressionParser;

/**
 * Represents an extension Variable function.
 */
public final class FunctionVariableExpression implements QueryExpression,Cloneable {
	private Variable owner;
	private String text;
	private ExpressionReturnType returnType;
	
	/**
	 * Creates a new object that is a copy of the current instance.
	 */
	@Override
	public final Expression copy(){
		try{
			FunctionVariableExpression fe=(FunctionVariableExpression)super.clone();
			
			// make sure the new copy is not locked
			fe.owner=null;
			return fe;
			
		}catch(CloneNotSupportedException cne){
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Validates the expression syntax.
	 */
	public static void validateSyntax(String text){
		// syntax checking only, no compiling is done here
		new ExpressionParser(new CharSource("{\r\n" + text + "\r\n}")).parse(true);
	}
	
	public FunctionVariableExpression(String text, ExpressionReturnType returnType){
		setText(text);
		setReturnType(returnType);
	}
	
	/**
	 * Gets the expression text.
	 */
	@Override
	public final String getText() {
		return this.text;
	}

	/**
	 * Sets the expression text.
	 */
	@Override
	public final void setText(String value) {
		checkNotReadOnly(); 
		this.text=value;
	}
	
	private void checkNotReadOnly(){
		if (this.owner!=null){
			throw new IllegalStateException("Expression is read-only when assigned to a node.");
		}
	}

	/**
	 * Gets the variable that owns this expression.
	 */
	@Override
	public final Variable getOwner(){
		return this.owner;
	}
	final void setOwner(Variable owner){
		this.owner=owner;
	}

	/**
	 * Gets the expressions return type.
	 */
	@Override
	public final ExpressionReturnType getReturnType() {
		return returnType;
	}
	/**
	 * Sets the expressions return type.
	 */
	public final void setReturnType(ExpressionReturnType value) {
		checkNotReadOnly(); 
		this.returnType=value;
	}
	
}
