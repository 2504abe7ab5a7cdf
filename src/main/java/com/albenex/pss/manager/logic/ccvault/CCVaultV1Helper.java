/*
 * Adapts CCVaultLogic to the CCVaultHelper interface for V1 device mode. Almost every call passes
 * straight to CCVaultLogic, which holds the device id, secret, stored TLS and signing material,
 * connection logging and controllers. The remaining methods return fixed values: device identity
 * strings, null for the client id, secret, scope and agency id, media custom fields for tags, and
 * names unchanged.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.device.conf.DeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.csr.SignedCert;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.upload.FileUpload;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.util.ResultHandler;

import java.security.KeyPair;
import java.time.Instant;

public class CCVaultV1Helper implements CCVaultHelper {

    private final CCVaultLogic ccVaultLogic;


    public CCVaultV1Helper(CCVaultLogic ccVaultLogic) {
        this.ccVaultLogic = ccVaultLogic;
    }

    @Override
    public long backoff(long lastBackoffSeconds, String interval) {
        // The interface's default backoff computes the delay; the delay and its interval name are
        // then reported to CCVaultLogic before being returned.
        long backoff = CCVaultHelper.super.backoff(lastBackoffSeconds, interval);
        ccVaultLogic.backoff(interval, backoff);
        return backoff;
    }

    @Override
    public CCVaultMode getMode() {
        return CCVaultMode.V1_DEVICE;
    }

    @Override
    public void saveVaultConfig(DeviceConfig deviceConfig, KeyPair tlsKeyPair, KeyPair signingKeyPair, SignedCert signedTlsCert, SignedCert signedSigningCert) throws Exception {
        // CCVaultRegistrator calls this after both certificates are signed; V1 persists them
        // through CCVaultLogic.
        ccVaultLogic.saveVaultConfig(deviceConfig, tlsKeyPair, signingKeyPair, signedTlsCert, signedSigningCert);
    }

    @Override
    public void logConnect() {
        // CCVaultRegistrator calls this before each network attempt and logDisconnect after it, so
        // CCVaultLogic sees every configuration and signing request.
        ccVaultLogic.logConnect();
    }

    @Override
    public void logDisconnect() {
        ccVaultLogic.logDisconnect();
    }

    @Override
    public String getDeviceId() {
        // CCVaultRegistrator uses this as the CN of both CSRs.
        return ccVaultLogic.getDeviceId();
    }

    @Override
    public boolean shutdownCheck(CCVaultController controller, ResultHandler<?> result) {
        return ccVaultLogic.shutdownCheck(controller, result);
    }

    @Override
    public Instant updateSyncStatus(CCVaultServiceType serviceType) {
        return ccVaultLogic.updateSyncStatus(serviceType);
    }

    @Override
    public void updateCCVaultConfiguration(String url) {
        ccVaultLogic.updateCCVaultConfiguration(url);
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
        return ccVaultLogic.isOnline();
    }

    @Override
    public void failed(CCVaultServiceType type, Throwable throwable, boolean suppressSystemWarning) {
        ccVaultLogic.failed(type, throwable, suppressSystemWarning);
    }

    @Override
    public CCVaultServiceManager getVaultServiceManager() {
        // Unlike V2, the service manager comes from CCVaultLogic without a mode or factory being
        // passed.
        return ccVaultLogic.getVaultServiceManager();
    }

    @Override
    public String hardwareId() {
        // These fixed identity strings equal the DeviceInfo values CCVaultRegistrator sends with
        // its signing request.
        return "1.0"; // TODO version ?
    }

    @Override
    public String manufId() {
        return "Example Manufacturer"; // TODO translation ?
    }

    @Override
    public String modelNum() {
        return "SV350"; // TODO version ?
    }

    @Override
    public String getDeviceSecret() {
        // The device secret also yields the key entry password in
        // CCVaultUtil.getKeyStoreWithCertAndKey.
        return ccVaultLogic.getDeviceSecret();
    }

    @Override
    public byte[] getSigningCert() {
        return ccVaultLogic.getSigningCert();
    }

    @Override
    public byte[] getSigningKey() throws Exception {
        return ccVaultLogic.getSigningKey();
    }

    @Override
    public byte[] getTlsCert() {
        return ccVaultLogic.getTlsCert();
    }

    @Override
    public byte[] getTlsKey() throws Exception {
        return ccVaultLogic.getTlsKey();
    }

    @Override
    public String getIdManagementUrl() {
        return ccVaultLogic.getIdManagementUrl();
    }

    @Override
    public String getVaultHost() {
        return ccVaultLogic.getVaultHost();
    }

    @Override
    public String getClientId() {
        // V1 holds no client credentials here; the client id, secret, scope and agency id are all
        // null, while V2 reads them from its settings.
        return null;
    }

    @Override
    public String getClientSecret() {
        return null;
    }

    @Override
    public FileMappedUpload mapUploadRequest(String json, String endpoint) {
        // The JSON is parsed as a V1 FileUpload and wrapped; the endpoint argument has no effect
        // here.
        FileUpload fileUpload = MetadataGsonBuilder.createPrettyWebApiGson(false).fromJson(json, FileUpload.class);
        return new FileMappedUpload(fileUpload);
    }

    @Override
    public String getAgencyId() {
        return null;
    }

    @Override
    public CustomField.CustomFieldPurpose getCustomFieldPurposeForTags() {
        // Tags use the media custom-field purpose and family, where V2 uses the vault ones.
        return CustomField.CustomFieldPurpose.MEDIA;
    }

    @Override
    public CustomFieldFamily getCustomFieldFamilyForTags() {
        return CustomFieldFamily.MEDIA;
    }

    @Override
    public String sanitizeName(String name) {
        return name; // Nothing to do here for V1 connections.
    }

    @Override
    public UploadCompletionChecksum checksumFromFileData(FileData fileData) {
        return null;
    }

    @Override
    public boolean retryOnServerExceptions(int status) {
        // Every HTTP status is treated as retryable.
        return true;
    }

    @Override
    public String getClientScope() {
        return null;
    }
}
