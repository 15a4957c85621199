/*
 * Codes written as the bracketed prefix of AppLogger lines.
 */
package unnamed;

public enum ErrorCode {
	PROBE, UPLOADER, GENERAL, DATE_ERROR
}
