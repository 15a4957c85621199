/*
 * Levels mapped by name to log4j levels in AppLogger.log.
 */
package unnamed;

public enum LogLevel {
	DEBUG, INFO, WARN, ERROR, FATAL
}
