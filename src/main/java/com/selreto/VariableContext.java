package com.selreto;

/**
 * Defines the variable context to be used when combining {@link Variable} objects in a joint expression.<br/><br/>
 * A variable context combines a variable with an optional time and whether it is treated as head or tail.
 */
public final class VariableContext {

	/**
	 * Initializes a new variable context from an existing one.
	 * @param variableContext The variable context to copy.
	 */
	public VariableContext(VariableContext variableContext) {
		if (variableContext == null) {
			throw new NullPointerException("variableContext");
		}
		this.variable = variableContext.variable;
		this.time = variableContext.time;
		this.headTail = variableContext.headTail;
	}
	
	/**
	 * Initializes a new variable context with no time and head.
	 * @param variable The variable. Non null.
	 */
	public VariableContext(Variable variable){
		this(variable, null, HeadTail.HEAD);
	}

	/**
	 * Initializes a new variable context with no time.
	 * @param variable The variable. Non null.
	 * @param headTail Indicates whether the variable context is on the head or tail of a link.
	 */
	public VariableContext(Variable variable, HeadTail headTail){
		this(variable, null, headTail);
	}		
	
	/**
	 * Initializes a new variable context from a node time.
	 * @param variable A variable. Non null.
	 * @param time An optional time index.
	 */
	public VariableContext(Variable variable, Integer time) {
		this(variable, time, HeadTail.HEAD);
	}
	
	/**
	 * Initializes a new variable context from a node and time.
	 * @param variable A variable. Non null.
	 * @param time An optional time index.
	 * @param headTail Indicates whether the variable context is on the head or tail of a link.
	 */
	public VariableContext(Variable variable, Integer time, HeadTail headTail){
		
		if (variable == null) {
			throw new NullPointerException("variable");
		}
		
		if (variable.getNode() != null) {
			TemporalType tt = variable.getNode().getTemporalType();			
			if (time != null) {
				if (tt != TemporalType.TEMPORAL) {
					throw new IllegalArgumentException("Only temporal nodes/variables can have associated times.");
				}
			} else {
				if (tt == TemporalType.TEMPORAL) {
					throw new IllegalArgumentException("Temporal nodes/variables must have associated times.");
				}
			}
		}
		
		this.variable = variable;
		this.time = time;
		this.headTail = headTail;
	}	
	
	private HeadTail headTail;

	/**
	 * Indicates whether the variable context is on the head or tail of a link.	 
	 */	
	public final HeadTail getHeadTail() {
		return headTail;
	}
	
	final void setHeadTail(HeadTail value) {
		headTail = value;
	}
	
	private Variable variable;

	/**
	 * The variable. Non null.
	 */	
	public final Variable getVariable() {
		return this.variable;
	}

	private Integer time;
	
	/** The associated time index. */
	public final Integer getTime(){
		return this.time;
	}

	final void setTime(Integer value) {
		this.time = value;
	}
	
	/** Indicates whether this instance is on the head of a link. Convenience for {@link #getHeadTail()} == {@link HeadTail#HEAD}. */	
	public final boolean isHead() {
		return this.headTail == HeadTail.HEAD;
	}
	
	/** Indicates whether this instance is on the tail of a link. Convenience for {@link #getHeadTail()} == {@link HeadTail#TAIL}. */
	public final boolean isTail() {
		return this.headTail == HeadTail.TAIL;
	}
}
