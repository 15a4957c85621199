package unnamed;

/**
 * Loads the licence and publishes it as "updateLicenseEndTime"; a refusal is logged.
 */
public class ProbeBootstrapA {
	public static void init() {
		try {
			LicenseInfo licenseInfo = new LicenseInfo();
			licenseInfo.load();
			AlertBus.publish("updateLicenseEndTime", licenseInfo);
		} catch (Exception e) {
			AppLogger.trace(e, ErrorCode.PROBE, "Licence not loaded");
		}
	}
}
