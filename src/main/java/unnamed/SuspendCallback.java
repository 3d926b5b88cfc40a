/*
 * Resumption step for a suspending call: invokeSuspend records the result, sets the sign bit of
 * state and calls caller.call again with itself.
 */
package unnamed;

public final class SuspendCallback extends SuspendBase {
	public Object value;
	public ValueCollector collector;
	public Object result;
	public int state;
	public final SuspendingCall caller;

	public SuspendCallback(final SuspendingCall caller, final SuspendBase parent) {
		super(parent);
		this.caller = caller;
	}

	@Override
	public final Object invokeSuspend(final Object result) {
		this.result = result;
		this.state |= Integer.MIN_VALUE;
		return this.caller.call(null, this);
	}
}
