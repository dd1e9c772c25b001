package com.selreto;

/**
 * Represents the default Cancellation.
 */
public final class DefaultCancellation implements Cancellation {
	
	private boolean cancel;
	
	/**
	 * Gets a flag indicating whether the Cancellation has been signalled.
	 */
	@Override
	public final boolean getCancel(){
		return this.cancel;
	}
	
	/**
	 * Signals the Cancellation.
	 */
	@Override
	public final void setCancel(boolean value){
		this.cancel=value;
	}
}
