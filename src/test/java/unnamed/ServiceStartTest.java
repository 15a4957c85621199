package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.LogsUploader;
import com.cs.probe.ProbeController;
import com.cs.probe.Uploader;

import org.junit.Test;

/**
 * Job 1: the start registers the alert handlers, starts the uploaders and every probe. No FTP
 * server is set, so the uploaders wait for one.
 */
public class ServiceStartTest {
	@Test
	public void startRunsEveryPart() throws Exception {
		TestHome.reset();
		ProbeConfig config = TestHome.probeFile("sample", "ProbeType=Generic", "ConfImplementationClassPath=unnamed.Probe",
				"PerfImplementationClassPath=unnamed.Probe");

		assertTrue(new ProbeStarter().start());
		assertTrue(Uploader.getInstance().isAlive());
		assertTrue(LogsUploader.getInstance().isAlive());
		assertTrue(ProbeController.getInstance().isProbeRunning(config));

		ProbeStatus status = new ProbeStatus();
		status.initBasic("sample", "ok", 60, null, null);
		AlertBus.publish("probePerfAlert", status);
		assertEquals(status, ProbeAlertStore.getInstance().getPerfData("sample"));
	}
}
