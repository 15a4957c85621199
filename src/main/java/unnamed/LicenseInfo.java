package unnamed;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * STAND-IN for the licence check, which cannot be had here. No licence can be verified: load()
 * always refuses, there are no keys and no expiry date.
 */
public class LicenseInfo {
	public void load() throws Exception {
		throw new Exception("No licence can be verified");
	}

	public Set<String> getKeys() {
		return Collections.emptySet();
	}

	public Date getExpiryDate() {
		return null;
	}
}
