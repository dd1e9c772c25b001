package com.selreto;

/** Options that apply to {@link Network#validate} */
public final class ValidationOptions {

	public ValidationOptions() {
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof ValidationOptions))
			return false;
		ValidationOptions other = (ValidationOptions) obj;
		if (this.allowNullDistributions != other.allowNullDistributions)
			return false;
		if (this.allowNullFunctions != other.allowNullFunctions)
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		int hash = 0;
		hash += Boolean.valueOf(allowNullDistributions).hashCode();
		hash += Boolean.valueOf(allowNullFunctions).hashCode();
		return hash;
	}

	
	private boolean allowNullDistributions;
	
	/** Indicates whether {@link Network#validate} allows a {@link Node} with a null {@link Distribution}. 
	 * The default is false. */
	public final boolean getAllowNullDistributions() {
		return allowNullDistributions;
	}

	/** Indicates whether {@link Network#validate} allows a {@link Node} with a null {@link Distribution}. 
	 * The default is false. */	
	public final void setAllowNullDistributions(boolean value) {
		this.allowNullDistributions = value;
	}

	private boolean allowNullFunctions;
	
	/** Indicates whether {@link Network#validate} allows a function variable with a null function. 
	 * The default is false. */
	public final boolean getAllowNullFunctions() {
		return allowNullFunctions;
	}

	/** Indicates whether {@link Network#validate} allows a function variable with a null function. 
	 * The default is false. */	
	public final void setAllowNullFunctions(boolean value) {
		this.allowNullFunctions = value;
	}
	
}
