package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * One logged-in connection to the FTP server. A transfer, rename or change of folder that the
 * server refuses throws an IOException.
 */
public class FtpUtil {
	private final FTPClient client = new FTPClient();

	public FtpUtil(String host, int port, String user, String password) throws IOException {
		client.connect(host, port);
		if (!client.login(user, password)) {
			client.disconnect();
			throw new IOException("FTP login refused for user " + user);
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	private void check(boolean done, String what) throws IOException {
		if (!done)
			throw new IOException(what + " failed: " + client.getReplyString());
	}

	public String getCurrentDirectory() throws IOException {
		return client.printWorkingDirectory();
	}

	/**
	 * Makes the folder; one that exists already is no error.
	 */
	public void mkdir(String folder) throws IOException {
		client.makeDirectory(folder);
	}

	public void changeDirectory(String folder) throws IOException {
		check(client.changeWorkingDirectory(folder), "Change to folder " + folder);
	}

	public void upload(String localPath, String remoteName) throws IOException {
		try (InputStream in = new FileInputStream(localPath)) {
			check(client.storeFile(remoteName, in), "Upload of " + localPath);
		}
	}

	public void download(String remotePath, File localFile) throws IOException {
		try (OutputStream out = new FileOutputStream(localFile)) {
			check(client.retrieveFile(remotePath, out), "Download of " + remotePath);
		}
	}

	public void rename(String from, String to) throws IOException {
		check(client.rename(from, to), "Rename of " + from);
	}

	/**
	 * The names of the plain files in the folder; none when it is missing.
	 */
	public String[] listFiles(String folder) throws IOException {
		return Arrays.stream(client.listFiles(folder)).filter(FTPFile::isFile).map(FTPFile::getName).toArray(String[]::new);
	}

	/**
	 * Logs out and closes the connection; one that is closed already is left as it is.
	 */
	public void disconnect() {
		if (!client.isConnected())
			return;
		try {
			client.logout();
			client.disconnect();
		} catch (IOException e) {
			AppLogger.trace(e, "Error while disconnecting from the FTP server");
		}
	}
}
