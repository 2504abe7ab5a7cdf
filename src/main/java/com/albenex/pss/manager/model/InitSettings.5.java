package com.albenex.pss.manager.model;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.logic.notification.NotificationReceiver;
import com.albenex.pss.manager.util.DirPermissionCheckPolicy;
import com.albenex.pss.manager.util.OsToLog;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.manager.webserver.api.live.LiveViewAvSettings;
import com.albenex.pss.util.DeferredLog;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.LineCollector;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class InitSettings implements Serializable {
	private static final DeferredLog LOG = DeferredLog.makeLog();

	private boolean saveOnEdit;
	private static boolean propertiesLogged = false;
	// actual settings
	private InitSettingsConfig properties = new InitSettingsConfig();

	/** Marks methods to exclude from logProperties() */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface DontLog {}


	public enum ChargeEntryTimeKind {
		STANDBY,
		RECORD,
		SHUTDOWN;
		
		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}

 	private void logProperties() {
		if (propertiesLogged) return;
		Method initSettingsMethods[] = InitSettings.class.getDeclaredMethods();
		TreeMap<String,String> initSettingResults = new TreeMap<String,String>();

		for (Method m : initSettingsMethods) {
			// only non-static methods that return a value and take no arguments
			if (m.getReturnType() != void.class && m.getParameterCount() == 0 && 
					m.getAnnotation(DontLog.class) == null && !Modifier.isStatic(m.getModifiers())) {
				try {
					Object output = m.invoke(this, (Object[]) null);
					initSettingResults.put(m.getName(), (output == null ? "" : output.toString()));
				}
				catch (IllegalAccessException e) {
				}
				catch (IllegalArgumentException e) {
				}
				catch (InvocationTargetException e) {
				}
			}
		}
		LOG.info("Dumping initSettings method invocations...");

		for (Map.Entry<String,String> entry : initSettingResults.entrySet()) {
			LOG.info(entry.getKey() + " = " + entry.getValue());
		}

		propertiesLogged = true;
	}
	
	
	private void initSettingsFromFile(InitSettingsConfig props) {
		props.init();
		
		File propsFile = findPropsFile();
		if (propsFile.exists()) {
			LOG.info("Loading properties file from %s", propsFile.getPath());
			
			try {
				props.load(propsFile);
			} catch (IOException e) {
				LOG.error(e, "Error loading properties");
			}		
		}
		else {
			LOG.info("No properties file at %s", propsFile.getPath());
		}

	}

	
	/**
	 * Creates the properties file from the current properties, if none exists.
	 */
	public void createConfigFileIfDoesNotExist() {
		File propsFile = findPropsFile();
		if (propsFile.exists()) {
			return;
		}

		LOG.info("Creating properties file at %s", propsFile.getPath());
		
		try {
			saveProperties();
		}
		catch (Exception e) {
			LOG.error(e, "Error creating properties file");
		}		
	}
	
	
	private void initPropertiesFromHook(TypedProperties props) {
		final StringBuilder propLines = new StringBuilder();
		ProcessUtils.FilterFactory propParserFactory[] = new ProcessUtils.FilterFactory[] {
				new ProcessUtils.FilterFactory() {
					@Override
					public FilterOutputStream createFilter(OutputStream os) {
						return new LineCollector(os, propLines);
					}
				}
		};
		ProcessUtils.FilterFactory writeToLogFactory[] = new ProcessUtils.FilterFactory[] {new OsToLog.OsToLogFilterFactory()};
		if (!OsUtil.runHookScript(OsUtil.Hook.INIT_SETTINGS, null, propParserFactory, writeToLogFactory)) {
			throw new Error("InitSettings hook script failed");
		}
		
		try (Reader r = new StringReader(propLines.toString())) {
			props.load(r);
		}
		catch (IOException e) {
			LOG.error(e, "Error parsing properties from hook script");
		}
	}
	
	
	private void initPropertiesFromLocalSettingsFile(TypedProperties props) {
		File propsFile = findLocalPropsFile();
		if (propsFile != null) {
			if (propsFile.exists()) {
				LOG.info("Loading local properties file from %s", propsFile.getPath());
				try (FileInputStream fis = new FileInputStream(propsFile)) {
					props.load(fis);
				} catch (IOException e) {
					LOG.error(e, "Error loading local properties");
				}
			}
		}
	}
	
	
	/**
	 * Saves the properties if saveOnEdit is set.
	 * @throws IOException
	 */
	private void propertiesUpdated() throws IOException {
		LOG.info("Properties updated - saving file.");
		if (this.saveOnEdit) {
			saveProperties();
		}
	}
	
	
	private void saveProperties() throws FileNotFoundException, IOException {
		File propsFile = getPropsFile();
		if (!propsFile.exists()) {
			propsFile.getParentFile().mkdirs();
		}
		FileOutputStream fout = new FileOutputStream(propsFile);
		try {
			properties.store(fout, Brand.getManagerName() + " Properties File");
		}
		finally {
			IoUtil.close(fout);
		}
	}


	public Map<String,String> getVideoFileOperatorOverrides() {
		String s = properties.getProperty("hack.videos.operator");
		if (StringUtil.isEmpty(s)) {
			return Collections.emptyMap();
		}
		
		Map<String,String> overrides = new HashMap<String, String>();
		for (String entry : s.split(",")) {
			String bits[] = entry.split(":");
			if (bits.length != 2) {
				continue;
			}
			overrides.put(bits[0].trim(), bits[1].trim());
		}
		return overrides;
	}

	
	public List<String> getBlacklistedGridDevices() {
		String s = properties.getProperty("hack.grid.blacklist");
		if (StringUtil.isEmpty(s)) {
			return Collections.emptyList();
		}
		return Arrays.stream(s.split(",")).map(str -> str.trim()).collect(Collectors.toList());
	}


	private int getLiveViewVideoWindowSize() {		
		return properties.getIntegerProperty("live.video.windowSize", 5);
	}

	private int getLiveViewAudioWindowSize() {
		return properties.getIntegerProperty("live.audio.windowSize", 200);
	}

	private int getLiveViewAudioLowerThreshold() {
		return properties.getIntegerProperty("live.audio.lowerThreshold", getLiveViewAudioWindowSize() / 2);
	}

	public LiveViewAvSettings getLiveViewAvSettings() {
		return new LiveViewAvSettings(getLiveViewVideoWindowSize(), getLiveViewAudioWindowSize(), getLiveViewAudioLowerThreshold());
	}

	public int getUpgradeMaxAttempts() {
		return properties.getIntegerProperty("upgrade.maxAttempts", 60);
	}
	
	public int getUpgradeRetryDelaySecs() {
		return properties.getIntegerProperty("upgrade.retryDelaySecs", 5);
	}

	public int getNotificationsWaitTime() {
		return properties.getIntegerProperty("notification.wait.time", 30);
	}
	public boolean getShowMediaSharedNotification() {
		return properties.getProperty("notification.show.mediaShared", true);
	}
	public boolean getShowMediaOwnerChangedNotification() {
		return properties.getProperty("notification.show.mediaOwnerChanged", true);
	}
	public boolean getShowIncidentSharedNotification() {
		return properties.getProperty("notification.show.incidentShared", true);
	}
	public boolean getShowIncidentOwnerChangedNotification() {
		return properties.getProperty("notification.show.incidentOwnerChanged", true);
	}
	public boolean getShowMediaDownloadedNotification() {
		return properties.getProperty("notification.show.mediaDownloaded", true);
	}
	public boolean getShowCompletedExportsNotification() {
		return properties.getProperty("notification.show.completedExports", true);
	}
	public boolean getShowCompletedImportsNotification() {
		return properties.getProperty("notification.show.completedImports", true);
	}
	public boolean getShowLicenceExpirationWarningNotification() {
		return properties.getProperty("notification.show.licenceExpirationWarning", true);
	}
	public boolean getShowAppWarningNotification() {
		return properties.getProperty("notification.show.appWarning", true);
	}
	public boolean getShowRedactionNotification() {
		return properties.getProperty("notification.show.assistedRedaction", true);
	}
	public boolean getShowRecordingReviewNotification() {
		return properties.getProperty("notification.show.recordingReview", true);
	}

	
	public String getEmailUsername() {
		return properties.getProperty("email.username");
	}
	@DontLog
	public String getEmailPassword() {
		return properties.getProperty("email.password");
	}
	public String getEmailFrom() {
		return properties.getProperty("email.from");
	}
	
	public Map<String,String> getMailProperties() {
		Map<String,String> mailProps = new HashMap<String, String>();
		for (String prop : properties.stringPropertyNames()) {
 			if (prop.startsWith("mail.")) {
				mailProps.put(prop, properties.getProperty(prop));
			}
		}
		return mailProps;
	}
	
	
	private Map<String,Boolean> getReportVisibilty() {
		Map<String,Boolean> reportsByVisibility = new HashMap<String, Boolean>();
		String PREFIX = "report.visible.";
		for (String prop : properties.stringPropertyNames()) {
			if (prop.startsWith(PREFIX)) {
				reportsByVisibility.put(prop.substring(PREFIX.length()), Boolean.valueOf(properties.getProperty(prop)));
			}
		}
		return reportsByVisibility;
	}
	
	
	public List<String> getTvmAlertConfig() {
		List<String> configs = new ArrayList<>();
		for (String prop : properties.stringPropertyNames()) {
			if (prop.startsWith("tvm.gpio.")) {
				configs.add(properties.getProperty(prop));
			}
		}
		
		if (properties.getProperty("tvm.gpio.useDefaultRules", true)) {
			configs.add("recording,,,,,Started recording,alert,Stopped recording,Disconnected");
			configs.add("alert,Alert,active,alert,off,Alert activated,alert,Alert deactivated,Alert cleared (disconnected),low");
			configs.add("high-alert,High alert,active,severe,off,High alert activated,severe,High alert deactivated,High alert cleared (disconnected),high");
			configs.add("incident,Incident,active,alert,none,incident started: %s,alert,incident ended,,low");

			if (properties.getProperty("tvm.gpio.showAllSensorsByDefault", true)) {
				configs.add(".*,$,on,,off");
			}
		}
		return configs;
	}
	
	
	public Map<String,String> getBoundaryServiceSettings() {
		String PREFIX = "boundary.service.setting.";
		Map<String,String> boundaryProperties = new HashMap<String, String>();
		for (String prop : properties.stringPropertyNames()) {
 			if (prop.startsWith(PREFIX)) {
 				String key = prop.substring(PREFIX.length());
 				if (!StringUtil.isEmpty(key)) {
 					boundaryProperties.put(key, properties.getProperty(prop));
 				}
			}
		}
		return boundaryProperties;
	}
	
	
	public String getSmsApiKey() {
		return properties.getProperty("sms.api.key");
	}
	
	@DontLog
	public String getSmsApiSecret() {
		return properties.getProperty("sms.api.secret");
	}
	
	public String getSmsFrom() {
		return properties.getProperty("sms.from");
	}
	
	public String getSmsNumberSid() {
		return properties.getProperty("sms.number.sid");
	}
	
	public String getSmsRegex() {
		return properties.getProperty("sms.regex", "^\\+[0-9]{5,15}$");
	}
	
	public Map<String,NotificationReceiver> getHttpNotificationReceivers() {
		HashMap<String, NotificationReceiver> receivers = new HashMap<String, NotificationReceiver>();
		properties.forEach((k,v) -> {
			String key = k.toString().toLowerCase();
			if (key.startsWith("http.")) {
				String parts[] = key.split("\\.");
				if (parts.length == 3) {
					String param = parts[1];
					String name = parts[2];
					NotificationReceiver receiver = receivers.computeIfAbsent(name, n -> new NotificationReceiver(name));
					receiver.setParameter(param, (String) v);
				}
			}
		});
		return receivers;
	}
	
	public boolean getEnableIvrRecorderTimingAnalysis() {
		return properties.getProperty("ivr.timingAnalysis", false);
	}

	
	public int getOnvifPort() {
		return properties.getIntegerProperty("onvif.port", 8101);
	}
	
	public int getMaxFfmpegProcessSize() {
		return properties.getIntegerProperty("ffmpeg.maxSizeMbs", 900);
	}
	
	public String getOnvifPublicIp() {
		return properties.getProperty("onvif.public.ip");
	}
	
	public boolean getOnvifUseAuthPerUserChannel() {
		return properties.getProperty("onvif.auth.perUserChannel", true);
	}
	
	public boolean getOnvifSendInitEventOnStartup() {
		return properties.getProperty("onvif.event.init.startup", true);
	}
	
	public boolean getOnvifSendRecordingAvailableEvents() {
		return properties.getProperty("onvif.event.recording.available", true);
	}
	

	public int getClockOffsetWarningSecs() {
		return properties.getIntegerProperty("clock.offset.warning", 60);
	}

	
	public int getClockSyncFrequencyMins() {
		return properties.getIntegerProperty("clock.sync.delay", 360);
	}
	
	
	public int getClockSiteRestartThreshholdMins() {
		return properties.getIntegerProperty("clock.sync.delay", 5);
	}
	
	
	public int getMothballedDownloadTimeoutSecs() {
		return properties.getIntegerProperty("download.suspendSecs", 15 * 60);
	}


	public long getMothballedDownloadMaxSize() {
		return properties.getLongProperty("download.suspendMaxSize", 2048L * 1024 * 1024);
	}


	public int getMothballedDownloadMaxCount() {
		return properties.getIntegerProperty("download.suspendMaxCount", 50);
	}

	
	public int getDownloadProcessingThreads() {
		return properties.getIntegerProperty("download.downloadProcessingThreads", 3);
	}

	
	public int getDownloadMaxMultiFileAnalyisThreads() {
		return properties.getIntegerProperty("download.maxAnalysisThreads", 4);
	}
	
	
	public boolean getFixDirPermissions() {
		return properties.getProperty("filePermissions.fix", true);
	}
	
	public boolean getUseInteractivePermissionChecks() {
		return properties.getProperty("filePermissions.interactive", false);
	}
	
	public DirPermissionCheckPolicy getDirPermissionCheckPolicy(boolean preserveDbDirPermissions, boolean fixConfirmed) {
		boolean needToCheckDirPermissions = !preserveDbDirPermissions && getFixDirPermissions();
		if (!needToCheckDirPermissions) {
			return DirPermissionCheckPolicy.IGNORE_ALL;
		}
		else {
			if (getUseInteractivePermissionChecks()) {
				return fixConfirmed ? DirPermissionCheckPolicy.SECURE_FIX_ALL : DirPermissionCheckPolicy.SECURE_FIX_MINOR;
			}
			else {
				return DirPermissionCheckPolicy.BEST_EFFORT_FIX_ALL;
			}
		}
	}
	
	public boolean getAllowMultiTierConnections() {
		return properties.getProperty("vds.allowMultiTier", false);
	}
	
	public int getVdsConcurrentImageFetches() {
		return properties.getIntegerProperty("vds.concurrentImageFetches", 5);
	}
	
	public long getVdsImageFetchMinRetryTimeMs() {
		return properties.getIntegerProperty("vds.imageFetchMinRetryMs", 3000);
	}
	
	public long getVdsImageFetchMaxRetryTimeMs() {
		return properties.getIntegerProperty("vds.imageFetchMaxRetryMs", 15 * 60 * 1000);
	}
	
	public long getVdsImageFetchRetryIncrementMs() {
		return properties.getIntegerProperty("vds.imageFetchRetryIncrementMs", 500);
	}

	public boolean getReplicateEstateState() {
		return properties.getProperty("vds.replicateEstateState", true);
	}
	
	/**
	 * Returns number of days to keep aux files, or null if not configured
	 */
	public Integer getDeviceAuxFileKeepForDays() {
		return properties.getIntegerProperty("deletionPolicy.keepAuxFileDays", null);
	}
	
	/**
	 * Returns number of days to keep power files
	 */
	public Integer getDevicePowerFileKeepForDays() {
		return properties.getIntegerProperty("deletionPolicy.keepPowerFileDays", 2 * 365);
	}
	
	public String getAutoDeleteFootageUserPrefix() {
		return properties.getProperty("autoDeleteFootageUserPrefix", "");
	}
	
	public boolean getNeverEndingDownloadMode() {
		return properties.getProperty("download.neverEnding", false);
	}
	
	public Integer getHealthCheckPeriodSecs() {
		return properties.getIntegerProperty("health.check.period.secs", 60 * 60);
	}
	
	public Integer getHealthCheckErrorPeriodSecs() {
		return properties.getIntegerProperty("health.check.error.period.secs", 3 * 60);
	}
	
	public boolean getDeviceLiveRecordBlueScreen() {
		return properties.getProperty("liveRecord.blueScreen", false);
	}
	
	public long getAnalysisMinEmptyInterval() {
		return properties.getLongProperty("analysis.minEmptyInterval", 15L);
	}
	
	
	Integer getTimeByDeviceType(ChargeEntryTimeKind kind, AuditDeviceType deviceType) {
		String prefix = "charge.log." + kind + ".time";
		Integer value = properties.getIntegerProperty(prefix + "." + deviceType.name(), null);
		if (value == null) {
			value = properties.getIntegerProperty(prefix, null);
 		}
		return value;		
	}
	
	public int getChargeLogStandbyTime(AuditDeviceType deviceType) {
		Integer value = getTimeByDeviceType(ChargeEntryTimeKind.STANDBY, deviceType);
		if (value == null) {
			switch (deviceType) {
			case VB_400:
			case VB_400N:
			case V500:
			case V500L:
			case V500W:
				value = (3 * 60 * 60) / 10;
				break;
			default:
				value = (2 * 60 * 60) / 10;
				break;
			}
		}
		return value;
	}

	
	public int getChargeLogRecordTime(AuditDeviceType deviceType) {
		Integer value = getTimeByDeviceType(ChargeEntryTimeKind.RECORD, deviceType);
		if (value == null) {
			switch (deviceType) {
			case VB_400:
			case VB_400N:
			case V500:
			case V500L:
			case V500W:
				value = 360;
				break;
			default:
				value = 240;
				break;
			}
		}
		return value;
	}
	
	
	public int getChargeLogShutdownTime(AuditDeviceType deviceType) {
		Integer value = getTimeByDeviceType(ChargeEntryTimeKind.SHUTDOWN, deviceType);
		if (value == null) {
			switch (deviceType) {
			case VB_400:
			case VB_400N:
			case V500:
			case V500L:
			case V500W:
				value = 45000;
				break;
			default:
				value = 30000;
				break;
			}
		}
		return value;
	}
	
	public String getChargeLogTemperatureFunc() {
		return properties.getProperty("charge.log.temp.func", "0=0.83,25=1,40=1,60=0.95");
	}

	
	public int getChargeLogMinDischargeVoltage() {
		return properties.getIntegerProperty("charge.log.min.discharge", 3900);
	}
	
	
	public int getChargeLogDischargeTime() {
		return properties.getIntegerProperty("charge.log.discharge.time", 1200);
	}

	
	public int getChargeLogKeepForDays() {
		return properties.getIntegerProperty("deletionPolicy.keepChargeLogDays", 90);
	}
	
	
	public int getChargeLogMinDroopVoltage() {
		return properties.getIntegerProperty("charge.log.min.droop", 3900);
	}
	
	
	public int getChargeLogDroopTime() {
		return properties.getIntegerProperty("charge.log.droop.time", 5);
	}
	
	public int getChargeLogMaxCapacityReportTime() {
		return properties.getIntegerProperty("charge.log.max.capacity.report.time", 48 * 60);
	}

	
	public boolean getDeviceLiveRecordUseVideoStreamTimestamps() {
		return properties.getProperty("liveRecord.useVideoStreamTimestamps", true);
	}
	
	public int getFileStorageLevelHysteresis() {
		return properties.getIntegerProperty("file.storage.level.hysteresis", 1);
	}

	public boolean getPlayWholeRecordingFromVideoList() {
		return properties.getProperty("playback.playWholeRecording", false);
	}
	
	public String getAssetImportDefaultDevice() {
		return properties.getProperty("asset.import.default.device", "import");
	}

	public String getAssetImportVttBooleanProperties() {
		return properties.getProperty("asset.import.vtt.bool.properties", "aux,bookmark,crash,siren,mic,brakes,lights");
	}
	
	public boolean getUseWebSocketFeeds() {
		return properties.getProperty("web.api.useWebSocketFeeds", true);
	}
	
	public long getWebSocketFeedMaxBufferHeapSize() {
		return properties.getLongProperty("web.api.websocket.maxBufferHeapSizeMb", 512L);
	}
	
	public boolean getLegacyDownloadOldestFilesFirst() {
		return properties.getProperty("download.oldestFirst", false);
	}
	
	public boolean useMsePlayer() {
		return properties.getProperty("web.api.useMsePlayer", true);
	}
	
	public String getNotificationSystemName() {
		return properties.getProperty("notification.system.name");
	}
	
	public int getDeviceGeoLocationExpiryTimeSecs() {
		return properties.getIntegerProperty("device.geoLocationExpiryTimeSecs", 15*60);
	}
	
	public int getDeviceBusyExpiryTimeSecs() {
		return properties.getIntegerProperty("device.busyNoUpdateExpiry", 20*60);
	}
	
	public String getIvrPlatform(String defaultValue) {
		return properties.getProperty("ivr.platform", defaultValue, false);
	}
}
