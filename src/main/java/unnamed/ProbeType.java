/*
 * The two kinds of probe processor: configuration and performance.
 */
package unnamed;

public enum ProbeType {
	Configuration, Performance
}
