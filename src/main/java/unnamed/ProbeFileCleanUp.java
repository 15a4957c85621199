package unnamed;

import com.cs.core.probe.conf.ProbeConfig;

import java.io.File;

/**
 * The clean-up class that a probe file names: removes the probe's file, stops its processors
 * through "probeDelete", drops its status and appends the file name.
 */
public class ProbeFileCleanUp implements ProbeCleanUp {
	@Override
	public boolean cleanUp(ProbeConfig config, StringBuilder fileName) {
		if (!new File(PathUtils.getProbeConfigFolder(), config.getFileName()).delete()) {
			AppLogger.log(ErrorCode.PROBE, LogLevel.ERROR, "Unable to delete probe file %s", config.getFileName());
			fileName.append("FAILED_TO_DELETE_PROBE");
			return false;
		}
		AlertBus.publish("probeDelete", config.getFileName());
		ProbeAlertStore.getInstance().removeProbeConfig(config);
		fileName.append(config.getFileName());
		return true;
	}
}
