package unnamed;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The global settings, kept in _global.properties in the probe configuration folder, and the
 * connection to the FTP server that the settings name.
 */
public class ConfigStore {
	/**
	 * The server's folder of application updates.
	 */
	private static final String UPDATE_FOLDER = "/update";

	private static ConfigStore instance;

	private final File file = new File(PathUtils.getProbeConfigFolder(), "_global.properties");
	private final Properties properties = new Properties();

	public static synchronized ConfigStore getInstance() {
		if (instance == null)
			instance = new ConfigStore();
		return instance;
	}

	private ConfigStore() {
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				AppLogger.trace(e, ErrorCode.GENERAL, "Unable to read %s", file);
			}
		}
	}

	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}

	public synchronized void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public synchronized void update() throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	/**
	 * Connected to "ftp.host", "ftp.port" as "ftp.user", in the folder "ftp.folder" (made when
	 * missing); null, logged, when the host is not set or the server cannot be reached.
	 */
	public FtpUtil getFtpUtil() {
		String host = AppProperties.get("ftp.host");
		if (host == null) {
			AppLogger.log(ErrorCode.UPLOADER, "ftp.host is not set");
			return null;
		}
		try {
			FtpUtil ftp = new FtpUtil(host, AppProperties.getInt("ftp.port", 21), AppProperties.get("ftp.user", "anonymous"),
					AppProperties.get("ftp.password", ""));
			String folder = AppProperties.get("ftp.folder");
			if (folder != null) {
				ftp.mkdir(folder);
				ftp.changeDirectory(folder);
			}
			return ftp;
		} catch (IOException e) {
			AppLogger.trace(e, ErrorCode.UPLOADER, "Unable to connect to the FTP server %s", host);
			return null;
		}
	}

	private File getUpdateFile(String name) {
		return PathUtils.getFile(AppConstants.APP_HOME, "update", name);
	}

	/**
	 * The name of a file in the server's update folder that was not downloaded before; null if
	 * none.
	 */
	public String checkForUpdate(FtpUtil ftp) throws IOException {
		for (String name : ftp.listFiles(UPDATE_FOLDER)) {
			if (!getUpdateFile(name).exists())
				return name;
		}
		return null;
	}

	/**
	 * Downloads the update into APP_HOME/update, where the file records that it was taken.
	 */
	public void downloadUpdate(FtpUtil ftp, String name) throws IOException {
		File target = getUpdateFile(name);
		File part = getUpdateFile(name + ".part");
		target.getParentFile().mkdirs();
		ftp.download(UPDATE_FOLDER + "/" + name, part);
		if (!part.renameTo(target))
			throw new IOException("Unable to rename " + part + " to " + target);
	}
}
