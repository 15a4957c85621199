package unnamed;

import com.cs.probe.LogsUploader;
import com.cs.probe.ProbeController;
import com.cs.probe.Uploader;

/**
 * Registers the alert handlers, starts the uploaders, runs the bootstrap steps and then starts all probes.
 */
public class ProbeStarter implements ProbeLifecycle {

	@Override
	public boolean start() {

		// Subscriptions are made first so they exist before any uploader or probe is started.
		AlertRegistrar.registerAlerts();
		
		Uploader.getInstance().start();

		LogsUploader.getInstance().start();

		ProbeBootstrapA.init();
		ProbeBootstrapB.init();

		ProbeController.getInstance().startAllProbes();

		return true;
	}

}
