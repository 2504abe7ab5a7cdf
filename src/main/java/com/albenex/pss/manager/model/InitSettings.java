package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.rfid.RfidMode;
import java.io.Serializable;

public class InitSettings implements Serializable {

    public static final String PROP_MEDIA_REPORT_BATCH_SIZE = "media.report.batchSize";
    public static final String PROP_BROWSER_VERSION_WHITELIST = "web.browserWhitelist";
    public static final String PROP_SPNEGO_DUMP_LEVEL = "login.passthrough.dump";
    public static final String PROP_AUTH_PROCESS_READ_TIMEOUT_SECS = "login.processTimeoutSecs";
    public static final String PROP_AUTH_PROCESS_READ_TIMEOUT_SECS_OLD= "login.slaveTimeoutSecs";

    public static final String PROP_PLAYER_KEYBINDS = "player.keyBinds";
    public static final String PROP_PLAYER_KEYBINDS_ALWAYS_PROPAGATE = "player.keyBinds.alwaysPropagate";
    public static final String PROP_PLAYER_SUBNET_PLAY_QUALITY = "player.subnetPlayQuality";

    public static final String PROP_DEVICE_RESET_KEY_FILE = "keys.device.reset";
    public static final String PROP_DEVICE_DEMO_KEY_FILE = "keys.device.demo";
    public static final String PROP_EC_BOOTSTRAP_PRIVATE_KEY_FILE = "keys.ec.bootstrap";
    public static final String PROP_EC_SUPPORT_PUBLIC_KEY_FILE = "keys.ec.support";
    public static final String PROP_EC_DELETE_SUPPORT_KEY = "keys.ec.support.delete";
    public static final String PROP_EC_SCRIPTS_STATIC_IP_FILE = "ec.scripts.static.ip";
    public static final String PROPR_EC_SCRIPTS_WIFI_FILE = "ec.scripts.wifi";

    public static final String PROP_MOCK_PLATFORM = "mockPlatform";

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

    private static final String PROP_REPORT_VISIBILITY_PREFIX = "report.visible.";

    private static final String PROP_DEVICE_UNDOCK_PERMANENT_MINIMUM_TRIP_LENGTH_MINS = "device.undock.permanent.minimum.trip.length";

    private static final String PROP_CCVAULT_DEVICE_SECRET ="ccvault.device.secret";
    private static final String PROP_CCVAULT_BURNIN_REGEX ="ccvault.burnin.regex";

    private static final String PROP_VIDEO_EDGE_NVR_DELETION_DAYS = "video.edge.nvr.deletion.days";

    //Properties for Saved searches
    private static final String PROP_VIDEO_LOAD_SAVED_SEARCH = "video.loadSaveSearch";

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
    
    private static final String PROP_BOUNDARY_SERVICE_PREFIX = "boundary.service.setting.";
    
    private static final String DEFAULT_DB_HOST = "127.0.0.1";
    private static final String DEFAULT_DB_PORT = "9432";
    private static final String DEFAULT_DB_TYPE = DatabaseType.POSTGRES.name();
    private static final String DEFAULT_DB_LISTEN_ADDRESSES = "127.0.0.1";
    private static final String DEFAULT_DB_LISTEN_ADDRESSES_GRID_CORE = "*";
    private static final int DEFAULT_EXTRA_POSTGRES_SERVER_CONNECTIONS = 10;
    private static final int DEFAULT_EXTRA_PROXOOL_CONNECTIONS = 60;
    private static final int DEFAULT_DB_MAX_ACTIVE_TIME_SECS = 7200;

    public static final long MEGABYTE = 1000000L;
    private static final int MEBIBYTE = 1024*1024;
    public static final long GIGABYTE = 1000*MEGABYTE;

    public static final Long DEFAULT_MAX_FOOTAGE_BYTES = 64 * GIGABYTE;

    public static final Long DEFAULT_MAX_EXPORTS_BYTES = 7 * GIGABYTE;
    public static final Long DEFAULT_MAX_REPORT_BYTES = 200 * MEGABYTE;
    public static final Long DEFAULT_MAX_BACKUP_BYTES = 200 * MEGABYTE;
    private static final Long DEFAULT_MAX_RESOURCE_BYTES = 10 * GIGABYTE;
    public static final Long DEFAULT_MAX_IMPORT_TEMP_BYTES = 1 * GIGABYTE;

    public static final long DEFAULT_DELETE_FOOTAGE_AFTER_SECS = 90*24*60*60;
    
    public static final boolean DEFAULT_RECONTAIN_TO_MP4 = false;
    public static final long DEFAULT_DOWNLOAD_THROTTLE_SIZE = 520 * MEGABYTE;

    public static final String DEFAULT_WEBSERVER_HOST = "";
    public static final Boolean DEFAULT_WEBSERVER_SSL = false;

    private static final String DEFAULT_AUTO_FILE_EXPORT_NAME = "${export.videoFile.device.serialNumber}-${recordingDateTime}.${export.videoFile.indexInRecording}";

    public static final boolean DEFAULT_VDS_CONNECT_TO_SERVER = false;
    public static final boolean DEFAULT_VDS_CONGESTION_WARNING_ENABLED = true; 
    public static final int DEFAULT_VDS_CONGESTION_WARNING_TIME_HOURS = 24;
    public static final boolean DEFAULT_VDS_AUTO_CANCEL_ENABLED = false; 
    public static final int DEFAULT_VDS_AUTO_CANCEL_TIME_HOURS = 48;

    public static final int DEFAULT_SITE_CONNECTION_INITIAL_ERROR_REPORT_TIMEOUT_SECS = 60;
    public static final int DEFAULT_SITE_CONNECTION_ERROR_REPORT_TIMEOUT_SECS = 30 * 60;
    
    public static final boolean DEFAULT_TOUCH_ASSIGN_FULL_BATTERY_REQUIRED = false;
    public static final int DEFAULT_TOUCH_ASSIGN_MIN_CHARGE_TIME_MINUTES = 0;
   
    public static final int DEFAULT_SESSION_TIMEOUT = 10;

    public static final int DEFAULT_VDS_MAX_SERVER_THREADS = 200;

    public static final long DEFAULT_MAX_ATTACHMENT_SIZE = 3L * 1024 * MEBIBYTE;

    public static final String DEFAULT_COMMS_SERVER_HOST = "127.0.0.1";
    public static final int DEFAULT_COMMS_SERVER_PORT = 0;

    public static final long DEFAULT_BACKUP_INTERVAL = 1 * 60 * 60 * 1000; // 1 hour

    public static final int DEFAULT_BACKUP_RETAIN_DAYS = 4;
    public static final int DEFAULT_BACKUP_RETAIN_HOURS = 3;
    public static final boolean DEFAULT_BACKUP_AVOID_BUSY_TIMES = false;

    public static final int DEFAULT_MAX_SEQUENTIAL_FAILED_LOGIN = 10;
    public static final int DEFAULT_LOGIN_AUTOLOCK_TIMEOUT = 10;

    private static final int DEFAULT_DEV_AGENT_AUTO_RETRY_TIME_SECS = 600;

    public static final int DEFAULT_CODEC_WORKER_COUNT;
    public static final boolean DEFAULT_VERBOSE_WEB_API_LOGGING = false;
    public static final int DEFAULT_VDS_MAX_SELECTORS = 2;
    public static final int DEFAULT_VDS_MAX_ACCEPTORS = 1;
    
    public static final int DEFAULT_GRID_CORE_THREAD_POOL = 8;
    public static final int DEFAULT_GRID_CORE_MAX_SELECTORS = 1;
    public static final int DEFAULT_GRID_WEBSOCKET_IDLE_TIMEOUT = 15000;
    public static final int DEFAULT_GRID_WEBSOCKET_PORT = 9532;
    public static final String DEFAULT_GRID_WEBSOCKET_PASSWORD = "CHANGE_ME_PASSWORD";

    public static final boolean DEFAULT_LIVE_STATS_ENABLED = true;
    public static final int DEFAULT_LIVE_STATS_INTERVAL = 15000; // ms. Default 15 seconds.
    public static final int MINIMUM_LIVE_STATS_INTERVAL = 5000;

    public static final int DEFAULT_REPORTS_AUTO_DELETE_MIN_AGE_DAYS = 90;
    
    public static final String DEFAULT_THUMBNAIL_EXPRESSION_AUDIO = "\"Audio\\n\" + fileName + \"\\n\" + formatInterval(duration)";
    public static final String DEFAULT_THUMBNAIL_EXPRESSION_PDF = "\"PDF\\n\" + fileName";
    public static final String DEFAULT_THUMBNAIL_EXPRESSION_OTHER = "fileName";
    public static final String DEF_EVIDENCE_EXPORT_PRIVATE_GROUPS = "PUBLIC,ONE,TWO,THREE,FOUR";
    public static final String DEF_EVIDENCE_EXPORT_PUBLIC_GROUPS = "PUBLIC,ONE";
    
    public static final String DEFAULT_PASSTHROUGH_MATCHER = "[^\\\\]*\\\\(.*)";
    public static final String DEFAULT_PASSTHROUGH_USERNAME = "$1";
    
    public static final  int DEFAULT_MAX_SIMULTANEOUS_UPGRADES = 14;
    public static final int DEFAULT_MAX_SIMULTANEOUS_DC_UPGRADES = 5;
    public static final int DEFAULT_MAX_SIMULTANEOUS_EC_UPGRADES = 5;
    public static final int DEFAULT_UPGRADE_EXPIRY_TIME_MINS = 25;
    public static final int DEFAULT_UPGRADE_PERMIT_EXPIRY_TIME_MINS = 50;
    public static final int MINIMUM_MAX_SIMULTANEOUS_UPGRADES = 1;
    public static final int DEFAULT_MAX_UPGRADES_PER_LOCATION = 5;
    public static final int MINIMUM_MAX_UPGRADES_PER_LOCATION = 1;
    public static final long DEFAULT_BANDWIDTH_PER_UPGRADE_BPS = 2 * 1000 * 1000;
    
    public static final int DEFAULT_PROP_RFID_MODE = RfidMode.DEFAULT_MODE.value;

    public static final int DEFAULT_WEBSERVER_SESSION_TIMEOUT = 300;
    public static final int MINIMUM_WEBSERVER_SESSION_TIMEOUT = 70;

    public static final int DEFAULT_WEBSERVER_AJAX_TIMEOUT = 20000;
    public static final int DEFAULT_EMAPI_KEEPALIVE_TIMEOUT_DEFAULT = 60;
    public static final int DEFAULT_EMAPI_KEEPALIVE_TIMEOUT_CHECKOUT = 15;
    public static final int DEFAULT_EMAPI_KEEPALIVE_TIMEOUT_VEHICLE = 60;

    private static final int DEFAULT_H264_PASSTHROUGH_FLAGS = 1;
    private static final int DEFAULT_VIDEO_BULK_FETCH_LIMIT_SECS = 60 * 60;
    private static final boolean DEFAULT_VIDEO_SHOW_OLD_IMPORT_WARNING = false;

    public static final int DEFAULT_AUTH_HASHING_COST_PARAM = 4096;
    
    private static final String DEFAULT_REPORTS_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DEFAULT_REPORTS_DATE_FORMAT = "yyyy-MM-dd";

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
    
}
