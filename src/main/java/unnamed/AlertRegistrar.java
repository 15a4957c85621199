/*
 * Subscribes three handlers to AlertBus. Two of them take a ProbeStatus payload and file it in the
 * shared ProbeAlertStore, keyed by probe name, one in the config map and one in the performance
 * map. The third writes the license expiry time to ConfigStore as DataCollectionEndTime and logs
 * the result.
 */
package unnamed;

import com.cs.core.AppProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AlertRegistrar {

	public static void registerAlerts() {
		AlertBus.subscribe("probeConfAlert", (final AlertEvent event) -> {
			final ProbeAlertStore store = ProbeAlertStore.getInstance();
			// A payload that is not a ProbeStatus makes this cast throw inside the handler.
			final ProbeStatus status = (ProbeStatus) event.getData();
			store.setConfigData(status.GetProbeName(), status);
		});
		AlertBus.subscribe("probePerfAlert", (final AlertEvent event) -> {
			final ProbeAlertStore store = ProbeAlertStore.getInstance();
			final ProbeStatus status = (ProbeStatus) event.getData();
			store.setPerfData(status.GetProbeName(), status);
		});
		AlertBus.subscribe("updateLicenseEndTime", (final AlertEvent event) -> {
			final Object obj = event.getData();
			LicenseInfo licenseInfo = null;
			if (obj instanceof LicenseInfo) {
				licenseInfo = (LicenseInfo) obj;
			}
			// Any other payload leaves licenseInfo null, and the first format call then throws
			// into the catch below.
			Date licenseDataCollectionEndDateTime = null;
			try {
				final ConfigStore setconf = ConfigStore.getInstance();
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// The expiry is rendered in the configured server zone at minute precision, so
				// seconds are dropped from the stored value.
				sdf.setTimeZone(TimeZone.getTimeZone(AppProperties.get("server.timezone")));
				final String date = sdf.format(licenseInfo.getExpiryDate());
				licenseDataCollectionEndDateTime = sdf.parse(date);
				setconf.setProperty("DataCollectionEndTime", sdf.format(licenseInfo.getExpiryDate()));
				setconf.update();
				AppLogger.log(LogModule.PROBE, LogResult.SUCCESS, null,
						"\"License Upload\" successful. Application mode is Probe. License expiry date : %s and keys : %s",
						sdf.format(licenseInfo.getExpiryDate()), licenseInfo.getKeys());
			} catch (final Exception e) {
				// Failures are only logged. If update() is the step that fails, the property has
				// already been set.
				AppLogger.trace(e, "", new Object[] { "" });
				AppLogger.debug("error while updating Data Collection period");
				AppLogger.log(LogModule.PROBE, LogResult.ERROR, null, "Error while updating Data Collection period");
			}
		});
	}

}
