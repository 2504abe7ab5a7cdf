package com.albenex.pss.manager.model;

import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.device.RfidReaderController;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.DeferredLog;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.SubnetMatcher;
import com.albenex.pss.util.mp4.Mp4ParseUtil;
import com.google.common.base.Enums;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class InitSettings implements Serializable {
	private static final DeferredLog LOG = DeferredLog.makeLog();
	public static final int DEFAULT_PROP_RFID_MODE = RfidMode.DEFAULT_MODE.value;

	private InitSettingsConfig properties = new InitSettingsConfig();

	// Marks getters whose values are not to be logged
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface DontLog {}

	public Settings.RtspChannelAssignmentMode getRtspChannelAssignmentMode() {
		String modeStr = properties.getProperty("rtsp.channel.assign.mode");
		Settings.RtspChannelAssignmentMode mode =
		    modeStr == null ? null : Enums.getIfPresent(Settings.RtspChannelAssignmentMode.class, modeStr.toUpperCase()).orNull();
		if (mode == null) {
			mode = Settings.RtspChannelAssignmentMode.VISIBLE_DEVICE;
		}
		return mode;
	}

	public Settings.RtspBlockExpansionMode getRtspBlockExpansionMode() {
		String modeStr = properties.getProperty("rtsp.block.expansion.mode");
		Settings.RtspBlockExpansionMode mode =
		    modeStr == null ? null : Enums.getIfPresent(Settings.RtspBlockExpansionMode.class, modeStr.toUpperCase()).orNull();
		if (mode == null) {
			mode = Settings.RtspBlockExpansionMode.AS_NEEDED;
		}
		return mode;
	}

	public int getRtspMaxBlockLimit() {
		return properties.getIntegerProperty("rtsp.max.block.limit", 0);
	}

	/**
	 * @return
	 *     Number of days to wait before automatically deassigning a released channel. Default is 30 days.
	 */
	public int getRtspDelayedDeassignLimitDays() {
		return properties.getIntegerProperty("rtsp.delayed.deassign.limit.days", 30);
	}

	public boolean getRtspClientUseInterleave() {
		return properties.getProperty("rtsp.client.interleave", false);
	}

	public String getGridMediaUrl() {
		return properties.getProperty("grid.mediaUrl", "");
	}

	public String getDefaultCoreMediaUrl() {
		return properties.getProperty("grid.mediaUrl", "/media/");
	}

	public GridNodeType getGridNodeType() {
		String gridProperty = properties.getProperty("grid.nodeType", GridNodeType.ISLAND.name());
		if (StringUtil.areEqual(gridProperty, "SLAVE"))
			return GridNodeType.WORKER;
		else if (StringUtil.areEqual(gridProperty, "CORE") || StringUtil.areEqual(gridProperty, "MASTER"))
			return GridNodeType.CORE;
		else
			return Enums.getIfPresent(GridNodeType.class, gridProperty).or(GridNodeType.ISLAND);
	}

	@DontLog
	public int getQuickGridWorkerCount() {
		return properties.getIntegerProperty("quickGrid.workerCount", 0);
	}

	@DontLog
	public boolean getQuickGridEchoLogs() {
		return properties.getProperty("quickGrid.echoLogs", false);
	}

	public int getGridCoreThreadPoolSize() {
		return properties.getIntegerPropertyWithFallbackKey("grid.core.threadpool", "grid.master.threadpool", 8);
	}

	public int getGridCoreMaxSelectors() {
		return properties.getIntegerPropertyWithFallbackKey("grid.core.maxselectors", "grid.master.maxselectors", 1);
	}

	public int getGridWebSocketIdleTimeout() {
		return properties.getIntegerProperty("grid.websocket.idletimeout", 15000);
	}

	public String getGridCoreListenHost() {
		return properties.getPropertyWithFallbackKey("grid.core.listenhost", "grid.master.listenhost", null, false);
	}

	public int getGridWebsocketPort() {
		return properties.getIntegerProperty("grid.websocket.port", 9532);
	}

	public boolean getUseGridFs(boolean defValue) {
		return properties.getProperty("grid.useGridFs", defValue);
	}

	@DontLog
	public String getGridWebsocketPassword() {
		return properties.getProperty("grid.websocket.password", "<GRID_WEBSOCKET_PASSWORD>");
	}

	@DontLog
	public String getGridWebsocketPasswordRaw() {
		return properties.getProperty("grid.websocket.password");
	}

	public long getGridFailoverStandbyReconnectTimeSecs() {
		return properties.getLongProperty("grid.failover.standby.reconnect.time", 60L);
	}

	public long getGridFailoverSecondaryWaitTimeSecs() {
		return properties.getLongProperty("grid.failover.secondary.wait.time", 60L);
	}

	public Long getGridWorkerId() {
		return properties.getLongProperty("grid.worker.id", null);
	}

	public String getLegacyGridWorkerMachineName() {
		return properties.getPropertyWithFallbackKey("grid.worker.name", "grid.slave.name", OsUtil.getMachineName(), true);
	}

	public String getGridWorkerConnectAddress() {
		return properties.getPropertyWithFallbackKeys(
		    new String[] { "grid.worker.coreHost", "grid.worker.masterHost", "grid.slave.masterHost" }, null, false);
	}

	public boolean getLegacyGridWorkerIsMediaServer() {
		return properties.getPropertyWithFallbackKey("grid.worker.isMediaServer", "grid.slave.isMediaServer", false);
	}

	public String getLegacyGridWorkerBaseMediaUri() {
		return properties.getPropertyWithFallbackKey("grid.worker.baseMediaUrl", "grid.slave.baseMediaUrl", null, false);
	}

	public boolean getLegacyGridWorkerIsDownloadServer() {
		return properties.getPropertyWithFallbackKey("grid.worker.isDownloadServer", "grid.slave.isDownloadServer", false);
	}

	public String getLegacyGridWorkerBaseDownloadUri() {
		return properties.getPropertyWithFallbackKey("grid.worker.baseDownloadUrl", "grid.slave.baseDownloadUrl", null, false);
	}

	public boolean getSkipAudioQualityCheck() {
		return properties.getProperty("download.skipAudioQualityCheck", true);
	}

	public String getDownloadOriginalsPath() {
		return properties.getProperty("download.originalsPath", null);
	}

	public String getGridWebUri() {
		return properties.getProperty("grid.web.url");
	}

	public boolean isGridSkipVersionCheck() {
		return properties.getProperty("grid.skipVersionCheck", false);
	}

	public int getDownloadAutoRetryTimeSecs() {
		return properties.getIntegerProperty("devAgent.autoRetryDownloadTimeSecs", 600);
	}

	public boolean dockControllerEnableSSH() {
		return properties.getProperty("dc.ssh.enable", false);
	}

	public boolean dockControllerAllowDeviceForwarding() {
		return properties.getProperty("dc.deviceForwarding.allow", false);
	}

	public boolean liveStatsEnabled() {
		return properties.getProperty("livestats.enabled", true);
	}

	public int liveStatsInterval() {
		int interval = properties.getIntegerProperty("livestats.interval", 15000);
		return Math.max(interval, 5000);
	}

	public Integer getUpgradeExpiryTimeMins() {
		return properties.getIntegerProperty("upgrade.maxExpiryTimeMins", 25);
	}

	public Integer getUpgradePermitExpiryTimeMins() {
		return properties.getIntegerProperty("upgrade.maxPermitExpiryTimeMins", 50);
	}

	public Integer getMaxSimultaneousUpgrades() {
		int maxSimultaneousUpgrades = properties.getIntegerProperty("upgrade.maxSimultaneousUpgrades", 14);
		int simultaneousUpgradeCap = getMaxVdsServerThreads() / 2;
		return Math.max(Math.min(maxSimultaneousUpgrades, simultaneousUpgradeCap), 1);
	}

	public int getMaxUpgradesPerLocation() {
		int maxUpgradesPerLocation = properties.getIntegerProperty("upgrade.maxUpgradesPerLocation", 5);
		return Math.max(maxUpgradesPerLocation, 1);
	}

	public Integer getMaxSimultaneousDcUpgrades() {
		int maxSimultaneousDcUpgrades = properties.getIntegerProperty("upgrade.dc.maxSimultaneousUpgrades", 5);
		return Math.max(maxSimultaneousDcUpgrades, 1);
	}

	public Integer getMaxSimultaneousEcUpgrades() {
		int maxSimultaneousEcUpgrades = properties.getIntegerProperty("upgrade.ec.maxSimultaneousUpgrades", 5);
		return Math.max(maxSimultaneousEcUpgrades, 1);
	}

	public long getBandwidthPerUpgrade() {
		return properties.getLongProperty("upgrade.bandwidthPerUpgradeBps", 2_000_000L);
	}

	public boolean isRfidModeSet() {
		return StringUtil.isNotEmpty(properties.getProperty("rfid.mode"));
	}

	public int getRfidMode() {
		return properties.getIntegerProperty("rfid.mode", DEFAULT_PROP_RFID_MODE);
	}

	public String getRfidKey() {
		return properties.getProperty("rfid.key", "");
	}

	public String getRfidLowFrequencyMask() {
		return RfidReaderController.sanitizeTagTypeMaskForVmex(properties.getProperty("rfid.lfmask"));
	}

	public String getRfidHighFrequencyMask() {
		return RfidReaderController.sanitizeTagTypeMaskForVmex(properties.getProperty("rfid.hfmask"));
	}

	public int getRfidDumpLevel() {
		return properties.getIntegerProperty("rfid.dump", 0);
	}

	public RfidReaderConfigAdto getLegacyRfidConfig() {
		RfidReaderConfigAdto rfidConfig = new RfidReaderConfigAdto();
		rfidConfig.dumpLevel = getRfidDumpLevel();
		rfidConfig.mode = getRfidMode();
		rfidConfig.key = getRfidKey();
		rfidConfig.lowFrequencyMask = getRfidLowFrequencyMask();
		rfidConfig.highFrequencyMask = getRfidHighFrequencyMask();
		return rfidConfig;
	}

	public long getRfidPostProcessScriptMaxRuntimeMs() {
		return properties.getLongProperty("rfid.postprocess.script.max.runtime.ms", 5_000L);
	}

	public boolean getAllowAutoDowngrade() {
		return properties.getProperty("upgrade.autoDowngradeAllowed", false);
	}

	public Integer getInCarSearchDays() {
		return properties.getIntegerProperty("inCar.searchDays", 1);
	}

	public Integer getBulkFetchLimitSecs() {
		return properties.getIntegerProperty("videos.fetchLimitSecs", 3600);
	}

	public String getReportsDateTimeFormat() {
		return properties.getProperty("reports.csv.dateTimeFormat", "yyyy-MM-dd HH:mm:ss");
	}

	public String getReportsDateFormat() {
		return properties.getProperty("reports.csv.dateFormat", "yyyy-MM-dd");
	}

	public boolean getReportsUseUtc() {
		return properties.getProperty("reports.csv.useUtc", false);
	}

	public boolean getReportsUseUtf8Bom() {
		return properties.getProperty("reports.csv.useUtf8Bom", true);
	}

	public int getMediaReportBatchSize() {
		return Math.min(1000, Math.max(250, properties.getIntegerProperty("media.report.batchSize", 1000)));
	}

	// Initialise the enabled PssOptionalFeatures from the settings.
	private void initOptionalFeatures() {
		Set<PssOptionalFeature> enabled =
		    Arrays.stream(PssOptionalFeature.values()).filter(feature -> featureEnabled(feature)).collect(Collectors.toSet());

		PssOptionalFeature.initEnabledFeatures(enabled);
	}

	private boolean featureEnabled(PssOptionalFeature feature) {
		for (String name : feature.getFeatureNames()) {
			String enabled = properties.getProperty("feature." + name);
			if (enabled == null)
				enabled = properties.getProperty("license." + name);
			if (enabled != null)
				return Boolean.parseBoolean(enabled);
		}

		switch (feature) {
			case BACKUP_ASSIGNMENT_SERVER:
				return false;
			default:
				return true;
		}
	}

	public boolean enableOnvifPssAuthByDefault() {
		return properties.getProperty("license.onvifpssauth", properties.getProperty("feature.onvifpssauth", false));
	}

	public int getAuthHashingCostParam() {
		return properties.getIntegerProperty("auth.hashing.costParam", (int) Math.pow(2, 12));
	}

	public boolean getVideoShowOldImportWarning() {
		return properties.getProperty("videos.oldImportWarning", false);
	}

	private BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType getBurninVisibilityPolicyType() {
		final int showBurninSettingId = properties.getIntegerProperty("videos.showBurnin",
		    BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.IF_REQUESTED.ordinal());
		if (showBurninSettingId >= 0
		    && showBurninSettingId < BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.values().length)
			return BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.values()[showBurninSettingId];
		else
			return BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.IF_REQUESTED;
	}

	private boolean isShowBurninMetadata() {
		return properties.getProperty("show.burnin.metadata", true);
	}

	public BurninDefaultVisibilityPolicy getBurninVisibilityPolicy() {
		return new BurninDefaultVisibilityPolicy(getBurninVisibilityPolicyType(), isShowBurninMetadata());
	}

	public Map<String, String> getPlayerKeyBindsHashMap() {
		String keyBindList = properties.getProperty("player.keyBinds", "32=play_pause,179=play_pause,178=pause,80=pause,82=play,77=mute,173=mute,"
		    + "39=step_fwd,37=step_back,88=jump+5,90=jump-5,176=jump+5,177=jump-5,86=jump+60,67=jump-60,"
		    + "70=fullscreen,84=theatre,83=screenshot,68=date_time_overlay,48=percent-0,49=percent-10,50=percent-20,51=percent-30,"
		    + "52=percent-40,53=percent-50,54=percent-60,55=percent-70,56=percent-80,57=percent-90,65=cycle_annotation,"
		    + "74=prev_annotation,75=next_annotation,69=edit_annotation,219=book_prev,221=book_next,188=playback_speed_back,"
		    + "190=playback_speed_fwd,s188=playback_speed_back,s190=playback_speed_fwd");

		String[] keyBinds = keyBindList.replace(" ", "").split(",");
		HashMap<String, String> keyBindsMap = new HashMap<>();
		for (String keyBind : keyBinds) {
			String[] keyBindParts = keyBind.split("=");
			if (keyBindParts.length == 2) {
				String key = keyBindParts[0];
				String value = keyBindParts[1];
				if (StringUtil.isNotEmpty(value))
					keyBindsMap.put(key, value);
			}
		}
		return keyBindsMap;
	}

	public Set<String> getPlayerKeyBindsAlwaysPropagateSet() {
		String alwaysPropagateKeys = properties.getProperty("player.keyBinds.alwaysPropagate", "");
		String[] keys = alwaysPropagateKeys.replace(" ", "").split(",");
		return Arrays.stream(keys).collect(Collectors.toSet());
	}

	public SubnetPlayQualityMatcher getSubnetPlayQualityMatcher() {
		String subnetQList = properties.getProperty("player.subnetPlayQuality", "");
		String[] subnetQs = subnetQList.replace(" ", "").split(",");
		PlayQuality[] qualityVals = PlayQuality.values();
		List<SubnetPlayQuality> subnetQualityList = new ArrayList<>();

		for (String subnetQ : subnetQs) {
			if (StringUtil.isEmpty(subnetQ))
				continue;

			String[] subnetQParts = subnetQ.split("=");
			boolean validSubnetQuality = false;

			if (subnetQParts.length == 2) {
				try {
					int quality = Integer.parseInt(subnetQParts[1]);

					if (quality > 0) {
						String subnet = subnetQParts[0];
						SubnetMatcher subnetMatcher = SubnetMatcher.forSubnets(subnet);
						subnetQualityList.add(new SubnetPlayQuality(subnetMatcher, qualityVals[quality]));
						validSubnetQuality = true;
					}
				}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				}
			}

			if (!validSubnetQuality) {
				LOG.warn("Subnet quality could not be parsed: %s", subnetQ);
			}
		}

		return new SubnetPlayQualityMatcher(subnetQualityList);
	}

	public String getDeviceResetKeyFile() {
		return getProperty("keys.device.reset", true);
	}

	public String getDeviceDemoKeyFile() {
		return getProperty("keys.device.demo", true);
	}

	public String getEcBootstrapPrivateKeyFile() {
		return getProperty("keys.ec.bootstrap", true);
	}

	public String getEcSupportPublicKeyFile() {
		return getProperty("keys.ec.support", true);
	}

	public boolean getEcDeleteSupportKey() {
		return properties.getProperty("keys.ec.support.delete", false);
	}

	public String getEcScriptsStaticIpFile() {
		return getProperty("ec.scripts.static.ip", true);
	}

	public String getEcScriptsWifiFile() {
		return getProperty("ec.scripts.wifi", true);
	}

	public boolean getMockPlatform() {
		return properties.getProperty("mockPlatform", false);
	}

	public int getHttpHeaderSize() {
		return properties.getIntegerProperty("web.http.headerSize", 32 * 1024);
	}

	public boolean getMockDeviceMovement() {
		return properties.getProperty("mockDeviceMovement", false);
	}

	public String getMockDeviceMovementFilter() {
		return properties.getProperty("mockDeviceMovement.filter", null);
	}

	public String getMockDeviceMovementStreamAvailFilter() {
		return properties.getProperty("mockDeviceMovement.streamAvailFilter", null);
	}

	// Config lookup which uses the platform property as the default value
	private String getProperty(String property, boolean defaultIfEmpty) {
		String platformDefault = OsUtil.getProperty(property);
		assert platformDefault != null;
		return properties.getProperty(property, platformDefault, defaultIfEmpty);
	}

	private static void preloadClasses() {
		Mp4ParseUtil.setupAndCheckAssertions();
		doPreloadClasses();
	}

	private static void doPreloadClasses() {
		// Load the MP4 import classes early.
		new FileTypeBox();
		new MovieHeaderBox();
		new MovieBox();
	}

	File findPropsFile() {
		preloadClasses();

		int attempt = 1;

		while (true) {
			try {
				return OsUtil.getAppConfigFile();
			}
			catch (FileNotFoundException e) {
				// If the config folder is redirected but cannot be accessed (yet), retry
				// for up to 10 seconds.
				boolean retry = false;
				try {
					if (OsUtil.getConfigRedirectPath() != null && attempt < 20) {
						retry = true;
					}
				}
				catch (FileNotFoundException e1) {
				}
				if (!retry) {
					throw new Error(e.getMessage(), e);
				}
			}

			LOG.info("Cannot access redirected config folder... retry in 500ms");
			attempt++;
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e1) {
				throw new Error("Thread interrupted while waiting for config dir", e1);
			}
		}
	}

	private File findLocalPropsFile() {
		try {
			return new File(OsUtil.getNonRedirectedAppConfigDir(), "local-settings.txt");
		}
		catch (Throwable t) { return null; }
	}

	File getPropsFile() throws IOException {
		return OsUtil.getAppConfigFile();
	}

	@DontLog
	public String getPropsFileText() throws IOException {
		return IoUtil.readUtf8File(findPropsFile());
	}

	public void writeNewPropsFile(String newFileText) throws IOException {
		String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss").format(new Date());
		File propsFile = findPropsFile();
		File backupFile = new File(propsFile.getParent(), propsFile.getName() + timestamp + ".bak");
		IoUtil.writeUtf8File(backupFile, getPropsFileText());
		IoUtil.writeUtf8File(propsFile, newFileText);
	}

	final void initProperties() {
		TypedProperties props = new TypedProperties();
		initSettingsFromFile(properties);
		initPropertiesFromHook(props);
		initPropertiesFromLocalSettingsFile(props);
		properties.addProperties(props);
		loadSettingsFromCommandLine();
		logProperties();
	}
}
