/*
 * Builds paths by joining parts with the platform separator, and hands out the program's folders
 * under APP_HOME, creating each one on every request.
 */
package unnamed;

import com.cs.core.AppConstants;

import java.io.File;

/**
 * Paths of the program, under APP_HOME. The folders are made when missing.
 */
public class PathUtils {
	public static String getPath(String... parts) {
		// Parts are joined as given, with no separator trimmed: "a/" and "b" give "a//b" on Unix.
		return String.join(File.separator, parts);
	}

	public static File getFile(String... parts) {
		return new File(getPath(parts));
	}

	private static File getFolder(String... parts) {
		File folder = getFile(parts);
		// The File is returned whether or not mkdirs succeeds, so a folder that cannot be made
		// shows up only when it is first used.
		folder.mkdirs();
		return folder;
	}

	public static File getProbeConfigFolder() {
		return getFolder(AppConstants.APP_HOME, "probe", "conf");
	}

	public static File getImportDataFolder() {
		return getFolder(AppConstants.APP_HOME, "probe", "data");
	}

	public static File getArchiveDataFolder() {
		return getFolder(AppConstants.APP_HOME, "probe", "archive");
	}

	public static File getAppTempFolder() {
		return getFolder(AppConstants.APP_HOME, "temp");
	}
}
