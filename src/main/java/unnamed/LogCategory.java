/*
 * First half of the logEvent prefix, followed by the event code.
 */
package unnamed;

public enum LogCategory {
	FTP, PROCESSING
}
