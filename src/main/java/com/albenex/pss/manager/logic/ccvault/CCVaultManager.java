/*
 * A command-line tool that acts as a simulated camera device toward the vault: it can register
 * from a QR JSON file, upload one video file as a new incident, and print the latest tags. execute
 * runs each requested action in the order register, upload, tags, and each action builds its own
 * Helper over the JSON config file named by -c. Registration writes that file and the upload and
 * tag actions read it, so a single run can register and then use the result. Every action starts
 * asynchronous vault calls and then blocks the main thread on a latch or CCVaultController.await()
 * until a callback reports. An upload chains four steps: request, chunk uploads one at a time,
 * completion, and verification.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.device.conf.DeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.conf.Param;
import com.albenex.pss.manager.logic.ccvault.device.csr.SignedCert;
import com.albenex.pss.manager.logic.ccvault.device.qr.QRParamDeserializer;
import com.albenex.pss.manager.logic.ccvault.device.qr.QrConfig;
import com.albenex.pss.manager.logic.ccvault.manifest.Device;
import com.albenex.pss.manager.logic.ccvault.manifest.Group;
import com.albenex.pss.manager.logic.ccvault.manifest.Hash;
import com.albenex.pss.manager.logic.ccvault.manifest.Incident;
import com.albenex.pss.manager.logic.ccvault.manifest.TimeData;
import com.albenex.pss.manager.logic.ccvault.manifest.UploadManifest;
import com.albenex.pss.manager.logic.ccvault.manifest.VideoFile;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.request.Battery;
import com.albenex.pss.manager.logic.ccvault.request.DeviceStatus;
import com.albenex.pss.manager.logic.ccvault.request.Manifest;
import com.albenex.pss.manager.logic.ccvault.request.UploadRequest;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.logic.ccvault.upload.FileUpload;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.SliceInputStream;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jose4j.jws.JsonWebSignature;

/**
 * Holds no fields, so the actions in one run share only the command-line values and the config
 * file on disk.
 */
public class CCVaultManager {
    
    
    /**
     * Any failure inside an action surfaces as a RuntimeException that ends the program.
     */
    public static void main(String... args) { 
  
        CCVaultManager vaultManager = new CCVaultManager();
        vaultManager.execute(args);
    }
 
    /**
     * The three checks are independent ifs rather than an else chain, so -r, -u and -t can be
     * combined, and -c is handed to each of them.
     */
    private void execute(String...args) {

        CommandLine cmd = processCli(args);
        // A parse error has already printed usage, so nothing runs.
        if (cmd == null) {
            return;
        }

        if (cmd.hasOption("r")) {
            registerDevice(cmd.getOptionValue("r"), cmd.getOptionValue("c"));
        }

        if (cmd.hasOption("u")) {
            uploadVideo(cmd.getOptionValue("u"), cmd.getOptionValue("c"), cmd.getOptionValue("d"),
                    cmd.getOptionValue("s"), cmd.getOptionValue("e"));
        }

        if (cmd.hasOption("t")) {
            getTags(cmd.getOptionValue("c"));
        }
    }
    
    /**
     * None of the options is required and only -t takes no argument. A command line without
     * options parses and then does nothing, while an unknown option or a missing argument raises
     * ParseException.
     */
    private CommandLine processCli(String...args) {

        Option register = Option.builder("r").longOpt("register").desc("Register the device").hasArg().argName("QR_CONFIG").build();
        Option config = Option.builder("c").longOpt("config").desc("Config File (json)").hasArg().argName("CONFIG").build();
        
        Option upload = Option.builder("u").longOpt("upload").desc("Upload video").hasArg().argName("UPLOAD").build();
        Option tags = Option.builder("t").longOpt("tags").desc("Latest tags").build();
        
        Option device = Option.builder("d").longOpt("device").desc("Device id").hasArg().argName("DEVICE").build();
        Option start = Option.builder("s").longOpt("start").desc("Start time").hasArg().argName("START").build();
        Option end = Option.builder("e").longOpt("end").desc("End time").hasArg().argName("END").build();
        
        Options options = new Options();
        options.addOption(register);
        options.addOption(config);
        options.addOption(upload);
        options.addOption(tags);
        options.addOption(device);
        options.addOption(start);
        options.addOption(end);

        CommandLine cmd = null;
        try {

            CommandLineParser parser = new DefaultParser();
            cmd = parser.parse(options, args);

        } catch (IllegalArgumentException | ParseException e) {
           // Usage is printed instead of the exception text, and the null return tells execute to
           // stop.
           printUsage(options);
           return null;
        }
        
        return cmd;
    }
    
    /**
     * Wraps the help text at 100 columns.
     */
    void printUsage(Options options) {
        
        HelpFormatter usage = new HelpFormatter();
        usage.setWidth(100);
        usage.printHelp("CCVaultManager [-r QR_CONFIG] [-u UPLOAD -s START_TIME -e END_TIME] [-c CONFIG] [-t] [-d DEVICE]" , options);
    }
    
    /**
     * Reads the QR JSON, hands it to a CCVaultRegistrator and waits for the one outcome callback
     * before returning.
     */
    private void registerDevice(String qrPath, String configPath) {
        
        // Any exception in here, including a failed registration setup or an interrupted wait, prints
        // the same single message and is then rethrown with its cause, ending the run.
        try (FileReader reader = new FileReader(qrPath)) {
            
            
            // Param values in the QR JSON go through QRParamDeserializer instead of Gson's default
            // field reflection.
            Gson gson = new GsonBuilder().registerTypeAdapter(Param.class, new QRParamDeserializer()).create();

            QrConfig config = gson.fromJson(reader, QrConfig.class);
            
            // An empty QR file makes Gson return null, and a file without a qr member leaves qr
            // null. Either way the method returns without registering and without printing
            // anything.
            if (config != null && config.qr != null) {
                
                // Create processing resources
                ScheduledExecutorService refreshExecutor = Executors.newScheduledThreadPool(2, r -> {
                    // Daemon threads named ccvault-refresh do not keep the JVM alive after main
                    // returns.
                    Thread t = new Thread(r, "ccvault-refresh");
                    t.setDaemon(true);
                    return t;
                });

                CCVaultDeviceService vaultDeviceService = new CCVaultDeviceService();
                // Count of one: each branch of the callback counts down exactly once, which
                // releases await.
                CountDownLatch countDownLatch = new CountDownLatch(1);

                // Create & execute registration handler
                CCVaultRegistrator registrator = new CCVaultRegistrator(new Helper(configPath, null), new CCVaultLogic.CryptoHandler(), refreshExecutor);
                // The registrator receives a Helper bound to configPath, whose saveVaultConfig
                // writes the config JSON to that path, or prints it when no path is given.
                registrator.generateVaultConfig(config, vaultDeviceService, result -> {
                    if (result.failed()) {
                        System.out.println("Registration failed : " + result.cause().toString());
                        countDownLatch.countDown();
                    } else {
                        System.out.println("Successfully registered device with the vault");
                        countDownLatch.countDown();
                    }
                });

                // Blocks the main thread until the callback fires. An interrupt here ends up in
                // the catch below.
                countDownLatch.await();
                // Runs after both success and failure, because both branches release the latch.
                vaultDeviceService.shutdown();
            }

        } catch (Exception e) {
            System.out.println("Can't process qrcode json");
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Prints the vault's latest tags as pretty JSON. It needs a config file written by an earlier
     * registration, because Helper throws "Config not loaded" when configPath is null.
     */
    private void getTags(String configPath) {
        
        try {
            
            // Runs before any TLS or key handling below, in the same order as the upload path.
            SecurityUtil.setupProviders();
            
            // Set up Helper:
            CCVaultHelper helper = new Helper(configPath, null);
            
            // Create service manager - for communicating with the vault
            CCVaultTokenManager tokenManager = new CCVaultTokenManager(helper);
            // The sync service gets its own single daemon thread named ccvault-sync, and null for
            // its third argument.
            CCVaultSyncService syncService = new CCVaultSyncService(helper, tokenManager, null, Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "ccvault-sync"); t.setDaemon(true); return t; }));
            
            // Create the cryptography handler - for ensuring comms are secure
            CCVaultLogic.CryptoHandler cryptoHandler = new CCVaultLogic.CryptoHandler();
            // The factory is built from the Helper, whose TLS key and certificate getters read the
            // config file the first time they are used.
            SslContextFactory sslContextFactory = cryptoHandler.createSslContextFactory(helper);

            
            // Both callback branches report to this controller so that controller.await() below
            // can return.
            CCVaultController controller = new CCVaultController(null);

            // Create the rest controller - for selecting between vault versions
            CCVaultServiceManager vaultServiceManager = new CCVaultV1ServiceManager(sslContextFactory, helper);
            
            // Request the latest tags and print them
            syncService.getTags(vaultServiceManager, 0L, controller, result -> {

                if (result.failed()) {
                    System.out.println("Failed to retrieve tags : " + result.cause().toString());
                    controller.failed(null, null, true);
                } else {
                    System.out.println("Latest tags retrieved :");
                    // The result object is printed with a pretty-printing Gson, not the web API
                    // Gson.
                    System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(result.result()));
                    controller.success(null, null);
                }
            });
            
            // Keeps the main thread alive until the callback calls success or failed on the
            // controller.
            controller.await();
            
            
        } catch (Throwable t) {
            // Any Throwable, including errors, is rethrown unchecked and ends the run.
            throw new RuntimeException(t);
        }
        
    }
    
    /**
     * Uploads the file at uploadPath as a new incident. It builds a signed manifest, requests an
     * upload, sends the chunks the vault assigns, completes the upload, and then verifies it.
     */
    private void uploadVideo(String uploadPath, String configPath, String deviceId, String start, String end) {
        
        try {
            
            // This Gson parses the upload-request response into FileUpload, the same way
            // Helper.mapUploadRequest does.
            Gson gson = MetadataGsonBuilder.createPrettyWebApiGson(false);
            SecurityUtil.setupProviders();
            
            // Set up Helper:
            CCVaultHelper helper = new Helper(configPath, deviceId);
            
            // Create service manager - for communicating with the vault
            CCVaultTokenManager tokenManager = new CCVaultTokenManager(helper);
            CCVaultUploadService uploadService = new CCVaultUploadService(helper, tokenManager);
            
            // Create the cryptography handler - for ensuring comms are secure
            CCVaultLogic.CryptoHandler cryptoHandler = new CCVaultLogic.CryptoHandler();
            SslContextFactory sslContextFactory = cryptoHandler.createSslContextFactory(helper);

            // Create the rest controller - for selecting between vault versions
            CCVaultServiceManager vaultServiceManager = new CCVaultV1ServiceManager(sslContextFactory, helper);
                                    
            // Build the upload request for a new incident
            String incidentId = UUID.randomUUID().toString();
            // Each run uses a fresh random incident id, and the same id goes to both the signed
            // manifest and requestUpload.
            CCVaultUploadMetadata metadata = new CCVaultUploadMetadata();
            // Reads and hashes the whole video here, so a missing or unreadable file fails before
            // any network call.
            metadata.request = createUploadRequest(incidentId, helper, uploadPath, start, end);
            
            CCVaultController controller = new CCVaultController(null);
            

            // Opened again for every chunk by the chunk stream provider, not once up front.
            File exportFile = new File(uploadPath);
            

            
            // Request the upload, then send the chunks, complete and verify
            uploadService.requestUpload(incidentId, metadata, vaultServiceManager, 0, 0L, controller, 0, result -> {

                if (result.failed()) {
                    controller.failed(null, null, true);
                } else {
                    
                    FileUpload up = null;
                    try {
                        // A response that does not parse as FileUpload fails the whole upload
                        // under the UPLOAD service type.
                        up = gson.fromJson(result.result(), FileUpload.class);
                    } catch (Exception ex) {
                        controller.failed(CCVaultServiceType.UPLOAD, ex, true);
                        return;
                    }
                    FileMappedUpload upload = new FileMappedUpload(up);

                    // Only the first file's chunks are sent; the manifest built above describes
                    // exactly one video file.
                    processExportFile( vaultServiceManager, upload.files.get(0).chunks, exportFile, controller,
                            uploadService, fileExportResult -> {

                        if(fileExportResult.failed()){

                            controller.failed(CCVaultServiceType.UPLOAD, fileExportResult.cause(), true);
                            return;
                        }

                        // Runs only after every chunk of the file has been accepted.
                        uploadService.completeUpload( upload.path, null, vaultServiceManager, 0, 0L, controller, 0, res -> {

                                        if(res.failed()){

                                            controller.failed(CCVaultServiceType.UPLOAD, res.cause(), true);
                                            return;
                                        }

                                        // Waits 1500 ms on the callback's thread before verifying.
                                        // An interrupt is swallowed, and verification then starts
                                        // at once.
                                        try { Thread.sleep(1500);} catch (InterruptedException e) {}

                                        uploadService.verifyUpload( upload.path, null, vaultServiceManager, 0, 0L, controller, verifyResult -> {

                                            if (verifyResult.failed()) {
                                                controller.failed(CCVaultServiceType.UPLOAD, verifyResult.cause(), true);
                                                return;
                                            }
                                            // A verify call that succeeds but reports verified
                                            // false still counts as a failure.
                                            if (!verifyResult.result().verified) {
                                                controller.failed(CCVaultServiceType.UPLOAD,new IllegalStateException("Upload verification failed."), true);
                                                return;
                                            } else {
                                                System.out.println("Upload successful!");
                                                controller.success(CCVaultServiceType.UPLOAD, null);
                                            }
                            });
                        });
                    });
                }
            });
            
            // Blocks until one of the success or failed calls in the chain above.
            controller.await();
            
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        
    }
    
    // Helper
    class Helper implements CCVaultHelper {
        
        /**
         * When null, saveVaultConfig prints the config instead of writing it, and loadConfig
         * throws.
         */
        final String configPath;
        final String deviceId;
        
        /**
         * Stays null until the first getter calls loadConfig. After that it is never read from
         * disk again in this Helper.
         */
        CCVaultConfig config;
        /**
         * A plain Gson, so the saved config is written as a single line of JSON.
         */
        Gson gson = new GsonBuilder().create();
        
        public Helper(String configPath, String deviceId) {
            this.configPath = configPath;
            this.deviceId = deviceId;
        }

        @Override
        public CCVaultMode getMode() { return CCVaultMode.V1_DEVICE; }
        
        @Override
        public String getDeviceId() {
            // Without -d every call returns the same fixed id, so a registration, which always
            // passes null, saves that id.
            if (deviceId != null) {
                return deviceId;
            }
            return "0f634e64-c2c2-4a61-8a62-4f41d70d6f62";
        }

        /**
         * Stores both private keys as hex of their encoded bytes, which the key getters reverse
         * with Hex.decodeHex. The certificates are kept as the strings held in SignedCert.cert.
         */
        @Override
        public void saveVaultConfig(DeviceConfig deviceConfig, KeyPair tlsKeyPair, KeyPair signingKeyPair, SignedCert signedTlsCert, SignedCert signedSigningCert) throws Exception{
            
            System.out.println("Saving config :");
            
            CCVaultConfig vaultConfig = new CCVaultConfig();
            vaultConfig.deviceId = getDeviceId();
            vaultConfig.idManagementUrl = deviceConfig.getIdmUrl();
            vaultConfig.vaultHost = deviceConfig.getVaultUrl();
            vaultConfig.signingKey = StringUtil.toHex(signingKeyPair.getPrivate().getEncoded());
            vaultConfig.signingCert = signedSigningCert.cert;
            vaultConfig.tlsKey = StringUtil.toHex(tlsKeyPair.getPrivate().getEncoded());
            vaultConfig.tlsCert = signedTlsCert.cert;
            
            if (configPath != null) {
                // PrintWriter creates the file or empties an existing one, so a new registration
                // replaces the old config completely.
                try (PrintWriter out = new PrintWriter(configPath)) {
                    out.println(gson.toJson(vaultConfig));
                }
            } else {
                System.out.println("No config path defined. Here's what it looks like...");
                System.out.println(gson.toJson(vaultConfig));
            }
        }

        /**
         * This hook and the connection, sync, controller, online and failure hooks below are
         * no-ops or fixed answers. The tool tracks outcomes only through its own latch and
         * controller.
         */
        @Override
        public void logConnect() {}
        @Override
        public void logDisconnect() {}

        @Override
        public boolean shutdownCheck(CCVaultController controller, ResultHandler<?> result) { return false; }

        @Override
        public Instant updateSyncStatus(CCVaultServiceType syncType) { return null; }

        @Override
        public void updateCCVaultConfiguration(String config) {}

        @Override
        public CCVaultController initVaultController(int numRetry) { return null; }

        @Override
        public void registerController(CCVaultController controller) {}

        @Override
        public void unregisterController(CCVaultController controller) {}

        @Override
        public boolean isOnline() { return true; }

        @Override
        public void failed(CCVaultServiceType serviceType, Throwable ex, boolean removeOffQueue) {}

        @Override
        public CCVaultServiceManager getVaultServiceManager() { return null; }

        /**
         * The hardware, maker, model and secret getters return the same constant strings on every
         * call.
         */
        @Override
        public String hardwareId() { return "1.0"; }

        @Override
        public String manufId() { return "MSI"; }

        @Override
        public String modelNum() { return "Si500"; }

        @Override
        public String getDeviceSecret() { return "DEVICE"; }

        /**
         * The certificate getters return the stored string's bytes in the platform default
         * charset. The key getters below hex-decode instead.
         */
        @Override
        public byte[] getSigningCert() {
            loadConfig();
            try {
                return config.signingCert.getBytes();
            } catch (Exception ex) { throw new RuntimeException(ex); }
        }

        @Override
        public byte[] getSigningKey() {
            loadConfig();
            try {
                // A missing or malformed hex string, such as one with an odd length or a non-hex
                // character, is rethrown as a RuntimeException.
                return Hex.decodeHex(config.signingKey);
            } catch (Exception ex) { throw new RuntimeException(ex); }
        }

        @Override
        public byte[] getTlsCert() {
            loadConfig();
            try {
                return config.tlsCert.getBytes();
            } catch (Exception ex) { throw new RuntimeException(ex); }
        }

        @Override
        public byte[] getTlsKey() throws Exception {
            loadConfig();
            try {
                return Hex.decodeHex(config.tlsKey);
            } catch (Exception ex) { throw new RuntimeException(ex); }
        }
        
        /**
         * Loads the config lazily and only once. With a null path it throws "Config not loaded",
         * and a read or parse error is rethrown unchecked.
         */
        private void loadConfig() {
            
            
            if (config == null) {
                if (configPath != null) {
                    try (FileReader reader = new FileReader(configPath)) {

                        config = gson.fromJson(reader, CCVaultConfig.class);

                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {

                    throw new RuntimeException("Config not loaded");
                }
            }

        }

        @Override
        public String getIdManagementUrl() {
            // Like every config-backed getter, this one loads the file first, so the first call
            // may throw.
            loadConfig();
            return config.idManagementUrl;
        }

        @Override
        public String getVaultHost() {
            loadConfig();
            return config.vaultHost;
        }

        /**
         * The client id and secret are empty strings, while the scope is null.
         */
        @Override
        public String getClientId() { return ""; }
        @Override
        public String getClientSecret() { return ""; }
        @Override
        public String getClientScope() { return null; }
        @Override
        public FileMappedUpload mapUploadRequest(String json, String id) {

            return new FileMappedUpload(MetadataGsonBuilder.createPrettyWebApiGson(false).fromJson(json, FileUpload.class));
        }

        @Override
        public String getAgencyId() { return ""; }

        /**
         * Tags are requested under the MEDIA purpose and the MEDIA family.
         */
        @Override
        public CustomField.CustomFieldPurpose getCustomFieldPurposeForTags() { return CustomField.CustomFieldPurpose.MEDIA; }

        @Override
        public CustomFieldFamily getCustomFieldFamilyForTags() { return CustomFieldFamily.MEDIA; }

        /**
         * Names pass through unchanged.
         */
        @Override
        public String sanitizeName(String name) { return name; }

        /**
         * No completion checksum is produced from file data.
         */
        @Override
        public UploadCompletionChecksum checksumFromFileData(FileData f) { return null; }

        /**
         * Returns true for every status code.
         */
        @Override
        public boolean retryOnServerExceptions(int code) { return true; }
    }
    
    /**
     * Shape of the config JSON: the field names are the JSON keys written by saveVaultConfig and
     * read by loadConfig. The private fields are read directly by the enclosing class.
     */
    class CCVaultConfig {
        
        private String tlsCert;
        private String tlsKey;
        private String signingCert;
        private String signingKey;
        private String idManagementUrl;
        private String vaultHost;
        private String deviceId;
    }
    
    // Upload request creation
    
    private UploadRequest createUploadRequest(String incidentId, CCVaultHelper helper, String videoPath, String start, String end) throws Throwable {

        // Builds the manifest, signs its JSON, and stores the signature's three compact parts in
        // the request next to a fixed device status.
        UploadRequest request = new UploadRequest();

        UploadManifest uploadManifest = buildManifest(incidentId, helper, videoPath, start, end);
        request.deviceStatus = buildDeviceStatus();

        request.manifest = new Manifest();
        
        // The manifest is serialized with a default Gson and signed through CCVaultUtil.createJws
        // using the helper. jose4j returns the header, payload and signature as base64url strings.
        JsonWebSignature jws =  CCVaultUtil.createJws(helper, new GsonBuilder().create().toJson(uploadManifest));
        request.manifest._protected = jws.getHeaders().getEncodedHeader();
        request.manifest.payload = jws.getEncodedPayload();
        request.manifest.signature = jws.getEncodedSignature();
        
        return request;
    }
    
    /**
     * Describes one incident containing one group, which contains one video file.
     */
    private UploadManifest buildManifest(String incidentId, CCVaultHelper helper, String videoPath, String start, String end) throws Throwable {

        UploadManifest manifest = new UploadManifest();

        Device device = new Device();
        device.id = helper.getDeviceId();
        manifest.device = device;

        Incident incident = new Incident();
        manifest.incident = incident;
        incident.id = incidentId;
        // The incident and group times are all taken at build time. Only the video file carries
        // the -s and -e times.
        incident.startTimeData = new TimeData(Instant.now(), "system");
        incident.endTimeData = new TimeData(Instant.now(), "system");

        Group group = new Group();
        group.id = UUID.randomUUID().toString();
        group.startTimeData = new TimeData(Instant.now(), "system");
        group.endTimeData = new TimeData(Instant.now(), "system");
        incident.addGroup(group);

        File video = Paths.get(videoPath).toFile();
        
        com.albenex.pss.manager.logic.ccvault.manifest.File f =
                 new com.albenex.pss.manager.logic.ccvault.manifest.File();
        
        f.name = video.getName();
        // A SHA-256 over the whole file, hex-encoded in lower case; a 32-byte digest becomes 64
        // characters. A missing file fails here with an IOException before the size is read.
        byte[] hash = DigestUtils.digest(DigestUtils.getSha256Digest(), video);
        // The length in bytes that sits next to the hash in the manifest.
        f.size = video.length();
        f.hash = new Hash(Hex.encodeHexString(hash));

        VideoFile videoFile = new VideoFile();
        videoFile.id = UUID.randomUUID().toString();
        videoFile.file = f;
        // start and end are parsed by DateUtil.parseDateTime, so their accepted format is whatever
        // that method accepts.
        videoFile.startTimeData = new TimeData(DateUtil.parseDateTime(start), "system");
        videoFile.endTimeData = new TimeData(DateUtil.parseDateTime(end), "system");
        group.addVideo(videoFile);
        
        return manifest;
    }
    
    /**
     * Reports a fixed battery state: 100 percent, full, not charging, on usb power.
     */
    private DeviceStatus buildDeviceStatus() {

        DeviceStatus deviceStatus = new DeviceStatus();

        Battery battery = new Battery();
        battery.chargePercent = 100L;
        battery.charging = false;
        battery.full = true;
        battery.powerSource = "usb";

        deviceStatus.battery = battery;

        return deviceStatus;
    }
    
    
//    #######################################################################
//                                      Export
//    #######################################################################
    
    private void processExportFile(CCVaultServiceManager service, List<Chunk> chunks, File exportFile, CCVaultController controller, 
                                   CCVaultUploadService uploadService, ResultHandler<Void> result) {


        // A null chunk list fails at once. An empty list succeeds at once, because the iterator
        // has nothing to send, so completion follows with no chunk uploaded.
        if(chunks == null){

            result.handle(AsyncResult.failedResult(new IllegalStateException("No chunk info for upload : " + exportFile.getName())));
            return;
        }

        // One iterator is shared by every recursive call, and each call advances it by one chunk.
        Iterator<Chunk> chunkIterator = chunks.iterator();

        // Passes the chunk loop's outcome through unchanged as a Void result.
        processExportFileChunk(service, exportFile, chunkIterator, controller, uploadService, chunkResult -> {

            if (chunkResult.failed()) {
                result.handle(AsyncResult.failedResult(chunkResult.cause()));
            } else {
                result.handle(AsyncResult.succeededResult());
            }
        });
    }


    /**
     * Sends the chunks one after another in list order. Each success callback calls this method
     * again for the next chunk, and the first failure stops the loop.
     */
    private void processExportFileChunk(CCVaultServiceManager service, File exportFile, Iterator<Chunk> chunkIterator,
                                        CCVaultController controller, CCVaultUploadService uploadService, ResultHandler<Void> result) {

        if(chunkIterator.hasNext()){

            Chunk chunk = chunkIterator.next();
            // HttpMethod.fromString returns null for a name it does not know, so such a chunk
            // fails before the file is opened.
            if (HttpMethod.fromString(chunk.method.name()) == null){
                result.handle(AsyncResult.failedResult(new IllegalArgumentException("Unknown method : " + chunk.method)));
                return;
            }
            try {

                // Each call to the provider opens a new stream limited to this chunk's bytes. For
                // example, chunkStart 1048576 with length 1048576 covers bytes 1048576 through
                // 2097151.
                CCVaultLogic.ChunkProvider streamProvider = () -> new SliceInputStream(new FileInputStream(exportFile), chunk.chunkStart, chunk.length);
                
                System.out.println("uploading chunk...");

                uploadService.uploadChunk(service, chunk, streamProvider, 0, 0L, controller, null, res -> {
                    try {
                        if (res.failed()){
                            result.handle(AsyncResult.failedResult(res.cause()));
                        } else {
                            // Recurses for the next chunk only after this one succeeded.
                            processExportFileChunk(service, exportFile, chunkIterator, controller, uploadService, result);
                        }
                    } catch (Exception e1) {
                        // An exception thrown while handling the chunk result is reported as a
                        // failure instead of escaping the callback.
                        result.handle(AsyncResult.failedResult(e1));
                    }

                });
            } catch (Exception e) {
                // Covers exceptions thrown while setting up the provider or starting uploadChunk.
                result.handle(AsyncResult.failedResult(e));
            }

        } else {
            // The iterator is exhausted, so every chunk has been sent.
            result.handle(AsyncResult.succeededResult());
        }

    }
    
    
}
