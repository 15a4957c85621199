package com.cs.core;

import java.text.SimpleDateFormat;

public class AppConstants {
	/**
	 * The application home, from the "app.home" system property; read once, when first used.
	 */
	public static final String APP_HOME = System.getProperty("app.home", ".");

	/**
	 * The timestamp form of data, catalog and resource file names, one formatter per thread.
	 */
	public static final ThreadLocal<SimpleDateFormat> resourceDateFormatter = ThreadLocal
			.withInitial(() -> new SimpleDateFormat("yyyyMMdd_HHmmss"));
}
