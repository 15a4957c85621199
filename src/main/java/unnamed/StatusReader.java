/*
 * Loads a key=value status file once into a Properties table, so later lookups are served from
 * memory.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A status file of key=value lines.
 */
public class StatusReader {
	private final Properties values = new Properties();

	public static StatusReader load(String path) throws IOException {
		StatusReader reader = new StatusReader();
		// The stream is closed even when loading fails, and the IOException then reaches the
		// caller.
		try (InputStream in = new FileInputStream(path)) {
			reader.values.load(in);
		}
		return reader;
	}

	/**
	 * Returns null for a key the file lacks.
	 */
	public String getValue(String key) {
		return values.getProperty(key);
	}
}
