/*
 * Contract for a component started by one call returning a boolean.
 */
package unnamed;

public interface ProbeLifecycle {
	boolean start();
}
