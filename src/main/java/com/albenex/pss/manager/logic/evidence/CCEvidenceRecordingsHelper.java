/*
 * Fills the CCVaultHelper contract for evidence recordings. Connection values (client id, auth
 * endpoint, vault host, agency id, encrypted client secret) come from the CC Vault v2 settings,
 * and controller lifecycle, backoff and shutdown checks are forwarded to the shared CCVaultLogic.
 * The service manager is obtained from CCVaultLogic with a factory that builds an
 * EvidenceServiceManager bound to this helper. That manager calls back into the getters here when
 * it builds its HTTP services. The class also supplies upload details: parsing upload-link JSON in
 * two shapes, SHA-256 completion checksums, name sanitising and the retry policy.
 */
package com.albenex.pss.manager.logic.evidence;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.CCVaultHelper;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.evidence.ChecksumValueAdto;
import com.albenex.pss.manager.model.evidence.FileChecksumAdto;
import com.albenex.pss.manager.model.evidence.MultiFileCompleteAdto;
import com.albenex.pss.manager.model.evidence.UploadLinksResponseAdto;
import com.albenex.pss.manager.model.evidence.UploadResponseWrapperAdto;
import com.albenex.pss.manager.util.ResultHandler;

import java.util.UUID;

public class CCEvidenceRecordingsHelper implements CCVaultHelper {

    private final Logic logic;

    private final CCVaultLogic ccVaultLogic;

    public CCEvidenceRecordingsHelper(Logic logic, CCVaultLogic ccVaultLogic) {
        this.logic = logic;
        this.ccVaultLogic = ccVaultLogic;
    }

    /**
     * The interface default computes the sleep time. That time is reported to CCVaultLogic under
     * the task name and returned, so the caller sleeps for exactly what was reported.
     */
    @Override
    public long backoff(long sleep, String taskName) {
        long time = CCVaultHelper.super.backoff(sleep, taskName);
        this.ccVaultLogic.backoff(taskName, time);
        return time;
    }

    /**
     * The device id is the same value as the client id.
     */
    @Override
    public String getDeviceId() {
        return logic.getSettings().getCcVaultV2Config().clientId;
    }

    @Override
    public boolean shutdownCheck(CCVaultController controller, ResultHandler<?> handler) {
        return ccVaultLogic.shutdownCheck(controller, handler);
    }

    @Override
    public CCVaultController initVaultController(int version) {
        return ccVaultLogic.initVaultController(version);
    }

    @Override
    public void registerController(CCVaultController controller) {
        ccVaultLogic.registerController(controller);
    }

    @Override
    public void unregisterController(CCVaultController controller) {
        ccVaultLogic.unregisterController(controller);
    }

    /**
     * Creates the service manager lazily and stores it on CCVaultLogic, so later calls reuse one
     * instance (made again once the mode or the settings change).
     */
    @Override
    public CCVaultServiceManager getVaultServiceManager() {
        return ccVaultLogic.getVaultServiceManager(getMode(), () -> new EvidenceServiceManager(this));
    }

    @Override
    public String getIdManagementUrl() {
        return logic.getSettings().getCcVaultV2Config().authEndpoint;
    }

    @Override
    public String getVaultHost() {
        return logic.getSettings().getCcVaultV2Config().vaultHost;
    }

    @Override
    public String getClientId() {
        return logic.getSettings().getCcVaultV2Config().clientId;
    }

    /**
     * The secret is stored encrypted in settings and decrypted on every call. Key and decryption
     * exceptions propagate to the token service construction in EvidenceServiceManager.
     */
    @Override
    public String getClientSecret()
            throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException,
            EncryptionKeyException {
        return logic.certificateLogic().getEncryptor()
                .decrypt(logic.getSettings().getCcVaultV2Config().clientSecret);
    }

    @Override
    public FileMappedUpload mapUploadRequest(String uploadJson, String groupId) {
        FileMappedUpload mappedUpload;
        try {
            UploadLinksResponseAdto uploadLinks = MetadataGsonBuilder.createPrettyWebApiGson(false).fromJson(uploadJson,
                    UploadLinksResponseAdto.class);

            mappedUpload = new FileMappedUpload(uploadLinks, groupId);
        } catch (Throwable t) {
            UploadResponseWrapperAdto uploads = MetadataGsonBuilder.createPrettyWebApiGson(false).fromJson(uploadJson,
                    UploadResponseWrapperAdto.class);

            mappedUpload = new FileMappedUpload(uploads);
        }
        return mappedUpload;
    }

    @Override
    public String getAgencyId() {
        return logic.getSettings().getCcVaultV2Config().agencyId;
    }

    @Override
    public void refresh() {
        // The null check comes before enabled is read, so a missing v2 config means no tag refresh
        // instead of a NullPointerException.
        if (logic.getSettings().getCcVaultV2Config() != null && logic.getSettings().getCcVaultV2Config().enabled) {
            ccVaultLogic.refreshTags(false);
        }
    }

    @Override
    public CustomField.CustomFieldPurpose getCustomFieldPurposeForTags() {
        return CustomField.CustomFieldPurpose.MEDIA;
    }

    @Override
    public CustomFieldFamily getCustomFieldFamilyForTags() {
        return CustomFieldFamily.MEDIA;
    }

    /**
     * Each character outside letters, digits, underscore, dot, hyphen, tilde and percent becomes
     * an underscore, one for one. For example, "clip 1#.mp4" becomes "clip_1_.mp4". A null name
     * throws NullPointerException.
     */
    @Override
    public String sanitizeName(String name) {
        return name.replaceAll("[^A-Z0-9a-z_.\\-~%]", "_");
    }

    /**
     * Builds a completion payload with one entry. Its id is a new random UUID on every call, so
     * repeated calls for the same file produce different ids. Both path and name are the file
     * name, and sha256 is the file's hash value.
     */
    @Override
    public UploadCompletionChecksum checksumFromFileData(FileData data) {
        MultiFileCompleteAdto multiFileComplete = new MultiFileCompleteAdto();
        FileChecksumAdto fileChecksum = new FileChecksumAdto();
        fileChecksum.id = UUID.randomUUID().toString();
        fileChecksum.path = data.name;
        fileChecksum.name = data.name;
        fileChecksum.checksum = new ChecksumValueAdto();
        fileChecksum.checksum.sha256 = data.hash.value;
        multiFileComplete.add(fileChecksum);
        return multiFileComplete;
    }

    /**
     * Every other code returns true, so 503 is retried while 500 is not.
     */
    @Override
    public boolean retryOnServerExceptions(int code) {
        // retry on server exceptions except for 400 and 500
        return !(code == 400 || code == 500);
    }

    @Override
    public boolean debugCCRequests() {
        return this.logic.getInitSettings().getDebugCCRequests();
    }

    @Override
    public boolean isEnabled() {
        return (logic.getSettings().getCcVaultV2Config() != null && logic.getSettings().getCcVaultV2Config().enabled);
    }

    /**
     * Two space-separated scopes, handed to TokenServiceImpl by EvidenceServiceManager.
     */
    @Override
    public String getClientScope() {
        return "cc_vault.read_file cc_vault.write_file";
    }
}
