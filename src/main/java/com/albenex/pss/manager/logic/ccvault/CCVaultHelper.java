package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.device.conf.DeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.csr.SignedCert;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.util.ResultHandler;

import java.security.KeyPair;
import java.time.Instant;

/**
 * What the cloud vault services need from the mode they run in (version 1 device, version 2
 * server, or the evidence services): identity and credentials, endpoints, upload mapping and
 * naming rules, and the hooks that report connection, sync and failures. The defaults fit the
 * modes that log in with a client id and secret and keep no device identity or certificates.
 */
public interface CCVaultHelper {

    /**
     * The delay before the next retry, given the previous one: double it, starting from 1 when
     * there was none. The result is in the same unit as the argument. Implementations call this
     * and then record the delay against the task name.
     */
    default long backoff(long lastBackoff, String taskName) {
        if (lastBackoff <= 0) {
            return 1;
        }
        if (lastBackoff > Long.MAX_VALUE / 2) {
            return lastBackoff;
        }
        return lastBackoff * 2;
    }

    default CCVaultMode getMode() {
        return CCVaultMode.V2_EVIDENCE;
    }

    /** Keeps the configuration and certificates a device registration produced; nothing to keep by default. */
    default void saveVaultConfig(DeviceConfig deviceConfig, KeyPair tlsKeyPair, KeyPair signingKeyPair, SignedCert signedTlsCert,
            SignedCert signedSigningCert) throws Exception {
    }

    default void logConnect() {
    }

    default void logDisconnect() {
    }

    String getDeviceId();

    /** Whether the controller should stop because the server is shutting down; it reports through the handler. */
    boolean shutdownCheck(CCVaultController controller, ResultHandler<?> result);

    /** Records that a sync of the given service ran and returns its time; null when the mode records none. */
    default Instant updateSyncStatus(CCVaultServiceType serviceType) {
        return null;
    }

    default void updateCCVaultConfiguration(String configuration) {
    }

    CCVaultController initVaultController(int maxConcurrentUploads);

    void registerController(CCVaultController controller);

    void unregisterController(CCVaultController controller);

    default boolean isOnline() {
        return true;
    }

    default void failed(CCVaultServiceType serviceType, Throwable throwable, boolean suppressSystemWarning) {
    }

    CCVaultServiceManager getVaultServiceManager();

    default String hardwareId() {
        return null;
    }

    default String manufId() {
        return null;
    }

    default String modelNum() {
        return null;
    }

    default String getDeviceSecret() {
        return null;
    }

    default byte[] getSigningCert() {
        return null;
    }

    default byte[] getSigningKey() throws Exception {
        return null;
    }

    default byte[] getTlsCert() {
        return null;
    }

    default byte[] getTlsKey() throws Exception {
        return null;
    }

    String getIdManagementUrl();

    String getVaultHost();

    String getClientId();

    String getClientSecret() throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException;

    String getClientScope();

    /** Maps the JSON answer of an upload request (for the given endpoint or group) to the files to send. */
    FileMappedUpload mapUploadRequest(String json, String endpoint);

    String getAgencyId();

    /** Refreshes what the mode caches from the vault (such as tags); nothing by default. */
    default void refresh() {
    }

    CustomField.CustomFieldPurpose getCustomFieldPurposeForTags();

    CustomFieldFamily getCustomFieldFamilyForTags();

    /** The name as the vault accepts it. */
    String sanitizeName(String name);

    UploadCompletionChecksum checksumFromFileData(FileData fileData);

    /** Whether a request that failed with this HTTP status should be retried. */
    boolean retryOnServerExceptions(int status);

    /** Whether requests to the vault are logged in full. */
    default boolean debugCCRequests() {
        return false;
    }

    default boolean isEnabled() {
        return true;
    }
}
