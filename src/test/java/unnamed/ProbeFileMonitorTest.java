/*
 * Starts one Generic probe for the class, whose monitor watches in/conf and in/perf under the app
 * home. The tests drop files there and poll for the results: encrypted zips in probe/data named
 * with a timestamp and the encoded site name, ListOfFiles catalogs naming them, the sources
 * removed, and the status file fed into ProbeAlertStore. The probe keeps running across tests, so
 * each test uses its own timestamps, and the last test restores app.properties in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestHome.HOME;
import static unnamed.TestHome.waitFor;
import static unnamed.TestHome.write;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.ProbeController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2: a Probe started through ProbeController imports the .DONE entries of its folders.
 */
public class ProbeFileMonitorTest {
	/**
	 * Where imported zips and ListOfFiles catalogs land.
	 */
	private static final File DATA = new File(HOME, "probe/data");

	@BeforeClass
	public static void startProbe() throws Exception {
		TestHome.reset();
		AlertRegistrar.registerAlerts();
		// Etc/GMT-2 is UTC+2, because the Etc zone names invert the sign.
		ProbeConfig config = TestHome.probeFile("site", "ProbeType=Generic", "site.name=s1", "ConfImplementationClassPath=unnamed.Probe",
				"PerfImplementationClassPath=unnamed.Probe", "conf.data.folders=in/conf", "perf.data.folders=in/perf",
				"conf.workspace=ws/conf", "perf.workspace=ws/perf", "monitor.key=Etc/GMT-2", "collection.interval=300",
				"status.folder.name=status", "status.file.name=status.txt");
		new File(HOME, "in/conf").mkdirs();
		new File(HOME, "in/perf").mkdirs();
		ProbeController.getInstance().startProbe(config, true);
	}

	/**
	 * Gathers the lines of every catalog, since an import may be listed in any of them.
	 */
	private static List<String> catalogLines() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (File file : DATA.listFiles((d, name) -> name.startsWith("ListOfFiles")))
			lines.addAll(Files.readAllLines(file.toPath()));
		return lines;
	}

	@Test
	public void importsDoneFolderAndFileIntoCatalog() throws Exception {
		// an entry without a probe is dropped unscanned, and the probes before it are still served
		ProbeFileMonitor.addProbe(null, List.of(new File(HOME, "in/conf").getPath()), "ws/none");
		// A .DONE folder, nested subfolder included, is imported; a .DONE file is imported on its
		// own.
		write("in/perf/Perf_host1_20261217_101500.DONE/cpu.csv", "1,2");
		write("in/perf/Perf_host1_20261217_101500.DONE/sub/mem.csv", "3,4");
		write("in/conf/Conf_host1_20261217_101500.txt.DONE", "<conf/>");
		// The status folder sits beside the data folders, as in/status.
		write("in/status/status.txt", "totalFileScanCount=7");

		// the performance timestamp is moved from the monitored source's zone (UTC+2) to UTC
		String perf = "Perf20261217_081500_" + CryptoUtils.encodeName("s1_") + "_Generic.zip.enc";
		// The configuration timestamp keeps its written time; only the performance time is
		// shifted.
		String conf = "Conf20261217_101500_" + CryptoUtils.encodeName("s1_") + "_Generic.zip.enc";
		waitFor("both imported", () -> new File(DATA, perf).exists() && new File(DATA, conf).exists());
		waitFor("catalog written", () -> {
			try {
				return catalogLines().containsAll(List.of(perf, conf));
			} catch (Exception e) {
				return false;
			}
		});
		// Sources are deleted once imported.
		assertFalse(new File(HOME, "in/perf/Perf_host1_20261217_101500.DONE").exists());
		assertFalse(new File(HOME, "in/conf/Conf_host1_20261217_101500.txt.DONE").exists());
		// encrypted: not a zip any more
		assertFalse(new String(Files.readAllBytes(new File(DATA, perf).toPath()), "ISO-8859-1").startsWith("PK"));

		// the status file reaches the probe's status, with the last collection time of its data
		waitFor("status with collection time", () -> {
			ProbeStatus status = ProbeAlertStore.getInstance().getConfigData("site");
			return status != null && status.GetLastDataCollectionTime() != null;
		});
		ProbeStatus status = ProbeAlertStore.getInstance().getConfigData("site");
		// totalFileScanCount=7 becomes the probe's status text.
		assertEquals("7 files scanned successfully", status.GetProbeStatus());
		// 2026-12-17 10:15:00 UTC plus the collection interval of 300 seconds
		assertEquals(1797502500000L + 300000L, status.GetLastDataCollectionTime().getTime());
	}

	@Test
	public void leavesEntriesWithoutTimestampOrDoneAndDeletesEmptyFolders() throws Exception {
		// No timestamp in the name, so the folder stays.
		File noTimestamp = write("in/perf/Perf_host1.DONE/cpu.csv", "1,2").getParentFile();
		// No .DONE suffix, so the file is not taken.
		File notDone = write("in/perf/Perf_host1_20261217_111500.csv", "1,2");
		// a name that the pattern does not take gets no timestamp from the entries before it
		File notMatching = write("in/perf/perf_host1_20261217_131500.DONE/cpu.csv", "1,2").getParentFile();
		// An empty .DONE folder is deleted and produces no zip.
		File empty = new File(HOME, "in/perf/Perf_host1_20261217_121500.DONE");
		empty.mkdirs();

		waitFor("empty folder deleted", () -> !empty.exists());
		// Lets several further passes of the 200 ms monitor run, so the kept entries are shown to
		// stay.
		Thread.sleep(1000);
		assertTrue(noTimestamp.exists());
		assertTrue(notDone.exists());
		assertTrue(notMatching.exists());
		// No output may carry the stamps of the skipped entries.
		for (String name : DATA.list())
			assertFalse(name, name.contains("111500") || name.contains("121500"));
	}

	@Test
	public void keepsSourceWhenCopyFailsAndTakesPlainZipWhenNotEncrypting() throws Exception {
		String name = "Conf20261217_141500_" + CryptoUtils.encodeName("s1_") + "_Generic.zip";
		// A directory occupying the .enc target name makes the encrypted copy fail.
		File blocker = write("probe/data/" + name + ".enc/blocker", "");
		File source = write("in/conf/Conf_host1_20261217_141500.txt.DONE", "<conf/>");
		File log = new File(HOME, "logs/probe.log");
		// tried again on the next pass: the source is kept and not named in a catalog
		waitFor("copy failed twice", () -> {
			try {
				// More than two pieces means the error was logged at least twice, so the entry was
				// retried.
				return Files.readString(log.toPath()).split("Error in copying the encrypted file").length > 2;
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(source.exists());
		assertFalse(catalogLines().contains(name + ".enc"));

		DateZoneUtils.deleteDirectory(blocker.getParentFile());
		// settings() replaces the whole file, so the key and interval are repeated; with
		// decryption off the next pass stores a plain zip without .enc.
		TestHome.settings("crypto.key=test-key", "probe.file.monitor.interval=200", "import.decrypt.raw.data.files=false");
		try {
			waitFor("plain zip imported", () -> !source.exists() && new File(DATA, name).exists());
			waitFor("plain zip in a catalog", () -> {
				try {
					return catalogLines().contains(name);
				} catch (Exception e) {
					return false;
				}
			});
			// A zip starts with the PK signature, so this file is an unencrypted zip.
			assertTrue(new String(Files.readAllBytes(new File(DATA, name).toPath()), "ISO-8859-1").startsWith("PK"));
		} finally {
			// Writes the same lines reset() writes, so the running probe sees the class defaults
			// again even if a wait fails.
			TestHome.settings("crypto.key=test-key", "server.timezone=UTC", "probe.file.monitor.interval=200");
		}
	}
}
