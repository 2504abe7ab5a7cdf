package com.albenex.pss.manager.model;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.util.DeferredLog;
import com.albenex.pss.util.StringUtil;
import com.google.common.base.Enums;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

public class InitSettings implements Serializable {
    private static final DeferredLog LOG = DeferredLog.makeLog();
    private static final String DEFAULT_DB_TYPE = DatabaseType.POSTGRES.name();

    public static String getConfigKeyVendor() {
        return Brand.getConfigKeyVendor();
    }

    public static String getConfigKeyVendorOld1() {
        return Brand.getConfigKeyVendorOld1();
    }

    public static String getConfigKeyVendorOld2() {
        return Brand.getConfigKeyVendorOld2();
    }

    public static String getConfigKeyProduct() {
        return OsUtil.APP_NAME == null ? Brand.getConfigKeyProduct() : OsUtil.APP_NAME;
    }

    public static String getConfigKeyProductOld1() {
        return OsUtil.APP_NAME == null ? Brand.getConfigKeyProductOld1() : OsUtil.APP_NAME;
    }

    public static String getConfigKeyProductOld2() {
        return OsUtil.APP_NAME == null ? Brand.getConfigKeyProductOld2() : OsUtil.APP_NAME;
    }

    public static final Long DEFAULT_MAX_FOOTAGE_BYTES = 64_000_000_000L;
    public static final Long DEFAULT_MAX_EXPORTS_BYTES = 7_000_000_000L;
    public static final Long DEFAULT_MAX_REPORT_BYTES = 200_000_000L;
    public static final Long DEFAULT_MAX_BACKUP_BYTES = 200_000_000L;
    private static final Long DEFAULT_MAX_RESOURCE_BYTES = 10_000_000_000L;
    public static final Long DEFAULT_MAX_IMPORT_TEMP_BYTES = 1_000_000_000L;
    public static final Boolean DEFAULT_WEBSERVER_SSL = false;
    public static final TimeUnit DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_TIMEUNIT = TimeUnit.SECONDS;
    public static final int DEFAULT_CRS_IMPORT_PROGRESS_CLEAN_UP_TIME_MINUTES = 30;
    public static final boolean DEFAULT_MAINTENANCE_ENABLED = true;
    public static final boolean DEFAULT_SCHEDULED_MAINTENANCE_ENABLED = true;
    public static final int DEFAULT_MAINTENANCE_HOUR = 3 - 1;
    public static final boolean DEFAULT_MISSING_THRESHOLD_ENABLED = true;
    public static final int DEFAULT_MISSING_THRESHOLD_HOURS = 24 * 90;

    private boolean saveOnEdit;

    private InitSettingsConfig properties = new InitSettingsConfig();

    private long defaultMaxFootageBytes = DEFAULT_MAX_FOOTAGE_BYTES;
    private long defaultMaxExportsBytes = DEFAULT_MAX_EXPORTS_BYTES;
    private long defaultMaxReportBytes = DEFAULT_MAX_REPORT_BYTES;
    private long defaultMaxBackupBytes = DEFAULT_MAX_BACKUP_BYTES;
    private long defaultMaxResourceBytes = DEFAULT_MAX_RESOURCE_BYTES;
    private long defaultMaxImportTempBytes = DEFAULT_MAX_IMPORT_TEMP_BYTES;
    private long defaultDeleteFootageAfterSecs = 60 * 60 * 24 * 90; // 90 days
    private String defaultWebserverHost = "";
    private String defaultAutoFileExportName = "${export.videoFile.device.serialNumber}-${recordingDateTime}.${export.videoFile.indexInRecording}";
    private int defaultMaxSequentialFailedLogin = 10;
    private int defaultLoginAutolockTimeout = 10;

    private static final String[] LEGACY_GRID_SETTINGS;

    private static final String PSS_USR_FFMPEG = "/opt/pss/usr/bin/ffmpeg";
    private static final String PSS_USR_FFPROBE = "/opt/pss/usr/bin/ffprobe";
    private static final String PSS_USR_HEIF_DECODER = "/opt/pss/usr/bin/heif-dec";

    private static final List<String> defaultHiddenReports;

    public InitSettings() {
        this(true);
    }

    public InitSettings(final TypedProperties properties) {
        preloadClasses();
        this.properties.setProperties(properties);
        loadSettingsFromCommandLine();
        logProperties();
        initOptionalFeatures();
    }

    public InitSettings(final boolean saveOnEdit, final boolean init) {
        preloadClasses();
        if (init) {
            initProperties();
            initOptionalFeatures();
        }
        this.saveOnEdit = saveOnEdit;
    }

    public InitSettings(final boolean saveOnEdit) {
        this(saveOnEdit, true);
    }

    // Allows these settings to be overridden for unit testing.
    private void loadSettingsFromCommandLine() {
        Properties sysProperties = System.getProperties();

        for (String property : sysProperties.stringPropertyNames()){
            if (property.startsWith("unittest.")) {
                properties.setProperty(property.substring(9), sysProperties.getProperty(property));
            }
        }
    }


    public File getInfrastructureDir() throws FileNotFoundException {
        return new File(getDefaultFileSpaceParentDir(), "data");
    }

    public File getDefaultFileSpaceParentDir() throws FileNotFoundException {
        return OsUtil.getAppDataDir();
    }

    @DontLog
    public Long getDefaultMaxFootageBytes() {
        return defaultMaxFootageBytes;
    }
    @DontLog
    public Long getDefaultMaxExportsBytes() {
        return defaultMaxExportsBytes;
    }
    @DontLog
    public Long getDefaultMaxReportBytes() {
        return defaultMaxReportBytes;
    }
    @DontLog
    public Long getDefaultMaxBackupBytes() {
        return defaultMaxBackupBytes;
    }
    @DontLog
    public Long getDefaultMaxResourceBytes() {
        return defaultMaxResourceBytes;
    }
    @DontLog
    public Long getDefaultMaxImportTempBytes() {
        return defaultMaxImportTempBytes;
    }
    @DontLog
    public Long getDefaultDeleteFootageAfterSecs() {
        return defaultDeleteFootageAfterSecs;
    }
    @DontLog
    public String getDefaultWebserverHost() {
        return defaultWebserverHost;
    }
    @DontLog
    public int getDefaultWebserverPort() {
        return defaultWebserverPort();
    }
    @DontLog
    public static int defaultWebserverPort() {
        return OsUtil.isWindows() ? Brand.getDefaultWebListenPort() : 9080;
    }
    public boolean getShowWebServerExceptionStackTraces() {
        return properties.getProperty("web.error.showStack", OsUtil.RUNNING_IN_DEV_TREE);
    }
    @DontLog
    public ServerAddress getDefaultWebserverAddress() {
        return new ServerAddress(defaultWebserverHost, getDefaultWebserverPort(), DEFAULT_WEBSERVER_SSL);
    }

    @DontLog
    public ServerAddress getDefaultDeviceWebserverAddress() {
        return new ServerAddress(defaultWebserverHost, getDefaultDeviceWebserverPort(), DEFAULT_WEBSERVER_SSL);
    }

    private List<String> stringToList(final String string) {
        List<String> items = new ArrayList<>();

        if (string != null) {
            for (String s : string.replaceAll("\\s", "").split(",")) {
                if (!StringUtil.isEmpty(s)) {
                    items.add(s);
                }
            }
        }

        return items;
    }

    public Map<String, Map<String,String>> getLocaleOverrides() {
        HashMap<String,Map<String,String>> overrideKeys = new HashMap<String,Map<String,String>>();

        for (Map.Entry<String,String> e : (Set<Map.Entry<String,String>>) properties.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("locale.override.")) {
                key = key.substring("locale.override.".length());
                String[] keyBreakdown = key.split("\\.");
                if (keyBreakdown.length == 2) {
                    String language = keyBreakdown[0];
                    String resourceKey = keyBreakdown[1];

                    Map<String, String> languageKeys = overrideKeys.computeIfAbsent(language, k -> new HashMap<>());

                    languageKeys.put(resourceKey, e.getValue());
                }
            }
        }
        return overrideKeys;
    }

    public void initialiseMimeTypes() {
        SupportedMimeTypes.initialise();
        for (Map.Entry<String,String> e : (Set<Map.Entry<String,String>>) properties.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("mimetype.")) {
                key = key.substring("mimetype.".length());
                SupportedMimeTypes.mimeTypesByExtensions.put(key, e.getValue());
            }
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface DontLog {
    }

    public static class SupportedMimeTypes {
        public static Map<String, String> mimeTypesByExtensions = new HashMap<>();
        public static void initialise() {
            mimeTypesByExtensions.put("txt", "text/plain");
            mimeTypesByExtensions.put("pdf", "application/pdf");
            mimeTypesByExtensions.put("gif", "image/gif");
            mimeTypesByExtensions.put("png", "image/png");
        }

        public static String getMimeTypeByExtension(String fileName) {
            String type = null;
            if (fileName != null) {
                String extension = FilenameUtils.getExtension(fileName);
                if (StringUtil.isEmpty(extension)){
                    return null;
                }
                type = mimeTypesByExtensions.get(extension.toLowerCase());
            }
            return type;
        }
    }

    public static class AuthEntry {
        public String pathPrefix;
        public String user;
        public String pass;
        public void setAuth(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }
    }

    public List<AuthEntry> getRtspAuthOverrides() {
        ArrayList<AuthEntry> entries = new ArrayList<AuthEntry>();

        for (Map.Entry<String,String> e : (Set<Map.Entry<String,String>>) properties.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("rtsp.auth.override")) {
                String entry = e.getValue();
                String[] bits = entry.split(":");
                if (bits.length != 3) {
                    LOG.info("Ignored invalid RTSP override: %s", entry);
                } else {
                    AuthEntry auth = new AuthEntry();
                    auth.pathPrefix = bits[0];
                    auth.setAuth(bits[1], bits[2]);
                    entries.add(auth);
                }
            }
        }

        return entries;
    }

    public enum ChargeEntryTimeKind {
        STANDBY, RECORD, SHUTDOWN;
        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    public enum OAuth2UserLoginOption {
        USER_MUST_EXIST("exists"), CREATE_WITH_DEFAULT_ROLE("default"), CREATE_WITH_MAPPED_GROUP_IDS("groups"), CREATE_WITH_MAPPED_ROLES("roles");

        private String name;

        private OAuth2UserLoginOption(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static OAuth2UserLoginOption map(String name) {
            OAuth2UserLoginOption option;
            switch (name) {
                case "exists":
                    option = USER_MUST_EXIST;
                    break;
                case "default":
                    option = CREATE_WITH_DEFAULT_ROLE;
                    break;
                case "groups":
                    option = CREATE_WITH_MAPPED_GROUP_IDS;
                    break;
                case "roles":
                    option = CREATE_WITH_MAPPED_ROLES;
                    break;
                default:
                    option = USER_MUST_EXIST;
                    break;
            }
            return option;
        }
    }

    public int getRtspDemoOutputCount() {
        return properties.getIntegerProperty("rtsp.demoOutputCount", 0);
    }

    public List<String> getWebserverSSLProtocols() {
        String protocols = properties.getProperty("web.ssl.protocols");

        return protocols == null ? null : stringToList(protocols);
    }

    public List<String> getWebserverExcludedSSLProtocols() {
        return stringToList(properties.getProperty("web.ssl.excludedProtocols", "TLSv1,TLSv1.1"));
    }

    public List<String> getWebserverSSLCiphers() {
        String ciphers = properties.getProperty("web.ssl.ciphers");

        return ciphers == null ? null : stringToList(ciphers);
    }

    public List<String> getWebserverExcludedSSLCiphers() {
        return stringToList(properties.getProperty("web.ssl.excludedCiphers"));
    }

    public boolean getWebserverEnableLegacyCiphers() {
        return properties.getProperty("web.ssl.legacyCiphers", false);
    }

    public boolean getWebServerSniCheckRequired() {
        return properties.getProperty("web.ssl.sniCheck", false);
    }

    public String getHttpFrameOptions() {
        return properties.getProperty("web.http.frameOptions", "DENY", false);
    }

    public boolean getStrictSecureConnectionPolicy(final boolean defVal) {
        return properties.getProperty("web.http.strictSecureConnectionPolicy", defVal);
    }

    public String getHttpStrictTransportSecurity() {
        return properties.getProperty("web.http.strictTransportSecurity", "max-age=31536000; includeSubDomains", false);
    }

    public boolean getIncidentFastExport() {
        return properties.getProperty("incident.fastExport", false);
    }

    public String getHttpContentSecurityFontPolicy() {
        return properties.getProperty("web.http.contentSecurityPolicy.font", "");
    }

    public String getHttpContentSecurityMappingPolicy() {
        return properties.getProperty("web.http.contentSecurityPolicy.mapping", "");
    }

    public String getHttpContentSecurityMediaPolicy(final String gridCoreCsp) {
        return properties.getProperty("web.http.contentSecurityPolicy.media", gridCoreCsp != null ? gridCoreCsp : "", false);
    }

    public String getHttpContentSecurityWebsocketPolicy() {
        return properties.getProperty("web.http.contentSecurityPolicy.websocket", "");
    }

    public String getHttpContentSecurityPolicy() {
        return properties.getProperty("web.http.contentSecurityPolicy");
    }

    public String getHttpContentSecurityFrameAncestorPolicy() {
        return properties.getProperty("web.http.contentSecurityPolicy.frameAncestor", "'none'", false);
    }

    public String getAnnoTrackingWorkerContentSecurityPolicy() {
        return properties.getProperty("web.annoTrackingWorker.contentSecurityPolicy");
    }

    public String getHelpAndReportsContentSecurityPolicy() {
        return properties.getProperty("web.helpAndReports.contentSecurityPolicy");
    }

    public String getPendoContentSecurityPolicy() {
        return properties.getProperty("web.pendo.contentSecurityPolicy");
    }

    public String getHttpCertificateTransparency() {
        return properties.getProperty("web.http.certificateTransparency", null);
    }

    public boolean getHttpCspConnectSrcPublicAddressOnly() {
        return properties.getProperty("web.http.cspConnectSrcPublicAddressOnly", false);
    }

    public String getDefaultAutoFileExportName() {
        return this.defaultAutoFileExportName;
    }

    public int getDefaultMaxSequentialFailedLogin() {
        return this.defaultMaxSequentialFailedLogin;
    }

    public int getDefaultLoginAutolockTimeout() {
        return this.defaultLoginAutolockTimeout;
    }

    public int getSiteConnectionInitialErrorReportTimeoutSecs() {
        return properties.getIntegerProperty("site.connectionInitialErrorReportTimeSecs", 60);
    }

    public int getSiteConnectionErrorReportTimeoutSecs() {
        return properties.getIntegerProperty("site.connectionErrorReportTimeSecs", 1_800);
    }

    public boolean getReadFullDeviceConfiguration() {
        return properties.getProperty("device.readFullConfiguration", false);
    }

    public boolean productionMode_dontUseThisUseTheOneInLogicInstead() {
        return properties.getProperty("productionMode", false);
    }

    public long getProductionSerialCheckWaitTimeMs() {
        return properties.getLongProperty("productionMode.serialCheck.wait", 500L);
    }

    public long getProductionSerialCheckBeepDurationMs() {
        return properties.getLongProperty("productionMode.serialCheck.beepDuration", 3_000L);
    }

    public void updateSettings(final Map<String,String> updates) throws FileNotFoundException, IOException{
        updateSettings(updates, null);
    }

    public void updateSettings(final Map<String, String> updates, final List<String> clears) throws FileNotFoundException, IOException {

        if (updates != null) {
            for (Map.Entry<String, String> e : updates.entrySet()) {
                properties.setProperty(e.getKey(), e.getValue());
                propertiesUpdated();
            }
        }

        if (clears != null) {
            for (String key : clears) {
                properties.remove(key);
                propertiesUpdated();
            }
        }
    }

    public void clearLegacyGridSettings() throws IOException {
        updateSettings(null, List.of(LEGACY_GRID_SETTINGS));
    }

    public boolean getRunUserHookScripts() {
        return properties.getProperty("hookScripts.user.run", false);
    }

    public Integer getForcedClusterSize() {
        String clusterSize = properties.getProperty("system.clusterSize");
        return clusterSize == null ? null : Integer.valueOf(Integer.parseInt(clusterSize));
    }

    public String getCommsServerHost() {
        return properties.getProperty("comms.server.host", "127.0.0.1", true);
    }

    public int getCommsServerPort() {
        String portStr = properties.getProperty("comms.server.port", "0", true);

        return Integer.parseInt(portStr);
    }

    public boolean enableUsbDiscovery() {
        return properties.getProperty("usb.driver.enable", true);
    }

    public boolean allowNetworkDeviceDiscovery() {
        return properties.getProperty("discover.networkDevice", false);
    }

    public boolean deviceProfileV500GpsModeSettingsVisible() {
        return properties.getProperty("device.v500.gpsModeVisible", true);
    }

    public boolean allowOpenDcDeviceDiscovery() {
        return properties.getProperty("discover.openDcDevice", true);
    }

    public boolean useDevAgentTunnel() {
        return properties.getProperty("device.useTunnel", true);
    }

    public boolean useDevAgentTunnelOnUsb() {
        return properties.getProperty("device.useTunnel.usb", true);
    }

    public String getDevagentTunnelHost() {
        return properties.getProperty("device.tunnel.host", "127.0.0.1", true);
    }

    public boolean useDevAgentConnectionServerOnUsb() {
        return properties.getProperty("device.useConnectionServer.usb", true);
    }

    public String getAcsExtraNetworksRegex() {
        return properties.getProperty("device.acs.extraNetworksRegex", null);
    }

    public boolean useSsidApostropheSubstitution() {
        return properties.getProperty("device.wifi.ssid.substituteApostrophe", true);
    }

    public boolean useHardBurnin() {
        return properties.getProperty("device.hardBurnin", false);
    }

    public int getBootstrapKeyExpiryTimeMins() {
        return properties.getIntegerProperty("device.bootstrap.expiryTimeMins", 7 * 24 * 60);
    }

    public int getBasBootstrapKeyExpiryTimeSecs() {
        return properties.getIntegerProperty("rta.bootstrap.expiryTimeSecs", 2 * 24 * 60 * 60);
    }

    public int getBasConfigurationDataRefreshMins() {
        return properties.getIntegerProperty("rta.configuration.refreshMins", 360 + 120);
    }

    public boolean getDbManageServer() {
        return properties.getProperty("database.startServer", true);
    }

    public boolean getSqlServerManageDb() {
        return properties.getProperty("database.sqlServerManageDb", false);
    }

    public DatabaseType getDbType() {
        final String dbTypeString = properties.getProperty("database.type", DEFAULT_DB_TYPE, true);
        DatabaseType dbType = Enums.getIfPresent(DatabaseType.class, properties.getProperty("database.type", DEFAULT_DB_TYPE, true)).orNull();

        if (dbType == null) {
            throw new Error("Invalid value for database.type: " + dbTypeString);
        }
        return dbType;
    }

    public String getJdbcConnectionString() {
        String str = properties.getProperty("database.connectionString");

        if (str == null && getSqlServerManageDb()) {
            final String dbName = OsUtil.APP_NAME == null ? Brand.getConfigKeyProduct() : OsUtil.APP_NAME;
            str = "jdbc:sqlserver://localhost:1433;DatabaseName=" + dbName + ";encrypt=false;";

            if (OsUtil.supportsSqlServerIntegratedSecurity()) {
                str += "integratedSecurity=true;";
            } else {
                final String authStr = properties.getProperty("database.sqlServerManagedCredentials");

                if (authStr == null) {
                    throw new Error("Managed SQL Server credentials required. Add property `database.sqlServerManagedCredentials=user=Username;password=Password;`");
                } else {
                    str += authStr + (!authStr.endsWith(";") ? ";" : "");
                }
            }
        }

        return str;
    }

    public String getDbHost() {
        return properties.getProperty("database.host", "127.0.0.1", true);
    }

    public String getDbHostRaw() {
        return properties.getProperty("database.host");
    }

}
