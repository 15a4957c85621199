package unnamed;

/**
 * The states a Probe passes through, as its getState() reports them. A Probe is a Thread, whose
 * getState() returns a Thread.State, so the states are named Thread.State values.
 */
public final class ProbeState {
	public static final Thread.State Running = Thread.State.RUNNABLE;
	public static final Thread.State Stopped = Thread.State.TERMINATED;

	private ProbeState() {
	}
}
