/*
 * Contract for removing a probe: returns success, with a builder that the implementation appends a
 * file name or status text to.
 */
package unnamed;

import com.cs.core.probe.conf.ProbeConfig;

public interface ProbeCleanUp {
	boolean cleanUp(ProbeConfig config, StringBuilder fileName);
}
