/*
 * Runs the Uploader against two FTP servers on the same root: first a read-only one, where each
 * pass fails, keeps the data files and reports an exception in FtpStatus, then a writable one
 * after app.properties is rewritten. There the data files land in a folder named by their date and
 * move to probe/archive, the settings and probe.zip.enc are sent, a file of another kind stays,
 * and an archive older than the removal interval is deleted. A changed probe file is sent again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestHome.HOME;
import static unnamed.TestHome.waitFor;
import static unnamed.TestHome.write;

import com.cs.probe.Uploader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Jobs 3 and 9: the Uploader sends settings, data files and catalogs to an FTP server, and
 * FtpStatus follows it.
 */
public class UploaderTest {
	/**
	 * Three data kinds and a catalog, all dated 20261217, which names their upload folder.
	 */
	private static final String[] DATA_FILES = { "Conf20261217_101500_61_Generic.zip.enc", "Perf20261217_101600_61_Generic.zip.enc",
			"ProbeCustomData20261217_101700_61.zip", "ListOfFiles20261217_101800" };

	@Test
	public void failedPassKeepsFilesThenNextPassUploadsAndArchivesThem() throws Exception {
		TestHome.reset();
		File root = new File(HOME, "ftp-root");
		new File(root, "probe1").mkdirs();
		int readOnlyPort = TestHome.startFtp(root, false);
		int port = TestHome.startFtp(root, true);
		// 30 days: more seconds than an int holds as milliseconds
		String keep = "probe.backup.remove.interval=2592000";
		// A short upload interval keeps passes coming quickly.
		TestHome.settings("crypto.key=test-key", TestHome.ftpSettings(readOnlyPort), "upload.thread.interval=1", keep);
		write("probe/conf/_global.properties", "DataCollectionStartTime=1");
		write("probe/conf/site.properties", "ProbeType=Generic");
		for (String name : DATA_FILES)
			write("probe/data/" + name, "data of " + name);
		// a blank line and a file of another kind are skipped
		write("probe/data/ListOfFiles20261217_101800", String.join("\n", DATA_FILES[0], "", DATA_FILES[1], DATA_FILES[2], "Other20261217_101500.zip"));
		write("probe/data/Other20261217_101500.zip", "other");
		File oldArchive = write("probe/archive/Perf20261201_000000_61_Generic.zip.enc", "old");
		// Forty days old, past the 30-day keep period, so a pass deletes it.
		oldArchive.setLastModified(System.currentTimeMillis() - 40 * 86400 * 1000L);

		FtpStatus status = FtpStatus.getInstance();
		Uploader.getInstance().start();
		waitFor("failed pass", () -> status.getFTPStatus() != null && status.getFTPStatus().startsWith("Exception in FTP"));
		// After a failed pass the running flag is false.
		assertFalse(status.getFTPRunningFlag());
		// each failed pass closes its connection
		waitFor("connections closed", () -> TestHome.openConnections(readOnlyPort) == 0);
		for (String name : DATA_FILES)
			assertTrue(name, new File(HOME, "probe/data/" + name).exists());

		// Points the Uploader at the writable server, which it reads on a later pass.
		TestHome.settings("crypto.key=test-key", TestHome.ftpSettings(port), "upload.thread.interval=1", keep);
		// Used as the sign that the writable pass has finished.
		waitFor("catalog archived", () -> new File(HOME, "probe/archive/" + DATA_FILES[3]).exists());
		for (String name : DATA_FILES) {
			assertTrue(name, new File(root, "probe1/20261217/" + name).exists());
			assertTrue(name, new File(HOME, "probe/archive/" + name).exists());
			assertFalse(name, new File(HOME, "probe/data/" + name).exists());
		}
		assertFalse(new File(root, "probe1/20261217/temp." + DATA_FILES[3]).exists());
		assertTrue(new File(root, "probe1/_global.properties").exists());
		assertTrue(new File(root, "probe1/probe.zip.enc").exists());
		// Not a known data kind, so it stays although the catalog names it.
		assertTrue(new File(HOME, "probe/data/Other20261217_101500.zip").exists());
		assertFalse(oldArchive.exists());

		// Between passes the status reads waiting and the flag is TRUE.
		waitFor("waiting status", () -> "Waiting for next schedule".equals(status.getFTPStatus()));
		assertEquals(Boolean.TRUE, status.getFTPRunningFlag());
		assertNotNull(status.getLastConfFileUploadTimeMillis());
		assertNotNull(status.getLastPerfFileUploadTimeMillis());
		// The next run is not in the past, allowing 1 s.
		assertTrue(status.getNextRunTimeMillis() > System.currentTimeMillis() - 1000);

		// a probe file edited in place is sent again in probe.zip.enc
		File probeZip = new File(root, "probe1/probe.zip.enc");
		byte[] sent = Files.readAllBytes(probeZip.toPath());
		write("probe/conf/site.properties", "ProbeType=Generic\nsite.name=s2");
		waitFor("probe zip sent again", () -> {
			try {
				return !Arrays.equals(sent, Files.readAllBytes(probeZip.toPath()));
			} catch (Exception e) {
				return false;
			}
		});
	}
}
