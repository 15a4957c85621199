package unnamed;

/**
 * Service with an empty shutdown hook; subclasses may override {@link #onShutdown()}.
 */
public class ShutdownAwareService extends BaseProbeService {
	/**
	 * The default does nothing, so overrides need not call super.
	 */
	public void onShutdown() {
		// Nothing to do by default.
	}
}
