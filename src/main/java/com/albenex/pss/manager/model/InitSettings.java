/*
 * Holds the startup configuration as one property store and turns each key into a typed value
 * through a getter with a default. Some getters also read older fallback key names, clamp the
 * value to a range, or derive their default from other getters such as the grid node type or the
 * web server thread count. The boolean constructors fill the store from the app config file, an
 * init hook script and a local settings file, and then apply "unittest." system properties; the
 * other constructor takes properties that were already read. Loading also publishes the enabled
 * optional features and logs every no-argument getter by reflection, at most once per class
 * loader. updateSettings changes the store and, when saveOnEdit is set, rewrites the config file
 * after each change.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.rfid.RfidMode;
import java.io.Serializable;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.util.DeferredLog;
import com.albenex.pss.util.StringUtil;
import com.google.common.base.Enums;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FilenameUtils;
import com.albenex.pss.manager.db.DatabaseCreatePoolConfig;
import com.albenex.pss.manager.db.DatabaseCreatePoolConfig.PoolProviderType;
import com.albenex.pss.manager.export.FileExportType;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.model.Settings.RtspBlockFillMode;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldPermGroup;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.Sandbox;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.TreeMap;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.device.RfidReaderController;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.SubnetMatcher;
import com.albenex.pss.util.mp4.Mp4ParseUtil;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;
import com.albenex.pss.manager.logic.notification.NotificationReceiver;
import com.albenex.pss.manager.util.DirPermissionCheckPolicy;
import com.albenex.pss.manager.util.OsToLog;
import com.albenex.pss.manager.webserver.api.live.LiveViewAvSettings;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.LineCollector;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;
import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.time.Duration;
import java.util.Locale;
import org.eclipse.jetty.http.HttpCookie;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.webserver.api.dto.AcsConnectorPolicy;
import java.time.temporal.ChronoUnit;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamBackChannelSettings;
import com.albenex.pss.manager.model.imageanalysis.ImageAnalysisInitSettings;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.transcription.TranscriptionInitSettings;
import com.albenex.pss.mediaserver.codec.PlaybackSourceBitrateOptions;
import java.util.Optional;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Settings which need to be in place for the web application to initialise
 * itself, read from the init settings configuration.
 */
public class InitSettings implements Serializable {

    public static final String PROP_MEDIA_REPORT_BATCH_SIZE = "media.report.batchSize";

    public static final String PROP_BROWSER_VERSION_WHITELIST = "web.browserWhitelist";

    public static final String PROP_SPNEGO_DUMP_LEVEL = "login.passthrough.dump";

    public static final String PROP_AUTH_PROCESS_READ_TIMEOUT_SECS = "login.processTimeoutSecs";

    /**
     * Older name of the auth process timeout key. getAuthProcessReadTimeoutSecs passes it as the
     * fallback key after PROP_AUTH_PROCESS_READ_TIMEOUT_SECS.
     */
    public static final String PROP_AUTH_PROCESS_READ_TIMEOUT_SECS_OLD= "login.slaveTimeoutSecs";

    /**
     * Key of the comma separated key binding list that getPlayerKeyBindsHashMap parses;
     * DEFAULT_PLAYER_KEYBINDS shows the accepted form.
     */
    public static final String PROP_PLAYER_KEYBINDS = "player.keyBinds";

    public static final String PROP_PLAYER_KEYBINDS_ALWAYS_PROPAGATE = "player.keyBinds.alwaysPropagate";

    /**
     * Key of the comma separated subnet=qualityIndex list that getSubnetPlayQualityMatcher parses.
     */
    public static final String PROP_PLAYER_SUBNET_PLAY_QUALITY = "player.subnetPlayQuality";

    public static final String PROP_DEVICE_RESET_KEY_FILE = "keys.device.reset";

    public static final String PROP_DEVICE_DEMO_KEY_FILE = "keys.device.demo";

    public static final String PROP_EC_BOOTSTRAP_PRIVATE_KEY_FILE = "keys.ec.bootstrap";

    public static final String PROP_EC_SUPPORT_PUBLIC_KEY_FILE = "keys.ec.support";

    public static final String PROP_EC_DELETE_SUPPORT_KEY = "keys.ec.support.delete";

    public static final String PROP_EC_SCRIPTS_STATIC_IP_FILE = "ec.scripts.static.ip";

    public static final String PROPR_EC_SCRIPTS_WIFI_FILE = "ec.scripts.wifi";

    public static final String PROP_MOCK_PLATFORM = "mockPlatform";

    /**
     * featureEnabled reads this prefix plus each feature name before trying PROP_LICENSE_PREFIX
     * plus the same name. For a name x, "feature.x" therefore decides whenever it is present, and
     * "license.x" counts only when it is absent.
     */
    public static final String PROP_FEATURE_PREFIX = "feature.";

    public static final String PROP_LICENSE_PREFIX = "license.";

    public static final String PROP_EMAIL_USERNAME = "email.username";

    public static final String PROP_EMAIL_PASSWORD = "email.password";

    public static final String PROP_EMAIL_FROM = "email.from";

    public static final String PROP_SMS_APIKEY = "sms.api.key";

    public static final String PROP_SMS_APISECRET = "sms.api.secret";

    public static final String PROP_SMS_NUMBER_SID = "sms.number.sid";

    public static final String PROP_SMS_FROM = "sms.from";

    public static final String PROP_SMS_REGEX = "sms.regex";

    /**
     * Keys of the form http.<param>.<name> become notification receivers in
     * getHttpNotificationReceivers; keys with any other number of dot-separated parts are skipped
     * there.
     */
    public static final String PROP_HTTP_PREFIX = "http.";

    public static final String PROP_ONVIF_PUBLIC_IP = "onvif.public.ip";

    public static final String PROP_ONVIF_PORT = "onvif.port";

    public static final String PROP_ONVIF_USE_AUTH_PER_USER_CHANNEL ="onvif.auth.perUserChannel";

    public static final String PROP_ONVIF_EVENT_INIT_ON_STARTUP ="onvif.event.init.startup";

    public static final String PROP_ONVIF_EVENT_RECORDING_AVAILABLE ="onvif.event.recording.available";

    public static final String PROP_CLOCK_OFFSET_WARNING = "clock.offset.warning";

    public static final String PROP_CLOCK_SYNC_DELAY = "clock.sync.delay";

    public static final String PROP_CLOCK_SITE_RESTART = "clock.site.restart";

    private static final String PROP_ALLOW_MULTI_TIER_CONNECTIONS = "vds.allowMultiTier";

    private static final String PROP_DELETION_POLICY_KEEP_AUX_FILE_DAYS = "deletionPolicy.keepAuxFileDays";

    private static final String PROP_FILE_STORAGE_LEVEL_HYSTERESIS ="file.storage.level.hysteresis";

    private static final String PROP_CHARGE_LOG_TEMP_FUNC ="charge.log.temp.func";

    private static final String PROP_CHARGE_LOG_MIN_DISCHARGE ="charge.log.min.discharge";

    private static final String PROP_CHARGE_LOG_DISCHARGE_TIME ="charge.log.discharge.time";

    private static final String PROP_DELETION_POLICY_KEEP_CHARGE_LOG_DAYS ="deletionPolicy.keepChargeLogDays";

    private static final String PROP_CHARGE_LOG_MIN_DROOP ="charge.log.min.droop";

    private static final String PROP_CHARGE_LOG_DROOP_TIME ="charge.log.droop.time";

    private static final String PROP_CHARGE_LOG_MAX_CAPACITY_REPORT_TIME ="charge.log.max.capacity.report.time";

    private static final String PROP_MOCK_DEVICE_MOVEMENT = "mockDeviceMovement";

    private static final String PROP_MOCK_DEVICE_MOVEMENT_FILTER = "mockDeviceMovement.filter";

    private static final String PROP_MOCK_DEVICE_MOVEMENT_STREAM_AVAIL_FILTER = "mockDeviceMovement.streamAvailFilter";

    private static final String PROP_ASSET_IMPORT_DEFAULT_DEVICE = "asset.import.default.device";

    private static final String PROP_USE_WEB_SOCKET_FEEDS ="web.api.useWebSocketFeeds";

    public static final String PROP_NOTIFICATION_WAIT_TIME = "notification.wait.time";

    private static final String PROP_NOTIFICATION_SYSTEM_NAME = "notification.system.name";

    private static final String PROP_IVR_PLATFORM = "ivr.platform";

    private static final String PROP_IVR_FAKE_IO = "ivr.fakeio";

    /**
     * Prefix of report.visible.<initSettingsName> keys. getReportVisibilty strips it to map each
     * report name to true or false.
     */
    private static final String PROP_REPORT_VISIBILITY_PREFIX = "report.visible.";

    private static final String PROP_DEVICE_UNDOCK_PERMANENT_MINIMUM_TRIP_LENGTH_MINS = "device.undock.permanent.minimum.trip.length";

    private static final String PROP_CCVAULT_DEVICE_SECRET ="ccvault.device.secret";

    private static final String PROP_CCVAULT_BURNIN_REGEX ="ccvault.burnin.regex";

    private static final String PROP_VIDEO_EDGE_NVR_DELETION_DAYS = "video.edge.nvr.deletion.days";

    //Properties for Saved searches
    private static final String PROP_VIDEO_LOAD_SAVED_SEARCH = "video.loadSaveSearch";

    /**
     * The site sync keys pair with the site login keys below. Each group sets a concurrency count,
     * a wait in seconds, a maximum queue and an optional request throttle, and the getSiteSync and
     * getSiteLogin getters read them.
     */
    private static final String PROP_SITE_SYNC_CONCURRENT_COUNT = "site.sync.concurrent.count";

    private static final String PROP_SITE_SYNC_TIMEOUT = "site.sync.wait.seconds";

    private static final String PROP_SITE_SYNC_MAX_QUEUE = "site.sync.max.attempts";

    private static final String PROP_SITE_SYNC_ACCESS_THROTTLE_ENABLED = "site.sync.access.throttle.enabled";

    private static final String PROP_SITE_SYNC_THROTTLE_MAX_REQ_PER_SEC = "site.sync.throttle.max.requests.per.sec";

    private static final String PROP_SITE_SYNC_THROTTLE_DELAY_RESPONSE_MS = "site.sync.throttle.delay.response.ms";

    private static final String PROP_SITE_LOGIN_CONCURRENT_COUNT = "site.login.concurrent.count";

    private static final String PROP_SITE_LOGIN_TIMEOUT = "site.login.wait.seconds";

    private static final String PROP_SITE_LOGIN_MAX_QUEUE = "site.login.max.attempts";

    private static final String PROP_SITE_LOGIN_ACCESS_THROTTLE_ENABLED = "site.login.access.throttle.enabled";

    private static final String PROP_SITE_LOGIN_THROTTLE_MAX_REQ_PER_SEC = "site.login.throttle.max.requests.per.sec";

    private static final String PROP_SITE_LOGIN_THROTTLE_DELAY_RESPONSE_MS = "site.login.throttle.delay.response.ms";

    private static final String PROP_HOST_HEADER_ADDRESS = "web.host.header.address";

    private static final String PROP_HOST_HEADER_PORT = "web.host.header.port";

    private static final String PROP_MEDIA_SERVER_CACHING = "media.server.caching";

    public static final String PROP_VULCAN_SERVICE_ENDPOINT = "vulcan.service.endpoint";

    public static final String PROP_VULCAN_SERVICE_CERTPATH = "vulcan.service.certPath";

    public static final String PROP_VULCAN_SERVICE_KEYPATH ="vulcan.service.keyPath";

    //sandbox stuff 
    public static final String PROP_SANDBOX_ENABLE = "sandbox.enabled";

    public static final String PROP_TEST_AUDIT_LOG_FORCE_TIMEOUT = "test.audit.force.timeout";

    //Boundary service
    public static final String PROP_BOUNDARY_SERVICE_START = "boundary.service.start";

    public static final String PROP_BOUNDARY_SERVICE_INTERNAL_LISTEN_PORT = "boundary.service.internal.listen.port";

    public static final String PROP_FIPS_JAVA_MEMORY_WITH_UNIT = "fips.java.memory.with.unit";

    public static final String PROP_FIPS_THREAD_POOL_SIZE = "fips.thread.pool.size";

    public static final String PROP_FIPS_WS_START_STOP_TIMEOUT_MS = "fips.ws.timeout.ms";

    public static final String PROP_FIPS_WS_IDLE_TIMEOUT_MS = "fips.ws.idle.timeout.ms";

    public static final String PROP_FIPS_HTTP_TIMEOUT_MS = "fips.http.timeout.ms";

    public static final String PROP_FIPS_HTTP_IDLE_TIMEOUT_MS = "fips.http.idle.timeout.ms";

    public static final String PROP_FIPS_HTTP_CONNECTOR_IDLE_TIMEOUT_MS = "fips.http.connector.idle.timeout.ms";

    public static final String PROP_FIPS_MAX_TEXT_MESSAGE_SIZE = "fips.ws.max.text.message.size";

    public static final String PROP_FIPS_MAX_BINARY_MESSAGE_SIZE = "fips.ws.max.binary.message.size";

    public static final String PROP_FIPS_MAX_INBOUND_CONNECTIONS = "fips.ws.max.inbound.connections";

    public static final String PROP_FIPS_MAX_OUTBOUND_CONNECTIONS = "fips.ws.max.outbound.connections";

    public static final String PROP_VDS_CLIENT_MAX_CONNECTIONS = "vds.client.max.connections";

    public static final String PROP_VDS_CLIENT_MAX_THREADS = "vds.client.max.threads";

    public static final String PROP_VDS_CLIENT_MAX_SELECTORS = "vds.client.max.selectors";

    //Batch Importing 
    public static final String PROP_CRS_IMPORT_PROGRESS_SERVICE_DELAY = "crs.import.progress.service.delay";

    public static final String PROP_CRS_IMPORT_PROGRESS_SERVICE_START_PERIOD = "crs.import.progress.service.period";

    public static final String PROP_CRS_IMPORT_PROGRESS_SERVICE_START_TIMEUNIT = "crs.import.progress.service.timeunit";

    public static final String PROP_CRS_IMPORT_PROGRESS_CLEAN_UP_TIME_MINUTES = "crs.import.progress.cleanup.time.minutes";

    public static final String PROP_CRS_IMPORT_THRESHOLD = "crs.import.threshold";

    public static final String PROP_CRS_DOWNLOAD_THRESHOLD = "crs.download.threshold";

    //The system time zone
    public static final String PROP_SYSTEM_TIMEZONE = "system.timezone";

    //Esim provisioning properties 
    public static final String PROP_ESIM_PROVISIONING_STATUS_SUCCESS = "esimProvisioning.status.successSeconds";

    public static final String PROP_ESIM_PROVISIONING_STATUS_FAILURE = "esimProvisioning.status.failureSeconds";

    /**
     * getBoundaryServiceSettings collects every key under this prefix, with the prefix removed,
     * into the map it returns.
     */
    private static final String PROP_BOUNDARY_SERVICE_PREFIX = "boundary.service.setting.";

    private static final String DEFAULT_DB_HOST = "127.0.0.1";

    private static final String DEFAULT_DB_PORT = "9432";

    /**
     * Holds the enum constant's name, so the default for database.type always resolves in
     * getDbType, whose lookup needs an exact, case sensitive match.
     */
    private static final String DEFAULT_DB_TYPE = DatabaseType.POSTGRES.name();

    private static final String DEFAULT_DB_LISTEN_ADDRESSES = "127.0.0.1";

    /**
     * Listen address for the database when the node is a grid CORE and database.listenAddresses is
     * unset; other node types use the loopback default above.
     */
    private static final String DEFAULT_DB_LISTEN_ADDRESSES_GRID_CORE = "*";

    /**
     * Added to the connection pool size when database.server.maxConnections is unset. With PROXOOL
     * defaults, 200 threads plus 60 gives a pool of 260, and 260 plus 10 gives a server limit of
     * 270.
     */
    private static final int DEFAULT_EXTRA_POSTGRES_SERVER_CONNECTIONS = 10;

    /**
     * Added to web.server.maxthreads to size the PROXOOL pool when database.proxool.maxConnections
     * is unset, so 200 threads give 260 connections.
     */
    private static final int DEFAULT_EXTRA_PROXOOL_CONNECTIONS = 60;

    /**
     * 7200 seconds, two hours; passed into the pool config as the PROXOOL maximum active time.
     */
    private static final int DEFAULT_DB_MAX_ACTIVE_TIME_SECS = 7200;

    /**
     * Decimal unit of 1,000,000 bytes used for the file space size defaults. MEBIBYTE below is the
     * binary 1024 × 1024 = 1,048,576.
     */
    public static final long MEGABYTE = 1000000L;

    private static final int MEBIBYTE = 1024*1024;

    /**
     * 1000 × 10^6 = 10^9 bytes, so DEFAULT_MAX_FOOTAGE_BYTES is 64,000,000,000. MEGABYTE is long,
     * so these products are computed in long and cannot wrap as int would.
     */
    public static final long GIGABYTE = 1000*MEGABYTE;

    public static final Long DEFAULT_MAX_FOOTAGE_BYTES = 64 * GIGABYTE;

    public static final Long DEFAULT_MAX_EXPORTS_BYTES = 7 * GIGABYTE;

    /**
     * 200 × 10^6 = 200,000,000 bytes, the default for reports and, on the next constant, backups.
     */
    public static final Long DEFAULT_MAX_REPORT_BYTES = 200 * MEGABYTE;

    public static final Long DEFAULT_MAX_BACKUP_BYTES = 200 * MEGABYTE;

    private static final Long DEFAULT_MAX_RESOURCE_BYTES = 10 * GIGABYTE;

    public static final Long DEFAULT_MAX_IMPORT_TEMP_BYTES = 1 * GIGABYTE;

    /**
     * 90 × 24 × 60 × 60 = 7,776,000 seconds, ninety days; the product fits in int before it is
     * widened to long.
     */
    public static final long DEFAULT_DELETE_FOOTAGE_AFTER_SECS = 90*24*60*60;

    public static final boolean DEFAULT_RECONTAIN_TO_MP4 = false;

    /**
     * 520 × 10^6 = 520,000,000 bytes.
     */
    public static final long DEFAULT_DOWNLOAD_THROTTLE_SIZE = 520 * MEGABYTE;

    public static final String DEFAULT_WEBSERVER_HOST = "";

    /**
     * Both default web server addresses are built with this flag, so both are plain HTTP unless a
     * caller changes them.
     */
    public static final Boolean DEFAULT_WEBSERVER_SSL = false;

    /**
     * Placeholders in ${...} form joined by a dash and a dot. The instance field
     * defaultAutoFileExportName holds the same literal, so the two must be edited together.
     */
    private static final String DEFAULT_AUTO_FILE_EXPORT_NAME = "${export.videoFile.device.serialNumber}-${recordingDateTime}.${export.videoFile.indexInRecording}";

    public static final boolean DEFAULT_VDS_CONNECT_TO_SERVER = false;

    public static final boolean DEFAULT_VDS_CONGESTION_WARNING_ENABLED = true; 

    public static final int DEFAULT_VDS_CONGESTION_WARNING_TIME_HOURS = 24;

    public static final boolean DEFAULT_VDS_AUTO_CANCEL_ENABLED = false; 

    public static final int DEFAULT_VDS_AUTO_CANCEL_TIME_HOURS = 48;

    /**
     * 60 seconds before the first connection error is reported; the next constant, 30 × 60, is
     * 1800 seconds.
     */
    public static final int DEFAULT_SITE_CONNECTION_INITIAL_ERROR_REPORT_TIMEOUT_SECS = 60;

    public static final int DEFAULT_SITE_CONNECTION_ERROR_REPORT_TIMEOUT_SECS = 30 * 60;

    public static final boolean DEFAULT_TOUCH_ASSIGN_FULL_BATTERY_REQUIRED = false;

    public static final int DEFAULT_TOUCH_ASSIGN_MIN_CHARGE_TIME_MINUTES = 0;

    public static final int DEFAULT_SESSION_TIMEOUT = 10;

    public static final int DEFAULT_VDS_MAX_SERVER_THREADS = 200;

    /**
     * The 3L makes the product long: 3 × 1024 × 1,048,576 = 3,221,225,472 bytes. That is larger
     * than Integer.MAX_VALUE, 2,147,483,647, and would wrap if computed in int.
     */
    public static final long DEFAULT_MAX_ATTACHMENT_SIZE = 3L * 1024 * MEBIBYTE;

    public static final String DEFAULT_COMMS_SERVER_HOST = "127.0.0.1";

    /**
     * getCommsServerPort parses the literal "0" as its default, which matches this value.
     */
    public static final int DEFAULT_COMMS_SERVER_PORT = 0;

    /** Port of the service's RMI registry, which the UI connects to: the standard RMI registry port. */
    public static final int DEFAULT_PSS_SERVICE_PORT = Registry.REGISTRY_PORT;

    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 milliseconds.
     */
    public static final long DEFAULT_BACKUP_INTERVAL = 1 * 60 * 60 * 1000; // 1 hour

    public static final int DEFAULT_BACKUP_RETAIN_DAYS = 4;

    public static final int DEFAULT_BACKUP_RETAIN_HOURS = 3;

    public static final boolean DEFAULT_BACKUP_AVOID_BUSY_TIMES = false;

    public static final int DEFAULT_MAX_SEQUENTIAL_FAILED_LOGIN = 10;

    public static final int DEFAULT_LOGIN_AUTOLOCK_TIMEOUT = 10;

    /**
     * 600 seconds, ten minutes; the default of getDownloadAutoRetryTimeSecs.
     */
    private static final int DEFAULT_DEV_AGENT_AUTO_RETRY_TIME_SECS = 600;

   /** Number of codec workers by default: the available processors, between 1 and 2. */
   public static final int DEFAULT_CODEC_WORKER_COUNT = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), 2));

    public static final boolean DEFAULT_VERBOSE_WEB_API_LOGGING = false;

    /**
     * Defaults for web.connections.maxselectors and web.connections.maxacceptors in
     * getVdsMaxSelectors and getVdsMaxAcceptors.
     */
    public static final int DEFAULT_VDS_MAX_SELECTORS = 2;

    public static final int DEFAULT_VDS_MAX_ACCEPTORS = 1;

    /**
     * Defaults for the grid core thread pool and selectors. Their getters read the grid.core keys
     * first and the older grid.master keys as fallback.
     */
    public static final int DEFAULT_GRID_CORE_THREAD_POOL = 8;

    public static final int DEFAULT_GRID_CORE_MAX_SELECTORS = 1;

    public static final int DEFAULT_GRID_WEBSOCKET_IDLE_TIMEOUT = 15000;

    public static final int DEFAULT_GRID_WEBSOCKET_PORT = 9532;

    public static final String DEFAULT_GRID_WEBSOCKET_PASSWORD = "CHANGE_ME_PASSWORD";

    public static final boolean DEFAULT_LIVE_STATS_ENABLED = true;

    public static final int DEFAULT_LIVE_STATS_INTERVAL = 15000; // ms. Default 15 seconds.

    /**
     * Floor applied by liveStatsInterval: a configured interval below 5000 ms is raised to 5000.
     */
    public static final int MINIMUM_LIVE_STATS_INTERVAL = 5000;

    public static final int DEFAULT_REPORTS_AUTO_DELETE_MIN_AGE_DAYS = 90;

    public static final String DEFAULT_THUMBNAIL_EXPRESSION_AUDIO = "\"Audio\\n\" + fileName + \"\\n\" + formatInterval(duration)";

    public static final String DEFAULT_THUMBNAIL_EXPRESSION_PDF = "\"PDF\\n\" + fileName";

    public static final String DEFAULT_THUMBNAIL_EXPRESSION_OTHER = "fileName";

    /**
     * Default comma separated FieldPermGroup names for private evidence exports; the next constant
     * covers public exports. getEvidentExportIncidentFieldPermGroups repeats both literals.
     */
    public static final String DEF_EVIDENCE_EXPORT_PRIVATE_GROUPS = "PUBLIC,ONE,TWO,THREE,FOUR";

    public static final String DEF_EVIDENCE_EXPORT_PUBLIC_GROUPS = "PUBLIC,ONE";

    public static final String DEFAULT_PASSTHROUGH_MATCHER = "[^\\\\]*\\\\(.*)";

    /**
     * Replacement that keeps group 1 of DEFAULT_PASSTHROUGH_MATCHER, the text after the first
     * backslash.
     */
    public static final String DEFAULT_PASSTHROUGH_USERNAME = "$1";

    /**
     * Upper default for simultaneous upgrades. getMaxSimultaneousUpgrades also caps the value at
     * half of web.server.maxthreads and keeps it at least MINIMUM_MAX_SIMULTANEOUS_UPGRADES.
     */
    public static final  int DEFAULT_MAX_SIMULTANEOUS_UPGRADES = 14;

    public static final int DEFAULT_MAX_SIMULTANEOUS_DC_UPGRADES = 5;

    public static final int DEFAULT_MAX_SIMULTANEOUS_EC_UPGRADES = 5;

    public static final int DEFAULT_UPGRADE_EXPIRY_TIME_MINS = 25;

    public static final int DEFAULT_UPGRADE_PERMIT_EXPIRY_TIME_MINS = 50;

    public static final int MINIMUM_MAX_SIMULTANEOUS_UPGRADES = 1;

    /**
     * getMaxUpgradesPerLocation raises any configured value below
     * MINIMUM_MAX_UPGRADES_PER_LOCATION to 1.
     */
    public static final int DEFAULT_MAX_UPGRADES_PER_LOCATION = 5;

    public static final int MINIMUM_MAX_UPGRADES_PER_LOCATION = 1;

    /**
     * 2 × 1000 × 1000 = 2,000,000 bits per second for each upgrade.
     */
    public static final long DEFAULT_BANDWIDTH_PER_UPGRADE_BPS = 2 * 1000 * 1000;

    public static final int DEFAULT_PROP_RFID_MODE = RfidMode.DEFAULT_MODE.value;

    /**
     * Seconds. getWebserverSessionTimeout raises any configured value below
     * MINIMUM_WEBSERVER_SESSION_TIMEOUT to 70.
     */
    public static final int DEFAULT_WEBSERVER_SESSION_TIMEOUT = 300;

    public static final int MINIMUM_WEBSERVER_SESSION_TIMEOUT = 70;

    public static final int DEFAULT_WEBSERVER_AJAX_TIMEOUT = 20000;

    public static final int DEFAULT_EMAPI_KEEPALIVE_TIMEOUT_DEFAULT = 60;

    public static final int DEFAULT_EMAPI_KEEPALIVE_TIMEOUT_CHECKOUT = 15;

    public static final int DEFAULT_EMAPI_KEEPALIVE_TIMEOUT_VEHICLE = 60;

    private static final int DEFAULT_H264_PASSTHROUGH_FLAGS = 1;

    /**
     * 60 × 60 = 3600 seconds, one hour, for getBulkFetchLimitSecs.
     */
    private static final int DEFAULT_VIDEO_BULK_FETCH_LIMIT_SECS = 60 * 60;

    private static final boolean DEFAULT_VIDEO_SHOW_OLD_IMPORT_WARNING = false;

    public static final int DEFAULT_AUTH_HASHING_COST_PARAM = 4096;

    /**
     * SimpleDateFormat patterns for CSV reports; getReportsDateTimeFormat and getReportsDateFormat
     * repeat these literals as their defaults.
     */
    private static final String DEFAULT_REPORTS_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String DEFAULT_REPORTS_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Comma separated key=action pairs. getPlayerKeyBindsHashMap keeps the text left of each = as
     * the key exactly as written, including entries with a letter prefix such as s188, and the
     * text right of it as the action.
     */
    public static final String DEFAULT_PLAYER_KEYBINDS =
            "32=play_pause,179=play_pause,178=pause,80=pause,82=play,"
            + "77=mute,173=mute,"
            + "39=step_fwd,37=step_back,"
            + "88=jump+5,90=jump-5,176=jump+5,177=jump-5,86=jump+60,67=jump-60,"
            + "70=fullscreen,84=theatre,83=screenshot,68=date_time_overlay,"
            + "48=percent-0,49=percent-10,50=percent-20,51=percent-30,"
            + "52=percent-40,53=percent-50,54=percent-60,55=percent-70,"
            + "56=percent-80,57=percent-90,65=cycle_annotation,74=prev_annotation,75=next_annotation,69=edit_annotation,"
            + "219=book_prev,221=book_next,188=playback_speed_back,190=playback_speed_fwd,"
            + "s188=playback_speed_back,s190=playback_speed_fwd";

    public static final String DEFAULT_PLAYER_KEYBINDS_ALWAYS_PROPAGATE = "";

    private static final boolean DEFAULT_EC_DELETE_SUPPORT_KEY = false;

    public static final boolean DEFAULT_ELEVATION_REQUIRES_PASSWORD = true;

    public static final String DEFAULT_OPSWAT_API_URL  ="https://api.metadefender.com/v4/";

    public static final String DEFAULT_FREETSA_URL ="https://freetsa.org/tsr";

    public static final int DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_DELAY = 1;

    public static final int DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_PERIOD = 5;

    private static final DeferredLog LOG = DeferredLog.makeLog();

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
        // When OsUtil.APP_NAME is set it replaces the brand product key, here and in both older
        // variants below. The vendor keys above always come from Brand.
        return OsUtil.APP_NAME == null ? Brand.getConfigKeyProduct() : OsUtil.APP_NAME;
    }

    public static String getConfigKeyProductOld1() {
        return OsUtil.APP_NAME == null ? Brand.getConfigKeyProductOld1() : OsUtil.APP_NAME;
    }

    public static String getConfigKeyProductOld2() {
        return OsUtil.APP_NAME == null ? Brand.getConfigKeyProductOld2() : OsUtil.APP_NAME;
    }

    /**
     * Unit for the import progress service delay and period when
     * crs.import.progress.service.timeunit is unset, so the defaults of 1 and 5 count in seconds.
     */
    public static final TimeUnit DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_TIMEUNIT = TimeUnit.SECONDS;

    public static final int DEFAULT_CRS_IMPORT_PROGRESS_CLEAN_UP_TIME_MINUTES = 30;

    public static final boolean DEFAULT_MAINTENANCE_ENABLED = true;

    public static final boolean DEFAULT_SCHEDULED_MAINTENANCE_ENABLED = true;

    /**
     * Evaluates to 2; getDeviceMaintenanceHour uses it when device.maintenance.scheduled.hour is
     * unset.
     */
    public static final int DEFAULT_MAINTENANCE_HOUR = 3 - 1;

    public static final boolean DEFAULT_MISSING_THRESHOLD_ENABLED = true;

    /**
     * 24 × 90 = 2160 hours, ninety days.
     */
    public static final int DEFAULT_MISSING_THRESHOLD_HOURS = 24 * 90;

    /**
     * Assigned only by the (saveOnEdit, init) constructor. An instance built from a
     * TypedProperties keeps false, so its updateSettings calls change memory but never write the
     * file.
     */
    private boolean saveOnEdit;

    /**
     * The one store behind every getter. It starts empty and is filled by initProperties, by the
     * TypedProperties constructor, or by updateSettings.
     */
    private InitSettingsConfig properties = new InitSettingsConfig();

    /**
     * Per-instance copies of the size defaults, returned by getDefaultMaxBytes and the getters
     * below; nothing in this class assigns them after construction.
     */
    private long defaultMaxFootageBytes = DEFAULT_MAX_FOOTAGE_BYTES;

    private long defaultMaxExportsBytes = DEFAULT_MAX_EXPORTS_BYTES;

    private long defaultMaxReportBytes = DEFAULT_MAX_REPORT_BYTES;

    private long defaultMaxBackupBytes = DEFAULT_MAX_BACKUP_BYTES;

    private long defaultMaxResourceBytes = DEFAULT_MAX_RESOURCE_BYTES;

    private long defaultMaxImportTempBytes = DEFAULT_MAX_IMPORT_TEMP_BYTES;

    private long defaultDeleteFootageAfterSecs = DEFAULT_DELETE_FOOTAGE_AFTER_SECS; // 90 days

    private String defaultWebserverHost = "";

    /**
     * Same template text as DEFAULT_AUTO_FILE_EXPORT_NAME.
     */
    private String defaultAutoFileExportName = "${export.videoFile.device.serialNumber}-${recordingDateTime}.${export.videoFile.indexInRecording}";

    private int defaultMaxSequentialFailedLogin = DEFAULT_MAX_SEQUENTIAL_FAILED_LOGIN;

    private int defaultLoginAutolockTimeout = DEFAULT_LOGIN_AUTOLOCK_TIMEOUT;

   /** Names of the legacy grid settings. */
   private static final String[] LEGACY_GRID_SETTINGS = new String[]{"grid.web.url", "grid.worker.isMediaServer", "grid.slave.isMediaServer",
         "grid.worker.baseMediaUrl", "grid.slave.baseMediaUrl", "grid.worker.isDownloadServer",
         "grid.slave.isDownloadServer", "grid.worker.baseDownloadUrl", "grid.slave.baseDownloadUrl",
         "export.runners", "codec.workers", "codec.slaves", "grid.worker.name", "grid.slave.name"};

    /**
     * Paths tried when no tool path is configured or the configured path is missing.
     * getFfmpegTool, getFfprobeTool and getHeifTool pass the same literals to resolveFfmpegTool.
     */
    private static final String PSS_USR_FFMPEG = "/opt/pss/usr/bin/ffmpeg";

    private static final String PSS_USR_FFPROBE = "/opt/pss/usr/bin/ffprobe";

    private static final String PSS_USR_HEIF_DECODER = "/opt/pss/usr/bin/heif-dec";

   /** Init settings names of the reports hidden by default. */
   private static final List<String> defaultHiddenReports = List.of(ReportType.DEVICES.initSettingsName,
         ReportType.SCOTRAIL_ESTATE_OVERVIEW.initSettingsName,
         ReportType.SCOTRAIL_DETAILED_USER_MONITOR.initSettingsName,
         ReportType.SCOTRAIL_OVERVIEW_USER_MONITOR.initSettingsName, ReportType.ASSIGNMENT.initSettingsName,
         ReportType.MANAGEMENT_HIGH_LEVEL_SUMMARY.initSettingsName,
         ReportType.INCIDENT_RETENTION.initSettingsName);

    /**
     * Loads from disk and saves every later edit, through the (true, true) constructor.
     */
    public InitSettings() {
        this(true);
    }

    /**
     * Hands already read properties to the store and skips the config file, hook script and local
     * file. The unittest. overrides and the one-time log still run, and saveOnEdit stays false.
     */
    public InitSettings(final TypedProperties properties) {
        // Runs before anything else, as in the other loading path, so the MP4 parsing setup is in
        // place before any setting is read.
        preloadClasses();
        this.properties.setProperties(properties);
        loadSettingsFromCommandLine();
        logProperties();
        // Passes the enabled feature set to PssOptionalFeature.initEnabledFeatures, a static call
        // shared by every instance in the process.
        initOptionalFeatures();
    }

    /**
     * With init false the store stays empty, so every getter returns its default and no optional
     * features are published. saveOnEdit is stored either way.
     */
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
        // Runs after every file and hook source, so these values take precedence over all of them.
        // For example -Dunittest.database.port=5432 sets database.port; substring(9) removes the
        // nine characters of "unittest.".
        Properties sysProperties = System.getProperties();

        for (String property : sysProperties.stringPropertyNames()){
            if (property.startsWith("unittest.")) {
                properties.setProperty(property.substring(9), sysProperties.getProperty(property));
            }
        }
    }

    /**
     * The app data directory from OsUtil plus a "data" subfolder; a FileNotFoundException from
     * OsUtil.getAppDataDir passes through.
     */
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

    /**
     * The default maximum size of a new file space of the given category.
     */
    public long getDefaultMaxBytes(Filesystem.FileSpaceCategory category) {
        // REPORTS and REPORT_AUTO_COPY share the report limit. Any category without a case here
        // throws IllegalArgumentException, so a new category needs its own branch.
        switch (category) {
            case FOOTAGE: return defaultMaxFootageBytes;
            case EXPORTS: return defaultMaxExportsBytes;
            case REPORTS:
            case REPORT_AUTO_COPY: return defaultMaxReportBytes;
            case BACKUPS: return defaultMaxBackupBytes;
            case IMPORT_TEMP: return defaultMaxImportTempBytes;
            case RESOURCES: return defaultMaxResourceBytes;
            default: throw new IllegalArgumentException("No default size for file space category " + category);
        }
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
        // Windows uses the brand's listen port and every other OS uses 9080. The method is static,
        // so it can be called without an instance.
        return OsUtil.isWindows() ? Brand.getDefaultWebListenPort() : 9080;
    }

    public boolean getShowWebServerExceptionStackTraces() {
        // Stack traces are shown by default only when running in the development tree.
        return properties.getProperty("web.error.showStack", OsUtil.RUNNING_IN_DEV_TREE);
    }

    @DontLog
    public ServerAddress getDefaultWebserverAddress() {
        // This address and the device address both use defaultWebserverHost, an empty string, and
        // DEFAULT_WEBSERVER_SSL, false; only the port differs.
        return new ServerAddress(defaultWebserverHost, getDefaultWebserverPort(), DEFAULT_WEBSERVER_SSL);
    }

    @DontLog
    public ServerAddress getDefaultDeviceWebserverAddress() {
        return new ServerAddress(defaultWebserverHost, getDefaultDeviceWebserverPort(), DEFAULT_WEBSERVER_SSL);
    }

    /**
     * Removes every whitespace character, not only at the ends, then splits on commas and drops
     * empty pieces. " TLS v1, ,TLSv1.1" gives [TLSv1, TLSv1.1], and null gives an empty list.
     */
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

    /**
     * Collects locale.override.<language>.<resourceKey> entries into one map per language. The
     * rest of the key must split into exactly two dot-separated parts, so locale.override.fr.title
     * maps fr to {title=value}, while locale.override.fr.menu.title is skipped.
     */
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

                    // computeIfAbsent creates a language's map on its first key, and later keys
                    // for the same language join that map.
                    Map<String, String> languageKeys = overrideKeys.computeIfAbsent(language, k -> new HashMap<>());

                    languageKeys.put(resourceKey, e.getValue());
                }
            }
        }
        return overrideKeys;
    }

    /**
     * Puts the four built-in types into the static map, then adds or replaces entries from
     * mimetype.<extension> keys. The map is not cleared first and is shared by every instance, so
     * the last call decides the contents.
     */
    public void initialiseMimeTypes() {
        SupportedMimeTypes.initialise();
        for (Map.Entry<String,String> e : (Set<Map.Entry<String,String>>) properties.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("mimetype.")) {
                key = key.substring("mimetype.".length());
                // Keys are stored as written, but getMimeTypeByExtension looks up the lowercased
                // extension, so only lower case keys are matched.
                SupportedMimeTypes.mimeTypesByExtensions.put(key, e.getValue());
            }
        }
    }

    /**
     * Runtime retention lets logProperties find the annotation through reflection; any getter that
     * carries it is left out of the startup dump.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface DontLog {
    }

    public static class SupportedMimeTypes {
        public static Map<String, String> mimeTypesByExtensions = new HashMap<>();
        /**
         * Adds entries without clearing the map. Calling it again after initialiseMimeTypes puts
         * these four types back over any configured entries for the same extensions.
         */
        public static void initialise() {
            mimeTypesByExtensions.put("txt", "text/plain");
            mimeTypesByExtensions.put("pdf", "application/pdf");
            mimeTypesByExtensions.put("gif", "image/gif");
            mimeTypesByExtensions.put("png", "image/png");
        }

        /**
         * A null name, or a name with no extension, returns null. Otherwise the extension is
         * lowercased, so Report.PDF finds application/pdf.
         */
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

    /**
     * Plain holder filled by getRtspAuthOverrides: a path prefix and the user and password that go
     * with it.
     */
    public static class AuthEntry {
        public String pathPrefix;
        public String user;
        public String pass;
        public void setAuth(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }
    }

    /**
     * Every key that starts with rtsp.auth.override counts, whatever follows it. Each value must
     * be prefix:user:password with exactly three parts: "/cam1:admin:pw" is accepted, while a
     * password containing a colon makes more parts and the entry is logged and skipped.
     */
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

    /**
     * The lowercase names build the charge log keys, so STANDBY is read from
     * charge.log.standby.time.
     */
    public enum ChargeEntryTimeKind {
        STANDBY, RECORD, SHUTDOWN;
        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * Each constant carries the short name used in the SSO login option settings, and toString
     * returns that short name rather than the constant name.
     */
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

        /**
         * Maps a short setting value back to a constant. Anything unrecognised, including wrong
         * case, becomes USER_MUST_EXIST, while the getters' own default "default" maps to
         * CREATE_WITH_DEFAULT_ROLE. A null name throws NullPointerException, as a switch on a
         * String does.
         */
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

    /**
     * Returns null when web.ssl.protocols is unset, which callers can tell apart from an empty
     * list. The excluded-protocols getter below always returns a list.
     */
    public List<String> getWebserverSSLProtocols() {
        String protocols = properties.getProperty("web.ssl.protocols");

        return protocols == null ? null : stringToList(protocols);
    }

    public List<String> getWebserverExcludedSSLProtocols() {
        // Unless overridden, TLSv1 and TLSv1.1 are excluded.
        return stringToList(properties.getProperty("web.ssl.excludedProtocols", "TLSv1,TLSv1.1"));
    }

    /**
     * Same null-versus-list rule as getWebserverSSLProtocols.
     */
    public List<String> getWebserverSSLCiphers() {
        String ciphers = properties.getProperty("web.ssl.ciphers");

        return ciphers == null ? null : stringToList(ciphers);
    }

    public List<String> getWebserverExcludedSSLCiphers() {
        // With no default given, an unset key reaches stringToList as null and becomes an empty
        // list.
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

    /**
     * The caller supplies the default, so different callers can start from different values.
     */
    public boolean getStrictSecureConnectionPolicy(final boolean defVal) {
        return properties.getProperty("web.http.strictSecureConnectionPolicy", defVal);
    }

    public String getHttpStrictTransportSecurity() {
        // The default header sets max-age to 31,536,000 seconds, 365 days, and includes
        // subdomains.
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
        // The default is the grid core's policy text when one is passed, otherwise an empty
        // string.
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
        // Defaults are 60 seconds before the first connection error report and, in the next
        // getter, 30 × 60 = 1800 seconds between later reports.
        return properties.getIntegerProperty("site.connectionInitialErrorReportTimeSecs", DEFAULT_SITE_CONNECTION_INITIAL_ERROR_REPORT_TIMEOUT_SECS);
    }

    public int getSiteConnectionErrorReportTimeoutSecs() {
        return properties.getIntegerProperty("site.connectionErrorReportTimeSecs", DEFAULT_SITE_CONNECTION_ERROR_REPORT_TIMEOUT_SECS);
    }

    public boolean getReadFullDeviceConfiguration() {
        return properties.getProperty("device.readFullConfiguration", false);
    }

    public boolean productionMode_dontUseThisUseTheOneInLogicInstead() {
        return properties.getProperty("productionMode", false);
    }

    public long getProductionSerialCheckWaitTimeMs() {
        // Production serial check timing in milliseconds: a 500 ms wait here and a 3000 ms beep
        // below.
        return properties.getLongProperty("productionMode.serialCheck.wait", 500L);
    }

    public long getProductionSerialCheckBeepDurationMs() {
        return properties.getLongProperty("productionMode.serialCheck.beepDuration", 3_000L);
    }

    public void updateSettings(final Map<String,String> updates) throws FileNotFoundException, IOException{
        updateSettings(updates, null);
    }

    /**
     * Each update and each clear calls propertiesUpdated on its own, so with saveOnEdit the file
     * is rewritten once per entry. An IOException stops the loop and leaves the entries already
     * applied in memory.
     */
    public void updateSettings(final Map<String, String> updates, final List<String> clears) throws FileNotFoundException, IOException {

        // A null map or list is allowed and skips that half of the work.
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
        // Removes the legacy keys as clears, so with saveOnEdit the file is rewritten once for
        // each of the fourteen names.
        updateSettings(null, List.of(LEGACY_GRID_SETTINGS));
    }

    public boolean getRunUserHookScripts() {
        return properties.getProperty("hookScripts.user.run", false);
    }

    public Integer getForcedClusterSize() {
        String clusterSize = properties.getProperty("system.clusterSize");
        // Null when system.clusterSize is unset; a non-numeric value throws NumberFormatException.
        return clusterSize == null ? null : Integer.valueOf(Integer.parseInt(clusterSize));
    }

    public String getCommsServerHost() {
        return properties.getProperty("comms.server.host", "127.0.0.1", true);
    }

    public int getCommsServerPort() {
        // The value is parsed without a guard, so a non-numeric comms.server.port throws
        // NumberFormatException.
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
        // 7 × 24 × 60 = 10,080 minutes, one week.
        return properties.getIntegerProperty("device.bootstrap.expiryTimeMins", 7 * 24 * 60);
    }

    public int getBasBootstrapKeyExpiryTimeSecs() {
        // 2 × 24 × 60 × 60 = 172,800 seconds, two days.
        return properties.getIntegerProperty("rta.bootstrap.expiryTimeSecs", 2 * 24 * 60 * 60);
    }

    public int getBasConfigurationDataRefreshMins() {
        // 360 + 120 = 480 minutes, eight hours.
        return properties.getIntegerProperty("rta.configuration.refreshMins", 360 + 120);
    }

    public boolean getDbManageServer() {
        return properties.getProperty("database.startServer", true);
    }

    public boolean getSqlServerManageDb() {
        return properties.getProperty("database.sqlServerManageDb", false);
    }

    /**
     * database.type must equal a DatabaseType constant name exactly, because Enums.getIfPresent is
     * case sensitive. Any other value throws an Error, which catch blocks for Exception do not
     * stop.
     */
    public DatabaseType getDbType() {
        final String dbTypeString = properties.getProperty("database.type", DEFAULT_DB_TYPE, true);
        DatabaseType dbType = Enums.getIfPresent(DatabaseType.class, properties.getProperty("database.type", DEFAULT_DB_TYPE, true)).orNull();

        if (dbType == null) {
            throw new Error("Invalid value for database.type: " + dbTypeString);
        }
        return dbType;
    }

    /**
     * An explicit database.connectionString wins. Only when it is unset and the server manages SQL
     * Server is a local string built; in all other cases the result is null.
     */
    public String getJdbcConnectionString() {
        String str = properties.getProperty("database.connectionString");

        if (str == null && getSqlServerManageDb()) {
            // The database name follows the same APP_NAME-or-brand rule as getConfigKeyProduct.
            final String dbName = OsUtil.APP_NAME == null ? Brand.getConfigKeyProduct() : OsUtil.APP_NAME;
            str = "jdbc:sqlserver://localhost:1433;DatabaseName=" + dbName + ";encrypt=false;";

            // Integrated security needs no credentials. Otherwise
            // database.sqlServerManagedCredentials is appended, with a final semicolon added if it
            // lacks one, so "user=u;password=p" ends the string as "user=u;password=p;".
            if (OsUtil.supportsSqlServerIntegratedSecurity()) {
                str += "integratedSecurity=true;";
            } else {
                final String authStr = properties.getProperty("database.sqlServerManagedCredentials");

                if (authStr == null) {
                    // Thrown as an Error, so startup fails when managed SQL Server has neither
                    // integrated security nor credentials.
                    throw new Error("Managed SQL Server credentials required. Add property `database.sqlServerManagedCredentials=user=Username;password=Password;`");
                } else {
                    str += authStr + (!authStr.endsWith(";") ? ";" : "");
                }
            }
        }

        return str;
    }

    public String getDbHost() {
        // The default is the loopback address, the same as DEFAULT_DB_HOST; getDbHostRaw below
        // returns null instead when the key is unset.
        return properties.getProperty("database.host", "127.0.0.1", true);
    }

    public String getDbHostRaw() {
        return properties.getProperty("database.host");
    }

	public String getDbPort() {
		// The default "9432" is the same as DEFAULT_DB_PORT and is returned as text.
		return properties.getProperty("database.port", "9432", true);
	}

	/**
	 * POSTGRES always uses a pass file. Other types use one when there is no connection string, or
	 * when the lowercased string contains neither integratedsecurity=true nor password=, so
	 * credentials given inline turn the pass file off.
	 */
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
		// Defaults to on for every grid node type except ISLAND.
		return properties.getProperty("database.mutex", getGridNodeType() != GridNodeType.ISLAND);
	}

	public int getDbAppMutexTimeoutSeconds() {
		// Defaults to 300 seconds for SQLSERVER and 20 seconds for any other type.
		return properties.getIntegerProperty("database.mutex.timeout", getDbType() == DatabaseType.SQLSERVER ? 300 : 20);
	}

	/**
	 * An explicit database.server.maxConnections wins. Otherwise the result is the pool size plus
	 * DEFAULT_EXTRA_POSTGRES_SERVER_CONNECTIONS, so the HIKARI default of 20 gives 30.
	 */
	public int getPostgresServerMaxServerConnections() {
		Integer maxConnections = properties.getIntegerProperty("database.server.maxConnections", null);
		if(maxConnections != null) {
			return (int) maxConnections;
		}
		return getDbMaxConnectionPoolConnections() + DEFAULT_EXTRA_POSTGRES_SERVER_CONNECTIONS;
	}

	/**
	 * Passes the values for both providers whichever one is chosen; unset HIKARI values go in as
	 * null.
	 */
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
		// A switch expression over the enum with no default must cover every constant, so a new
		// PoolProviderType constant does not compile until it gets a case here.
		return switch(getDbConnectionPoolProvider()) {
			case PROXOOL -> getDbConnectionPoolProxoolMaxConnections();
			case HIKARI -> getDbConnectionPoolHikariMaximumPoolSize();
		};
	}

	private PoolProviderType getDbConnectionPoolProvider() {
		PoolProviderType defaultProvider = PoolProviderType.PROXOOL;
		String provider = properties.getProperty("database.connectionPool.provider", defaultProvider.name());
		// An unknown or wrongly cased provider name falls back to PROXOOL, whereas an unknown
		// database.type throws.
		return Enums.getIfPresent(PoolProviderType.class, provider).or(defaultProvider);
	}

	private int getDbConnectionPoolProxoolMaxActiveTimeSecs() {
		return properties.getIntegerProperty("database.maxActiveTimeSecs", DEFAULT_DB_MAX_ACTIVE_TIME_SECS);
	}

	private int getDbConnectionPoolProxoolMaxConnections() {
		Integer maxConnections = properties.getIntegerProperty("database.proxool.maxConnections", null);
		if(maxConnections != null) {
			return (int) maxConnections;
		}
		// Derived default: web.server.maxthreads of 300 gives 360 connections.
		return getMaxVdsServerThreads() + DEFAULT_EXTRA_PROXOOL_CONNECTIONS;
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

	/**
	 * An explicit database.listenAddresses wins whatever the node type.
	 */
	public String getDbListenAddresses() {
		String listenAddresses = properties.getProperty("database.listenAddresses");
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
		// When sandboxing is on, the sandbox path is returned before any configured path is read;
		// the ffprobe and HEIF getters below follow the same order.
		if(Sandbox.isSandboxingEnabled()) {
			return Sandbox.ffMpegPath();
		}
		// The platform value from OsUtil is the default, and resolveFfmpegTool then prefers paths
		// that exist.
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

		// A configured path is returned as is only when it is absolute and exists. A relative or
		// missing one gives way to the fallback when the fallback exists.
		if(configuredPath != null && !configuredPath.isEmpty()) {
			File configured = new File(configuredPath);
			if(configured.isAbsolute() && configured.exists()) {
				return configuredPath;
			}
			if(fallbackExists) {
				return fallback.getPath();
			}
		}

		// When neither exists, a configured relative name such as "ffmpeg" is returned unchanged;
		// with nothing configured, the fallback path is returned even though it is missing.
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

	/**
	 * Reads export.groups.private when all fields are included and export.groups.public otherwise,
	 * each with its matching default list.
	 */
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
			// Names are uppercased but not trimmed, so "one" matches ONE while " ONE" with a
			// leading space is dropped. Unknown names are dropped without any message.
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

	/**
	 * Defaults to the app config directory, whose lookup may throw FileNotFoundException.
	 */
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

	/**
	 * A blank value gives null. One trailing slash is removed, so "host/app/" becomes "host/app".
	 */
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
		// Reads the dmzServer key first and the older dmzSlave key as fallback; the three getters
		// below use the same key pairing.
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
		// Built as a string because the fallback-key lookup below takes a string default, and the
		// result is then parsed.
		String defStr = "" + DEFAULT_CODEC_WORKER_COUNT;
		// WORKER nodes that are not legacy media servers default to zero codec workers. Other
		// nodes default to DEFAULT_CODEC_WORKER_COUNT, which is 1 or 2.
		if(getGridNodeType() == GridNodeType.WORKER && !getLegacyGridWorkerIsMediaServer()) {
			defStr = "0";
		}
		String count = properties.getPropertyWithFallbackKey("codec.workers", "codec.slaves", defStr, true);
		// A non-numeric codec.workers or codec.slaves value throws NumberFormatException.
		return Integer.parseInt(count);
	}

	public int getMediaRequestSlugMs() {
		// codec.request.slug in milliseconds, parsed without a guard.
		String qualityStr = properties.getProperty("codec.request.slug", "0", true);
		return Integer.parseInt(qualityStr);
	}

	public String getCodecOverrides() {
		return properties.getProperty("codec.overrides");
	}

	public int getMediaRequestH264PassthroughFlags() {
		return properties.getIntegerProperty("codec.h264passthrough", DEFAULT_H264_PASSTHROUGH_FLAGS);
	}

	public boolean enableRedactionFilter() {
		return properties.getProperty("codec.redaction.enable", true);
	}

	public int getExportRunnerCount() {
		// WORKER nodes default to no export runners and every other node type to one.
		return properties.getIntegerProperty("export.runners",
				getGridNodeType() == GridNodeType.WORKER ? 0 : 1);
	}

	public int getLegacyExportRunnerCount() {
		// Same key, but an unset value reads as zero on every node type.
		return properties.getIntegerProperty("export.runners", 0);
	}

	public boolean getRunExportsOnCoreWhenWorkersAvailable() {
		// The first of the three keys that is present decides; the later ones are older names.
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
		// 5000 ms, five seconds.
		return properties.getIntegerProperty("export.still.duration", 5000);
	}

	public boolean isExportProfileTypeVisible(ExportProfileType ept) {
		// The key is built from the ExportProfileType's string form, so each profile type has its
		// own export.profile.<type> switch, visible by default.
		return properties.getProperty("export.profile." + ept, true);
	}

	public List<String> getExportTitlePageFieldNames() {
		List<String> fieldNames = new ArrayList<>();
		// Splitting an empty string yields one empty element, so with the key unset the list is
		// [""]. Names are trimmed, but empty ones are kept.
		for(String name : properties.getProperty("export.titlePage.fields", "").split(",")) {
			fieldNames.add(name.trim());
		}
		return fieldNames;
	}

	public String getExportMp4FileName() {
		// The MP4, DVD and evidence file name defaults all use the {export-signature} and
		// {extension} placeholders.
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
		// Case insensitive through toUpperCase; an unset or unknown value gives MP4.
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
		// 15,000 ms. The other S3 client defaults are 1 selector, 100 connections and 2048 queued
		// requests per destination.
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
		return properties.getIntegerProperty("web.connections.maxselectors", DEFAULT_VDS_MAX_SELECTORS);
	}

	public int getVdsMaxAcceptors() {
		return properties.getIntegerProperty("web.connections.maxacceptors", DEFAULT_VDS_MAX_ACCEPTORS);
	}

	public String getWebserverListenHost() {
		return properties.getProperty("web.listen.host", null, true);
	}

	public int getWebserverListenPort(int configuredPort) {
		// A port-specific key overrides the general one. For configuredPort 443 this reads
		// web.listen.port.443, then web.listen.port, then 0.
		return properties.getIntegerProperty("web.listen.port." + configuredPort, properties.getIntegerProperty("web.listen.port", 0));
	}

	public int getDefaultDeviceWebserverPort() {
		return properties.getIntegerProperty("device.listen.host", 9081);
	}

	public boolean getWebserverIsExternalAgentServer() {
		// Defaults to true on CORE and ISLAND nodes and to false on any other node type.
		boolean def = getGridNodeType() == GridNodeType.CORE || getGridNodeType() == GridNodeType.ISLAND;
		return properties.getProperty("web.isExternalAgentServer", def);
	}

	public int getMaxVdsServerThreads() {
		// Also feeds derived defaults: the PROXOOL pool size (threads plus 60) and the upgrade cap
		// (half the threads).
		return properties.getIntegerProperty("web.server.maxthreads", DEFAULT_VDS_MAX_SERVER_THREADS);
	}

	public long getMaxAttachmentSize() {
		// Defaults to DEFAULT_MAX_ATTACHMENT_SIZE, 3,221,225,472 bytes.
		return properties.getLongProperty("attachments.maxSize", DEFAULT_MAX_ATTACHMENT_SIZE);
	}

	public Integer getWebserverSessionTimeout() {
		int sessionTimeout = properties.getIntegerProperty("web.session.timeout", DEFAULT_WEBSERVER_SESSION_TIMEOUT);
		// Clamped from below: 30 becomes 70, while 600 stays 600.
		return Math.max(sessionTimeout, MINIMUM_WEBSERVER_SESSION_TIMEOUT);
	}

	public boolean getWebserverAbsoluteRedirect() {
		return properties.getProperty("web.absoluteRedirect", false);
	}

	public int getWebserverAjaxTimeout() {
		// 20,000 ms, twenty seconds.
		return properties.getIntegerProperty("web.ajax.timeout", DEFAULT_WEBSERVER_AJAX_TIMEOUT);
	}

	public boolean getWebProxyUseCvmAppStatic() {
		return properties.getProperty("web.proxy.useCvmAppStatic", true);
	}

	public String getTrustedWebProxies() {
		return properties.getProperty("web.trustedProxies", "127.0.0.1", false);
	}

	public int getWebserverSocketIdleTimeout() {
		// 60,000 ms, one minute.
		return properties.getIntegerProperty("web.idle.timeout", 60000);
	}

	public int getWebserverSendBufferSize() {
		// Zero by default for both the send buffer and, in the next getter, the receive buffer.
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
		// The defaults are the DEFAULT_PASSTHROUGH_MATCHER regex and its $1 username replacement,
		// repeated as literals.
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
		// The new key first, the older slave key second, then 10 seconds.
		return properties.getIntegerPropertyWithFallbackKey("login.processTimeoutSecs", "login.slaveTimeoutSecs", 10);
	}

	/** The older name of getAuthProcessReadTimeoutSecs. */
	public int getAuthSlaveReadTimeoutSecs() {
		return getAuthProcessReadTimeoutSecs();
	}

	/** Whether the server's syslog output goes over "udp" or "tcp". */
	public String getSyslogProtocol() {
		return properties.getProperty("syslog.protocol", "udp");
	}

	public String getSyslogHostname() {
		return properties.getProperty("syslog.hostname", "localhost");
	}

	/** The syslog facility by name, such as "user" or "local0". */
	public String getSyslogFacility() {
		return properties.getProperty("syslog.facility", "user");
	}

	public int getSyslogPort() {
		// 514 is the standard syslog port.
		return properties.getIntegerProperty("syslog.port", 514);
	}

	/** The tag put in front of each syslog message. */
	public String getSyslogTag() {
		return properties.getProperty("syslog.tag", "pss");
	}

	/** The number of failed two factor codes in a row after which further attempts are delayed. */
	public int getTfaThrottleFreeAttempts() {
		return properties.getIntegerProperty("tfa.throttle.freeAttempts", 3);
	}

	/** The delay after the first throttled two factor failure; it doubles with each further one. */
	public int getTfaThrottleBaseDelaySeconds() {
		return properties.getIntegerProperty("tfa.throttle.baseDelaySeconds", 2);
	}

	public int getTfaThrottleMaxDelaySeconds() {
		return properties.getIntegerProperty("tfa.throttle.maxDelaySeconds", 60);
	}

	/** Whether a report still running after getReportsTimeoutHours is cancelled. */
	public boolean getReportsTimeoutEnabled() {
		return properties.getProperty("reports.timeout.enabled", true);
	}

	public int getReportsTimeoutHours() {
		return properties.getIntegerProperty("reports.timeout.hours", 6);
	}

	/**
	 * Recording review cycles are checked one by one for reviewable recordings only while a user
	 * has at most this many.
	 */
	public int getMaximumReviewGoalsForCanReviewCheck() {
		return properties.getIntegerProperty("recordingReview.canReviewCheck.maxGoals", 10);
	}

	/** Folders from which files are never imported by reference, comma separated. */
	public List<String> getImportByReferenceDeniedFolders() {
		// Entries are trimmed but not filtered, so the unset default yields a one-element list
		// holding an empty string. Stream.toList returns an unmodifiable list.
		return Arrays.stream(properties.getProperty("import.byReference.deniedFolders", "").split(","))
				.map(String::trim)
				.toList();
	}

	/**
	 * Whether an import profile without allowed reference roots may import files by reference
	 * from anywhere that is not denied.
	 */
	public boolean isImportByReferenceAcceptingAllForEmptyAllowlist() {
		return properties.getProperty("import.byReference.acceptAllForEmptyAllowlist", false);
	}

	/** Whether media downloads from CRS follow HTTP redirects. */
	public boolean getCRSAllowMediaRedirects() {
		return properties.getProperty("crs.media.allowRedirects", false);
	}

	/** Whether the server acts as an OIDC provider. */
	public boolean isOidcProviderEnabled() {
		return properties.getProperty("oidc.provider.enabled", false);
	}

	/** The OIDC issuer; when blank the public web address is used. */
	public String getOidcProviderIssuer() {
		return properties.getProperty("oidc.provider.issuer");
	}

	/** The addresses or subnets of TLS terminating proxies that the OIDC provider trusts, comma separated. */
	public String getOidcTrustedTlsProxies() {
		return properties.getProperty("oidc.provider.trustedTlsProxies");
	}

	/** Whether the audit log tables are partitioned. */
	public boolean isAuditLogPartitioningEnabled() {
		return properties.getProperty("database.auditLog.partitioning.enabled", false);
	}

	public boolean isPlaybackZoomEnabled() {
		return properties.getProperty("playback.zoom.enabled", true);
	}

	public int getDefaultRtspServerPort() {
		// The platform default from OsUtil is parsed as an int, and a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(getProperty("rtsp.server.port", true));
	}

	public boolean getEnableRtspVideoEndpoints() {
		return properties.getProperty("rtsp.server.videos", false);
	}

	public Integer getRtspPlaySpeedOverride() {
		return properties.getIntegerProperty("rtsp.speed.override", null);
	}

	public int getMaxRtspOutputs() {
		// 256 outputs in total, and 16 per IP in the next getter.
		return properties.getIntegerProperty("rtsp.outputs.max", 256);
	}

	public int getRtspOutputsPerIp() {
		return properties.getIntegerProperty("rtsp.outputsPerIp", 16);
	}

	public String getRtspGroupRegex() {
		// The default captures the first run of digits after any leading non-digits, so "cam12x"
		// gives 12.
		return properties.getProperty("rtsp.group.regex", "^\\D*(\\d+)");
	}

	public boolean isVulcanEnabled() {
		// Enabled exactly when an endpoint is configured; there is no separate switch.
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

	/**
	 * Each rtsp.ip.map.<from> key becomes a from-to pair, with the text after the prefix as the
	 * source. The TreeMap keeps the pairs sorted by source.
	 */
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
		// Case insensitive; an unset or unknown value gives FILL. The two getters below follow the
		// same pattern with their own defaults.
		RtspBlockFillMode mode = modeStr == null ? null : Enums.getIfPresent(RtspBlockFillMode.class, modeStr.toUpperCase()).orNull();
		if(mode == null) {
			mode = RtspBlockFillMode.FILL;
		}
		return mode;
	}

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

	/**
	 * Maps older names first: SLAVE becomes WORKER, and both MASTER and CORE become CORE. Any
	 * other value must match a constant exactly, else ISLAND. Many defaults in this class depend
	 * on this result.
	 */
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
		// grid.core keys with the older grid.master keys as fallback, here and in the next
		// getters.
		return properties.getIntegerPropertyWithFallbackKey("grid.core.threadpool", "grid.master.threadpool", DEFAULT_GRID_CORE_THREAD_POOL);
	}

	public int getGridCoreMaxSelectors() {
		return properties.getIntegerPropertyWithFallbackKey("grid.core.maxselectors", "grid.master.maxselectors", DEFAULT_GRID_CORE_MAX_SELECTORS);
	}

	public int getGridWebSocketIdleTimeout() {
		return properties.getIntegerProperty("grid.websocket.idletimeout", DEFAULT_GRID_WEBSOCKET_IDLE_TIMEOUT);
	}

	public String getGridCoreListenHost() {
		return properties.getPropertyWithFallbackKey("grid.core.listenhost", "grid.master.listenhost", null, false);
	}

	public int getGridWebsocketPort() {
		return properties.getIntegerProperty("grid.websocket.port", DEFAULT_GRID_WEBSOCKET_PORT);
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
		// 60 seconds for the standby reconnect time and 60 seconds for the secondary wait below.
		return properties.getLongProperty("grid.failover.standby.reconnect.time", 60L);
	}

	public long getGridFailoverSecondaryWaitTimeSecs() {
		return properties.getLongProperty("grid.failover.secondary.wait.time", 60L);
	}

	public Long getGridWorkerId() {
		// Null when unset.
		return properties.getLongProperty("grid.worker.id", null);
	}

	public String getLegacyGridWorkerMachineName() {
		// Defaults to the machine name from OsUtil.
		return properties.getPropertyWithFallbackKey("grid.worker.name", "grid.slave.name", OsUtil.getMachineName(), true);
	}

	public String getGridWorkerConnectAddress() {
		// The first present of the three keys, newest name first; null when none is set.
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
		return properties.getIntegerProperty("devAgent.autoRetryDownloadTimeSecs", DEFAULT_DEV_AGENT_AUTO_RETRY_TIME_SECS);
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
		// Clamped from below: 1000 ms becomes 5000.
		int interval = properties.getIntegerProperty("livestats.interval", DEFAULT_LIVE_STATS_INTERVAL);
		return Math.max(interval, MINIMUM_LIVE_STATS_INTERVAL);
	}

	public Integer getUpgradeExpiryTimeMins() {
		// Minutes: 25 for an upgrade here and 50 for its permit below.
		return properties.getIntegerProperty("upgrade.maxExpiryTimeMins", 25);
	}

	public Integer getUpgradePermitExpiryTimeMins() {
		return properties.getIntegerProperty("upgrade.maxPermitExpiryTimeMins", 50);
	}

	public Integer getMaxSimultaneousUpgrades() {
		// Bounded by half of web.server.maxthreads and kept at least 1. With defaults this is
		// min(14, 100) = 14; with 20 threads the cap is 10; with 1 thread the cap is 0 and the
		// floor returns 1.
		int maxSimultaneousUpgrades = properties.getIntegerProperty("upgrade.maxSimultaneousUpgrades", DEFAULT_MAX_SIMULTANEOUS_UPGRADES);
		int simultaneousUpgradeCap = getMaxVdsServerThreads() / 2;
		return Math.max(Math.min(maxSimultaneousUpgrades, simultaneousUpgradeCap), MINIMUM_MAX_SIMULTANEOUS_UPGRADES);
	}

	public int getMaxUpgradesPerLocation() {
		int maxUpgradesPerLocation = properties.getIntegerProperty("upgrade.maxUpgradesPerLocation", DEFAULT_MAX_UPGRADES_PER_LOCATION);
		// Floor of 1, so a configured 0 becomes 1.
		return Math.max(maxUpgradesPerLocation, MINIMUM_MAX_UPGRADES_PER_LOCATION);
	}

	public Integer getMaxSimultaneousDcUpgrades() {
		int maxSimultaneousDcUpgrades = properties.getIntegerProperty("upgrade.dc.maxSimultaneousUpgrades", DEFAULT_MAX_SIMULTANEOUS_DC_UPGRADES);
		// Floor of 1 for dock controller upgrades; the EC getter below does the same.
		return Math.max(maxSimultaneousDcUpgrades, 1);
	}

	public Integer getMaxSimultaneousEcUpgrades() {
		int maxSimultaneousEcUpgrades = properties.getIntegerProperty("upgrade.ec.maxSimultaneousUpgrades", DEFAULT_MAX_SIMULTANEOUS_EC_UPGRADES);
		return Math.max(maxSimultaneousEcUpgrades, 1);
	}

	public long getBandwidthPerUpgrade() {
		// Defaults to DEFAULT_BANDWIDTH_PER_UPGRADE_BPS, 2,000,000.
		return properties.getLongProperty("upgrade.bandwidthPerUpgradeBps", DEFAULT_BANDWIDTH_PER_UPGRADE_BPS);
	}

	public boolean isRfidModeSet() {
		// True only when rfid.mode holds non-empty text; otherwise getRfidMode falls back to
		// RfidMode.DEFAULT_MODE's value.
		return StringUtil.isNotEmpty(properties.getProperty("rfid.mode"));
	}

	public int getRfidMode() {
		return properties.getIntegerProperty("rfid.mode", DEFAULT_PROP_RFID_MODE);
	}

	public String getRfidKey() {
		return properties.getProperty("rfid.key", "");
	}

	public String getRfidLowFrequencyMask() {
		// The raw mask, which may be null, is passed to RfidReaderController for sanitising; the
		// high frequency mask below is handled the same way.
		return RfidReaderController.sanitizeTagTypeMaskForVmex(properties.getProperty("rfid.lfmask"));
	}

	public String getRfidHighFrequencyMask() {
		return RfidReaderController.sanitizeTagTypeMaskForVmex(properties.getProperty("rfid.hfmask"));
	}

	public int getRfidDumpLevel() {
		return properties.getIntegerProperty("rfid.dump", 0);
	}

	/**
	 * Bundles the separate rfid getters into one config object.
	 */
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
		// 5000 ms.
		return properties.getLongProperty("rfid.postprocess.script.max.runtime.ms", 5_000L);
	}

	public boolean getAllowAutoDowngrade() {
		return properties.getProperty("upgrade.autoDowngradeAllowed", false);
	}

	public Integer getInCarSearchDays() {
		return properties.getIntegerProperty("inCar.searchDays", 1);
	}

	public Integer getBulkFetchLimitSecs() {
		// 3600 seconds by default.
		return properties.getIntegerProperty("videos.fetchLimitSecs", DEFAULT_VIDEO_BULK_FETCH_LIMIT_SECS);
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
		// Clamped to the range 250 to 1000: 100 becomes 250, 5000 becomes 1000, and an unset key
		// gives 1000.
		return Math.min(1000, Math.max(250, properties.getIntegerProperty("media.report.batchSize", 1000)));
	}

	// Initialise the enabled PssOptionalFeatures from the settings.
	private void initOptionalFeatures() {
		// Evaluates every PssOptionalFeature and hands the enabled ones to a static initialiser,
		// so the result is shared across the process.
		Set<PssOptionalFeature> enabled =
		    Arrays.stream(PssOptionalFeature.values()).filter(feature -> featureEnabled(feature)).collect(Collectors.toSet());

		PssOptionalFeature.initEnabledFeatures(enabled);
	}

	private boolean featureEnabled(PssOptionalFeature feature) {
		// Names are tried in order and the first with any value decides; for each name,
		// feature.<name> is read before license.<name>.
		for (String name : feature.getFeatureNames()) {
			String enabled = properties.getProperty("feature." + name);
			if (enabled == null)
				enabled = properties.getProperty("license." + name);
			// Boolean.parseBoolean, so any text other than true, in any case, disables the
			// feature.
			if (enabled != null)
				return Boolean.parseBoolean(enabled);
		}

		// With no key set, every feature is on except BACKUP_ASSIGNMENT_SERVER.
		switch (feature) {
			case BACKUP_ASSIGNMENT_SERVER:
				return false;
			default:
				return true;
		}
	}

	public boolean enableOnvifPssAuthByDefault() {
		// Here license.onvifpssauth takes precedence over feature.onvifpssauth, the reverse of
		// featureEnabled's order.
		return properties.getProperty("license.onvifpssauth", properties.getProperty("feature.onvifpssauth", false));
	}

	public int getAuthHashingCostParam() {
		// 4096 by default.
		return properties.getIntegerProperty("auth.hashing.costParam", DEFAULT_AUTH_HASHING_COST_PARAM);
	}

	public boolean getVideoShowOldImportWarning() {
		return properties.getProperty("videos.oldImportWarning", false);
	}

	private BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType getBurninVisibilityPolicyType() {
		// The setting is an ordinal index into the enum and defaults to IF_REQUESTED's own index.
		// Reordering the enum constants changes what stored numbers mean.
		final int showBurninSettingId = properties.getIntegerProperty("videos.showBurnin",
		    BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.IF_REQUESTED.ordinal());
		// A negative or too large index falls back to IF_REQUESTED rather than failing.
		if (showBurninSettingId >= 0
		    && showBurninSettingId < BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.values().length)
			return BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.values()[showBurninSettingId];
		else
			return BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.IF_REQUESTED;
	}

	private boolean isShowBurninMetadata() {
		return properties.getProperty("show.burnin.metadata", true);
	}

	/**
	 * Combines the visibility type with show.burnin.metadata, which is true by default.
	 */
	public BurninDefaultVisibilityPolicy getBurninVisibilityPolicy() {
		return new BurninDefaultVisibilityPolicy(getBurninVisibilityPolicyType(), isShowBurninMetadata());
	}

	public Map<String, String> getPlayerKeyBindsHashMap() {
		// The default text is the same as DEFAULT_PLAYER_KEYBINDS.
		String keyBindList = properties.getProperty("player.keyBinds", "32=play_pause,179=play_pause,178=pause,80=pause,82=play,77=mute,173=mute,"
		    + "39=step_fwd,37=step_back,88=jump+5,90=jump-5,176=jump+5,177=jump-5,86=jump+60,67=jump-60,"
		    + "70=fullscreen,84=theatre,83=screenshot,68=date_time_overlay,48=percent-0,49=percent-10,50=percent-20,51=percent-30,"
		    + "52=percent-40,53=percent-50,54=percent-60,55=percent-70,56=percent-80,57=percent-90,65=cycle_annotation,"
		    + "74=prev_annotation,75=next_annotation,69=edit_annotation,219=book_prev,221=book_next,188=playback_speed_back,"
		    + "190=playback_speed_fwd,s188=playback_speed_back,s190=playback_speed_fwd");

		// Only spaces are removed, not tabs or newlines. Each entry must split on = into exactly
		// two parts, so "65=" and "a=b=c" are skipped, and a repeated key keeps its last action.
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
		// With the default empty text the split yields one empty string, so the set is {""} rather
		// than empty.
		String alwaysPropagateKeys = properties.getProperty("player.keyBinds.alwaysPropagate", "");
		String[] keys = alwaysPropagateKeys.replace(" ", "").split(",");
		return Arrays.stream(keys).collect(Collectors.toSet());
	}

	public SubnetPlayQualityMatcher getSubnetPlayQualityMatcher() {
		// Entries have the form subnet=qualityIndex, where the index selects from
		// PlayQuality.values().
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

					// Index 0 is rejected as well as negatives. An index past the last constant
					// throws ArrayIndexOutOfBoundsException, which is caught together with
					// NumberFormatException, so the entry is only logged.
					if (quality > 0) {
						String subnet = subnetQParts[0];
						SubnetMatcher subnetMatcher = SubnetMatcher.forSubnets(subnet);
						// Entries keep the order they were written in.
						subnetQualityList.add(new SubnetPlayQuality(subnetMatcher, qualityVals[quality]));
						validSubnetQuality = true;
					}
				}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				}
			}

			// Each skipped entry is logged by its original text, and the matcher is built from the
			// rest.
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
		// 32 × 1024 = 32,768 bytes.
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
		// OsUtil supplies the platform default. The assert only fires when assertions are enabled.
		String platformDefault = OsUtil.getProperty(property);
		assert platformDefault != null;
		return properties.getProperty(property, platformDefault, defaultIfEmpty);
	}

	private static void preloadClasses() {
		// Sets up the MP4 parsing assertions first, then loads the box classes by creating one of
		// each.
		Mp4ParseUtil.setupAndCheckAssertions();
		doPreloadClasses();
	}

	private static void doPreloadClasses() {
		// Load the MP4 import classes early.
		new FileTypeBox();
		new MovieHeaderBox();
		new MovieBox();
	}

	/**
	 * Calls preloadClasses again on every lookup, and each caller that reads or writes the props
	 * file text goes through here.
	 */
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
				// A failure to read the redirect path counts as no redirect, so the original error
				// is thrown.
				try {
					// Retries only when the config folder is redirected. Attempts 1 to 19 retry,
					// so there are 20 tries with 19 waits of 500 ms, about 9.5 seconds, before the
					// error.
					if (OsUtil.getConfigRedirectPath() != null && attempt < 20) {
						retry = true;
					}
				}
				catch (FileNotFoundException e1) {
				}
				if (!retry) {
					// Wrapped in an Error, which ends startup unless something catches Throwable.
					throw new Error(e.getMessage(), e);
				}
			}

			LOG.info("Cannot access redirected config folder... retry in 500ms");
			attempt++;
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e1) {
				// An interruption also ends the wait with an Error.
				throw new Error("Thread interrupted while waiting for config dir", e1);
			}
		}
	}

	/**
	 * local-settings.txt in the non-redirected config directory. Any Throwable yields null, and
	 * the local file is then skipped.
	 */
	private File findLocalPropsFile() {
		try {
			return new File(OsUtil.getNonRedirectedAppConfigDir(), "local-settings.txt");
		}
		catch (Throwable t) { return null; }
	}

	/**
	 * Unlike findPropsFile there is no retry and no class preloading; saveProperties uses this
	 * lookup.
	 */
	File getPropsFile() throws IOException {
		return OsUtil.getAppConfigFile();
	}

	@DontLog
	public String getPropsFileText() throws IOException {
		return IoUtil.readUtf8File(findPropsFile());
	}

	/**
	 * Backs up the current text as <name><timestamp>.bak beside the file, then replaces the file.
	 * The timestamp has second resolution, so two writes in the same second share one backup name.
	 * The in-memory store is not reloaded.
	 */
	public void writeNewPropsFile(String newFileText) throws IOException {
		String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss").format(new Date());
		File propsFile = findPropsFile();
		File backupFile = new File(propsFile.getParent(), propsFile.getName() + timestamp + ".bak");
		IoUtil.writeUtf8File(backupFile, getPropsFileText());
		IoUtil.writeUtf8File(propsFile, newFileText);
	}

	/**
	 * The order sets precedence. The config file loads straight into the store; hook output and
	 * the local file go into a separate TypedProperties that is merged with addProperties;
	 * unittest. system properties are applied last.
	 */
	final void initProperties() {
		TypedProperties props = new TypedProperties();
		initSettingsFromFile(properties);
		initPropertiesFromHook(props);
		initPropertiesFromLocalSettingsFile(props);
		properties.addProperties(props);
		loadSettingsFromCommandLine();
		logProperties();
	}

	/**
	 * Static, so only the first instance that reaches logProperties writes the dump; later
	 * instances in the same class loader skip it.
	 */
	private static boolean propertiesLogged = false;

 	private void logProperties() {
		if (propertiesLogged) return;
		// getDeclaredMethods includes private methods, which this class may invoke on itself by
		// reflection, so private getters are logged too.
		Method initSettingsMethods[] = InitSettings.class.getDeclaredMethods();
		TreeMap<String,String> initSettingResults = new TreeMap<String,String>();

		// Every no-argument, non-void instance method without @DontLog is called here at startup,
		// including package-private ones such as findPropsFile. Any method of that shape must
		// tolerate being called at that point.
		for (Method m : initSettingsMethods) {
			// only non-static methods that return a value and take no arguments
			if (m.getReturnType() != void.class && m.getParameterCount() == 0 && 
					m.getAnnotation(DontLog.class) == null && !Modifier.isStatic(m.getModifiers())) {
				try {
					// Exceptions and Errors thrown by a getter arrive wrapped in
					// InvocationTargetException and are ignored, so one failing getter only drops
					// its own line.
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

		// The TreeMap prints the lines sorted by method name.
		for (Map.Entry<String,String> entry : initSettingResults.entrySet()) {
			LOG.info(entry.getKey() + " = " + entry.getValue());
		}

		propertiesLogged = true;
	}

	private void initSettingsFromFile(InitSettingsConfig props) {
		// The store is reset by init() before loading. A missing file is only logged, and a load
		// error is logged while startup continues with whatever was read.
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
		// Writes whatever the store holds at that point as the new file. Errors are logged, not
		// thrown.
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
						// Collects each output line of the hook script into propLines; the second
						// filter set passes output to the log.
						return new LineCollector(os, propLines);
					}
				}
		};
		ProcessUtils.FilterFactory writeToLogFactory[] = new ProcessUtils.FilterFactory[] {new OsToLog.OsToLogFilterFactory()};
		// A failing hook script throws an Error and stops initialisation.
		if (!OsUtil.runHookScript(OsUtil.Hook.INIT_SETTINGS, null, propParserFactory, writeToLogFactory)) {
			throw new Error("InitSettings hook script failed");
		}
		
		// The collected lines are parsed as properties text. A parse error is logged and loading
		// goes on.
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
			// A missing local file is skipped without a message.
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
		// Logged on every update, even when saveOnEdit is off and nothing is written.
		LOG.info("Properties updated - saving file.");
		if (this.saveOnEdit) {
			saveProperties();
		}
	}

	private void saveProperties() throws FileNotFoundException, IOException {
		File propsFile = getPropsFile();
		if (!propsFile.exists()) {
			// Creates the parent folders only when the file does not exist yet. The whole store is
			// then written with a header line, and the stream is closed in finally.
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
		// Comma separated from:to pairs with each side trimmed: "a:b, c : d" gives {a=b, c=d}.
		// Entries without exactly one colon are skipped, and an unset key gives an immutable empty
		// map.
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
		// Entries are trimmed but empty ones are kept; an unset key gives an immutable empty list.
		return Arrays.stream(s.split(",")).map(str -> str.trim()).collect(Collectors.toList());
	}

	private int getLiveViewVideoWindowSize() {		
		return properties.getIntegerProperty("live.video.windowSize", 5);
	}

	private int getLiveViewAudioWindowSize() {
		return properties.getIntegerProperty("live.audio.windowSize", 200);
	}

	private int getLiveViewAudioLowerThreshold() {
		// Defaults to half the audio window by integer division: 200 gives 100, and a configured
		// 151 gives 75.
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
		// Keys keep their "mail." prefix in the returned map.
		for (String prop : properties.stringPropertyNames()) {
 			if (prop.startsWith("mail.")) {
				mailProps.put(prop, properties.getProperty(prop));
			}
		}
		return mailProps;
	}

	private Map<String,Boolean> getReportVisibilty() {
		// Rebuilt on every call. Boolean.valueOf makes any value other than true, in any case,
		// false.
		Map<String,Boolean> reportsByVisibility = new HashMap<String, Boolean>();
		// The same text as PROP_REPORT_VISIBILITY_PREFIX.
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
		// Configured tvm.gpio values come first, in the unspecified order of the key set, and the
		// built-in rules are appended after them.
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

			// The catch-all .* rule is added last, only together with the built-in rules and only
			// when showAllSensorsByDefault is on.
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
 			// A key equal to the bare prefix gives an empty name and is skipped.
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
		// The default accepts a plus sign followed by 5 to 15 digits.
		return properties.getProperty("sms.regex", "^\\+[0-9]{5,15}$");
	}

	public Map<String,NotificationReceiver> getHttpNotificationReceivers() {
		HashMap<String, NotificationReceiver> receivers = new HashMap<String, NotificationReceiver>();
		// Keys are lowercased, so names and parameters are case insensitive. http.url.ops sets
		// parameter url on receiver ops, while http.url and http.a.b.c are ignored for not having
		// three parts.
		properties.forEach((k,v) -> {
			String key = k.toString().toLowerCase();
			if (key.startsWith("http.")) {
				String parts[] = key.split("\\.");
				if (parts.length == 3) {
					String param = parts[1];
					String name = parts[2];
					// One receiver per name, shared by all of its parameters.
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
		// 60 seconds here; the sync delay below defaults to 360 minutes, six hours.
		return properties.getIntegerProperty("clock.offset.warning", 60);
	}

	public int getClockSyncFrequencyMins() {
		return properties.getIntegerProperty("clock.sync.delay", 360);
	}

	public int getClockSiteRestartThreshholdMins() {
		return properties.getIntegerProperty("clock.site.restart", 5);
	}

	public int getMothballedDownloadTimeoutSecs() {
		// 15 × 60 = 900 seconds.
		return properties.getIntegerProperty("download.suspendSecs", 15 * 60);
	}

	public long getMothballedDownloadMaxSize() {
		// 2048 × 1024 × 1024 = 2,147,483,648 bytes, one more than Integer.MAX_VALUE; the L suffix
		// keeps the product from wrapping.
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
		// Cases: a preserved database directory or a disabled fix gives IGNORE_ALL. Otherwise,
		// interactive checks give SECURE_FIX_ALL when the fix is confirmed and SECURE_FIX_MINOR
		// when it is not, and non-interactive checks give BEST_EFFORT_FIX_ALL.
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
		// Read as int and widened. The defaults are a 3000 ms minimum here, a 15 × 60 × 1000 =
		// 900,000 ms maximum and 500 ms steps below.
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
		// Null, not zero, when unset.
		return properties.getIntegerProperty("deletionPolicy.keepAuxFileDays", null);
	}

	/**
	 * Returns number of days to keep power files
	 */
	public Integer getDevicePowerFileKeepForDays() {
		// 2 × 365 = 730 days.
		return properties.getIntegerProperty("deletionPolicy.keepPowerFileDays", 2 * 365);
	}

	public String getAutoDeleteFootageUserPrefix() {
		return properties.getProperty("autoDeleteFootageUserPrefix", "");
	}

	public boolean getNeverEndingDownloadMode() {
		return properties.getProperty("download.neverEnding", false);
	}

	public Integer getHealthCheckPeriodSecs() {
		// 3600 seconds normally, and 180 seconds after an error in the next getter.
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
		// The device-specific key is tried first, then the general one. For RECORD and V500 this
		// reads charge.log.record.time.V500, then charge.log.record.time, then returns null.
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
				// (3 × 60 × 60) / 10 = 1080 for the listed types, and (2 × 60 × 60) / 10 = 720 for
				// the rest.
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
				// 360 for the listed types and 240 for others; the shutdown getter below uses
				// 45000 and 30000 the same way.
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
		// 48 × 60 = 2880.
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
		// 512 by default.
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
		// 15 × 60 = 900 seconds; the busy expiry below is 20 × 60 = 1200 seconds.
		return properties.getIntegerProperty("device.geoLocationExpiryTimeSecs", 15*60);
	}

	public int getDeviceBusyExpiryTimeSecs() {
		return properties.getIntegerProperty("device.busyNoUpdateExpiry", 20*60);
	}

	public String getIvrPlatform(String defaultValue) {
		// The caller supplies the default platform.
		return properties.getProperty("ivr.platform", defaultValue, false);
	}

    public boolean useFakeIo() {
        return properties.getProperty("ivr.fakeio", false);
    }

    public String getCcVaultDeviceSecret() {
        return properties.getProperty("ccvault.device.secret", "DEVICE");
    }

    public String getCcVaultBurninRegex() {
        return properties.getProperty("ccvault.burnin.regex", "(.+) [0-9]{7} (.*)");
    }

    public boolean getReportVisibility(String initSettingsName) {
        // An explicit report.visible.<name> wins. Without one, the reports in defaultHiddenReports
        // are hidden and all others are shown.
        return getReportVisibilty().getOrDefault(initSettingsName, !InitSettings.defaultHiddenReports.contains(initSettingsName));
    }

    public int getVideoEdgeNvrDeletionDays() {
        return properties.getIntegerProperty("video.edge.nvr.deletion.days", 7);
    }

    public boolean getVideoLoadSavedSearch() {
        return properties.getProperty("video.loadSaveSearch", false);
    }

    public int getDeviceUndockPermanentMinimumTripLengthMins() {
        return properties.getIntegerProperty("device.undock.permanent.minimum.trip.length", 10);
    }

    /**
     * The minimum length of V700 trips, in minutes.
     */
    public int getV700MinimumTripLengthMins() {
        return properties.getIntegerProperty("v700.minimum.trip.length", 5);
    }

    public boolean showDeviceFieldTripReportQueryStatsInLogs() {
        return properties.getProperty("reports.deviceFieldTripReport.showQueryStatsInLogs", false);
    }

    public int getMaxDisconnectedSkipDownloadTimeSecs() {
        // 300 seconds, and 1,000,000 as the size limit in the next getter.
        return properties.getIntegerProperty("download.maxSkipDownloadTimeSecs", 300);
    }

    public int getMaxDisconnectedSkipDownloadSize() {
        return properties.getIntegerProperty("download.maxSkipDownloadSize", 1000000);
    }

    public String getAnonAccessAuditUser() {
        return properties.getProperty("anon.access.audit.user", "anon.access@anon.access");
    }

    public OAuth2UserLoginOption getOAuth2UserLoginOption() {
        // The default text maps to CREATE_WITH_DEFAULT_ROLE; the SAML option below uses the same
        // mapping.
        return OAuth2UserLoginOption.map(properties.getProperty("sso.oauth2.user.login.option", "default"));
    }

    public OAuth2UserLoginOption getSamlUserLoginOption() {
        return OAuth2UserLoginOption.map(properties.getProperty("sso.saml.user.login.option", "default"));
    }

    public String getSsoAttributeExtractionRegex() {
        // The default captures the last run of word characters at the very end of the input.
        return properties.getProperty("sso.supervisor.attr.extract.regex", "(\\w+)\\z");
    }

    public String getSsoOperatorMatchingLike() {
        return properties.getProperty("sso.supervisor.operator.sql.like", "%{0}");
    }

    public String getSsoDataAttribute() {
        return properties.getProperty("sso.supervisor.data.attribute", "extensionAttribute1");
    }

    public String getSsoApiQueryGroupAttributeList() {
        return properties.getProperty("sso.api.query.group.attribute.list", "id,displayName");
    }

    public String getSsoApiQueryUserAttributeList() {
        return properties.getProperty("sso.api.query.user.attribute.list", "id,onPremisesExtensionAttributes");
    }

    public boolean getOauth2AzurePromptEnabled() {
        return properties.getProperty("sso.oauth2.azure.prompt.enabled", false);
    }

    public int getCCVaultUploadMaxConcurrentChunks() {
        return properties.getIntegerProperty("ccvault.upload.max.chunks", 3);
    }

    public boolean getCleanupFileSpaceTestFilesOnStartup() {
        return properties.getProperty("storage.cleanupTestFilesOnStartup", true);
    }

    // Duration before automatic EstateAuth CA Certificate replacement
    public Duration getEstateAuthCaCertCreationInterval(Duration defaultVal) {
        return properties.getDurationDaysProperty("estateAuthCert.caCreationIntervalDays", defaultVal, 0);
    }

    // Additional gestation time for a new EstateAuth CA Certificate
    public Duration getEstateAuthCaCertAdditionalGestationTime() {
        return properties.getDurationDaysProperty("estateAuthCert.caExtraGestationDays", Duration.ofDays(7), 0);
    }

    // Duration before automatic Mobile EstateAuth Certificate replacement
    public Duration getEstateAuthMobileCertCreationInterval(Duration defaultVal) {
        return properties.getDurationDaysProperty("estateAuthCert.mobileCreationIntervalDays", defaultVal, 1);
    }

    // Duration before automatic Device EstateAuth Certificate replacement
    public Duration getEstateAuthDeviceCertCreationInterval(Duration defaultVal) {
        return properties.getDurationDaysProperty("estateAuthCert.deviceCreationIntervalDays", defaultVal, 1);
    }

    public Duration getCompanionAppConfigExpiryInterval() {
        return properties.getDurationDaysProperty("companionApp.configExpiryDays", Duration.ofDays(7), 0);
    }

    public Duration getCompanionAppDeviceConfigUpdateInterval() {
        return properties.getDurationDaysProperty("companionApp.deviceConfigUpdateDays", Duration.ofDays(1), 0);
    }

    public boolean getCompanionAppShowIframesOnly() {
        return properties.getProperty("companionApp.iframesOnly", false);
    }

    public boolean getWadlEnable() {
        return properties.getProperty("wadl.enable", false);
    }

    public int getExportUploadAdditionRunners() {
        return properties.getIntegerProperty("export.upload.additional.runners", 2);
    }

    public int getEvidenceExportUploadRunners() {
        return properties.getIntegerProperty("evidence.export.upload.runners", 2);
    }

    public int getEvidenceExportPriorityPollingDelaySecs() {
        return properties.getIntegerProperty("evidence.export.priority.polling.delay", 30);
    }

    public boolean getDebugCCRequests() {
        return properties.getProperty("commandcentral.request.debug", false);
    }

    public int getBoxTokenRefreshMinutes() {
        return properties.getIntegerProperty("box.token.refresh.minutes", 50);
    }

    /**
     * The field mapped to the case number.
     * @return name of the field or null
     */
    public String getCCVaultMappedCaseNumberField() {
        return properties.getProperty("ccvault.mapped.case.number.field", null);
    }

    public String getCCVaultMappedCaseNumberFieldDisplayName() {
        return properties.getProperty("ccvault.mapped.case.number.field.display.name", "Case Numbers");
    }

    /**
     * Delay before media fields are resynced.
     * @return Period of delay in seconds
     */
    public int getCCVaultMediaFieldResyncSecs() {
        return properties.getIntegerProperty("ccvault.media.field.resync.secs", 300);
    }

    /**
     * The default annotation text that will be used for a bookmark.
     * @return the value
     */
    public String getCCVaultDefaultBookmarkAnnotationText() {
        return properties.getProperty("ccvault.default.bookmark.annotation.text", "Annotation created by device");
    }

    public String getUserBleMacPrefix() {
        return properties.getProperty("user.ble.mac.prefix", "02");
    }

    public String getUserBluetoothMacPrefix() {
        return properties.getProperty("user.bluetooth.mac.prefix", "04");
    }

    public int getFfmpegHangTimeoutSecs() {
        // 120 seconds.
        return properties.getIntegerProperty("ffmpeg.hang.timeout", 120);
    }

    /** Whether ffmpeg processes on Linux are left with the kernel's default OOM score. */
    public boolean getFfmpegLinuxOomScoreAdjustDisabled() {
        return properties.getProperty("ffmpeg.linux.oomScoreAdjust.disabled", false);
    }

    /** The OOM score adjustment given to ffmpeg processes on Linux, by default the highest, so they go before the server. */
    public int getFfmpegLinuxOomScoreAdjust() {
        return properties.getIntegerProperty("ffmpeg.linux.oomScoreAdjust", ProcessCommand.MAX_OOM_ADJUST_SCORE);
    }

    public boolean getLimitDeviceLocationLogging() {
        return properties.getProperty("device.log.location.limit", true);
    }

    public int getDeviceLocationRelogIntervalSecs() {
        // Seconds: 120 to relog, 180 to flush and 10 between flush checks by default.
        return properties.getIntegerProperty("device.log.location.relogSecs", 120);
    }

    public int getDeviceLocationLogFlushIntervalSecs() {
        return properties.getIntegerProperty("device.log.location.flushSecs", 180);
    }

    public int getDeviceLocationFlushCheckSecs() {
        return properties.getIntegerProperty("device.log.location.flushCheckSecs", 10);
    }

    public boolean getLimitDeviceUpgradeLogging() {
        return properties.getProperty("device.log.upgrade.limit", true);
    }

    // default is 6 hours
    public int getTvmEventMaxAgeSeconds() {
        // 60 × 60 × 6 = 21,600 seconds.
        return properties.getIntegerProperty("tvm.event.maxAgeSeconds", 60 * 60 * 6);
    }

    public boolean getTvmListShowLiveView() {
        return properties.getProperty("tvm.list.showLiveView", true);
    }

    public boolean getShowTvmPreviewPanel() {
        return properties.getProperty("tvm.preview.show", true);
    }

    // Empty or "true" gives STRICT; any other value that is not a SameSite name gives null
    public HttpCookie.SameSite getWebHttpSameSiteCookies() {
        String samesite = properties.getProperty("web.http.cookies.samesite", null);
        HttpCookie.SameSite result;
        if (StringUtil.isEmpty(samesite)) {
            result = HttpCookie.SameSite.STRICT;
        } else {
            try {
                // Locale.ROOT keeps the uppercasing independent of the server locale, so "lax"
                // gives LAX. "true" and "false" are not constant names and reach the catch block.
                result = HttpCookie.SameSite.valueOf(samesite.toUpperCase(Locale.ROOT));
            } catch (Throwable t) {
                if (Boolean.parseBoolean(samesite)) {
                    result = HttpCookie.SameSite.STRICT;
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    public long getDownloadBatchMinWorkTimeMs() {
        // Read as int and widened to long.
        return properties.getIntegerProperty("download.minDeviceWorkTimeMs", 10000);
    }

    public boolean getUpdateDownloadSpeedOnCapacityChange() {
        return properties.getProperty("download.updateSpeedOnCapacityChange", false);
    }

    /**
     * Delay after queueing before the Download Speed is updated.
     * @return duration (in milliseconds) to wait before updating the speed
     */
    public long getSpeedUpdateDebounceDelayMs() {
        return properties.getIntegerProperty("download.speedUpdateDebounceDelayMs", 0);
    }

    public int getSiteSyncConcurrentCount() {
        // The sync defaults are 3 concurrent, 3 seconds, 10 queued and, when throttling is on, 2
        // requests per second with a 5000 ms delay. The login group below repeats them.
        return properties.getIntegerProperty("site.sync.concurrent.count", 3);
    }

    public int getSiteSyncTimeout() {
        return properties.getIntegerProperty("site.sync.wait.seconds", 3);
    }

    public int getSiteSyncMaxQueue() {
        return properties.getIntegerProperty("site.sync.max.attempts", 10);
    }

    public boolean isSiteSyncThrottleEnabled() {
        return properties.getProperty("site.sync.access.throttle.enabled", false);
    }

    public int getSiteSyncThrottleMaxRequestsPerSec() {
        return properties.getIntegerProperty("site.sync.throttle.max.requests.per.sec", 2);
    }

    public int getSiteSyncThrottleDelayResponseMs() {
        return properties.getIntegerProperty("site.sync.throttle.delay.response.ms", 5000);
    }

    public int getSiteLoginConcurrentCount() {
        return properties.getIntegerProperty("site.login.concurrent.count", 3);
    }

    public int getSiteLoginTimeout() {
        return properties.getIntegerProperty("site.login.wait.seconds", 3);
    }

    public int getSiteLoginMaxQueue() {
        return properties.getIntegerProperty("site.login.max.attempts", 10);
    }

    public boolean isSiteLoginThrottleEnabled() {
        return properties.getProperty("site.login.access.throttle.enabled", false);
    }

    public int getSiteLoginThrottleMaxRequestsPerSec() {
        return properties.getIntegerProperty("site.login.throttle.max.requests.per.sec", 2);
    }

    public int getSiteLoginThrottleDelayResponseMs() {
        return properties.getIntegerProperty("site.login.throttle.delay.response.ms", 5000);
    }

    public int getOnvifMediaPortMaxRequests() {
        return properties.getIntegerProperty("onvif.media.port.max.requests", 8);
    }

    public boolean getOnvifUseEndpointProperties() {
        return properties.getProperty("onvif.use.endpoint.properties", false);
    }

    public boolean getOnvifUseMedia2() {
        return properties.getProperty("onvif.use.media2", false);
    }

    public boolean getOnvifMediaUseOperatorProfiles() {
        return properties.getProperty("onvif.media.use.operator.profiles", false);
    }

    public int getOnvifMediaMaxOperatorProfiles() {
        return properties.getIntegerProperty("onvif.media.max.operator.profiles", 1000);
    }

    public boolean getOnvifMediaUseDeviceProfiles() {
        return properties.getProperty("onvif.media.use.device.profiles", false);
    }

    public int getOnvifMediaMaxDeviceProfiles() {
        return properties.getIntegerProperty("onvif.media.max.device.profiles", 1000);
    }

    public int getAntivirusOpswatSimultaneousScans() {
        return properties.getIntegerProperty("antivirus.opswat.simultaneous.scans", 5);
    }

    public String getDefaultOpswatApiUrl() {
        return properties.getProperty("antivirus.opswat.default.url", "https://api.metadefender.com/v4/");
    }

    public int getMaxMp4MovAtomSize(int defaultSize) {
        // The caller supplies the defaults for both MP4 limits.
        return properties.getIntegerProperty("mp4.maxMovAtomSize", defaultSize);
    }

    public int getMaxMp4IndexEntries(int defaultMax) {
        return properties.getIntegerProperty("mp4.maxIndexSize", defaultMax);
    }

    public int getConfigCommandAckDelayMs() {
        return this.properties.getIntegerProperty("device.agent.configCommandAckDelayMs", 0);
    }

    public boolean getExpectConnectivityOnChargerEnabled() {
        return properties.getProperty("enableExpectConnectivityOnCharger", false);
    }

    public boolean getMediaServerRateLimitEnabled() {
        return properties.getProperty("mediaserver.rate.limit.enabled", true);
    }

    public int getMediaServerRateLimitThumbs() {
        return properties.getIntegerProperty("mediaserver.rate.limit.thumbs", 200);
    }

    public int getMediaServerRateLimitPlayback() {
        return properties.getIntegerProperty("mediaserver.rate.limit.playback", 40);
    }

    public boolean isSafeStartupMode() {
        return properties.getProperty("safe.startup", false);
    }

    public boolean getIrisEnabled() {
        return properties.getProperty("iris.enabled", false);
    }

    public String getIrisApiEndpoint() {
        return properties.getProperty("iris.api.endpoint", null);
    }

    public String getIrisLoginUsername() {
        return properties.getProperty("iris.login.username", null);
    }

    public String getIrisLoginPassword() {
        return properties.getProperty("iris.login.password", null);
    }

    public String getIrisLoginDomain() {
        return properties.getProperty("iris.login.domain", null);
    }

    public int getIrisTokenRefreshMins() {
        // 240 minutes, four hours.
        return properties.getIntegerProperty("iris.token.refresh.mins", 240);
    }

    public int getIrisLocationMinUpdateSecs() {
        return properties.getIntegerProperty("iris.location.min.update.secs", 5);
    }

    /**
     * @return uptime in seconds
     */
    public long getRestartBecauseOfMemoryUptimeSeconds() {
        // 600 seconds, ten minutes.
        return properties.getLongProperty("restart.outofmemory.uptime", 600L);
    }

    /**
     * Thread name parts whose out of memory errors are ignored.
     * @return thread name parts to ignore
     */
    public String getRestartBecauseOutOfMemoryThreadNameExceptions() {
        return properties.getProperty("restart.outofmemory.ignorethreads", "report");
    }

    public boolean getShowWebHelp() {
        return properties.getProperty("web.help.show", true);
    }

    public boolean getRunImportTasksOnCoreWhenWorkersAvailable() {
        // import.useCoreWhenWorkersAvailable first, then the older master key.
        return properties.getPropertyWithFallbackKey("import.useCoreWhenWorkersAvailable", "import.useMasterWhenWorkersAvailable", false);
    }

    /**
     * The number of task runners that process the import probe tasks.
     * @return the number of threads
     */
    public int getImportProbeTaskRunnerCount() {
        return properties.getIntegerProperty("import.probe.runners", 2);
    }

    /**
     * The number of task runners that process the import pipe tasks.
     * @return the number of threads
     */
    public int getImportPipeTaskRunnerCount() {
        return properties.getIntegerProperty("import.pipe.runners", 1);
    }

    /**
     * @return the maximum number of concurrent imports that this manager can handle
     */
    public int getMaxConcurrentImports() {
        // Also the default for crs.import.threshold in getCRSMaxConcurrentImports.
        return properties.getIntegerProperty("import.max.concurrent", 6);
    }

    public String getTrustStoreType(String defaultTrustStoreType) {
        // The caller supplies the default trust store type.
        return properties.getProperty("ssl.trustStoreType", defaultTrustStoreType, false);
    }

    public String getTrustStore() {
        return properties.getProperty("ssl.trustStore");
    }

    public String getTrustStorePassword() {
        return properties.getProperty("ssl.trustStorePassword");
    }

    /**
     * Get whether to ignore certificate revocation list exceptions.
     * @return true to ignore
     */
    public boolean isCrlSoftFailEnabled() {
        return properties.getProperty("web.ssl.crl.softfail", false);
    }

    /**
     * Get the max time to allow continuous failures prior to giving up.
     * @return the time
     */
    public long getMaxTimeBetweenFailures() {
        // Zero when unset.
        return properties.getLongProperty("web.ssl.crl.softfail.maxtime", 0);
    }

    /**
     * Minimum length of validity for the Footage Signing CA certificate
     * @return number of days
     */
    public int getFootageSigningCaMinimumCertificateLengthDays() {
        return properties.getIntegerProperty("certificate.vmca.min", 7);
    }

    /**
     * Length of validity for the Footage Signing CA certificate
     * @return number of days
     */
    public int getFootageSigningCaCertificateLengthDays() {
        // 5475 days, which is 15 × 365, is also the default for the two signing certificate
        // lengths below.
        return properties.getIntegerProperty("certificate.vmca.expiry", 5475);
    }

    /**
     * Length of validity for the Device Footage Signing certificate
     * @return number of days
     */
    public int getDeviceFootageSigningCertificateLengthDays() {
        return properties.getIntegerProperty("certificate.devicesigning.expiry", 5475);
    }

    /**
     * Get length of validity for intermediary site Certificate Authorities.
     * @return number of days
     */
    public int getSiteFootageSigningCaCertificateLengthDays() {
        return properties.getIntegerProperty("certificate.siteca.expiry", 5475);
    }

    public int getApiKeyLoginAuditWaitSecs() {
        return properties.getIntegerProperty("api.key.login.audit.wait", 300);
    }

    public boolean getApiKeyWithBasicAuthEnabled() {
        return properties.getProperty("api.key.basic.auth", false);
    }

    public boolean getFileCopyVerifyObjectStorageEnabled() {
        return properties.getProperty("file.copy.verify.object.storage", false);
    }

    public boolean getFileCopyVerifyNonSSLEnabled() {
        return properties.getProperty("file.copy.verify.non.ssl", true);
    }

    public boolean getFileCopyVerifyBlockStorageEnabled() {
        return properties.getProperty("file.copy.verify.block.storage", true);
    }

    public long getAzureUploadMaxSingleFileSize() {
        return properties.getLongProperty("azure.upload.max.single.file.size", 100);
    }

    public long getAzureUploadBlockSize() {
        return properties.getLongProperty("azure.upload.block.size", 12);
    }

    public int getAzureUploadMaxConcurrency() {
        return properties.getIntegerProperty("azure.upload.max.concurrency", 48);
    }

    public int getFrameReadTimeoutSeconds() {
        // 1800 seconds, thirty minutes.
        return properties.getIntegerProperty("video.playback.frame.read.timeout", 1800);
    }

    public String getManagementHighLevelSummaryReportAgentRoleName() {
        return properties.getProperty("report.management.high.level.summary.role.name", "Utilisateur");
    }

    public String getManagementHighLevelSummaryReportIncidentCustomFieldName() {
        return properties.getProperty("report.management.high.level.summary.incident.field.name", "Why_Does_Gest_want_to_extract");
    }

    public String getManagementHighLevelSummaryReportIncidentCustomFieldValueLegal() {
        return properties.getProperty("report.management.high.level.summary.incident.field.value.legal", "%jud%");
    }

    public String getManagementHighLevelSummaryReportIncidentCustomFieldValueAdmin() {
        return properties.getProperty("report.management.high.level.summary.incident.field.value.admin", "%admin%");
    }

    public String getManagementHighLevelSummaryReportIncidentCustomFieldValueEducation() {
        return properties.getProperty("report.management.high.level.summary.incident.field.value.education", "%p\u00e9dagog%");
    }

    public int getManagementHighLevelSummaryReportDaysInAMonth(){
        return properties.getIntegerProperty("report.management.high.level.summary.month.days", 30);
    }

    public boolean isSandboxingEnabled() {
        return properties.getProperty("sandbox.enabled", true);
    }

    public boolean isSandboxOverrideEnabled() {
        return properties.getProperty("sandbox.override.enabled", false);
    }

    public String getSandboxBaseContainerDeployDir() {
        return properties.getProperty("sandbox.container.deploy.dir", "/var/pss/pssd/containers");
    }

    public String getSandboxContainerRootSource() {
        // Where the extracted root image will be
        return properties.getProperty("sandbox.container.root.source", "/");
    }

    public String getSandboxToolsUsrDir() {
        // Root that contains pss tools
        return properties.getProperty("sandbox.tools.usr.dir", "/opt/pss/usr");
    }

    public String getSandboxScriptsDir() {
        // script location inside /usr
        return properties.getProperty("sandbox.scripts.dir", "/opt/pss/usr/share/sandbox-scripts");
    }

    public boolean isSandboxBWrapEnabled() {
        // Defaults to whether OsUtil finds bubblewrap available.
        return properties.getProperty("sandbox.bwrap.enabled", OsUtil.isBubblewrapAvailable());
    }

    public String getM500VttBurninFormat() {
        return properties.getProperty("m500.burnin.format", "");
    }

    public String getM500EVttBurninFormat() {
        return properties.getProperty("m500e.burnin.format", "");
    }

    public String getV700VttBurninFormat() {
        return properties.getProperty("v700.burnin.format", "");
    }

    public String getSvxVttBurninFormat() {
        return properties.getProperty("svx.burnin.format", "");
    }

    public int getBleAdvertisementDurationMs() {
        // 120,000 ms, two minutes.
        return properties.getIntegerProperty("device.ble.advertiseDurationMs", 120000);
    }

    public boolean simulatedMetadataUploadDelayEnabled() {
        return properties.getProperty("simulated.metadata.upload.delay.enabled", false);
    }

    public boolean getStartBoundaryService() {
        return properties.getProperty("boundary.service.start", true);
    }

    public String getBoundaryServiceInternalListenAddress() {
        return properties.getProperty("boundary.service.internal.listen.address", "127.0.0.1");
    }

    public int getBoundaryServiceInternalListenPort() {
        return properties.getIntegerProperty("boundary.service.internal.listen.port", 9098);
    }

    public int getBoundaryServiceRestartTimeSeconds() {
        // 60 seconds.
        return properties.getIntegerProperty("boundary.service.restart.seconds", 60);
    }

    public boolean isBoundaryServiceConfigurationDownloadEnabled() {
        return properties.getProperty("boundary.service.configuration.download.enabled", true);
    }

    public boolean isBoundaryServiceFirmwareUpgradeEnabled() {
        return properties.getProperty("boundary.service.firmware.upgrade.enabled", true);
    }

    public boolean isBoundaryServiceTestMode() {
        return properties.getProperty("boundary.service.test.mode", false);
    }

    public boolean isBoundaryServiceSslRequired() {
        return properties.getProperty("boundary.service.ssl.required", true);
    }

    public boolean isBoundaryServiceAgentVerifyServerCerts(){
        return properties.getProperty("boundary.service.agent.verifyServerCert", false);
    }

    /**
     * Keepalive timeout for clients waiting for websocket messages over the boundary service.
     * @return the timeout
     */
    public int getBoundaryServiceWebsocketKeepaliveTimeout() {
        // -1 by default.
        return properties.getIntegerProperty("boundary.service.websocket.keepalive.timeout", -1);
    }

    public int getBoundaryServiceEmapiKeepaliveTimeoutDefault() {
        // The three keepalive defaults are 60, 15 and 60 from the EMAPI constants.
        return properties.getIntegerProperty("boundary.service.emapi.keepalive.timeout.default", DEFAULT_EMAPI_KEEPALIVE_TIMEOUT_DEFAULT);
    }

    public int getBoundaryServiceEmapiKeepaliveTimeoutCheckout() {
        return properties.getIntegerProperty("boundary.service.emapi.keepalive.timeout.checkout", DEFAULT_EMAPI_KEEPALIVE_TIMEOUT_CHECKOUT);
    }

    public int getBoundaryServiceEmapiKeepaliveTimeoutVehicle() {
        return properties.getIntegerProperty("boundary.service.emapi.keepalive.timeout.vehicle", DEFAULT_EMAPI_KEEPALIVE_TIMEOUT_VEHICLE);
    }

    public boolean getBoundaryServiceMapV300ToV700() {
        return properties.getProperty("boundary.service.mapV300ToV700", false);
    }

    public boolean isBoundaryServiceAgencyIdEnforced() {
        return properties.getProperty("boundary.service.enforceAgencyId", true);
    }

    public String getBoundaryServiceLogLevel() {
        return properties.getProperty("boundary.service.logLevel", "");
    }

    public String getBoundaryServiceCertificateForwardingHeader() {
        return properties.getProperty("boundary.service.certificateForwarding.header", null);
    }

    public boolean isBoundaryServiceLogRequestHeadersRequired() {
        return properties.getProperty("boundary.service.logRequestHeaders", false);
    }

    public boolean isBoundaryServiceWgAppConnectionsEnabled() {
        return properties.getProperty("boundary.service.wgapp.connections", false);
    }

    public boolean isJsonLoggingEnabled() {
        return properties.getProperty("logging.output.json", false);
    }

    public boolean useSiteProxyRapidResponseMode() {
        return properties.getProperty("site.proxy.rapid.response", true);
    }

    public int getFipsThreadPoolSize() {
        // A pool of 200 threads; the websocket and HTTP idle timeouts below default to 90,000 ms,
        // ninety seconds.
        return properties.getIntegerProperty("fips.thread.pool.size", 200);
    }

    public int getFipsWebSocketIdleTimeoutMs() {
        return properties.getIntegerProperty("fips.ws.idle.timeout.ms", 90000);
    }

    public int getFipsWebSocketStartStopTimeoutMs() {
        return properties.getIntegerProperty("fips.ws.timeout.ms", 10000);
    }

    public long getFipsHttpTimeoutMs() {
        // 0 ms when unset.
        return properties.getLongProperty("fips.http.timeout.ms", 0L);
    }

    public int getFipsHttpConnectorIdleTimeoutMs() {
        return properties.getIntegerProperty("fips.http.connector.idle.timeout.ms", 90000);
    }

    public int getFipsIdleHttpTimeoutMs() {
        return properties.getIntegerProperty("fips.http.idle.timeout.ms", 90000);
    }

    public int getFipsMaxTextMessageSize() {
        // Defaults of 10,000,000 for text messages and 8,000,000 for binary messages in the next
        // getter.
        return properties.getIntegerProperty("fips.ws.max.text.message.size", 10_000_000);
    }

    public int getFipsMaxBinaryMessageSize() {
        return properties.getIntegerProperty("fips.ws.max.binary.message.size", 8_000_000);
    }

    public int getFipsInboundMaxConnections() {
        return properties.getIntegerProperty("fips.ws.max.inbound.connections", 2000);
    }

    public int getFipsOutboundMaxConnections() {
        return properties.getIntegerProperty("fips.ws.max.outbound.connections", 10);
    }

    public int getVdsClientMaxConnections() {
        return properties.getIntegerProperty("vds.client.max.connections", 6);
    }

    public int getVdsClientMaxThreads() {
        return properties.getIntegerProperty("vds.client.max.threads", 5);
    }

    public int getVdsClientMaxSelectors() {
        return properties.getIntegerProperty("vds.client.max.selectors", 1);
    }

    public int getVdsClientMaxResponseLength() {
        // 20 × 1024 × 1024 = 20,971,520.
        return properties.getIntegerProperty("vds.client.max.responseLength", 20 * 1024 * 1024);
    }

    public int getCrsImportProgressServiceDelay() {
        return properties.getIntegerProperty("crs.import.progress.service.delay", DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_DELAY);
    }

    public int getCrsImportProgressServicePeriod() {
        return properties.getIntegerProperty("crs.import.progress.service.period", DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_PERIOD);
    }

    public TimeUnit getCrsImportProgressServiceTimeUnit() {
        // Falls back to DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_TIMEUNIT, SECONDS.
        return properties.getTimeUnitProperty(
                "crs.import.progress.service.timeunit",
                DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_TIMEUNIT
        );
    }

    public int getCrsImportProgressCleanUpTimeInMinutes() {
        return properties.getIntegerProperty("crs.import.progress.cleanup.time.minutes", DEFAULT_CRS_IMPORT_PROGRESS_CLEAN_UP_TIME_MINUTES);
    }

    public int getExportRecordingCleanupDays() {
        return properties.getIntegerProperty("export.recording.cleanup.days", 30);
    }

    public boolean isCleanUpExportJobRecords() {
        return properties.getProperty("export.job.cleanup", false);
    }

    public int getCRSMaxConcurrentImports() {
        // Defaults to getMaxConcurrentImports, 6, and the download threshold below defaults to
        // twice the import threshold, 12. Setting crs.import.threshold to 4 moves the download
        // default to 8.
        return properties.getIntegerProperty("crs.import.threshold", getMaxConcurrentImports());
    }

    public int getCRSMaxDownloads() {
        return properties.getIntegerProperty("crs.download.threshold", getCRSMaxConcurrentImports() * 2);
    }

    public boolean getCRSDisableThirdPartyFlagUpdate() {
        return properties.getProperty("crs.disable.third.party.flag.update", false);
    }

    public String getFipsJavaMemoryWithUnit() {
        return properties.getProperty("fips.java.memory.with.unit", "2G");
    }

    public boolean getAllowUnknownVehicles() {
        return properties.getProperty("vehicles.allow.unknown", false);
    }

    public String getUnknownVehicleOperator() {
        return properties.getProperty("vehicles.unknown.operator", "Vehicle Operator");
    }

    public int getVehicleGpsFixMinimumTimeBetweenSamplesMs() {
        // 3000 ms.
        return properties.getIntegerProperty("vehicles.gps.fix.minimum.time", 3000);
    }

    public boolean useCookieSecurityForMediaRequests() {
        return properties.getProperty("media.auth.cookies", true);
    }

    public String getMultifileAutoIncidentVideoStreams() {
        return properties.getProperty("vehicle.incident.default.video.streams", "*");
    }

    public boolean isMultifileAutoIncidentComposite() {
        return properties.getProperty("vehicle.incident.default.composite", false);
    }

    public int getBasDownloadChunkDelayMs() {
        // A 500 ms delay, and a 100,000 maximum chunk size in the next getter.
        return properties.getIntegerProperty("rta.download.chunk.delay", 500);
    }

    public int getBasMaxDownloadChunkSize() {
        return properties.getIntegerProperty("rta.download.max.chunk.size", 100000);
    }

    public String getCCAwareApiTokenName() {
        return properties.getProperty("ccaware.api.token.name", "watchguard-emapi");
    }

    public boolean getCCAwareReportSignalAndBattery() {
        return properties.getProperty("ccaware.reportSignalStrengthAndBattery", false);
    }

    public int getTouchAssignThreadPoolSize() {
        return properties.getIntegerProperty("device.touchAssignThreadPoolSize", 2);
    }

    public int getExtAgentThreadLoggingThreshold() {
        int result = properties.getIntegerProperty("device.extAgentLogThreshold", 3);
        // Clamped to the range 0 to 101: -5 becomes 0 and 200 becomes 101.
        return Math.max(0, Math.min(101, result));
    }

    public int getExtAgentThreadLoggingIntervalSecs() {
        // At least 1 second.
        return Math.max(1, properties.getIntegerProperty("device.extAgentLogIntervalSecs", 30));
    }

    public int getDeferredDeviceSaveMaxTimeSecs() {
        // 5 × 60 = 300 seconds.
        return properties.getIntegerProperty("device.deferredSaveMaxTimeSecs", 5 * 60);
    }

    public String getSystemTimeZone() {
        return properties.getProperty("system.timezone", null);
    }

    public String getVideoManagerVersion() {
        // Defaults to the value Version supplies for these checks.
        return properties.getProperty("video.manager.version", Version.getVideoManagerVersionForRtaChecks());
    }

    public String getMinDCVersionSupportedByRta() {
        return properties.getProperty("rta.min.supported.dc.version", Version.getMinimumSupportedDcVersionForRta());
    }

    public int getRTAUserCacheBuilderThreadCount() {
        return properties.getIntegerProperty("rta.user.cache.builder.thread.count", 2);
    }

    public String getTimeZoneRenderAbbreviationPreferredLocale() {
        return properties.getProperty("timezone.render.abbreviation.preferred.locale", null);
    }

    public int getVehicleReplicationMaxMessageSize() {
        return properties.getIntegerProperty("vds.vehicleReplication.maxMessageSize", 50);
    }

    public int getTimeoutForResettingLiveStreamAVSource() {
        // 10 seconds.
        return properties.getIntegerProperty("liveRecord.resetChannelsAfterSecondsUnwatched", 10);
    }

    public boolean getBackupAvoidBusyTimes() {
        return properties.getProperty("backup.avoidBusyTimes", false);
    }

    public boolean getAutoResurrectImportJobs() {
        return properties.getProperty("import.job.auto.resurrect", false);
    }

    public boolean getAllowM500StreamingToVmex() {
        return properties.getProperty("streaming.m500ToVmex", true);
    }

    public boolean getCreateUnknownSiteAutomatically() {
        return properties.getProperty("site.create.unknown", false);
    }

    public int getFleetBatteryHoursThresholdForUnexpectedShutdown() {
        return properties.getIntegerPropertyReturningDefaultIfNotPositive("report.fleetBattery.badBatteryShutdownMaxThresholdHours", 8);
    }

    public int getFleetBatteryMinLowShutdownEventCountThreshold() {
        return properties.getIntegerPropertyReturningDefaultIfNotPositive("report.fleetBattery.minEventCountThreshold", 1);
    }

    public int getEsimProvisionSuccessStatusDuration() {
        return properties.getIntegerProperty("esimProvisioning.status.successSeconds", 15);
    }

    public int getEsimProvisionFailureStatusDuration() {
        return properties.getIntegerProperty("esimProvisioning.status.failureSeconds", 60);
    }

    public int getUnassignedProfileCacheMaxSize() {
        return properties.getIntegerPropertyReturningDefaultIfNotPositive("unassigned.profile.max.cache.size", 10);
    }

    public boolean getAssetImportReferencedCopyOnly() {
        return properties.getProperty("asset.import.referenced.copy.only", true);
    }

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    public long getAssetImportChunkUploadMaxChunkSize() { return properties.getLongProperty("asset.import.upload.max.chunk.size", 10 * 1024 * 1024); }

    public boolean getAssetImportChunkUploadEnabled() { return properties.getProperty("asset.import.chunk.upload.enabled", true); }

    public int getAssetImportMaxConcurrentChunkUploads() { return properties.getIntegerProperty("asset.import.chunk.upload.max.concurrent", 3); }

    public boolean getAttachmentChunkUploadEnabled() { return properties.getProperty("attachment.chunk.upload.enabled", true); }

    public int geAttachmentMaxConcurrentChunkUploads() { return properties.getIntegerProperty("attachment.chunk.upload.max.concurrent", 3); }

    public String getCalipsaRedactionConfigurationTenantId() {
        return properties.getProperty("calipsa.redaction.configuration.tenantid", null);
    }

    public String getCalipsaRedactionConfigurationApiKey() {
        return properties.getProperty("calipsa.redaction.configuration.apikey", null);
    }

    public String getCalipsaRedactionConfigurationBaseUrl() {
        return properties.getProperty("calipsa.redaction.configuration.baseUrl", null);
    }

    public String getCalipsaRedactionConfigurationProjectGroup() {
        return properties.getProperty("calipsa.redaction.configuration.projectgroup", null);
    }

    public int getCalipsaRedactionConfigurationMaxConcurrentDownloads() {
        // 2 concurrent downloads.
        return properties.getIntegerProperty("calipsa.redaction.configuration.max.downloads", 2);
    }

    public String getCalipsaRedactionDefaultDevice() {
        return properties.getProperty("calipsa.redaction.configuration.default.device", "redaction");
    }

    public String getCalipsaRedactionDefaultPrepDevice() {
        return properties.getProperty("calipsa.redaction.configuration.default.prep.device", "redact_prep");
    }

    public boolean getElsKasewareValidatorEnabled() {
        return properties.getProperty("elsKasewareValidator.enabled", false);
    }

    public String getElsKasewareValidatorConfigurationBaseUrl() {
        return properties.getProperty("elsKasewareValidator.configuration.baseUrl", null);
    }

    public Integer getElsKasewareValidatorConfigurationMaxRetryCount() {
        return properties.getIntegerProperty("elsKasewareValidator.configuration.maxRetryCount", 5);
    }

    public Duration getCalipsaPollingMaxAgeLimit() {
        // 30 × 24 × 60 × 60 = 2,592,000 seconds, thirty days.
        final int THIRTY_DAYS_IN_SECS = 30 * 24 * 60 * 60;
        return Duration.of(properties.getIntegerPropertyReturningDefaultIfNotPositive(
                "calipsa.redaction.configuration.polling.project.max.age.secs",
                THIRTY_DAYS_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingInterval() {
        // 10 × 60 = 600 seconds.
        final int TEN_MINUTES_IN_SECS = 10 * 60;
        return Duration.of(properties.getIntegerPropertyReturningDefaultIfNotPositive(
                "calipsa.redaction.configuration.polling.frequency.secs",
                TEN_MINUTES_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingHowLongSinceLastUpdateAllowed()
    {
        final int FIVE_MINUTES_IN_SECS = 5 * 60;
        // This getter and the ones below use getIntegerProperty rather than the NotPositive
        // variant above; this one defaults to 300 seconds.
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.polling.min.last.update.delay.secs",
                FIVE_MINUTES_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingHowLongSinceLastUpdateAllowedForOlderProjects()
    {
        // 24 × 60 × 60 = 86,400 seconds, one day.
        final int ONE_DAY_IN_SECONDS = 24 * 60 * 60;
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.polling.min.last.update.delay.older.projects.secs",
                ONE_DAY_IN_SECONDS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingMaxAgeForRetryingAnErroredProject()
    {
        final int THIRTY_DAYS_IN_SECS = 30 * 24 * 60 * 60;
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.retry.max.age.secs",
                THIRTY_DAYS_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingHowLongBeforeRetryingAnErrorProject()
    {
        final int TEN_MINUTES_IN_SECS = 10 * 60;
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.retry.min.last.update.delay.secs",
                TEN_MINUTES_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingInitialStartDelay() {
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.polling.start.delay.secs",
                60), ChronoUnit.SECONDS);
    }

    public boolean isCalipsaPollerEnabled() {
        return properties.getProperty("calipsa.redaction.configuration.polling.enable", true);
    }

    public boolean getCalipsaRedactionRequestDebugEnabled() {
        return properties.getProperty("calipsa.redaction.configuration.request.debug", false);
    }

    public String getUsbTransferEcmsConfigFileName() {
        return properties.getProperty("usbTransfer.ecms.configFileName", "appsettings.OnPrem.Production.json");
    }

    public String getUsbTransferAgentConfigFileName() {
        return properties.getProperty("usbTransfer.agent.configFileName", "USBDriveTransferAgent.config");
    }

    public String getEcmsDigestAuthRealm() {
        return properties.getProperty("usbTransfer.ecms.digestAuthRealm", "api-login-realm");
    }

    public String temp_GetEcmsClientCertificatePfx() {
        return properties.getProperty("tmp.usbTransfer.ecms.clientCertificatePfx.path", "");
    }

    public String getEcmsClientCertificatePassword() {
        return properties.getProperty("usbTransfer.ecms.clientCertificatePfx.password", "");
    }

    public String getUsbTransferAgentCsrOrganisation() {
        return properties.getProperty("usbTransfer.transferAgent.csr.o", "Example Organisation");
    }

    public String getUsbTransferAgentCsrCountry() {
        return properties.getProperty("usbTransfer.transferAgent.csr.c", null);
    }

    public boolean generateMediaUuidForExportJobs() {
        return properties.getProperty("export.generate.uuid", true);
    }

    public String getAutoExportImportTargetSystemPublicWebUri() {
        return properties.getProperty("export.generate.importer.public.web.uri", "");
    }

    public String getQuickGridClasspathFile() {
        return properties.getProperty("dev.quickgrid.classpath.file");
    }

    public boolean getAurorAuthRequestDebugEnabled() {
        return properties.getProperty("auror.auth.request.debug", false);
    }

    public boolean getAurorApiRequestDebugEnabled() {
        return properties.getProperty("auror.api.request.debug", false);
    }

    public String getAurorCaseIdFieldIdentifier() {
        return properties.getProperty("auror.caseId.field.identifier", "auror.case.id");
    }

    public String getAurorSiteIdFieldIdentifier() {
        return properties.getProperty("auror.siteId.field.identifier", "auror.site.id");
    }

    public String getAurorEventTypeFieldIdentifier() {
        return properties.getProperty("auror.eventType.field.identifier", "auror.event.type");
    }

    public boolean getCryptshareRequestDebugEnabled() {
        return properties.getProperty("cryptshare.request.debug", false);
    }

    public boolean getEvidenceComRequestDebugEnabled() {
        return properties.getProperty("evidencecom.request.debug", false);
    }

    public int getEvidenceComMaxConcurrentUploadJobs() {
        // 6 concurrent jobs, and 6 concurrent chunks in the next getter.
        return properties.getIntegerProperty("evidencecom.maxConcurrentUploadJobs", 6);
    }

    public int getEvidenceComMaxConcurrentUploadChunks() {
        return properties.getIntegerProperty("evidencecom.maxConcurrentUploadChunks", 6);
    }

    public int getEvidenceComTokenMinExpiryWindowSecs() {
        return properties.getIntegerProperty("evidencecom.request.token.min.expiry.left", 300);
    }

    public boolean shouldPopulateEvidenceComBwvEvidenceTag() {
        return properties.getProperty("evidencecom.populate.bwv.evidence.tag", true);
    }

    public String getEvidenceComCustomFieldCrimeReferenceIdentifier() {
        return properties.getProperty("evidencecom.customfield.crime.reference.identifier", "crime-reference");
    }

    public String getEvidenceComCustomFieldStormReferenceIdentifier() {
        return properties.getProperty("evidencecom.customfield.storm.reference.identifier", "storm-reference");
    }

    public String getEvidenceComCustomFieldRetentionCategoryIdentifier() {
        return properties.getProperty("evidencecom.customfield.retention.category.identifier", "retention-category");
    }

    public boolean getEvidenceComStormReferenceFallbackEnabled() {
        return properties.getProperty("evidencecom.fallback.to.storm.reference", true);
    }

    public String getEvidenceComRecordingIdMetadataIdentifier() {
        return properties.getProperty("evidencecom.metadata.recordingid.identifier", "bwv_reference");
    }

    public String getEvidenceComCustomTagText() {
        return properties.getProperty("evidencecom.custom.tag.text", "BWV");
    }

    public boolean getJustizboxRequestDebugEnabled() {
        return properties.getProperty("justizbox.request.debug", false);
    }

    public boolean getJustizboxKrb5DebugEnabled() {
        return properties.getProperty("justizbox.krb5.debug", false);
    }

    public int getJustizboxMaxConcurrentUploadJobs() {
        // 4 concurrent jobs, and 10 concurrent chunks in the next getter.
        return properties.getIntegerProperty("justizbox.maxConcurrentUploadJobs", 4);
    }

    public int getJustizboxMaxConcurrentUploadChunks() {
        return properties.getIntegerProperty("justizbox.maxConcurrentUploadChunks", 10);
    }

    public String getQuickGridWorkerMemoryConfig() {
        return properties.getProperty("quickgrid.worker.memoryconfig", "256M");
    }

    public Duration getCalipsaRemoveInactiveProjectsInactivityPeriod() {
        // Thirty days in seconds, 2,592,000.
        final int ONE_MONTH_SECS = 30 * 24 * 60 * 60;
        return Duration.of(
                properties.getIntegerProperty(
                        "calipsa.redaction.configuration.remove.inactive.projects.period",
                        ONE_MONTH_SECS),
                ChronoUnit.SECONDS
        );
    }

    public boolean getDeviceMaintenanceDocked() {
        return properties.getProperty("device.maintenance.docked", true);
    }

    public int getDeviceMaintenanceExclusionPeriod() {
        // 12 × 60 × 60 × 1000 = 43,200,000 ms, which is within int range.
        final int TWELVE_HOURS_IN_MILLIS = 12 * 60 * 60 * 1000;
        return properties.getIntegerProperty("device.maintenance.docked.exclusionPeriod", TWELVE_HOURS_IN_MILLIS);
    }

    public boolean getDeviceMaintenanceScheduled() {
        return properties.getProperty("device.maintenance.scheduled", true);
    }

    public int getDeviceMaintenanceHour() {
        // Defaults to DEFAULT_MAINTENANCE_HOUR, 2.
        return properties.getIntegerProperty("device.maintenance.scheduled.hour", DEFAULT_MAINTENANCE_HOUR);
    }

    public int getDockFeedGracePeriod() {
        return properties.getIntegerProperty("dock.feed.gracePeriod", 30);
    }

    public boolean getDockPreviewShowFeedStrategy() {
        return properties.getProperty("dock.feed.showStrategy", false);
    }

    public AcsConnectorPolicy getAcsConnectorPolicy() {
        String property = properties.getProperty("dock.acs.connector.policy");
        // Case insensitive through Locale.ROOT; an unset or unknown value gives HTTP_ONLY.
        AcsConnectorPolicy policy = property == null ? null :
            Enums.getIfPresent(AcsConnectorPolicy.class, property.toUpperCase(Locale.ROOT)).orNull();
        return policy != null ? policy : AcsConnectorPolicy.HTTP_ONLY;
    }

    public boolean isSmartControlEnabled() {
        return properties.getProperty("preview.smartcontrol2", false);
    }

    public boolean getSteganographyDownload() {
        return properties.getProperty("steganography.atDownload", false);
    }

   /**
    * Path to the steganography binary.
    */
   public String getSteganographyExecutablePath() {
      return properties.getProperty("steganography.exec.path", "");
   }

   /**
    * Whether or not to embed the steganography image inside the other image.
    */
   public boolean getSteganographyInPlace() {
      return properties.getProperty("steganography.inplace", false);
   }

   /**
    * Host of the Hardware Security Module used for steganography.
    */
   public Optional<String> getSteganographyHost() {
      // An empty Optional when the key is unset; the other HSM getters below do the same.
      return Optional.ofNullable(properties.getProperty("steganography.hsm.host", null));
   }

   /**
    * Port number of the Hardware Security Module used for steganography.
    */
   public Optional<Long> getSteganographyPort() {
      return Optional.ofNullable(properties.getLongProperty("steganography.hsm.port", null));
   }

   /**
    * Username for the Hardware Security Module used for steganography.
    */
   public Optional<String> getSteganographyUser() {
      return Optional.ofNullable(properties.getProperty("steganography.hsm.user", null));
   }

   /**
    * Password for the Hardware Security Module used for steganography.
    */
   public Optional<String> getSteganographyPassword() {
      return Optional.ofNullable(properties.getProperty("steganography.hsm.password", null));
   }

   /**
    * Key ID in the Hardware Security Module used for steganography.
    */
   public Optional<String> getSteganographyKeyId() {
      return Optional.ofNullable(properties.getProperty("steganography.hsm.keyId", null));
   }

   /**
    * Whether or not trusted timestamping is enabled.
    */
   public boolean getTrustedTimestamping() {
      return properties.getProperty("preview.trustedTimestamping", false);
   }

   public boolean getDownloadTrustedTimestampingInsecure() {
      return properties.getProperty("download.trustedTimestamping.insecure", false);
   }

   public String getDownloadTrustedTimestampingUrl() {
      return properties.getProperty("download.trustedTimestamping.url", "https://freetsa.org/tsr");
   }

   /**
    * Whether the KMS is enabled.
    */
   public boolean kmsEnabled() {
      return properties.getProperty("kms.enabled", false);
   }

   /**
    * Host name of the kryptus service to talk to.
    */
   public String getKryptusKmsHost() {
      return properties.getProperty("kryptus.kms.host", "");
   }

   /**
    * Protocol Version to be returned as a pair of (major, minor), 1.4 if the
    * setting is blank or malformed.
    */
   public Pair<Integer, Integer> getKryptusKmsProtocolVersion() {
      final String prop = properties.getProperty("kryptus.kms.protocol.version", "1.4");
      // Anything other than digits, a dot and digits falls back to 1.4. "2.0" gives (2, 0), while
      // "1.4.1", "v2" or a blank value give (1, 4).
      if(prop.isBlank() || !prop.matches("\\d+\\.\\d+")) {
         return Pair.of(1, 4);
      }
      final String[] part = prop.split("\\.");
      return Pair.of(Integer.parseInt(part[0]), Integer.parseInt(part[1]));
   }

   /**
    * Username for accessing the Kryptus service
    */
   public String getKryptusKmsUsername() {
      return properties.getProperty("kryptus.kms.username", "");
   }

   /**
    * Password for accessing the Kryptus service.
    */
   public String getKryptusKmsPassword() {
      return properties.getProperty("kryptus.kms.password", "");
   }

   /**
    * Whether certificate import into the Kryptus service is enabled. Defaults to
    * false.
    */
   public boolean isKryptusCertImportEnabled() {
      return properties.getProperty("kryptus.cert.import.enabled", false);
   }

   /**
    * Kryptus - Whether verbose logging should be enabled.
    */
   public boolean isKryptusVerboseLoggingEnabled() {
      return properties.getProperty("kryptus.kms.verbose.logs", false);
   }

   /**
    * Whether to use a simulated Kryptus KMS service.
    */
   public boolean useSimulatedKryptusKmsService() {
      return properties.getProperty("kryptus.kms.simulated.service", false);
   }

   /**
    * Path to the data file of the simulated Kryptus service.
    */
   public String simulatedKryptusServiceDataPath() {
      return properties.getProperty("kryptus.kms.simulated.service.data.path", "kms_store.json");
   }

   /**
    * Latency in milliseconds of the simulated Kryptus service.
    */
   public int simulatedKryptusServiceLatency() {
      // 250 ms.
      return properties.getIntegerProperty("kryptus.kms.simulated.service.latency", 250);
   }

   /**
    * Whether the VMA security model should be turned on.
    */
   public boolean isVmaSecurityModelEnabled() {
      return properties.getProperty("preview.vma.security", true);
   }

   /**
    * Expiry length in days for the generated VMA CA, 15 years by default.
    */
   public int getVmaCaCertificateLengthDays() {
      // 5475 days, 15 × 365, with a 30-day minimum in the getter below.
      return properties.getIntegerProperty("certificate.vmaca.expiry", 5475);
   }

   /**
    * The minimum length in days for the VMA CA before a new one can be generated.
    */
   public int getVmaCaMinimumCertificateLengthDays() {
      return properties.getIntegerProperty("certificate.vmaca.min", 30);
   }

   /** Same as getVmaCaMinimumCertificateLengthDays. */
   public int getVmCaMinimumCertificateLengthDays() {
      return getVmaCaMinimumCertificateLengthDays();
   }

   /**
    * Whether client certificates are enabled for VMA security.
    */
   public boolean getEnableClientCertificates() {
      return properties.getProperty("preview.vma.security.clientCerts", true);
   }

   /**
    * Expiry length in days for the generated VMA Device Client Certificates.
    */
   public int getVMADeviceClientCertificateLengthDays() {
      // 365 days, with a 14-day minimum two getters below.
      return properties.getIntegerProperty("preview.vma.security.client.cert.expiry", 365);
   }

   /** Same as getVMADeviceClientCertificateLengthDays. */
   public int getDeviceClientCertificateLengthDays() {
      return getVMADeviceClientCertificateLengthDays();
   }

   public int getVMADeviceClientCertificateMinimumLengthDays() {
      return properties.getIntegerProperty("preview.vma.security.client.cert.min", 14);
   }

   /**
    * Expiry length in days for the generated VMA Transfer Agent Client
    * Certificates.
    */
   public int getVMATransferAgentClientCertificateLengthDays() {
      return properties.getIntegerProperty("preview.vma.security.ecms.client.cert.expiry", 5475);
   }

   /**
    * Expiry length in days for the generated VMA site code signing certificate.
    */
   public int getVmaSigningCertificateLengthDays() {
      return properties.getIntegerProperty("preview.vma.security.site.cert.expiry", 5475);
   }

   /** Same as getVmaSigningCertificateLengthDays. */
   public int getVmSigningCertificateLengthDays() {
      return getVmaSigningCertificateLengthDays();
   }

   /**
    * Whether VB companion streaming is exempt from requiring a certificate.
    */
   public boolean isVmaVbCompanionExempt() {
      return properties.getProperty("vma.security.vbCompanionStreaming", true);
   }

   /**
    * The HTTP Header in which to look for forwarded client certificates.
    */
   public String getClientCertificateForwardingHeader() {
      return properties.getProperty("certificateForwarding.header", "X-Forwarded-Tls-Client-Cert");
   }

   /**
    * Whether strict mode support for VMA devices is enabled as a preview.
    */
   public boolean isVmaDeviceStrictModePreview() {
      return properties.getProperty("preview.vma.security.device.strictModeSupport", false);
   }

   /** Same as isVmaDeviceStrictModePreview. */
   public boolean isVmSecurityDeviceStrictModePreview() {
      return isVmaDeviceStrictModePreview();
   }

   /**
    * Whether server trust anchors are imported automatically.
    */
   public boolean isAutoImportServerTrustAnchors() {
      return properties.getProperty("vma.serverTrustAnchors.autoImport", true);
   }

   /**
    * The minimum remaining length in days of the VMA site signing certificate.
    */
   public int getVmaSigningCertificateMinimumRemainingDurationDays() {
      return properties.getIntegerProperty("vma.security.signing.cert.min", 14);
   }

   public int getVmaClientCertificateMinimumRemainingDurationDays() {
      return properties.getIntegerProperty("vma.security.client.cert.min", 14);
   }

   /** Same as getVmaSigningCertificateMinimumRemainingDurationDays. */
   public int getVmSigningCertificateMinimumRemainingDurationDays() {
      return getVmaSigningCertificateMinimumRemainingDurationDays();
   }

   /** Same as getVmaClientCertificateMinimumRemainingDurationDays. */
   public int getVmAppClientCertificateMinimumRemainingDurationDays() {
      return getVmaClientCertificateMinimumRemainingDurationDays();
   }

   /**
    * Cache for the getter below; it is null until first use.
    */
   private List<String> deviceSelfTestMaintenanceRequiredErrorCodes = null;

   public List<String> getDeviceSelfTestMaintenanceRequiredErrorCodes() {
      if (deviceSelfTestMaintenanceRequiredErrorCodes == null) {
         // Computed once per instance and cached, so later store changes through updateSettings
         // are not seen here.
         deviceSelfTestMaintenanceRequiredErrorCodes = stringToList(properties.getProperty("device.selftest.maintenance.error.codes",
               "SELF_TEST_FAIL:storageError,SELF_TEST_FAIL:cryptoError"));
      }
      return deviceSelfTestMaintenanceRequiredErrorCodes;
   }

   public int getIncidentRetentionReportMaximumIncidents() {
      return properties.getIntegerProperty("reports.incidentRetention.maximumIncidents", 150);
   }

   public int getIncidentRetentionReportShortPeriodDays() {
      return properties.getIntegerProperty("reports.incidentRetention.period1Days", 7);
   }

   public int getIncidentRetentionReportLongPeriodDays() {
      return properties.getIntegerProperty("reports.incidentRetention.period2Days", 30);
   }

   /**
    * How often the poller for disabling auto-provisioned SSO users runs.
    * Non-positive values count as 1.
    */
   public Duration getPollerFrequencyForDisablingAutoProvisionedUser() {
      final int time = properties.getIntegerProperty("sso.autoprovisioning.disable.poller.frequency", 24);
      // A non-positive count becomes 1, and the unit letter comes from propertyToChronoUnit. 24
      // with the default H is 24 hours; 0 with M is 1 minute.
      return Duration.of(time > 0 ? time : 1, propertyToChronoUnit("sso.autoprovisioning.disable.poller.frequency.units", "H"));
   }

   /**
    * Enable debug logging of the SSO auto-provisioning configuration.
    */
   public boolean getAutoProvisionedUserDebugEnabled() {
      return properties.getProperty("sso.autoprovisioning.configuration.debug", false);
   }

   /**
    * Converts the character value into the corresponding ChronoUnit, days if
    * unknown.
    */
   private ChronoUnit propertyToChronoUnit(final String property, final String defaultValue) {
      // Uppercased first, so h works like H. Any other letter, such as W, gives DAYS.
      return switch(properties.getProperty(property, defaultValue).toUpperCase()) {
      case "D" -> ChronoUnit.DAYS;
      case "H" -> ChronoUnit.HOURS;
      case "M" -> ChronoUnit.MINUTES;
      case "S" -> ChronoUnit.SECONDS;
      default -> ChronoUnit.DAYS;
      };
   }

   /**
    * If it is false, the operator ID will not be displayed on the LCD screen.
    */
   public boolean showV500OperatorIdOnLcd() {
      return properties.getProperty("v500.showOperatorNameOnLcd", true);
   }

   /**
    * Settings for the audio back-channel on live streams, along with the
    * feature switch for the Automatic Gain Control.
    */
   public AlbenexStreamBackChannelSettings getStreamBackChannelSettings() {
      // 4096 samples by default; the AGC values come from the go-live getters below.
      final int txSampleThreshold = properties.getIntegerProperty("live.stream.txSampleThreshold", 4_096);
      final boolean agcEnabled = getTwoWayAudioAgcLocalEnabled();
      final double agcMaxGain = getTwoWayAudioAgcLocalMaxGain();
      return new AlbenexStreamBackChannelSettings(txSampleThreshold, agcEnabled, agcMaxGain);
   }

   /**
    * Enable development of real time streaming protocol (RTSP) client-server
    * interactions. A mode switch for all the changes.
    */
   public boolean isRtspDevMode() {
      return properties.getProperty("dev.rtsp.enabled", false);
   }

   /**
    * Redirects RTSP back channel audio to the line out of the computer running the
    * server. Only in RTSP dev mode.
    */
   public boolean isRtspBackChannelLineOutEnabledForDev() {
      // Needs both dev.rtsp.enabled and the redirect flag to be true.
      return isRtspDevMode() && properties.getProperty("dev.rtsp.redirect.backchannel.to.line.out", false);
   }

   /**
    * Enable m500e features.
    */
   public boolean isM500EEnabled() {
      return properties.getProperty("m500e.enabled", false);
   }

   /**
    * Whether prototype certificates are supported for m500e devices.
    */
   public boolean isM500EPrototypeCertificateSupported() {
      return properties.getProperty("m500e.prototype.certificate.supported", false);
   }

   /**
    * Whether version 1 of m500 peer assisted recording is selected.
    */
   public boolean isM500PeerAssistedRecordingV1Selected() {
      return properties.getProperty("m500.peer.assisted.recording.v1.selected", false);
   }

   /**
    * Whether hidden m500e features are shown.
    */
   public boolean canSeeM500EHiddenFeatures() {
      return properties.getProperty("m500e.enable.hidden.features", false);
   }

   /**
    * Enable the Grid Worker to send out SMS notifications.
    */
   public boolean getGridWorkerSmsNotificationsEnabled() {
      return properties.getProperty("grid.worker.sms.notifications.enabled", false);
   }

   /**
    * Enable the Grid Worker to send out Email notifications.
    */
   public boolean getGridWorkerEmailNotificationsEnabled() {
      return properties.getProperty("grid.worker.email.notifications.enabled", false);
   }

   /**
    * Enable the Grid Worker to send out HTTP notifications.
    */
   public boolean getGridWorkerHttpNotificationsEnabled() {
      return properties.getProperty("grid.worker.http.notifications.enabled", false);
   }

   /**
    * Enable the local Automatic Gain Control on the server for go-live.
    */
   public boolean getTwoWayAudioAgcLocalEnabled() {
      return properties.getProperty("goLive.agc.localEnabled", true);
   }

   /**
    * Limit on the local AGC max gain level.
    */
   public double getTwoWayAudioAgcLocalMaxGain() {
      // A double, 25.0 by default.
      return properties.getDoubleProperty("goLive.agc.maxGain", 25.0);
   }

   /**
    * Override for the AGC filter setting.
    */
   public String getTwoWayAudioAgcFilterOverride() {
      return properties.getProperty("goLive.agc.filterOverride");
   }

   /**
    * Enable the Automatic Gain Control on the device itself.
    */
   public boolean getTwoWayAudioDeviceAgcEnabled() {
      return properties.getProperty("golive.agc.deviceEnabled", false);
   }

   /**
    * When server generates the H.264/MP4 files for export, the bits per second
    * value in the metadata section will use the source media.
    */
   public boolean getExportMp4BitrateFromSource() {
      return properties.getProperty("export.mp4Bitrate.useSource", true);
   }

   /**
    * Maximum bitrate in bits per second allowed on the output mp4 file
    * when using the source media to apply the metadata value
    */
   public int getExportMp4BitrateMax() {
      // 13,000,000 bits per second.
      return properties.getIntegerProperty("export.mp4Bitrate.maximum", 13_000_000);
   }

   /*
    * The 'bits per second' bitrate value for playback can be set to the same
    * value present in the source video.
    */
   public boolean getPlaybackBitrateFromSource() {
      return properties.getProperty("playback.bitrate.useSource.enable", false);
   }

   public int getPlaybackBitrateFromSourceMaximum() {
      return properties.getIntegerProperty("playback.bitrate.useSource.maximum", 13_000_000);
   }

   public PlaybackSourceBitrateOptions getPlaybackSourceBitrateOptions() {
      // Pairs the enable flag with its maximum, 13,000,000 by default.
      return new PlaybackSourceBitrateOptions(getPlaybackBitrateFromSource(), getPlaybackBitrateFromSourceMaximum());
   }

   /**
    * Enable verbose logging of the codec stack. On by default in the development
    * tree.
    */
   public boolean isCodecVerboseLoggingEnabled() {
      // On by default only in the development tree.
      return properties.getProperty("playback.verbose.logging", OsUtil.RUNNING_IN_DEV_TREE);
   }

   /**
    * If the VMA CA creation and issuing of certificates is driven by CVM rather
    * than by PSS. The default will be CVM driven.
    */
   public boolean isVmaCaDrivenByCvm() {
      return properties.getProperty("vma.cvmIssuesCerts", true);
   }

   /** Same as isVmaCaDrivenByCvm. */
   public boolean isVmCaDrivenByCvm() {
      return isVmaCaDrivenByCvm();
   }

   /**
    * Enable throttling of login page access.
    */
   public boolean isLoginPageAccessThrottled() {
      return properties.getProperty("login.page.access.throttled", true);
   }

   /**
    * Specify the maximum no of requests per second allowed to the login page.
    */
   public int getLoginPageThrottleMaxRequestsPerSec() {
      // 3 requests per second.
      return properties.getIntegerProperty("login.page.throttle.max.requests.per.sec", 3);
   }

   /**
    * Specify the number of ms to delay the response to each request if the allowed
    * rate is being exceeded.
    */
   public int getLoginPageThrottleDelayResponseMs() {
      return properties.getIntegerProperty("login.page.throttle.delay.response.ms", 1_000);
   }

   /**
    * Specify IP addresses to whitelist for login page throttling.
    */
   public String getLoginPageThrottleIpWhitelist() {
      return properties.getProperty("login.page.throttle.ip.whitelist", "");
   }

   /**
    * Specify the cache entry Time to Live (in milliseconds) for failed login attempts, for login page throttling.
    */
   public int getLoginPageFailedLoginCacheTtlMs() {
      // Defaults to the throttle delay, so 1000 ms unless login.page.throttle.delay.response.ms is
      // set.
      return properties.getIntegerProperty("login.page.failedLogin.cache.ttl.ms", getLoginPageThrottleDelayResponseMs());
   }

   /**
    * Enable the sending of metrics and traces to OpenTelemetry.
    */
   public boolean isOpenTelemetryEnabled() {
      return properties.getProperty("telemetry.otel", false);
   }

   /**
    * Enable the sending of feature metrics to Micrometer.
    */
   public boolean isMicrometerMetricsFeatureEnabled() {
      return properties.getProperty("telemetry.micrometer.metrics.feature", false);
   }

   /**
    * Enable the sending of custom metrics to Micrometer.
    */
   public boolean isMicrometerCustomMetricsEnabled() {
      return properties.getProperty("telemetry.micrometer.metrics.custom", false);
   }

   /**
    * Enable assignment request tracing
    */
   public boolean isDeviceAssignmentTracingEnabled() {
      return properties.getProperty("telemetry.assignment.tracing.enabled", false);
   }

   /**
    * Enable the concurrent site processor for vds.
    */
   public boolean isVdsSiteConcurrentProcessorEnabled() {
      return properties.getProperty("vds.site.concurrent.processor.enabled", false);
   }

   public int getVdsSiteConcurrentProcessorSiteInteractionThreadCount() {
      return properties.getIntegerProperty("vds.site.concurrent.processor.site.interaction.thread.count", 5);
   }

   public int getVdsSiteConcurrentProcessorPostProcessingThreadCount() {
      return properties.getIntegerProperty("vds.site.concurrent.processor.post.processing.thread.count", 5);
   }

   /**
    * Enables Pss4Wireless docking.
    */
   public boolean isPss4WirelessDockingEnabled() {
      return properties.getProperty("pss4wireless.docking", true);
   }

   /**
    * Which hashing algorithm to use for calculating the checksum of a download
    * archive.
    */
   public String getDownloadChecksumHashingAlgorithm() {
      return properties.getProperty("download.checksum.algorithm", "SHA-256");
   }

   /**
    * The amount of time to keep the checksum record of any downloads before it is
    * deleted.
    */
   public int getDownloadChecksumRetentionSeconds() {
      // 24 × 60 × 60 = 86,400 seconds; the scavenge interval below defaults to 3600 seconds.
      return properties.getIntegerProperty("download.checksum.retention.seconds", 24 * 60 * 60);
   }

   public int getDownloadChecksumDeletionTaskIntervalSeconds() {
      return properties.getIntegerProperty("download.checksum.scavenge.interval.seconds", 60 * 60);
   }

   /**
    * The amount of time to keep system events before they are deleted, 90 days
    * by default.
    */
   public int getSystemEventRetentionSeconds() {
      // 60 × 60 × 24 × 90 = 7,776,000 seconds.
      return properties.getIntegerProperty("system.events.retention.seconds", 60 * 60 * 24 * 90);
   }

   public int getSystemEventDeletionTaskIntervalSeconds() {
      return properties.getIntegerProperty("system.events.scavenge.interval.seconds", 60 * 60);
   }

   /**
    * Log each request to the MSI portal.
    */
   public boolean getMsiPortalRequestDebugEnabled() {
      return properties.getProperty("msi.portal.request.debug", false);
   }

   /**
    * Maximum number of threads for the audit log subscription to run concurrently
    */
   public int getAuditLogSubscriptionMaximumConcurrent() {
      return properties.getIntegerProperty("feed.subscription.auditLogMaximumConcurrent", 4);
   }

   /**
    * Enable the use of Source Video Dimension, instead of video screen size, in
    * the canvas player.
    */
   public boolean isCanvasPlayerUseSourceDimension() {
      return properties.getProperty("playback.canvas.useSourceDimension", true);
   }

   public boolean getFirmwareUpgradeCompatibilityCheckEnabled() {
      return properties.getProperty("firmware.upgrade.compatibility.check", true);
   }

   /**
    * If a private remote IP connection request will not be required to present a
    * client certificate.
    */
   public boolean isVmaPrivateConnectionsExempt() {
      return properties.getProperty("vma.security.privateConnectionsExempt", true);
   }

   /**
    * The maximum concurrent threads the external agent action executor will run.
    */
   public int getExternalAgentActionExecutorMaximumConcurrent() {
      // Zero by default.
      return properties.getIntegerProperty("external.agent.actionExecutorMaximumConcurrent", 0);
   }

   /**
    * If the check of the category for a custom field edit operation should be
    * disabled, for development.
    */
   public boolean isDisableCustomFieldCategoryCheckForDevelopment() {
      return properties.getProperty("autodeletion.dev.noExceptionsForFieldEditErrorCase", false);
   }

   /**
    * Show the default privacy policy on the log in page.
    */
   @DontLog
   public boolean isShowLoginDefaultPrivacyPolicy() {
      return properties.getProperty("login.showDefaultPrivacyPolicy", true);
   }

   public int getUsersCacheSize() {
      // Cache sizes of 2 here and 1 below; every expiry getter that follows defaults to 60
      // minutes.
      return properties.getIntegerProperty("users.unsupervisedCache.size", 2);
   }

   public int getSupervisedUsersCacheSize() {
      return properties.getIntegerProperty("users.supervisedCache.size", 1);
   }

   public int getUsersCacheExpiryLengthMinutes() {
      return properties.getIntegerProperty("users.unsupervisedCache.expiryMins", 60);
   }

   public int getSupervisedUsersCacheExpiryLengthMinutes() {
      return properties.getIntegerProperty("users.supervisedCache.expiryMins", 60);
   }

   public int getOperatorUsersCacheExpiryLengthMinutes() {
      return properties.getIntegerProperty("users.operatorsCache.expiryMins", 60);
   }

   public int getAllUsersCacheExpiryLengthMinutes() {
      return properties.getIntegerProperty("users.allCache.expiryMins", 60);
   }

   /**
    * Forces the estate server authentication cache for Mobile App certificates on.
    */
   public boolean isEstateServerAuthCachingForceOn() {
      return properties.getProperty("mobileApp.estateAuthCache.forceOn", false);
   }

   public boolean isEstateServerAuthCachingForceOff() {
      return properties.getProperty("mobileApp.estateAuthCache.forceOff", false);
   }

   public int getEstateAuthCacheDbBatchSize() {
      // Batches of 500 for the database and 10 for decryption, with 5-second waits and a
      // 120-second timeout in the getters below.
      return properties.getIntegerProperty("mobileApp.estateAuthCache.dbBatchSize", 500);
   }

   public int getEstateAuthCacheDecryptBatchSize() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.decryptBatchSize", 10);
   }

   public int getEstateAuthCacheDecryptBatchWaitSeconds() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.decryptBatchWaitSeconds", 5);
   }

   public int getEstateAuthCacheDecryptBatchTimeoutSeconds() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.decryptBatchTimeoutSeconds", 120);
   }

   public int getEstateAuthCacheThreads() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.threads", 5);
   }

   public long getEstateAuthCacheExpiryMinutes() {
      // 10,080 minutes is 1 week
      return properties.getLongProperty("mobileApp.estateAuthCache.expiryMinutes", 10_080L);
   }

   public Integer getEstateAuthCacheMaxSize() {
      // Null when unset.
      return properties.getIntegerProperty("mobileApp.estateAuthCache.maximumSize", null);
   }

   /**
    * Whether operator names are 'looked ahead' in the database.
    */
   public boolean getOperatorNamesLookaheadEnabled() {
      return properties.getProperty("operator.names.lookahead.enabled", true);
   }

   /**
    * Maximum number of users per prefix in an operator name lookahead.
    */
   public int getOperatorNamesLookaheadMaxPerPrefix() {
      // 500 per prefix here and 5 per query below.
      return properties.getIntegerProperty("operator.names.lookahead.max.per.prefix", 500);
   }

   public int getOperatorNamesLookaheadMaxPerQuery() {
      return properties.getIntegerProperty("operator.names.lookahead.max.per.query", 5);
   }

   /**
    * Created on first use by getTranscriptionSettings.
    */
   private TranscriptionInitSettings transcriptionInitSettings;

   /**
    * Built lazily from the shared store on first call and then reused, so later store changes are
    * not picked up.
    */
   public TranscriptionInitSettings getTranscriptionSettings() {
      if (transcriptionInitSettings == null) {
         transcriptionInitSettings = new TranscriptionInitSettings(properties);
      }
      return transcriptionInitSettings;
   }

   /* field for image analysis */
   private ImageAnalysisInitSettings imageAnalysisInitSettings;

   /**
    * Built lazily from the shared store on first call and reused in the same way as the
    * transcription settings.
    */
   public ImageAnalysisInitSettings getImageAnalysisInitSettings() {
      if (imageAnalysisInitSettings == null) {
         imageAnalysisInitSettings = new ImageAnalysisInitSettings(properties);
      }
      return imageAnalysisInitSettings;
   }

   /**
    * If the SAML preview is enabled.
    */
   public boolean isSamlPreviewEnabled() {
      return properties.getProperty("preview.sso.saml", true);
   }

   /**
    * The timeout in seconds of the SAML HTTP client.
    */
   public int getSamlHttpClientTimeoutSeconds() {
      // 20 seconds.
      return properties.getIntegerProperty("sso.saml.http.client.timeoutSeconds", 20);
   }

   /**
    * Maximum length of time for session lifetimes for SAML authentications.
    */
   public int getSamlMaximumAuthenticationLifetimeSeconds() {
      // 28,800 seconds, eight hours.
      return properties.getIntegerProperty("sso.saml.maximumAuthenticationLifetimeSeconds", 28800);
   }

   /**
    * If the security token is enabled.
    */
   public boolean isSecurityTokenEnabled() {
      return properties.getProperty("securityToken.enabled", false);
   }

   /**
    * If the deprecated health check script is enabled.
    */
   @DontLog
   public boolean isHealthCheckScriptEnabled() {
      return properties.getProperty("deprecated.healthCheckScript.enabled", false);
   }

   /**
    * Allows the MobileApp CA to be used for agent authentication.
    */
   public boolean isAllowMobileAppCaForAgentAuth() {
      return properties.getProperty("mutual.auth.allowMobileAppCa", true);
   }

   /**
    * If remote docks should be included when searching for devices.
    */
   public boolean isSearchingIncludingRemoteDocksEnabled() {
      return properties.getProperty("docksSearch.includeRemotes", false);
   }

   public boolean isWirelessOffloadImagesOnly() {
      return properties.getProperty("wireless.offload.images.only", false);
   }

}
