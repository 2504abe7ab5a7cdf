package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultChunkUploadScheduler;
import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.ccvault.device.conf.Cert;
import com.albenex.pss.manager.logic.ccvault.device.conf.DeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.conf.NameAttributes;
import com.albenex.pss.manager.logic.ccvault.device.csr.SignedCert;
import com.albenex.pss.manager.logic.ccvault.device.qr.QrConfig;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultMonitor;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultUpload;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.logic.evidence.CCEvidenceRecordingsHelper;
import com.albenex.pss.manager.model.CCVaultSyncStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ShutDownInProgress;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The cloud vault connection of this server. Two modes exist: version 2 (server mode), selected by
 * the vault v2 settings and authenticated with a client id and secret; and version 1 (device mode,
 * the in-car recorder), where the server registers itself as a device from a pairing QR code and
 * then authenticates with the client certificates the vault signed. The device registration (ids,
 * URLs, keys and certificates) is kept in a JSON file in the application configuration directory,
 * the private keys encrypted with the server's key encryptor.
 *
 * The logic holds the shared service manager, the running vault controllers, the connection state
 * published through CCVaultMonitor, and runs the refresh of tags and device configuration.
 */
public class CCVaultLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();
    private static final String DEVICE_CONFIG_FILE = "ccvault-device.json";
    private static final long REFRESH_TIMEOUT_SECS = 300;

    /** Opens the bytes of one upload chunk, afresh for every attempt. */
    @FunctionalInterface
    public interface ChunkProvider {
        InputStream openChunk() throws IOException;
    }

    /**
     * Key, certificate request and TLS context handling of the device (version 1) registration:
     * RSA 2048 keys, PKCS#10 requests signed with SHA256withRSA, and a client TLS context holding
     * the signed TLS certificate and its key.
     */
    public static class CryptoHandler {
        private static final int KEY_SIZE = 2048;

        public KeyPair generateRSAKeyPair() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE, new SecureRandom());
            return generator.generateKeyPair();
        }

        /** A PEM certificate request with the subject attributes the vault asked for and the device id as CN. */
        public String generateCSR(Cert cert, String commonName, KeyPair keyPair) throws Exception {
            X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
            NameAttributes attrs = cert.nameattrs;
            if (attrs != null) {
                if (StringUtil.isNotEmpty(attrs.country)) name.addRDN(BCStyle.C, attrs.country);
                if (StringUtil.isNotEmpty(attrs.st)) name.addRDN(BCStyle.ST, attrs.st);
                if (StringUtil.isNotEmpty(attrs.l)) name.addRDN(BCStyle.L, attrs.l);
                if (StringUtil.isNotEmpty(attrs.o)) name.addRDN(BCStyle.O, attrs.o);
                if (StringUtil.isNotEmpty(attrs.ou)) name.addRDN(BCStyle.OU, attrs.ou);
            }
            name.addRDN(BCStyle.CN, commonName);
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(name.build(), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
            StringWriter out = new StringWriter();
            try (JcaPEMWriter pem = new JcaPEMWriter(out)) {
                pem.writeObject(csr);
            }
            return out.toString();
        }

        /** A client TLS context presenting the helper's TLS certificate (PEM) and key (PKCS#8). */
        public SslContextFactory.Client createSslContextFactory(CCVaultHelper helper) throws Exception {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(helper.getTlsKey()));
            Collection<? extends Certificate> chain = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(helper.getTlsCert()));
            String password = UUID.randomUUID().toString();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("tls", key, password.toCharArray(), chain.toArray(new Certificate[0]));
            SslContextFactory.Client factory = new SslContextFactory.Client();
            factory.setKeyStore(keyStore);
            factory.setKeyStorePassword(password);
            return factory;
        }
    }

    /** The stored device registration; keys are encrypted. */
    static class DeviceRegistration {
        String deviceId;
        String idManagementUrl;
        String vaultHost;
        String timezone;
        String tlsCert;
        String tlsKey;
        String signingCert;
        String signingKey;
        String configuration;
    }

    /** Shared by the helpers of the current mode; reset when the mode changes. */
    public CCVaultServiceManager vaultServiceManager;

    private final CCVaultMonitor monitor;
    private final CryptoHandler cryptoHandler = new CryptoHandler();
    private final CCVaultDeviceService deviceService = new CCVaultDeviceService();
    private final CCVaultV1Helper v1Helper = new CCVaultV1Helper(this);
    private final CCVaultV2Helper v2Helper;
    private final CCEvidenceRecordingsHelper evidenceRecordingsHelper;
    private CCVaultChunkUploadScheduler chunkScheduler;
    private final Set<CCVaultController> controllers = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> backoffs = new ConcurrentHashMap<>();
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private final ScheduledExecutorService executor;
    private final CCVaultSyncStatus syncStatus = new CCVaultSyncStatus();

    private volatile DeviceRegistration registration;
    private volatile String pendingDeviceId;
    private volatile CCVaultMode serviceManagerMode;
    /** The version 2 settings the service manager was made with. */
    private volatile CCVaultV2Config serviceManagerConfig;
    private volatile String latestTags;
    private volatile boolean shutdown;

    public CCVaultLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        this.v2Helper = new CCVaultV2Helper(logic, this);
        this.evidenceRecordingsHelper = new CCEvidenceRecordingsHelper(logic, this);
        this.monitor = new CCVaultMonitor(logic, listeners);
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("ccvault-refresh", true);
        this.executor = Executors.newScheduledThreadPool(2, new ThreadUtil.NamedThreadFactory(threadNamer, true, 0));
    }

    public void initialise() {
        registration = loadRegistration();
        monitor.initialise(syncStatus);
    }

    public void shutdown() {
        shutdown = true;
        executor.shutdownNow();
        synchronized (this) {
            if (vaultServiceManager != null) {
                vaultServiceManager.shutdown();
                vaultServiceManager = null;
            }
        }
        synchronized (this) {
            if (chunkScheduler != null) {
                chunkScheduler.shutdown();
                chunkScheduler = null;
            }
        }
        deviceService.shutdown();
        monitor.shutdown();
        controllers.clear();
    }

    /** The helper of the mode in use: version 2 when configured, else version 1 once registered; null when neither. */
    public CCVaultHelper getHelper() {
        if (getSettings().get().isCCVaultConfigEnabled()) {
            return v2Helper;
        }
        return registration != null ? v1Helper : null;
    }

    /** The helper of the recordings exported to the evidence service (the version 2 evidence mode). */
    public CCVaultHelper getEvidenceRecordingsHelper() {
        return evidenceRecordingsHelper;
    }

    /** The scheduler that sends the chunks of the vault uploads, started on first use. */
    public synchronized CCVaultChunkUploadScheduler getChunkScheduler() {
        if (chunkScheduler == null) {
            chunkScheduler = CCVaultChunkUploadScheduler.create(getInitSettings().getCCVaultUploadMaxConcurrentChunks());
        }
        return chunkScheduler;
    }

    public boolean isEnabled() {
        CCVaultHelper helper = getHelper();
        return helper != null && helper.isEnabled();
    }

    public CCVaultMonitor getMonitor() {
        return monitor;
    }

    /** The latest tags JSON fetched from the vault, or null before the first refresh. */
    public String getTags() {
        return latestTags;
    }

    // --- device registration (version 1) ---

    public CCVaultDeviceService getVaultDeviceService() {
        return deviceService;
    }

    /** Registers this server as a device from the pairing QR code; the result has the vault's device configuration. */
    public void generateVaultConfig(QrConfig config, CCVaultDeviceService service, ResultHandler<DeviceConfig> result) {
        new CCVaultRegistrator(v1Helper, cryptoHandler, executor).generateVaultConfig(config, service, res -> {
            if (res.succeeded()) {
                pendingDeviceId = null;
                resetServiceManager();
            }
            result.handle(res);
        });
    }

    void saveVaultConfig(DeviceConfig deviceConfig, KeyPair tlsKeyPair, KeyPair signingKeyPair, SignedCert signedTlsCert,
            SignedCert signedSigningCert) throws Exception {
        DeviceRegistration reg = new DeviceRegistration();
        reg.deviceId = getDeviceId();
        reg.idManagementUrl = deviceConfig.getIdmUrl();
        reg.vaultHost = deviceConfig.getVaultUrl();
        reg.timezone = deviceConfig.getTimezone();
        reg.tlsCert = signedTlsCert.cert;
        reg.signingCert = signedSigningCert.cert;
        reg.tlsKey = encrypt(tlsKeyPair.getPrivate().getEncoded());
        reg.signingKey = encrypt(signingKeyPair.getPrivate().getEncoded());
        DeviceRegistration old = registration;
        reg.configuration = old != null ? old.configuration : null;
        storeRegistration(reg);
        registration = reg;
        LOG.info("Vault device registration saved for device %s", reg.deviceId);
    }

    /** The device id: the registered one, else one generated for the registration in progress. */
    synchronized String getDeviceId() {
        DeviceRegistration reg = registration;
        if (reg != null && reg.deviceId != null) {
            return reg.deviceId;
        }
        if (pendingDeviceId == null) {
            pendingDeviceId = UUID.randomUUID().toString();
        }
        return pendingDeviceId;
    }

    String getDeviceSecret() {
        return getInitSettings().getCcVaultDeviceSecret();
    }

    byte[] getSigningCert() {
        DeviceRegistration reg = registration;
        return reg == null || reg.signingCert == null ? null : reg.signingCert.getBytes(StandardCharsets.UTF_8);
    }

    byte[] getSigningKey() throws Exception {
        DeviceRegistration reg = registration;
        return reg == null ? null : decrypt(reg.signingKey);
    }

    byte[] getTlsCert() {
        DeviceRegistration reg = registration;
        return reg == null || reg.tlsCert == null ? null : reg.tlsCert.getBytes(StandardCharsets.UTF_8);
    }

    byte[] getTlsKey() throws Exception {
        DeviceRegistration reg = registration;
        return reg == null ? null : decrypt(reg.tlsKey);
    }

    String getIdManagementUrl() {
        DeviceRegistration reg = registration;
        return reg == null ? null : reg.idManagementUrl;
    }

    String getVaultHost() {
        DeviceRegistration reg = registration;
        return reg == null ? null : reg.vaultHost;
    }

    /** Keeps the device configuration the vault sent (version 1). */
    void updateCCVaultConfiguration(String configuration) {
        DeviceRegistration reg = registration;
        if (reg == null) {
            return;
        }
        reg.configuration = configuration;
        try {
            storeRegistration(reg);
        } catch (IOException e) {
            LOG.error(e, "Failed to store the vault device configuration");
        }
    }

    private String encrypt(byte[] key) throws Exception {
        return logic.certificateLogic().getEncryptor().encrypt(StringUtil.toHex(key));
    }

    private byte[] decrypt(String encrypted) throws Exception {
        if (encrypted == null) {
            return null;
        }
        String hex = logic.certificateLogic().getEncryptor().decrypt(encrypted);
        return HexFormat.of().parseHex(hex);
    }

    private File getRegistrationFile() throws IOException {
        return new File(OsUtil.getAppConfigDir(), DEVICE_CONFIG_FILE);
    }

    private DeviceRegistration loadRegistration() {
        try {
            File file = getRegistrationFile();
            if (!file.isFile()) {
                return null;
            }
            String json = new String(IoUtil.readFile(file), StandardCharsets.UTF_8);
            return MetadataGsonBuilder.createSimpleGson().fromJson(json, DeviceRegistration.class);
        } catch (Exception e) {
            LOG.error(e, "Failed to read the vault device registration");
            return null;
        }
    }

    private synchronized void storeRegistration(DeviceRegistration reg) throws IOException {
        String json = MetadataGsonBuilder.createSimpleGson().toJson(reg);
        IoUtil.writeFile(json.getBytes(StandardCharsets.UTF_8), getRegistrationFile());
    }

    // --- service manager and controllers ---

    /** The version 1 service manager, created on first use with the registered client certificate. */
    synchronized CCVaultServiceManager getVaultServiceManager() {
        if (serviceManagerMode != CCVaultMode.V1_DEVICE) {
            resetServiceManager();
        }
        if (vaultServiceManager == null) {
            try {
                vaultServiceManager = new CCVaultV1ServiceManager(cryptoHandler.createSslContextFactory(v1Helper), v1Helper);
                serviceManagerMode = CCVaultMode.V1_DEVICE;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create the vault service manager", e);
            }
        }
        return vaultServiceManager;
    }

    /**
     * The service manager of a version 2 mode, made by the factory on first use; made again when the
     * mode in use or the version 2 settings (hosts, credentials) have changed since.
     */
    public synchronized CCVaultServiceManager getVaultServiceManager(CCVaultMode mode, Supplier<CCVaultServiceManager> factory) {
        CCVaultV2Config config = getSettings().get().getCcVaultV2Config();
        if (serviceManagerMode != mode || !Objects.equals(serviceManagerConfig, config)) {
            resetServiceManager();
        }
        if (vaultServiceManager == null) {
            vaultServiceManager = factory.get();
            serviceManagerMode = mode;
            serviceManagerConfig = config;
        }
        return vaultServiceManager;
    }

    private synchronized void resetServiceManager() {
        if (vaultServiceManager != null) {
            vaultServiceManager.shutdown();
            vaultServiceManager = null;
        }
        serviceManagerMode = null;
    }

    /** A controller reporting to the monitor; the caller registers it while it runs. */
    public CCVaultController initVaultController(int maxConcurrentUploads) {
        return new CCVaultController(monitor);
    }

    public void registerController(CCVaultController controller) {
        controllers.add(controller);
    }

    public void unregisterController(CCVaultController controller) {
        controllers.remove(controller);
    }

    /** True (after failing the result with ShutDownInProgress) when the server is shutting down. */
    public boolean shutdownCheck(CCVaultController controller, ResultHandler<?> result) {
        if (shutdown || logic.isShuttingDown()) {
            unregisterController(controller);
            result.handle(AsyncResult.failedResult(new ShutDownInProgress()));
            return true;
        }
        return false;
    }

    // --- state reporting ---

    public void backoff(String taskName, long delay) {
        backoffs.put(taskName == null ? "" : taskName, delay);
        LOG.info("Vault task %s backing off for %s", taskName, delay);
    }

    void logConnect() {
        monitor.connect();
    }

    void logDisconnect() {
        monitor.disconnect();
    }

    boolean isOnline() {
        return monitor.isOnline();
    }

    public void failed(CCVaultServiceType type, Throwable throwable, boolean suppressSystemWarning) {
        LOG.warn("Vault %s failed: %s", type, throwable == null ? null : throwable.getMessage());
        if (type != null) {
            monitor.failed(type, throwable, suppressSystemWarning);
        }
    }

    /** Records that a sync of the service completed now and returns the time. */
    Instant updateSyncStatus(CCVaultServiceType serviceType) {
        Instant now = Instant.now();
        synchronized (syncStatus) {
            syncStatus.update(now, serviceType);
        }
        return now;
    }

    public void setIvrConnectPolicy(boolean connect, boolean autoUploadAtBase) {
        monitor.setConnectPolicy(connect, autoUploadAtBase);
    }

    public boolean isAutoUploadAtBase() {
        return monitor.isAutoUploadAtBase();
    }

    public CCVaultUpload getUpload(String signature) {
        return monitor.getUpload(signature);
    }

    // --- refresh ---

    /**
     * Starts a refresh of the tags and (in device mode) the device configuration.
     *
     * @throws IllegalStateException when a refresh is already running
     */
    public void refreshTagsAndConfiguration() {
        startRefresh(true, true);
    }

    /** Refreshes the tags; skipped when a refresh is running, unless forced (then it fails as above). */
    public void refreshTags(boolean force) {
        if (!force && refreshing.get()) {
            return;
        }
        startRefresh(false, force);
    }

    private void startRefresh(boolean configuration, boolean failIfRunning) {
        if (!refreshing.compareAndSet(false, true)) {
            if (failIfRunning) {
                throw new IllegalStateException("Vault refresh already running");
            }
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    refresh(configuration);
                } finally {
                    refreshing.set(false);
                }
            });
        } catch (RuntimeException e) {
            refreshing.set(false);
            throw e;
        }
    }

    private void refresh(boolean configuration) {
        CCVaultHelper helper = getHelper();
        if (helper == null || !helper.isOnline()) {
            return;
        }
        OAuthAccessToken token;
        CommandCentralService service;
        try {
            CCVaultServiceManager manager = helper.getVaultServiceManager();
            token = await(manager.tokenService()::getAccessToken);
            service = manager.commandCentralService();
        } catch (Exception e) {
            failed(CCVaultServiceType.TAGS, e, false);
            return;
        }
        monitor.busy(CCVaultServiceType.TAGS);
        try {
            latestTags = await(handler -> service.getTags(token, handler));
            monitor.success(CCVaultServiceType.TAGS, syncTime(helper, CCVaultServiceType.TAGS));
        } catch (Exception e) {
            failed(CCVaultServiceType.TAGS, e, false);
        }
        if (configuration && helper.getMode() == CCVaultMode.V1_DEVICE) {
            monitor.busy(CCVaultServiceType.CONFIGURATION);
            try {
                String json = await(handler -> service.getConfiguration(helper.getDeviceId(), token, handler));
                helper.updateCCVaultConfiguration(json);
                monitor.success(CCVaultServiceType.CONFIGURATION, syncTime(helper, CCVaultServiceType.CONFIGURATION));
            } catch (Exception e) {
                failed(CCVaultServiceType.CONFIGURATION, e, false);
            }
        }
    }

    /** The sync time the mode records, or now when the mode records none. */
    private static Instant syncTime(CCVaultHelper helper, CCVaultServiceType type) {
        Instant time = helper.updateSyncStatus(type);
        return time != null ? time : Instant.now();
    }

    /** Runs an asynchronous call and waits for its result on the refresh thread. */
    private static <T> T await(Consumer<ResultHandler<T>> call) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        call.accept(res -> {
            if (res.succeeded()) {
                future.complete(res.result());
            } else {
                future.completeExceptionally(res.cause());
            }
        });
        try {
            return future.get(REFRESH_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }
}
