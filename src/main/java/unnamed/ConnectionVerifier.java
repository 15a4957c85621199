/*
 * Contract for testing a probe's connection: returns whether the test passed, with a builder for
 * exception details.
 */
package unnamed;

import com.cs.core.probe.conf.ProbeConfig;

import org.apache.click.Context;

public interface ConnectionVerifier {
	boolean test(ProbeConfig probeConfig, StringBuilder exceptionDetails, Context context);
}
