package unnamed;

import static unnamed.TestHome.HOME;
import static unnamed.TestHome.waitFor;
import static unnamed.TestHome.write;

import com.cs.probe.LogsUploader;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 4: rolled logs are compressed, encrypted and sent into the folders of their dates. No
 * update lies on this server, so the loop never reaches System.exit.
 */
public class LogsUploaderTest {
	@Test
	public void rolledLogsReachTheirDateFolders() throws Exception {
		TestHome.reset();
		File root = new File(HOME, "ftp-root");
		root.mkdirs();
		TestHome.settings("crypto.key=test-key", TestHome.ftpSettings(TestHome.startFtp(root, true)), "log.upload.thread.interval=3600");
		write("logs/probe.log.2026-12-16", "rolled log");
		write("logs/extra.log.old", "a log name without a date");
		write("logs/old.log.2026-12-15.zip", "zip");
		write("logs/old.log.2026-12-15.zip.enc", "already encrypted");

		LogsUploader.getInstance().start();
		File dated = new File(root, "probe1/20261216/probe.log.2026-12-16.zip.enc");
		File undated = new File(root, "probe1/extra.log.old.zip.enc");
		File encrypted = new File(root, "probe1/20261215/old.log.2026-12-15.zip.enc");
		// what was sent, the dropped zip and the rolled files (no .bak left) are gone from the log folder
		waitFor("logs uploaded", () -> dated.exists() && undated.exists() && encrypted.exists()
				&& Arrays.stream(new File(HOME, "logs").list()).noneMatch(n -> n.matches(".*(\\.zip|\\.enc|\\.bak|2026-12-16|old)")));
	}
}
