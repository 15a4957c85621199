/*
 * Checks against a writable local FTP server that ConfigStore finds an update file, downloads it
 * into the app home's update folder and then no longer reports it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.TestHome.HOME;
import static unnamed.TestHome.write;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 4: an update file on the server is downloaded once.
 */
public class ConfigStoreUpdateTest {
	@Test
	public void updateFileIsTakenOnce() throws Exception {
		TestHome.reset();
		File root = new File(HOME, "ftp-root");
		write("ftp-root/update/agent-2.zip", "new build");
		TestHome.settings(TestHome.ftpSettings(TestHome.startFtp(root, true)));

		ConfigStore store = ConfigStore.getInstance();
		FtpUtil ftp = store.getFtpUtil();
		String folder = ftp.getCurrentDirectory();
		assertEquals("agent-2.zip", store.checkForUpdate(ftp));
		// checkForUpdate must leave the session in the folder it found.
		assertEquals(folder, ftp.getCurrentDirectory());
		store.downloadUpdate(ftp, "agent-2.zip");
		assertEquals("new build", Files.readString(new File(HOME, "update/agent-2.zip").toPath()));
		// An update already downloaded is not offered again.
		assertNull(store.checkForUpdate(ftp));
		ftp.disconnect();
	}
}
