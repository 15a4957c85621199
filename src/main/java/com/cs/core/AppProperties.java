/*
 * Reads APP_HOME/conf/app.properties through one synchronized accessor that reloads the file
 * whenever its modification time plus length changes, and serves every getter from the Properties
 * it then holds; getAllProperties hands back a copy.
 */
package com.cs.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import unnamed.PathUtils;

/**
 * The program's settings, APP_HOME/conf/app.properties. The file is read again when it changes,
 * so a changed setting applies on its next read.
 */
public class AppProperties {
	private static Properties properties = new Properties();
	private static long loadedStamp = -1;

	private static synchronized Properties properties() {
		File file = PathUtils.getFile(AppConstants.APP_HOME, "conf", "app.properties");
		// A missing file gives 0 + 0 = 0, unlike the starting -1, so the first call still loads
		// once and leaves an empty set.
		long stamp = file.lastModified() + file.length();
		if (stamp != loadedStamp) {
			Properties loaded = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				loaded.load(in);
			} catch (IOException e) {
				// no settings file: every setting takes its default
			}
			// The new object replaces the old one whole, so a caller still holding the old
			// Properties keeps a consistent set.
			properties = loaded;
			loadedStamp = stamp;
		}
		return properties;
	}

	public static String get(String key) {
		return properties().getProperty(key);
	}

	public static String get(String key, String defaultValue) {
		return properties().getProperty(key, defaultValue);
	}

	public static int getInt(String key, int defaultValue) {
		String value = get(key);
		// A value that is not a whole number throws NumberFormatException; surrounding spaces are
		// trimmed first.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static Properties getAllProperties() {
		Properties copy = new Properties();
		copy.putAll(properties());
		return copy;
	}
}
