/*
 * Implements CCVaultHelper for V2 server mode. Here the registration hooks do nothing: saving
 * config, connection logging, sync status and the configuration URL. The device secret,
 * certificates, keys and identity strings are all null. Connection details come from the V2
 * section of the settings (client id, auth endpoint, vault host, agency id), and the client secret
 * is decrypted on each request. Backoff, controllers, shutdown checks and failures still go
 * through CCVaultLogic, which also caches the V2 service manager.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.device.conf.DeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.csr.SignedCert;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.ccvault2.upload.FileUploadResponse;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;

import java.security.KeyPair;
import java.time.Instant;

public class CCVaultV2Helper implements CCVaultHelper {

    private final Logic logic;
    private final CCVaultLogic ccVaultLogic;

    public CCVaultV2Helper(Logic logic, CCVaultLogic ccVaultLogic) {
        this.logic = logic;
        this.ccVaultLogic = ccVaultLogic;
    }

    @Override
    public long backoff(long lastBackoffSeconds, String interval) {
        // As in V1, the interface default computes the delay and CCVaultLogic is told about it
        // before it is returned.
        long backoff = CCVaultHelper.super.backoff(lastBackoffSeconds, interval);
        ccVaultLogic.backoff(interval, backoff);
        return backoff;
    }
    @Override
    public CCVaultMode getMode() {
        return CCVaultMode.V2_SERVER;
    }

    /**
     * Key pairs and certificates passed here are not kept; this mode reads no key material back,
     * as the null getters below show.
     */
    @Override
    public void saveVaultConfig(DeviceConfig deviceConfig, KeyPair tlsKeyPair, KeyPair signingKeyPair, SignedCert signedTlsCert, SignedCert signedSigningCert) throws Exception {
        // Nothing to do.
    }

    @Override
    public void logConnect() {
        // Nothing to do
    }

    @Override
    public void logDisconnect() {
        // Nothing to do
    }

    @Override
    public String getDeviceId() {
        // The device id is the configured client id, the same value getClientId returns.
        return logic.getSettings().getCcVaultV2Config().clientId;
    }

    @Override
    public boolean shutdownCheck(CCVaultController controller, ResultHandler<?> result) {
        return ccVaultLogic.shutdownCheck(controller, result);
    }

    /**
     * Returns null rather than a timestamp, so callers get no sync time in this mode.
     */
    @Override
    public Instant updateSyncStatus(CCVaultServiceType serviceType) {
        // Nothing to do
        return null;
    }

    @Override
    public void updateCCVaultConfiguration(String url) {
        // Nothing to do
    }

    @Override
    public CCVaultController initVaultController(int desktopExportCount) {
        return ccVaultLogic.initVaultController(desktopExportCount);
    }

    @Override
    public void registerController(CCVaultController controller) {
        ccVaultLogic.registerController(controller);
    }

    @Override
    public void unregisterController(CCVaultController controller) {
        ccVaultLogic.unregisterController(controller);
    }

    @Override
    public boolean isOnline() {
        // Always reports online, without checking any connection.
        return true;
    }

    @Override
    public void failed(CCVaultServiceType type, Throwable throwable, boolean suppressSystemWarning) {
        ccVaultLogic.failed(type, throwable, suppressSystemWarning);
    }

    /**
     * Creates the V2 service manager lazily and stores it on CCVaultLogic, so later calls share
     * one instance (made again once the mode or the settings change).
     */
    @Override
    public CCVaultServiceManager getVaultServiceManager() {
        return ccVaultLogic.getVaultServiceManager(getMode(), () -> new CCVaultV2ServiceManager(this));
    }

    @Override
    public String hardwareId() {
        return null;
    }

    @Override
    public String manufId() {
        return null;
    }

    @Override
    public String modelNum() {
        return null;
    }

    /**
     * This mode has no device secret or stored certificate and key material, so each of these
     * getters returns null.
     */
    @Override
    public String getDeviceSecret() {
        return null;
    }

    @Override
    public byte[] getSigningCert() {
        return null;
    }

    @Override
    public byte[] getSigningKey() throws Exception {
        return null;
    }

    @Override
    public byte[] getTlsCert() {
        return null;
    }

    @Override
    public byte[] getTlsKey() throws Exception {
        return null;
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

    @Override
    public String getClientSecret() throws ScrambleKeyMissingException, KeyInvalidException {
        // The secret is stored encrypted in the settings and decrypted through the certificate
        // logic's encryptor on every call; a missing or invalid scramble key surfaces as the
        // declared exceptions.
        return logic.certificateLogic()
            .getEncryptor()
            .decrypt(logic.getSettings().getCcVaultV2Config().clientSecret);
    }

    @Override
    public FileMappedUpload mapUploadRequest(String json, String endpoint) {
        // Upload JSON is parsed as a V2 FileUploadResponse; as in V1, the endpoint argument is not
        // used.
        FileUploadResponse fileUploadResponse = MetadataGsonBuilder.createPrettyWebApiGson(false).fromJson(json, FileUploadResponse.class);
        return new FileMappedUpload(fileUploadResponse);
    }

    @Override
    public String getAgencyId() {
        return logic.getSettings().getCcVaultV2Config().agencyId;
    }

    @Override
    public void refresh() {
        // Refresh reloads tags through CCVaultLogic with false as the argument.
        ccVaultLogic.refreshTags(false);
    }

    @Override
    public CustomField.CustomFieldPurpose getCustomFieldPurposeForTags() {
        // Tags use the vault-specific custom-field purpose and family rather than the media ones
        // V1 uses.
        return CustomField.CustomFieldPurpose.CC_VAULT;
    }

    @Override
    public CustomFieldFamily getCustomFieldFamilyForTags() {
        return CustomFieldFamily.CC_VAULT;
    }

    @Override
    public String sanitizeName(String name) {
        return name;  //TODO replace '[', ']', ';' and '|' ?
    }

    @Override
    public UploadCompletionChecksum checksumFromFileData(FileData fileData) {
        return null;
    }

    @Override
    public boolean retryOnServerExceptions(int status) {
        // Every status is retryable, as in V1.
        return true;
    }

    @Override
    public String getClientScope() {
        // Two space-separated scopes, one for file read and one for file write.
        return "cc_vault.read_file cc_vault.write_file";
    }
}
