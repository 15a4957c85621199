/*
 * Builds one log4j logger named "probe" when the class loads, writing to a daily-rolled file or,
 * if that file cannot be opened, to the console. Every public method funnels into write with a
 * log4j level, an optional throwable and an optional prefix such as an ErrorCode or a "module
 * result" pair. Because the logger is created in a static initializer that reads AppProperties,
 * the first log call also loads the settings file.
 */
package unnamed;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.IllegalFormatException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Writes probe.log in the log folder ("log.folder", default APP_HOME/logs), rolled daily to
 * probe.log.yyyy-MM-dd. A message is a String.format format with its arguments; one that the
 * format refuses is written as it stands, followed by its arguments.
 */
public class AppLogger {
	private static final Logger logger = createLogger();

	private static Logger createLogger() {
		Logger logger = Logger.getLogger("probe");
		PatternLayout layout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %m%n");
		String file = PathUtils.getPath(AppProperties.get("log.folder", PathUtils.getPath(AppConstants.APP_HOME, "logs")), "probe.log");
		try {
			logger.addAppender(new DailyRollingFileAppender(layout, file, "'.'yyyy-MM-dd"));
		} catch (IOException e) {
			logger.addAppender(new ConsoleAppender(layout));
			logger.error("Unable to write " + file, e);
		}
		// Keeps these records away from the root logger's appenders, so each line is written once.
		logger.setAdditivity(false);
		logger.setLevel(Level.DEBUG);
		return logger;
	}

	private static void write(Level level, Throwable t, Object prefix, String format, Object... args) {
		String message;
		try {
			message = String.format(format, args);
		} catch (IllegalFormatException e) {
			// Example: the format "rate %q" with argument 5 throws
			// UnknownFormatConversionException, so the line becomes "rate %q [5]".
			message = format + (args.length > 0 ? " " + Arrays.toString(args) : "");
		}
		// With a prefix the line reads "[UPLOADER] message"; a non-null throwable adds its stack
		// trace.
		logger.log(level, prefix == null ? message : "[" + prefix + "] " + message, t);
	}

	public static void log(String format, Object... args) {
		write(Level.INFO, null, null, format, args);
	}

	public static void log(ErrorCode code, String format, Object... args) {
		write(Level.INFO, null, code, format, args);
	}

	public static void log(ErrorCode code, LogLevel level, String format, Object... args) {
		// Level.toLevel matches by name, and all five LogLevel names exist in log4j, so FATAL maps
		// to FATAL.
		write(Level.toLevel(level.name()), null, code, format, args);
	}

	public static void log(LogModule module, LogResult result, Object source, String format, Object... args) {
		// Only LogResult.ERROR is logged at ERROR; SUCCESS goes to INFO, with a prefix such as
		// "[PROBE SUCCESS]".
		write(result == LogResult.ERROR ? Level.ERROR : Level.INFO, null, module + " " + result, format, args);
	}

	public static void debug(String format, Object... args) {
		write(Level.DEBUG, null, null, format, args);
	}

	public static void debug(ErrorCode code, String format, Object... args) {
		write(Level.DEBUG, null, code, format, args);
	}

	public static void info(ErrorCode code, String format, Object... args) {
		write(Level.INFO, null, code, format, args);
	}

	public static void trace(Throwable t, String format, Object... args) {
		write(Level.ERROR, t, null, format, args);
	}

	public static void trace(Throwable t, ErrorCode code, String format, Object... args) {
		write(Level.ERROR, t, code, format, args);
	}

	public static void logEvent(LogCategory category, Enum<?> code, String detail, String format, Object... args) {
		write(Level.INFO, null, category + " " + code, format, args);
	}
}
