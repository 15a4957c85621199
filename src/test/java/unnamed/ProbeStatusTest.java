/*
 * Checks that a running probe's updateStatus reaches ProbeAlertStore with its frequency and next
 * schedule, and the time arithmetic of ProbeStatus: thresholds added in minutes, lateness since
 * start and since the last collection, and the last run time moved into the server zone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.ProbeController;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Job 8: a running probe's status reaches ProbeAlertStore; ProbeStatus computes its times.
 */
public class ProbeStatusTest {
	private static final long MINUTE = 60000;

	@Test
	public void statusOfRunningProbeIsStored() throws Exception {
		TestHome.reset();
		AlertRegistrar.registerAlerts();
		ProbeConfig config = TestHome.probeFile("status", "ProbeType=Generic", "ConfImplementationClassPath=unnamed.Probe",
				"collection.interval=120");
		ProbeController.getInstance().startProbe(config, true);
		Probe probe = (Probe) ProbeController.getInstance().getConfigProcessors().get("status.properties");
		TestHome.waitFor("running", probe::isRunning);

		probe.updateStatus("status.text.key", true);
		ProbeStatus status = ProbeAlertStore.getInstance().getConfigData("status");
		assertEquals("status.text.key", status.GetProbeStatus());
		assertTrue(status.IsError());
		assertEquals(120, status.GetExecFreq());
		// collection.interval=120 seconds puts the next schedule two minutes ahead, within 5 s.
		assertEquals(System.currentTimeMillis() + 2 * MINUTE, status.GetNextScheduleTime().getTime(), 5000);
		// Only configuration status is stored for this probe.
		assertNull(ProbeAlertStore.getInstance().getPerfData("status"));
	}

	@Test
	public void thresholdsAndLateness() throws Exception {
		// Pins the JVM zone to UTC, so the two-hour shift comes from server.timezone alone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		TestHome.reset("server.timezone=Etc/GMT-2");
		long now = System.currentTimeMillis();
		Date tenOClock = new Date(1797501600000L); // 2026-12-17 10:00 UTC
		ProbeStatus status = new ProbeStatus();
		// a 60 second frequency, collected 170 s ago, started 110 s ago
		status.initFull("p", "k", 60, tenOClock, new Date(now - 170000), false, tenOClock, now - 110000, null);
		// Threshold 5 adds five minutes: 10:00 gives 10:05.
		assertEquals(tenOClock.getTime() + 5 * MINUTE, status.GetNextScheduleTimeWithThreshold(5).getTime());
		// Last collection plus the 60 s frequency plus the 2-minute threshold.
		assertEquals(now - 170000 + MINUTE + 2 * MINUTE, status.getNextCollectionTimeWithThreshold(2).getTime());
		// Allowed is frequency plus threshold: 60 + 60 = 120 s since start and 60 + 120 = 180 s
		// since collection, so 110 s and 170 s are not late while 130 s and 190 s in the second
		// case are.
		assertFalse(status.isLateSinceStart(1));
		assertFalse(status.isLateSinceLastCollection(2));
		// Etc/GMT-2 is two hours ahead of UTC, so 10:00 UTC reads as 12:00.
		assertEquals(tenOClock.getTime() + 2 * 60 * MINUTE, status.GetLastRunTime().getTime());

		status.initFull("p", "k", 60, tenOClock, new Date(now - 190000), false, tenOClock, now - 130000, null);
		assertTrue(status.isLateSinceStart(1));
		assertTrue(status.isLateSinceLastCollection(2));
	}
}
