/*
 * Module name that starts the "module result" log prefix.
 */
package unnamed;

public enum LogModule {
	PROBE
}
