package unnamed;

/**
 * A probe's configuration or performance processor: active until it is asked to stop.
 */
public abstract class ProbeProcessor extends Thread {
	private volatile boolean active = true;

	public void stopProcessing() {
		AppLogger.log(ErrorCode.PROBE, "Stopping processor %s", getName());
		active = false;
	}

	public boolean isActive() {
		return active;
	}
}
