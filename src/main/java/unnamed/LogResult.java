/*
 * AppLogger logs ERROR at log4j ERROR and SUCCESS at INFO.
 */
package unnamed;

public enum LogResult {
	SUCCESS, ERROR
}
