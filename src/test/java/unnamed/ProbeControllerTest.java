/*
 * Exercises ProbeController on Generic probes whose processors are unnamed.Probe and whose cleanup
 * is ProbeFileCleanUp. All tests share one controller and app home prepared once, so probes
 * started in one test stay registered; each test uses its own probe file names to keep them apart.
 * Covered are a first start recording DataCollectionStartTime, a repeated start keeping its
 * processor, startAllProbes skipping manual and unloadable probes, the end-time cutoff, the
 * licence refusal and cleanup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.TestHome.HOME;
import static unnamed.TestHome.waitFor;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.ProbeController;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 5, 6 and 7: ProbeController starts, stops, checks and deletes probes.
 */
public class ProbeControllerTest {
	private static ProbeController controller;

	@BeforeClass
	public static void home() throws Exception {
		TestHome.reset();
		TestHome.write("probe/conf/generic_default.properties", "collection.interval=60");
		controller = ProbeController.getInstance();
	}

	/**
	 * The four fixed lines come first; since Properties keeps the last value of a repeated key,
	 * extra lines override them, as the broken probes below do.
	 */
	private static ProbeConfig probe(String name, String... lines) throws Exception {
		String[] all = new String[lines.length + 4];
		all[0] = "ProbeType=Generic";
		all[1] = "ConfImplementationClassPath=unnamed.Probe";
		all[2] = "PerfImplementationClassPath=unnamed.Probe";
		all[3] = "CleanUpClassPath=unnamed.ProbeFileCleanUp";
		System.arraycopy(lines, 0, all, 4, lines.length);
		return TestHome.probeFile(name, all);
	}

	@Test
	public void startsOnceThenStops() throws Exception {
		ProbeConfig config = probe("start");
		controller.startProbe(config, true);
		// The first start records DataCollectionStartTime in ConfigStore and writes it to
		// _global.properties.
		assertNotNull(ConfigStore.getInstance().getProperty("DataCollectionStartTime"));
		assertTrue(Files.readString(new File(HOME, "probe/conf/_global.properties").toPath()).contains("DataCollectionStartTime"));
		// Running is the controller's flag and alive is the processor thread, which starts
		// asynchronously and is therefore waited for.
		waitFor("running", () -> controller.isProbeRunning(config) && controller.isProbeAlive(config));
		ProbeProcessor processor = controller.getConfigProcessors().get("start.properties");
		// A second start of a running probe keeps the same processor instance.
		controller.startProbe(config, true);
		assertSame(processor, controller.getConfigProcessors().get("start.properties"));

		controller.stopProbe(config);
		// The running flag clears at once, while the thread ends later.
		assertFalse(controller.isProbeRunning(config));
		waitFor("stopped", () -> !controller.isProbeAlive(config));
	}

	@Test
	public void startAllSkipsManualAndFailingProbes() throws Exception {
		// The class cannot be loaded, so this probe fails and startAllProbes still goes on to the
		// others.
		ProbeConfig broken = probe("all-a", "ConfImplementationClassPath=no.such.Probe");
		ProbeConfig manual = probe("all-b", "start_type=manual");
		ProbeConfig auto = probe("all-c");
		controller.startAllProbes();
		assertFalse(controller.isProbeRunning(broken));
		assertFalse(controller.isProbeRunning(manual));
		assertTrue(controller.isProbeRunning(auto));

		// A direct startProbe starts the manual probe that startAllProbes left out.
		controller.startProbe(manual, false);
		assertTrue(controller.isProbeRunning(manual));
	}

	@Test
	public void noStartPastDataCollectionEndTime() throws Exception {
		ConfigStore store = ConfigStore.getInstance();
		store.setProperty("DataCollectionStartTime", "1");
		// An end time in the past blocks the start; after it is moved into the future the same
		// probe starts.
		store.setProperty("DataCollectionEndTime", "2020-01-01 00:00");
		ProbeConfig config = probe("ended");
		controller.startProbe(config, true);
		assertFalse(controller.isProbeRunning(config));

		store.setProperty("DataCollectionEndTime", "2999-01-01 00:00");
		controller.startProbe(config, true);
		assertTrue(controller.isProbeRunning(config));
	}

	@Test
	public void licenceRefusedByTheStandIn() throws Exception {
		// No licence is found in this setup, so both checks refuse.
		assertFalse(controller.canStartProbe(probe("licence")));
		assertFalse(controller.isLicensedProbeType("Generic"));
		// With handlers registered and ProbeBootstrapA initialised, the updateLicenseEndTime alert
		// is handled; the failed licence lookup leaves the end time unchanged and logs both
		// messages.
		AlertRegistrar.registerAlerts();
		ConfigStore.getInstance().setProperty("DataCollectionEndTime", "2999-01-01 00:00");
		ProbeBootstrapA.init();
		AlertBus.publish("updateLicenseEndTime", null);
		assertEquals("2999-01-01 00:00", ConfigStore.getInstance().getProperty("DataCollectionEndTime"));
		String log = Files.readString(new File(HOME, "logs/probe.log").toPath());
		assertTrue(log.contains("No licence can be verified"));
		assertTrue(log.contains("Error while updating Data Collection period"));
	}

	@Test
	public void cleanUpDeletesProbeOrReportsFailure() throws Exception {
		ProbeConfig config = probe("deleted");
		controller.startProbe(config, true);
		ProbeStatus status = new ProbeStatus();
		status.initBasic("deleted", "ok", 60, null, null);
		ProbeAlertStore.getInstance().setConfigData("deleted", status);
		StringBuilder fileName = new StringBuilder();
		// Cleanup stops the probe, deletes its properties file, drops its status from
		// ProbeAlertStore and returns the file name through the builder.
		assertTrue(controller.cleanUpProbe(config, fileName));
		assertEquals("deleted.properties", fileName.toString());
		assertFalse(new File(HOME, "probe/conf/deleted.properties").exists());
		assertFalse(controller.isProbeRunning(config));
		assertNull(ProbeAlertStore.getInstance().getConfigData("deleted"));

		// String loads but is no cleanup class, and no.such.CleanUp cannot be loaded; either way
		// the call returns false, writes FAILED_TO_DELETE_PROBE and keeps the file.
		for (String cleanUpClass : new String[] { "java.lang.String", "no.such.CleanUp" }) {
			ProbeConfig bad = probe("bad", "CleanUpClassPath=" + cleanUpClass);
			fileName = new StringBuilder();
			assertFalse(controller.cleanUpProbe(bad, fileName));
			assertEquals("FAILED_TO_DELETE_PROBE", fileName.toString());
			assertTrue(new File(HOME, "probe/conf/bad.properties").exists());
		}
	}
}
