package com.selreto;

/** Context providing information about a state.
 */
public final class StateContext {
	/** Create a new state context.
	 * @param state The state.
	 * @param time The time.
	 * @throws NullPointerException state is null.
	 */
	public StateContext(State state, Integer time) {
		if (state == null) {
			throw new NullPointerException("state");
		}
		this.state = state;
		this.time = time;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StateContext)) {
			return false;
		}
		StateContext other = (StateContext) obj;
		return (this.state == null ? other.state == null : this.state.equals(other.state))
			&& (this.time == null ? other.time == null : this.time.equals(other.time));

	}

	@Override
	public int hashCode() {
		return this.state.hashCode() + (time == null ? 0 : time.hashCode());
	}

	private State state;

	/** The state.
	 * @return The state.
	 */
	public State getState() {
		return state;
	}

	private Integer time;

	/** The time.
	 * @return The time.
	 */
	public Integer getTime() {
		return time;
	}

}
