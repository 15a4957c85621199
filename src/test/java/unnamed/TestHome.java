/*
 * Shared fixtures for the probe tests: a wiped app home with a conf/app.properties of settings,
 * helpers writing files under it, a polling wait, and embedded Apache FtpServer instances on
 * loopback. Tests call reset() first; settings() then replaces app.properties entirely, so callers
 * repeat every line they still need.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import com.cs.core.AppConstants;
import com.cs.core.probe.conf.ProbeConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The tests' app home (the "app.home" of the test JVM, one JVM a test class) and FTP server.
 */
public class TestHome {
	public static final File HOME = new File(AppConstants.APP_HOME);
	/**
	 * Started servers by port, for openConnections; none is stopped here.
	 */
	private static final Map<Integer, FtpServer> SERVERS = new HashMap<Integer, FtpServer>();

	/**
	 * Empties the app home and writes its conf/app.properties.
	 */
	public static void reset(String... settings) throws IOException {
		DateZoneUtils.cleanDirectory(HOME);
		// Extra settings are joined into one string, which may span several lines.
		settings("crypto.key=test-key", "server.timezone=UTC", "probe.file.monitor.interval=200", String.join("\n", settings));
	}

	public static void settings(String... lines) throws IOException {
		File file = new File(HOME, "conf/app.properties");
		file.getParentFile().mkdirs();
		// Each argument becomes a line, or several if it holds newlines.
		Files.write(file.toPath(), List.of(lines));
	}

	public static File write(String path, String text) throws IOException {
		File file = new File(HOME, path);
		// Parent folders are created so any nested path can be written.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	public static ProbeConfig probeFile(String name, String... lines) throws IOException {
		return new ProbeConfig(write("probe/conf/" + name + ".properties", String.join("\n", lines)));
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// Checked once more after the deadline, so a condition met during the last sleep still
		// passes.
		assertTrue("timed out waiting: " + what, condition.getAsBoolean());
	}

	/**
	 * Starts an FTP server on 127.0.0.1 with the user "probe" (password "probe"), who may write
	 * when writable, and returns its port.
	 */
	public static int startFtp(File root, boolean writable) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, read back from the listener once the server has
		// started.
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		serverFactory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName("probe");
		user.setPassword("probe");
		user.setHomeDirectory(root.getAbsolutePath());
		// Without WritePermission the user can only read, so uploads fail.
		user.setAuthorities(writable ? List.<Authority>of(new WritePermission()) : List.<Authority>of());
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		SERVERS.put(listener.getPort(), server);
		return listener.getPort();
	}

	public static int openConnections(int port) {
		// Counts the connections still open on the server started on that port.
		return ((DefaultFtpServer) SERVERS.get(port)).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
	}

	public static String ftpSettings(int port) {
		// The user of startFtp; probe1 is the folder under the server root that the tests expect
		// uploads in.
		return "ftp.host=127.0.0.1\nftp.port=" + port + "\nftp.user=probe\nftp.password=probe\nftp.folder=probe1";
	}
}
