package com.albenex.pss.manager.model;

import com.albenex.pss.manager.db.DatabaseCreatePoolConfig;
import com.albenex.pss.manager.db.DatabaseCreatePoolConfig.PoolProviderType;
import com.albenex.pss.manager.export.FileExportType;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.model.Settings.RtspBlockFillMode;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldPermGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.StringUtil;
import com.google.common.base.Enums;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class InitSettings implements Serializable {

	public static final int DEFAULT_CODEC_WORKER_COUNT;

	private InitSettingsConfig properties = new InitSettingsConfig();

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface DontLog {

	}

	public String getDbPort() {
		return properties.getProperty("database.port", "9432", true);
	}

	public boolean getUseDbPassFile() {
		if(getDbType() == DatabaseType.POSTGRES) {
			return true;
		}
		String connStr = getJdbcConnectionString();
		if(connStr == null) {
			return true;
		}
		return !connStr.toLowerCase().contains("integratedsecurity=true") && !connStr.toLowerCase().contains("password=");
	}

	public String getDbPassFile() {
		return properties.getProperty("database.passFile");
	}

	public boolean getDbUseAppMutex() {
		return properties.getProperty("database.mutex", getGridNodeType() != GridNodeType.ISLAND);
	}

	public int getDbAppMutexTimeoutSeconds() {
		return properties.getIntegerProperty("database.mutex.timeout", getDbType() == DatabaseType.SQLSERVER ? 300 : 20);
	}

	public int getPostgresServerMaxServerConnections() {
		Integer maxConnections = properties.getIntegerProperty("database.server.maxConnections", null);
		if(maxConnections != null) {
			return (int) maxConnections;
		}
		return getDbMaxConnectionPoolConnections() + 10;
	}

	public DatabaseCreatePoolConfig getDbPoolConfig() {
		return new DatabaseCreatePoolConfig(
				getDbConnectionPoolProvider(),
				getDbConnectionPoolProxoolMaxConnections(),
				getDbConnectionPoolProxoolMaxActiveTimeSecs(),
				getDbConnectionPoolHikariMaximumPoolSize(),
				getDbConnectionPoolHikariMinimumIdle(),
				getDbConnectionPoolHikariMaxLifetime(),
				getDbConnectionPoolHikariConnectionTimeout(),
				getDbConnectionPoolHikariIdleTimeout()
		);
	}

	private int getDbMaxConnectionPoolConnections() {
		return switch(getDbConnectionPoolProvider()) {
			case PROXOOL -> getDbConnectionPoolProxoolMaxConnections();
			case HIKARI -> getDbConnectionPoolHikariMaximumPoolSize();
		};
	}

	private PoolProviderType getDbConnectionPoolProvider() {
		PoolProviderType defaultProvider = PoolProviderType.PROXOOL;
		String provider = properties.getProperty("database.connectionPool.provider", defaultProvider.name());
		return Enums.getIfPresent(PoolProviderType.class, provider).or(defaultProvider);
	}

	private int getDbConnectionPoolProxoolMaxActiveTimeSecs() {
		return properties.getIntegerProperty("database.maxActiveTimeSecs", 7200);
	}

	private int getDbConnectionPoolProxoolMaxConnections() {
		Integer maxConnections = properties.getIntegerProperty("database.proxool.maxConnections", null);
		if(maxConnections != null) {
			return (int) maxConnections;
		}
		return getMaxVdsServerThreads() + 60;
	}

	private Integer getDbConnectionPoolHikariMaximumPoolSize() {
		return properties.getIntegerProperty("database.hikari.maximumPoolSize", 20);
	}

	private Integer getDbConnectionPoolHikariMinimumIdle() {
		return properties.getIntegerProperty("database.hikari.minimumIdle", null);
	}

	private Long getDbConnectionPoolHikariMaxLifetime() {
		return properties.getLongProperty("database.hikari.maxLifetime", null);
	}

	private Long getDbConnectionPoolHikariConnectionTimeout() {
		return properties.getLongProperty("database.hikari.connectionTimeout", null);
	}

	private Long getDbConnectionPoolHikariIdleTimeout() {
		return properties.getLongProperty("database.hikari.idleTimeout", null);
	}

	public String getDbListenAddresses() {
		String listenAddresses = properties.getProperty("data.listenAddresses");
		if(listenAddresses == null) {
			if(getGridNodeType() == GridNodeType.CORE) {
				listenAddresses = "*";
			} else {
				listenAddresses = "127.0.0.1";
			}
		}
		return listenAddresses;
	}

	public String getDbAdditionalAcceptAddresses() {
		return properties.getProperty("database.acceptAddresses");
	}

	public boolean getDbSuppressConfigFileUpdates() {
		return properties.getProperty("database.suppressAutoUpdateConfigFiles", false);
	}

	public String getAdoConnectionString() {
		return properties.getProperty("database.adoConnectionString");
	}

	@DontLog
	public String getFfmpegTool() {
		if(Sandbox.isSandboxingEnabled()) {
			return Sandbox.ffMpegPath();
		}
		String path = getProperty("ffmpeg.tool", true);
		return resolveFfmpegTool(path, "/opt/pss/usr/bin/ffmpeg");
	}

	@DontLog
	public String getFfprobeTool() {
		if(Sandbox.isSandboxingEnabled()) {
			return Sandbox.ffProbePath();
		}
		String path = getProperty("ffprobe.tool", true);
		return resolveFfmpegTool(path, "/opt/pss/usr/bin/ffprobe");
	}

	@DontLog
	public String getHeifTool() {
		if(Sandbox.isSandboxingEnabled()) {
			return Sandbox.heifConvertPath();
		}
		String path = getProperty("heifConvert.tool", true);
		return resolveFfmpegTool(path, "/opt/pss/usr/bin/heif-dec");
	}

	public boolean enableHeicLib() {
		return properties.getProperty("heicLib.enabled", false);
	}

	// Prefers an existing absolute configured path, then an existing fallback, then the configured value as given
	private static String resolveFfmpegTool(String configuredPath, String portableServiceFallback) {
		File fallback = new File(portableServiceFallback);
		boolean fallbackExists = fallback.exists();

		if(configuredPath != null && !configuredPath.isEmpty()) {
			File configured = new File(configuredPath);
			if(configured.isAbsolute() && configured.exists()) {
				return configuredPath;
			}
			if(fallbackExists) {
				return fallback.getPath();
			}
		}

		return fallbackExists ? fallback.getPath() : (configuredPath != null ? configuredPath : portableServiceFallback);
	}

	@DontLog
	public String getDvdauthorTool() {
		return getProperty("dvd.author.tool", true);
	}

	@DontLog
	public String getMkisofsCommand() {
		return getProperty("mkisofs.tool", true);
	}

	@DontLog
	public String getMkpss2eepromCommand() {
		return getProperty("mkpss2eeprom.tool", true);
	}

	public HashSet<FieldPermGroup> getEvidentExportIncidentFieldPermGroups(boolean includeAllFields) {
		String groups = properties.getProperty(includeAllFields ? "export.groups.private" : "export.groups.public",
				includeAllFields ? "PUBLIC,ONE,TWO,THREE,FOUR" : "PUBLIC,ONE", true);
		HashSet<FieldPermGroup> result = new HashSet<FieldPermGroup>();
		if(groups == null || groups.equalsIgnoreCase("none")) {
			return result;
		}
		for(String bit : groups.split(",")) {
			if(StringUtil.isEmpty(bit)) {
				continue;
			}
			FieldPermGroup g = Enums.getIfPresent(FieldPermGroup.class, bit.toUpperCase()).orNull();
			if(g != null) {
				result.add(g);
			}
		}
		return result;
	}

	public String getIncidentNoun() {
		return properties.getProperty("incidentNoun", null);
	}

	public String getExportTemplateDirectory() throws FileNotFoundException {
		return properties.getProperty("export.metadata.template.dir", OsUtil.getAppConfigDir().toString());
	}

	public String getXmpExportClipMetadataTemplateFileName() {
		return properties.getProperty("export.metadata.clip.template");
	}

	public String getXmpExportClipNameTemplateFileName() {
		return properties.getProperty("export.metadata.clipname.template");
	}

	public String getExportDescriptionTemplateFileName() {
		return properties.getProperty("export.metadata.defaultDescription.template");
	}

	public String getExportTempDir() {
		return properties.getProperty("export.tempDir");
	}

	public boolean deleteExportTempDirs() {
		return properties.getProperty("export.deleteTempDirs", true);
	}

	public String getDmzExportServerBaseUrl() {
		String url = properties.getProperty("export.dmzServer.url");
		if(StringUtil.isEmpty(url)) {
			return null;
		}
		if(url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public boolean isReplicatingDmzServer() {
		return properties.getPropertyWithFallbackKey("dmzServer.isReplicatingServer", "dmzSlave.isReplicatingSlave", false);
	}

	public String getDmzReplicationCoreUrl() {
		return properties.getStringPropertyWithFallbackKey("dmzServer.coreUrl", "dmzSlave.masterUrl");
	}

	public String getDmzReplicationCoreApiKey() {
		return properties.getStringPropertyWithFallbackKey("dmzServer.coreApiKey", "dmzSlave.masterApiKey");
	}

	public String getDmzReplicationCoreApiSecret() {
		return properties.getStringPropertyWithFallbackKey("dmzServer.coreApiSecret", "dmzSlave.masterApiSecret");
	}

	public boolean shouldCheckFilesystemSpaceAvailable() {
		return properties.getProperty("storage.checkSpace", true);
	}

	public String getPss3FirmwareImage() {
		return getProperty("pss3.firmware.image", true);
	}

	public String getPss4FirmwareImage() {
		return getProperty("pss4.firmware.image", true);
	}

	public String getPss14_6_7FirmwareImage() {
		return getProperty("v14.6.7.pss4.firmware.image", true);
	}

	public String getDockControllerDtFirmwareImage() {
		return getProperty("icb.firmware.dt.image", true);
	}

	public String getSmartDockFirmwareImage() {
		return getProperty("pss.dock.firmware.image", true);
	}

	public String getDockControllerFexToDtFirmwareImage() {
		return getProperty("icb.firmware.fex-to-dt.image", true);
	}

	public int getCodecServerCount() {
		String defStr = "" + DEFAULT_CODEC_WORKER_COUNT;
		if(getGridNodeType() == GridNodeType.WORKER && !getLegacyGridWorkerIsMediaServer()) {
			defStr = "0";
		}
		String count = properties.getPropertyWithFallbackKey("codec.workers", "codec.slaves", defStr, true);
		return Integer.parseInt(count);
	}

	public int getMediaRequestSlugMs() {
		String qualityStr = properties.getProperty("codec.request.slug", "0", true);
		return Integer.parseInt(qualityStr);
	}

	public String getCodecOverrides() {
		return properties.getProperty("codec.overrides");
	}

	public int getMediaRequestH264PassthroughFlags() {
		return properties.getIntegerProperty("codec.h264passthrough", 1);
	}

	public boolean enableRedactionFilter() {
		return properties.getProperty("codec.redaction.enable", true);
	}

	public int getExportRunnerCount() {
		return properties.getIntegerProperty("export.runners",
				getGridNodeType() == GridNodeType.WORKER ? 0 : 1);
	}

	public int getLegacyExportRunnerCount() {
		return properties.getIntegerProperty("export.runners", 0);
	}

	public boolean getRunExportsOnCoreWhenWorkersAvailable() {
		return properties.getBooleanPropertyWithFallbackKeys(new String[] { "export.useCoreWhenWorkersAvailable",
				"export.useMasterWhenWorkersAvailable", "export.useMasterWhenSlavesAvailable" }, false);
	}

	@DontLog
	public boolean getWatermarkEvidenceExports(boolean defValue) {
		return properties.getProperty("export.watermark.evidence", defValue);
	}

	@DontLog
	public boolean getWatermarkXmpExports(boolean defValue) {
		return properties.getProperty("export.watermark.xmp", defValue);
	}

	public int getExportStillDurationMs() {
		return properties.getIntegerProperty("export.still.duration", 5000);
	}

	public boolean isExportProfileTypeVisible(ExportProfileType ept) {
		return properties.getProperty("export.profile." + ept, true);
	}

	public List<String> getExportTitlePageFieldNames() {
		List<String> fieldNames = new ArrayList<>();
		for(String name : properties.getProperty("export.titlePage.fields", "").split(",")) {
			fieldNames.add(name.trim());
		}
		return fieldNames;
	}

	public String getExportMp4FileName() {
		return properties.getProperty("export.mp4.fileName", "export-{export-signature}.{extension}");
	}

	public String getExportDvdFileName() {
		return properties.getProperty("export.dvd.fileName", "export-{export-signature}.{extension}");
	}

	public String getExportEvidenceFileName() {
		return properties.getProperty("export.evidence.fileName", "export-{export-signature}.{extension}");
	}

	public String getMaxFfmpegThreads() {
		return properties.getProperty("export.encoder.threads", "auto");
	}

	public FileExportType getExportOriginalType() {
		String typeStr = properties.getProperty("export.original.fileType");
		FileExportType et = typeStr == null ? null : Enums.getIfPresent(FileExportType.class, typeStr.toUpperCase()).orNull();
		if(et == null) {
			et = FileExportType.MP4;
		}
		return et;
	}

	public boolean getExportReuseNonFilespaceDirOnRetry() {
		return properties.getProperty("export.reuseNonFilespaceDirectoryOnRetry", true);
	}

	public boolean getSkipFileSpaceStorageCheck() {
		return properties.getProperty("storage.skipFileSpaceStorageCheck", false);
	}

	public int getS3clientSelectors() {
		return properties.getIntegerProperty("storage.s3.client.selectors", 1);
	}

	public int getS3clientIdleTimeout() {
		return properties.getIntegerProperty("storage.s3.client.idleTimeout", 15000);
	}

	public int getS3clientMaxConnectionsPerDestination() {
		return properties.getIntegerProperty("storage.s3.client.maxConnections", 100);
	}

	public int getS3clientMaxRequestsQueuedPerDestination() {
		return properties.getIntegerProperty("storage.s3.client.maxQueue", 2048);
	}

	public int getFilespaceEvacRetryTimeSecs() {
		return properties.getIntegerProperty("filespace.evac.retryTime", 120);
	}

	public String getWebServerFileRoot() {
		return getProperty("web.fileRoot", true);
	}

	public boolean getVerboseWebApiLogging() {
		String str = properties.getProperty("web.api.verbose", "false", true);
		return Boolean.parseBoolean(str);
	}

	public int getVdsMaxSelectors() {
		return properties.getIntegerProperty("web.connections.maxselectors", 2);
	}

	public int getVdsMaxAcceptors() {
		return properties.getIntegerProperty("web.connections.maxacceptors", 1);
	}

	public String getWebserverListenHost() {
		return properties.getProperty("web.listen.host", null, true);
	}

	public int getWebserverListenPort(int configuredPort) {
		return properties.getIntegerProperty("web.listen.port." + configuredPort, properties.getIntegerProperty("web.listen.port", 0));
	}

	public int getDefaultDeviceWebserverPort() {
		return properties.getIntegerProperty("device.listen.host", 9081);
	}

	public boolean getWebserverIsExternalAgentServer() {
		boolean def = getGridNodeType() == GridNodeType.CORE || getGridNodeType() == GridNodeType.ISLAND;
		return properties.getProperty("web.isExternalAgentServer", def);
	}

	public int getMaxVdsServerThreads() {
		return properties.getIntegerProperty("web.server.maxthreads", 200);
	}

	public long getMaxAttachmentSize() {
		return properties.getLongProperty("attachments.maxSize", 1024 * 1024 * 1024 * 3l);
	}

	public Integer getWebserverSessionTimeout() {
		int sessionTimeout = properties.getIntegerProperty("web.session.timeout", 5 * 60);
		return Math.max(sessionTimeout, 70);
	}

	public boolean getWebserverAbsoluteRedirect() {
		return properties.getProperty("web.absoluteRedirect", false);
	}

	public int getWebserverAjaxTimeout() {
		return properties.getIntegerProperty("web.ajax.timeout", 20 * 1000);
	}

	public boolean getWebProxyUseCvmAppStatic() {
		return properties.getProperty("web.proxy.useCvmAppStatic", true);
	}

	public String getTrustedWebProxies() {
		return properties.getProperty("web.trustedProxies", "127.0.0.1", false);
	}

	public int getWebserverSocketIdleTimeout() {
		return properties.getIntegerProperty("web.idle.timeout", 60000);
	}

	public int getWebserverSendBufferSize() {
		return properties.getIntegerProperty("web.tx.buffer", 0);
	}

	public int getWebserverReceiveBufferSize() {
		return properties.getIntegerProperty("web.rx.buffer", 0);
	}

	public String getHostHeaderAddress() {
		return properties.getProperty("web.host.header.address", null, true);
	}

	public int getHostHeaderPort() {
		return properties.getIntegerProperty("web.host.header.port", 0);
	}

	public boolean getMediaServerCaching() {
		return properties.getProperty("media.server.caching", true);
	}

	public int getHttMaxSessionTimeoutSecs() {
		return properties.getIntegerProperty("http.max.session.timeoutSecs", -1);
	}

	public String getPassthroughLoginMatcher() {
		return properties.getProperty("login.passthrough.matcher", "[^\\\\]*\\\\(.*)", true);
	}

	public String getPassthroughLoginUsername() {
		return properties.getProperty("login.passthrough.username", "$1", true);
	}

	public String getBrowserWhitelist() {
		return properties.getProperty("web.browserWhitelist", null);
	}

	public int getSpnegoDumpLevel() {
		return properties.getIntegerProperty("login.passthrough.dump", 0);
	}

	public int getAuthProcessReadTimeoutSecs() {
		return properties.getIntegerPropertyWithFallbackKey("login.slaveTimeoutSecs", "login.processTimeoutSecs", 10);
	}

	public int getDefaultRtspServerPort() {
		return Integer.parseInt(getProperty("rtsp.server.port", true));
	}

	public boolean getEnableRtspVideoEndpoints() {
		return properties.getProperty("rtsp.server.videos", false);
	}

	public Integer getRtspPlaySpeedOverride() {
		return properties.getIntegerProperty("rtsp.speed.override", null);
	}

	public int getMaxRtspOutputs() {
		return properties.getIntegerProperty("rtsp.outputs.max", 256);
	}

	public int getRtspOutputsPerIp() {
		return properties.getIntegerProperty("rtsp.outputsPerIp", 16);
	}

	public String getRtspGroupRegex() {
		return properties.getProperty("rtsp.group.regex", "^\\D*(\\d+)");
	}

	public boolean isVulcanEnabled() {
		return getVulcanServiceEndpoint() != null;
	}

	public String getVulcanServiceEndpoint() {
		return properties.getProperty("vulcan.service.endpoint", null, true);
	}

	public String getVulcanServiceCertPath() {
		return properties.getProperty("vulcan.service.certPath", null, true);
	}

	public String getVulcanServiceKeyPath() {
		return properties.getProperty("vulcan.service.keyPath", null, true);
	}

	public boolean isAuditLogForceTimeout() {
		return properties.getProperty("test.audit.force.timeout", false);
	}

	public Map<String, String> getRtspIpMappings() {
		Map<String, String> mapping = new TreeMap<String, String>();

		for(Entry<String, String> e : (Set<Entry<String, String>>) properties.entrySet()) {
			String key = e.getKey();
			if(!key.startsWith("rtsp.ip.map.")) {
				continue;
			}
			String from = key.substring("rtsp.ip.map.".length());
			String to = e.getValue();
			mapping.put(from, to);
		}

		return mapping;
	}

	public RtspBlockFillMode getRtspBlockFillMode() {
		String modeStr = properties.getProperty("rtsp.block.fill.mode");
		RtspBlockFillMode mode = modeStr == null ? null : Enums.getIfPresent(RtspBlockFillMode.class, modeStr.toUpperCase()).orNull();
		if(mode == null) {
			mode = RtspBlockFillMode.FILL;
		}
		return mode;
	}

}
