package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A probe's configuration, loaded from several files in turn, a later one overriding; and the
 * zipping of folders.
 */
public class ZipUtils {
	private final Properties properties = new Properties();

	public void updateConfigProperties(Properties seed) {
		properties.putAll(seed);
	}

	/**
	 * A missing or unreadable file is logged and leaves the configuration as it was.
	 */
	public void LoadConfig(String path) {
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (IOException e) {
			AppLogger.log(ErrorCode.PROBE, "Configuration file not loaded: %s", path);
		}
	}

	public String getPerfConfigVal(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Zips the files of the folder into zipPath; with subFolders, the files below it too, under
	 * their paths relative to the folder.
	 */
	public static void zipDirectory(String zipPath, String folder, boolean subFolders) throws IOException {
		Path root = new File(folder).toPath();
		try (Stream<Path> paths = subFolders ? Files.walk(root) : Files.list(root);
				ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(root.relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, zip);
				zip.closeEntry();
			}
		}
	}
}
