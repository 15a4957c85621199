package unnamed;

/**
 * The start of the probe agent (run with -Dapp.home=<app home>): starts the service, and runs
 * onShutdown() when the JVM stops.
 */
public abstract class BaseProbeService {
	public abstract void onShutdown();

	public static void main(String[] args) throws InterruptedException {
		BaseProbeService service = new ShutdownAwareService();
		Runtime.getRuntime().addShutdownHook(new Thread(service::onShutdown));
		new ProbeStarter().start();
		// the uploaders are daemon threads: keep the JVM up
		Thread.currentThread().join();
	}
}
