package com.selreto;

/** Interface that allows inference processing to be brought to a stop.
 */
public interface Stop {

	/** 
	 * Gets whether the calculation should be stopped or not. 
	 * @return Whether the calculation should be stopped or not. 
	 */
	boolean getStop();

	/**
	 * Sets whether the calculation should be stopped or not. When not stopped the algorithm will execute normally. 
	 * @param value  Whether the calculation should be stopped or not.
	 */
	void setStop(boolean value);
}
