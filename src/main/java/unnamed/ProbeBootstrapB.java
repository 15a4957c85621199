package unnamed;

import com.cs.core.AppProperties;

import java.util.Locale;

/**
 * Sets the locale of the status texts: "app.locale", or the JVM's.
 */
public class ProbeBootstrapB {
	public static void init() {
		String tag = AppProperties.get("app.locale");
		Locale locale = tag == null ? Locale.getDefault() : Locale.forLanguageTag(tag);
		ProbeAlertStore.getInstance().setLocale(locale);
		FtpStatus.getInstance().setLocale(locale);
		AppLogger.log("Locale set to %s", locale);
	}
}
