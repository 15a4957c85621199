package com.cs.core.probe.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import unnamed.AppLogger;
import unnamed.PathUtils;

/**
 * One probe, read from its properties file in the probe configuration folder.
 */
public class ProbeConfig {
	private final String fileName;
	private final Properties props = new Properties();
	private long configStartTime;
	private long perfStartTime;

	public ProbeConfig(File file) throws IOException {
		this.fileName = file.getName();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
	}

	/**
	 * Every probe file: "*.properties", leaving out the names that start with "_" and the probe
	 * types' "*_default.properties". A file that cannot be read is logged and left out.
	 */
	public static List<ProbeConfig> getAll() {
		List<ProbeConfig> configs = new ArrayList<ProbeConfig>();
		File[] files = PathUtils.getProbeConfigFolder().listFiles();
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith(".properties") && !name.startsWith("_") && !name.endsWith("_default.properties")) {
				try {
					configs.add(new ProbeConfig(file));
				} catch (IOException e) {
					AppLogger.trace(e, "Unable to read probe file %s", name);
				}
			}
		}
		return configs;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The file name without ".properties".
	 */
	public String getName() {
		return fileName.substring(0, fileName.length() - ".properties".length());
	}

	public String getProbeType() {
		return props.getProperty("ProbeType");
	}

	public Properties getProps() {
		return props;
	}

	public String getConfImplementationClassPath() {
		return props.getProperty("ConfImplementationClassPath");
	}

	public String getPerfImplementationClassPath() {
		return props.getProperty("PerfImplementationClassPath");
	}

	public String getCleanUpClassPath() {
		return props.getProperty("CleanUpClassPath");
	}

	public void setConfigStartTime(long configStartTime) {
		this.configStartTime = configStartTime;
	}

	public void setPerfStartTime(long perfStartTime) {
		this.perfStartTime = perfStartTime;
	}
}
