/*
 * Event codes; as an Enum, one can be the code passed to AppLogger.logEvent.
 */
package unnamed;

public enum MessageCode {
	UPLOAD_START, UPLOAD_DONE, ITERATION_START
}
