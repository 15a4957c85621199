/*
 * Starts, tracks and stops probe processor threads as a single controller instance. Processors are
 * kept in two maps, one for configuration processors and one for performance processors, both
 * keyed by the probe config file name. startProbe first checks the stored data-collection window.
 * It then loads layered property files and creates the classes named in the ProbeConfig by
 * reflection, passing the new configuration processor to the performance processor. A static
 * "probeDelete" subscription and a JVM shutdown hook stop processors from outside the normal
 * calls. The license checks match the first word of each LicenseInfo key against a probe type.
 */
package com.cs.probe;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;
import com.cs.core.probe.conf.ProbeConfig;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.AlertBus;
import unnamed.AlertEvent;
import unnamed.AlertListener;
import unnamed.AppLogger;
import unnamed.ConfigStore;
import unnamed.DateZoneUtils;
import unnamed.ErrorCode;
import unnamed.LicenseInfo;
import unnamed.LogLevel;
import unnamed.PathUtils;
import unnamed.Probe;
import unnamed.ProbeCleanUp;
import unnamed.ProbeProcessor;
import unnamed.ZipUtils;

public class ProbeController
{
	/**
	 * Entries may hold threads that have already ended; startProbe replaces such entries when it
	 * starts the probe again.
	 */
	private final HashMap<String, ProbeProcessor>	configProcessors		= new HashMap<String, ProbeProcessor>();
	/**
	 * Uses the same keys as configProcessors, but holds the performance processors.
	 */
	private final HashMap<String, ProbeProcessor>	performanceProcessors	= new HashMap<String, ProbeProcessor>();

	private static ProbeController			instance				= null;

	public final HashMap<String, ProbeProcessor> getConfigProcessors()
	{
		return configProcessors;
	}

	private final HashMap<String, ProbeProcessor> getPerformanceProcessors()
	{
		return performanceProcessors;
	}

	/**
	 * Holds a flag set and read only through isEnabled and setEnabled; it starts as true.
	 */
	private boolean enabled = true;

	static
	{
		// The event data is a probe file name, the same key as the maps. Each processor found is
		// asked to stop and then interrupted, so a thread blocked in sleep or wait wakes up.
		// getInstance creates the controller if none exists yet.
		AlertBus.subscribe("probeDelete", new AlertListener()
		{
			public void onAlert(AlertEvent event)
			{
				String fileName = (String) event.getData();
				AppLogger.debug("Delete event received for probe file name :" + fileName);

				ProbeController controller = ProbeController.getInstance();
				if (controller.getConfigProcessors().get(fileName) != null)
				{
					AppLogger.debug("Stopping configuration thread for probe file name :" + fileName);
					controller.getConfigProcessors().get(fileName).stopProcessing();
					controller.getConfigProcessors().get(fileName).interrupt();
				}

				if (controller.getPerformanceProcessors().get(fileName) != null)
				{
					AppLogger.debug("Stopping performance thread for probe file name :" + fileName);
					controller.getPerformanceProcessors().get(fileName).stopProcessing();
					controller.getPerformanceProcessors().get(fileName).interrupt();
				}
			}
		});
	}

	private ProbeController()
	{
		// this shutdown hook stops all processors when the jvm exits
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				Iterator<ProbeProcessor> it = configProcessors.values().iterator();
				while (it.hasNext())
				{
					ProbeProcessor processor = it.next();
					processor.stopProcessing();
				}

				it = performanceProcessors.values().iterator();
				while (it.hasNext())
				{
					ProbeProcessor processor = it.next();
					processor.stopProcessing();
				}
			}
		});
	}

	public static synchronized ProbeController getInstance()
	{
		if (instance == null)
		{
			instance = new ProbeController();
		}
		return instance;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Applies two gates. First, the license must list the probe type. Second, if
	 * DataCollectionEndTime is set, the current time converted from the local zone to
	 * server.timezone must be before it. For example, with an end time of 18:00, a converted time
	 * of 17:59 gives true and 18:00 gives false, since compareTo returns 0. A missing end time
	 * gives true, and any exception gives false.
	 */
	public boolean canStartProbe(ProbeConfig config)
	{
		ConfigStore configStore;
		LicenseInfo licenseInfo = null;
		try
		{
			licenseInfo = new LicenseInfo();
			licenseInfo.load();
		} catch (Exception ex)
		{
			AppLogger.trace(ex, ErrorCode.PROBE, "");
			return false;
		}
		boolean allowedProbe = false;
		if (licenseInfo != null)
		{
			// Only the first space-separated word of a key is compared, ignoring case, so the key
			// "abc xyz" allows the probe type "ABC".
			for (String str : (Set<String>) (Set) licenseInfo.getKeys())
			{
				if (str.split(" ")[0].equalsIgnoreCase(config.getProbeType()))
				{
					allowedProbe = true;
				}
			}
			if (allowedProbe == false)
			{
				AppLogger.debug(ErrorCode.PROBE, "ProbeType: %s is not supported as valid licensed probe", config.getProbeType());
				return false;
			}
		}

		// check if it's not past allowed run time
		SimpleDateFormat sdf = null;
		Date endTime = null;
		try
		{
			configStore = ConfigStore.getInstance();
			if (configStore.getProperty("DataCollectionEndTime") == null)
				return true;
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			endTime = DateZoneUtils.parseDate(configStore.getProperty("DataCollectionEndTime"), sdf);
			TimeZone serverTimezone = TimeZone.getTimeZone(AppProperties.get("server.timezone"));
			if (endTime.compareTo(DateZoneUtils.convertDate(new Date(), Calendar.getInstance().getTimeZone(), serverTimezone)) > 0)
				return true;
			AppLogger.log(ErrorCode.PROBE, "PRBLE_PAST_ALLOWED_RUN_TIME");
			return false;
		} catch (Exception e)
		{
			AppLogger.trace(e, ErrorCode.PROBE, "Exception in checking probe");
			return false;
		}
	}

	/**
	 * Returns without starting anything when the end time has passed or reading the config store
	 * fails. It also returns early for manual-start probes when checkAutoStart is true.
	 */
	public void startProbe(ProbeConfig config, boolean checkAutoStart) throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException
	{
		AppLogger.debug("Starting " + config.getProbeType().toString() + " probe " + config.getProps().get("ServerName"));

		ConfigStore configStore = null;

		// record the start time, or check if it's not past allowed run time
		SimpleDateFormat sdf = null;
		Date endTime = null;
		try
		{
			configStore = ConfigStore.getInstance();
			// The first start ever stores DataCollectionStartTime in epoch milliseconds and
			// persists it; the end time is checked only when a start time was already stored.
			if (configStore.getProperty("DataCollectionStartTime") == null)
			{
				configStore.setProperty("DataCollectionStartTime", System.currentTimeMillis() + "");
				configStore.update();
			} else if (configStore.getProperty("DataCollectionEndTime") != null)
			{
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				endTime = DateZoneUtils.parseDate(configStore.getProperty("DataCollectionEndTime"), sdf);
				TimeZone serverTimezone = TimeZone.getTimeZone(AppProperties.get("server.timezone"));
				if (endTime.compareTo(DateZoneUtils.convertDate(new Date(), Calendar.getInstance().getTimeZone(), serverTimezone)) <= 0)
				{
					AppLogger.log(ErrorCode.PROBE, "PRBLE_PAST_ALLOWED_RUN_TIME");
					return;
				}
			}
		} catch (Exception e)
		{
			AppLogger.trace(e, ErrorCode.PROBE, "Exception in starting probe");
			return;
		}

		AppLogger.debug("After Global config checks ");

		ProbeProcessor configProcessor = null;
		// A new config processor is built only when getActiveProcessor finds nothing alive or
		// running for this file; a dead entry is removed first.
		if (getActiveProcessor(config, true) == null && config.getConfImplementationClassPath() != null)
		{
			try
			{
				configProcessors.remove(config.getFileName());
				ZipUtils confLoader = new ZipUtils();
				// Properties are loaded in order: application properties, the
				// "<type>_default.properties" file, the probe's own file, then custom.properties
				// if it exists.
				confLoader.updateConfigProperties(AppProperties.getAllProperties());
				confLoader.LoadConfig(PathUtils.getPath(PathUtils.getProbeConfigFolder().getAbsolutePath(), (config.getProbeType().toLowerCase()
						+ "_default.properties")));
				confLoader.LoadConfig(PathUtils.getProbeConfigFolder() + File.separator + config.getFileName());
				String customPropertiesFile = AppConstants.APP_HOME + File.separator + "conf" + File.separator + "custom.properties";
				if (new File(customPropertiesFile).exists())
				{
					confLoader.LoadConfig(customPropertiesFile);
				}
				// probes configured for manual start are not started automatically
				if (checkAutoStart && confLoader.getPerfConfigVal("start_type", "auto").equalsIgnoreCase("manual"))
				{
					return;
				}
				AppLogger.debug("Before instantiating config class using reflection : " + config.getConfImplementationClassPath());
				// The class needs a public (ZipUtils, ProbeConfig) constructor and must be a
				// ProbeProcessor. ClassNotFoundException, NoSuchMethodException and
				// InstantiationException propagate to the caller. The three caught exceptions are
				// only logged, and the performance step still runs after them.
				Constructor<?> cToBeCalled = Class.forName(config.getConfImplementationClassPath()).getConstructor(
					ZipUtils.class, ProbeConfig.class);
				AppLogger.debug("Before calling config class constructor ");
				configProcessor = (ProbeProcessor) cToBeCalled.newInstance(confLoader, config);
				AppLogger.debug("After calling config class constructor ");
				if (configProcessor != null)
				{
					AppLogger.debug("Before calling start() on ConfigProcessor for :" + config.getFileName());
					config.setConfigStartTime((new Date()).getTime());
					configProcessor.start();
					AppLogger.debug("After calling start() on ConfigProcessor for :" + config.getFileName());
					// The processor is recorded only after start() returns.
					configProcessors.put(config.getFileName(), configProcessor);
				}
			} catch (IllegalAccessException ex)
			{
				AppLogger.trace(ex, "IllegalAccessException");
				Logger.getLogger(ProbeController.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IllegalArgumentException ex)
			{
				AppLogger.trace(ex, "IllegalArgumentException");
				Logger.getLogger(ProbeController.class.getName()).log(Level.SEVERE, null, ex);
			} catch (InvocationTargetException ex)
			{
				AppLogger.trace(ex, "InvocationTargetException");
				Logger.getLogger(ProbeController.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		// When a config processor was already running or its creation failed, configProcessor is
		// still null here, and the performance constructor receives null.
		if (getActiveProcessor(config, false) == null && config.getPerfImplementationClassPath() != null)
		{
			performanceProcessors.remove(config.getFileName());
			// Builds its own loader from the same files, so the performance processor does not
			// share the config processor's property object.
			ZipUtils confLoader = new ZipUtils();
			confLoader.updateConfigProperties(AppProperties.getAllProperties());
			confLoader.LoadConfig(PathUtils.getPath(PathUtils.getProbeConfigFolder().getAbsolutePath(), (config.getProbeType().toLowerCase()
					+ "_default.properties")));
			confLoader.LoadConfig(PathUtils.getProbeConfigFolder() + File.separator + config.getFileName());
			String customPropertiesFile = AppConstants.APP_HOME + File.separator + "conf" + File.separator + "custom.properties";
			if (new File(customPropertiesFile).exists())
			{
				confLoader.LoadConfig(customPropertiesFile);
			}
			if (checkAutoStart && confLoader.getPerfConfigVal("start_type", "auto").equalsIgnoreCase("manual"))
			{
				return;
			}
			Class<?> cToBeCalled = Class.forName(config.getPerfImplementationClassPath());
			// The constructor takes (ZipUtils, ProbeConfig, ProbeProcessor); reflection exceptions
			// from this branch are not caught and reach the caller.
			Constructor<?> cToBeInvoked = cToBeCalled.getConstructor(ZipUtils.class, ProbeConfig.class, ProbeProcessor.class);
			ProbeProcessor perfProcessor = (ProbeProcessor) cToBeInvoked.newInstance(confLoader, config, configProcessor);
			if (perfProcessor != null)
			{
				AppLogger.debug("Before calling start() on PerfProcessor for :" + config.getFileName());
				perfProcessor.start();
				config.setPerfStartTime((new Date()).getTime());
				AppLogger.debug("After calling start() on PerfProcessor for :" + config.getFileName());
				performanceProcessors.put(config.getFileName(), perfProcessor);
			}
		}

	}

	/**
	 * fileName works as an out-parameter. On success the cleanup result is returned and the buffer
	 * is left to it. On any failure "FAILED_TO_DELETE_PROBE" is appended and false is returned.
	 * The class needs a public no-argument constructor and is instantiated once for the type test
	 * and again for use.
	 */
	public boolean cleanUpProbe(ProbeConfig config, StringBuilder fileName)
	{
		try
		{
			Class<?> classToBeCalled = Class.forName(config.getCleanUpClassPath().toString());
			Constructor<?> cToBeInvoked = classToBeCalled.getConstructor();
			if (cToBeInvoked.newInstance() instanceof ProbeCleanUp)
			{
				ProbeCleanUp cleanUp = (ProbeCleanUp) cToBeInvoked.newInstance();
				if (cleanUp != null)
					return cleanUp.cleanUp(config, fileName);
			}
			AppLogger.log(ErrorCode.PROBE, LogLevel.ERROR, config.getCleanUpClassPath() + " is not instance of CleanUp interface");
			fileName.append("FAILED_TO_DELETE_PROBE");
		} catch (Exception e)
		{
			AppLogger.log(ErrorCode.PROBE, LogLevel.ERROR, e.getMessage());
			fileName.append("FAILED_TO_DELETE_PROBE");
		}
		return false;
	}

	/**
	 * The probe counts as running if either stored processor reports isActive; a missing entry
	 * counts as inactive.
	 */
	public boolean isProbeRunning(ProbeConfig config)
	{
		boolean confActive = false, perfActive = false;

		if (configProcessors.get(config.getFileName()) != null)
			confActive = configProcessors.get(config.getFileName()).isActive();

		if (performanceProcessors.get(config.getFileName()) != null)
			perfActive = performanceProcessors.get(config.getFileName()).isActive();

		if (confActive || perfActive)
			return true;
		else
			return false;
	}

	/**
	 * Asks the processors to stop without interrupting them, and the entries stay in the maps.
	 */
	public void stopProbe(ProbeConfig config)
	{
		if (configProcessors.get(config.getFileName()) != null)
			configProcessors.get(config.getFileName()).stopProcessing();

		if (performanceProcessors.get(config.getFileName()) != null)
			performanceProcessors.get(config.getFileName()).stopProcessing();
	}

	/**
	 * Also interrupts each thread, so processors blocked in sleep or wait are woken as well as
	 * flagged.
	 */
	public void forceStopProbe(ProbeConfig config)
	{
		if (configProcessors.get(config.getFileName()) != null)
		{
			configProcessors.get(config.getFileName()).stopProcessing();
			configProcessors.get(config.getFileName()).interrupt();
		}

		if (performanceProcessors.get(config.getFileName()) != null)
		{
			performanceProcessors.get(config.getFileName()).stopProcessing();
			performanceProcessors.get(config.getFileName()).interrupt();
		}
	}

	/**
	 * If your thread was interrupted and you catch the exception, then Thread.interrupted will return false. This is correct because the interrupt state is
	 * reset by the catching of the InterruptedException.
	 * 
	 * Thread.isAlive() should be use to tell if a thread is running or dead.
	 */
	public boolean isProbeAlive(ProbeConfig config)
	{
		// The performance processor is consulted only when no config entry exists, so a stored but
		// finished config processor decides the result.
		ProbeProcessor processor = configProcessors.get(config.getFileName());
		if (processor == null)
		{
			processor = performanceProcessors.get(config.getFileName());
		}

		if (processor != null)
		{
			if (processor.isAlive())
				return true;
			else
			{
				if (processor instanceof Probe)
				{
					return ((Probe) processor).isRunning();
				}
			}
		}
		return false;
	}

	/**
	 * Returns the stored processor if its thread is alive or, for a Probe, if isRunning is true;
	 * otherwise it returns null so that startProbe replaces the processor.
	 */
	private ProbeProcessor getActiveProcessor(ProbeConfig config, boolean confProcessor)
	{
		ProbeProcessor processor = null;
		if (confProcessor)
			processor = configProcessors.get(config.getFileName());
		else
			processor = performanceProcessors.get(config.getFileName());

		if (processor != null)
		{
			if (processor.isAlive())
				return processor;
			else
			{
				if (processor instanceof Probe)
				{
					if (((Probe) processor).isRunning())
						return processor;
				}
			}
			processor = null;
		}
		return processor;
	}

	/**
	 * Each probe is started with checkAutoStart set to true, so manual probes are skipped, and a
	 * failure for one probe is logged before the next is tried.
	 */
	public void startAllProbes()
	{
		for (ProbeConfig config : ProbeConfig.getAll())
		{
			try
			{
				startProbe(config, true);
			} catch (ClassNotFoundException ex)
			{
				AppLogger.trace(ex, "Unable to start probe: %s", ex.getMessage());
			} catch (Exception ex1)
			{
				AppLogger.trace(ex1, "Unable to start probe: %s", ex1.getMessage());
			}
		}
	}

	/**
	 * Uses the same key matching as canStartProbe but stops at the first match; a license load
	 * failure gives false.
	 */
	public boolean isLicensedProbeType(String probeType)
	{
		LicenseInfo licenseInfo = null;
		boolean allowedProbe = false;
		try
		{
			licenseInfo = new LicenseInfo();
			licenseInfo.load();
		} catch (Exception ex)
		{
			AppLogger.trace(ex, ErrorCode.PROBE, "");
			return false;
		}
		if (licenseInfo != null)
		{
			for (String str : (Set<String>) (Set) licenseInfo.getKeys())
			{
				if (str.split(" ")[0].equalsIgnoreCase(probeType))
				{
					allowedProbe = true;
					break;
				}
			}
			if (!allowedProbe)
			{
				AppLogger.debug(ErrorCode.PROBE, "ProbeType: [%s] is not supported as valid licensed probe.", probeType);
				return allowedProbe;
			}
		}
		return allowedProbe;
	}
}
