/*
 * Adapts the CC vault helper contract to the V2 evidence mode. Connection details come from the V2
 * vault config in settings. Controller lifecycle, backoff, failure and shutdown handling are
 * passed to the shared CCVaultLogic. The device-provisioning getters (hardware, manufacturer,
 * model, secret, certificates and keys) return null, and config saving and connect logging do
 * nothing. Credentials come from the client id, the decrypted client secret, the scope and the
 * auth endpoint. Upload responses are parsed into FileMappedUpload, and FileData is turned into an
 * upload-completion checksum.
 */
package com.albenex.pss.manager.logic.evidence;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.CCVaultHelper;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultMode;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.device.conf.DeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.csr.SignedCert;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.evidence.ChecksumValueAdto;
import com.albenex.pss.manager.model.evidence.FileChecksumAdto;
import com.albenex.pss.manager.model.evidence.MultiFileCompleteAdto;
import com.albenex.pss.manager.model.evidence.UploadResponseWrapperAdto;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;

import java.security.KeyPair;
import java.time.Instant;
import java.util.UUID;

public class CCEvidenceHelper implements CCVaultHelper {
	
	private final Logic logic;
	private final CCVaultLogic ccVaultLogic;
	
	public CCEvidenceHelper(Logic logic, CCVaultLogic ccVaultLogic) {
		this.logic = logic;
		this.ccVaultLogic = ccVaultLogic;
	}
	
	/**
	 * Takes the delay worked out by the interface's default, reports it with the error text to
	 * ccVaultLogic, and returns that same value so the caller waits exactly what was reported.
	 */
	@Override
	public long backoff(long nextBackoffMillis, String errorText) {
		long result = CCVaultHelper.super.backoff(nextBackoffMillis, errorText);
		ccVaultLogic.backoff(errorText, result);
		return result;
	}

	@Override
	public CCVaultMode getMode() {
		return CCVaultMode.V2_EVIDENCE;
	}

	@Override
	public void saveVaultConfig(DeviceConfig deviceConfig, KeyPair newTlsKey, KeyPair newSigningKey,
			SignedCert tlsCert, SignedCert signingCert) throws Exception {
	}

	@Override
	public void logConnect() {
	}

	@Override
	public void logDisconnect() {
	}

	@Override
	public String getDeviceId() {
		return logic.getSettings().getCcVaultV2Config().clientId;
	}

	@Override
	public boolean shutdownCheck(CCVaultController controller, ResultHandler<?> resultHandler) {
		return ccVaultLogic.shutdownCheck(controller, resultHandler);
	}

	/**
	 * No sync time is tracked in this mode, so every phase gets null.
	 */
	@Override
	public Instant updateSyncStatus(CCVaultServiceType phase) {
		return null;
	}

	@Override
	public void updateCCVaultConfiguration(String configurationJson) {
	}

	@Override
	public CCVaultController initVaultController(int maxConcurrentUploads) {
		return ccVaultLogic.initVaultController(maxConcurrentUploads);
	}

	@Override
	public void registerController(CCVaultController vaultController) {
		ccVaultLogic.registerController(vaultController);
	}

	@Override
	public void unregisterController(CCVaultController vaultController) {
		ccVaultLogic.unregisterController(vaultController);
	}

	/**
	 * Reports online unconditionally, so callers never wait for connectivity through this helper.
	 */
	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public void failed(CCVaultServiceType upload, Throwable th, boolean devolveBurst) {
		ccVaultLogic.failed(upload, th, devolveBurst);
	}

	/**
	 * The manager is created on first use and stored on ccVaultLogic rather than here, so later
	 * calls, and other code reading that field, get the same instance.
	 */
	@Override
	public CCVaultServiceManager getVaultServiceManager() {
		if(ccVaultLogic.vaultServiceManager == null) {
			ccVaultLogic.vaultServiceManager = new EvidenceServiceManager(this);
		}
		return ccVaultLogic.vaultServiceManager;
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
	
	/**
	 * Decrypts the stored secret on every call through the certificate logic's encryptor. A
	 * missing or invalid scramble key surfaces as the declared exceptions rather than as a null.
	 */
	@Override
	public String getClientSecret() throws ScrambleKeyMissingException, KeyInvalidException {
		return logic.certificateLogic().getEncryptor().decrypt(logic.getSettings().getCcVaultV2Config().clientSecret);
	}

	/**
	 * The id argument is not used. Only the body is parsed, with the web API Gson, into an
	 * UploadResponseWrapperAdto.
	 */
	@Override
	public FileMappedUpload mapUploadRequest(String body, String id) {
		return new FileMappedUpload(MetadataGsonBuilder.createPrettyWebApiGson(false).fromJson(body, UploadResponseWrapperAdto.class));
	}
	
	@Override
	public String getAgencyId() {
		return logic.getSettings().getCcVaultV2Config().agencyId;
	}

	/**
	 * Checks that the V2 config exists before reading its enabled flag, so a missing config means
	 * no tag refresh instead of a NullPointerException.
	 */
	@Override
	public void refresh() {
		if(logic.getSettings().getCcVaultV2Config() != null && logic.getSettings().getCcVaultV2Config().enabled) {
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
	 * Replaces each character outside letters, digits, underscore, dot, hyphen, tilde and percent
	 * with an underscore, so "my file#1.mp4" becomes "my_file_1.mp4". A null name throws
	 * NullPointerException.
	 */
	@Override
	public String sanitizeName(String name) {
		return name.replaceAll("[^A-Z0-9a-z_.\\-~%]", "_");
	}
	
	/**
	 * Builds a completion holding one entry. Path and name are both the file name, the SHA-256
	 * comes from file.hash.value, and the entry id is a fresh random UUID, so two calls for the
	 * same file give different ids.
	 */
	@Override
	public UploadCompletionChecksum checksumFromFileData(FileData file) {
		MultiFileCompleteAdto fileComplete = new MultiFileCompleteAdto();
		FileChecksumAdto fileChecksum = new FileChecksumAdto();
		fileChecksum.id = UUID.randomUUID().toString();
		fileChecksum.path = file.name;
		fileChecksum.name = file.name;
		fileChecksum.checksum = new ChecksumValueAdto();
		fileChecksum.checksum.sha256 = file.hash.value;
		fileComplete.add(fileChecksum);
		return fileComplete;
	}
	
	@Override
	public boolean retryOnServerExceptions(int responseCode) {
		// Only 400 and 500 stop retries; any other code, for example 503 or 404, returns true.
		return responseCode != 400 && responseCode != 500;
	}

	@Override
	public boolean debugCCRequests() {
		return logic.getInitSettings().getDebugCCRequests();
	}
	
	@Override
	public String getClientScope() {
		// Both scopes go in one space-separated string, requesting read and write file access
		// together.
		return "cc_vault.read_file cc_vault.write_file";
	}
}
