package unnamed;

import com.cs.core.AppConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the import of collected data.
 */
public class DataUtils {
	private static final Pattern TIMESTAMP = Pattern.compile("\\d{8}_\\d{6}");

	public static String appendArray(String[] values) {
		return values == null ? "" : String.join("_", values);
	}

	/**
	 * The first yyyyMMdd_HHmmss in the name, or "" when it holds none.
	 */
	public static String extractTimestamp(String name) {
		Matcher matcher = TIMESTAMP.matcher(name);
		return matcher.find() ? matcher.group() : "";
	}

	private static SimpleDateFormat format(String timeZone) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		format.setLenient(false);
		format.setTimeZone(TimeZone.getTimeZone(timeZone));
		return format;
	}

	/**
	 * The timestamp as yyyyMMdd_HHmmss, or "" when it is not one.
	 */
	public static String normalizeTimestamp(String timestamp) {
		return adjustTimestamp(timestamp, "UTC");
	}

	/**
	 * The timestamp, a time in the zone that the monitor key names, moved to UTC; "" when it is
	 * not a timestamp.
	 */
	public static String adjustTimestamp(String timestamp, String monitorKey) {
		try {
			return format("UTC").format(format(monitorKey).parse(extractTimestamp(timestamp)));
		} catch (ParseException e) {
			return "";
		}
	}

	public static boolean isEmptyFolder(File folder) {
		String[] names = folder.list();
		return names == null || names.length == 0;
	}

	/**
	 * Writes the name as a line of the catalog ListOfFiles<now> in the import data folder, the
	 * catalog that the Uploader sends.
	 */
	public static void registerImportFile(String name, String timestamp, String site, String type, String probeType, String module,
			boolean raw) throws IOException {
		String catalog = "ListOfFiles" + AppConstants.resourceDateFormatter.get().format(new Date());
		try (Writer writer = new FileWriter(new File(PathUtils.getImportDataFolder(), catalog), true)) {
			writer.write(name + System.lineSeparator());
		}
	}
}
