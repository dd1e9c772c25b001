package com.selreto;

/**
 * Allows a cancellation to be requested and queried.
 */
public interface Cancellation {

	boolean getCancel(); 
	
	void setCancel(boolean cancel);
	
}
