package com.cs.core.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts from the "messages" resource bundle. A key with no text is returned as it is.
 */
public class AppMessages {
	public static String get(Locale locale, String key) {
		try {
			return ResourceBundle.getBundle("messages", locale == null ? Locale.getDefault() : locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
