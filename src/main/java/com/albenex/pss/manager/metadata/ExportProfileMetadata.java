/*
 * Copies an ExportProfile into a flat metadata form and writes such metadata back onto an
 * ExportProfile. The constructor decrypts stored credentials with the supplied encryptor, so the
 * metadata holds them in plain text. updateEntity re-encrypts them with the encryptor from the
 * given Logic, cleans the ready rule expression and resolves the access list against the given
 * database, all before one entity.update call. transformOffsiteCredentials is the shared step that
 * flips the secret inside an offsite service's JSON config, in either direction.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.hibernate.CoreDatabaseDataAccessRegistry;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.export.ExportCredentials;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportTitlePageTemplate;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.webserver.api.CustomFieldResourceUtil;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;
import java.util.stream.Collectors;

public class ExportProfileMetadata
{
	public boolean aclEnabled;
	public boolean visible;
	public boolean defaultProfile;
	public String name;
	public String outputDirectory;
	public ExportProfileType type;
	public ExportProfile.OptionalExportBool titlePages;
	public ExportProfile.OptionalExportBool overlay;
	public ExportProfile.OptionalExportBool applyWatermark;
	public ExportProfile.OptionalExportBool originalFootage;
	public ExportProfile.OptionalExportBool confidentialMetadata;
	public ExportProfile.OptionalExportBool ntscDvd;
	public ExportProfile.OptionalExportBool filePerClip;
	public ExportProfile.OptionalExportBool convertedFootage;
	public ExportProfileTemplate exportMetadataTemplate;
	public boolean includeCommitFile;
	public ExportProfileTemplate originalFootageTemplate;
	public ExportProfileTemplate convertedFootageTemplate;
	public String boxFolderId;
	public String boxConfigJson;
	public String boxEmail;
	public String boxProxyHost;
	public Integer boxProxyPort;
	public String offsiteServiceConfig;
	public OffsiteServiceType offsiteServiceType;
	public boolean overwriteExistingFiles;
	public ExportProfile.MetadataGenerationLevel metadataLevel;
	public String readyRuleExpression;
	public boolean selectClips;
	public boolean encrypt;
	public boolean awaitConfirmation;
	public boolean highPriorityCheckRequired;
	public ExportTitlePageTemplate exportTitlePageTemplate;
	public boolean multiClipToZip;
	public boolean includeMetadataInMultiClipToZip;
	public String multiClipToZipTemplate;
	private boolean autoRetryFailedJobs;
	private int maxFailedRetries;
	private int retryDelaySeconds;
	private boolean incidentClipExportTracking;

	/**
	 * Built from the profile's access list as UserNameAdto entries, then turned back into users or
	 * groups in updateEntity through the database-backed mapper.
	 */
	public List<UserNameAdto> accessControlList;

	public WatermarkSettings watermarkSettings;

	protected ExportProfileMetadata()
	{
		//For serialization
	}

	public ExportProfileMetadata(KeyEncryptor encryptor, ExportProfile profile)
	{
		this.aclEnabled = profile.isAclEnabled();
		this.visible = profile.isVisible();
		this.defaultProfile = profile.isDefaultProfile();
		this.name = profile.getName();
		this.outputDirectory = profile.getOutputDirectory();
		this.type = profile.getType();
		this.titlePages = profile.getTitlePages();
		this.overlay = profile.getOverlay();
		this.originalFootage = profile.getOriginalFootage();
		this.confidentialMetadata = profile.getConfidentialMetadata();
		this.ntscDvd = profile.getNtscDvd();
		this.filePerClip = profile.getFilePerClip();
		this.convertedFootage = profile.getConvertedFootage();
		this.exportMetadataTemplate = profile.getExportMetadataTemplate();
		this.includeCommitFile = profile.isIncludeCommitFile();
		this.originalFootageTemplate = profile.getOriginalFootageTemplate();
		this.convertedFootageTemplate = profile.getConvertedFootageTemplate();

		// The Box fields are filled only for BOX profiles whose asBoxConfig is non-null. For any
		// other type they stay null.
		if (profile.getOffsiteServiceType() == OffsiteServiceType.BOX)
		{
			ExportProfileBoxConfig config = profile.asBoxConfig();

			if (config != null)
			{
				this.boxFolderId = config.boxFolderId;
				// The stored Box secret is decrypted here, so the metadata carries it in plain
				// text until updateEntity encrypts it again.
				this.boxConfigJson = ExportCredentials.decrypt(encryptor, config.boxConfigJson);
				this.boxEmail = config.boxEmail;
				this.boxProxyHost = config.boxProxyHost;
				this.boxProxyPort = config.boxProxyPort;
			}
		}

		this.offsiteServiceType = profile.getOffsiteServiceType();
		// false selects decryption, the reverse of the true passed in updateEntity.
		this.offsiteServiceConfig = transformOffsiteCredentials(profile.getOffsiteServiceType(), profile.getOffsiteServiceConfig(), encryptor, false);

		this.overwriteExistingFiles = profile.getOverwriteExistingFiles();
		this.metadataLevel = profile.getMetadataLevel();
		this.readyRuleExpression = profile.getReadyRuleExpression();
		this.selectClips = profile.getSelectClips();
		this.encrypt = profile.isEncrypt();
		this.awaitConfirmation = profile.getAwaitConfirmation();
		this.highPriorityCheckRequired = profile.isHighPriorityCheckRequired();
		this.exportTitlePageTemplate = profile.getExportTitlePageTemplate();
		this.accessControlList = profile.getAccessControlList().stream().map(UserNameAdto::new).collect(Collectors.toList());
		this.multiClipToZip = profile.isMultiClipToZip();
		this.includeMetadataInMultiClipToZip = profile.isIncludeMetadataInMultiClipToZip();
		this.multiClipToZipTemplate = profile.getMultiClipToZipTemplate();
		this.autoRetryFailedJobs = profile.isAutoRetryFailedJobs();
		this.maxFailedRetries = profile.getMaxFailedRetries();
		this.retryDelaySeconds = profile.getRetryDelaySeconds();
		this.incidentClipExportTracking = profile.isIncidentClipExportTracking();
		this.watermarkSettings = profile.getWatermarkSettings();
		this.applyWatermark = profile.getApplyWatermark();
	}

	public String getName()
	{
		return name;
	}

	public void updateEntity(Logic logic, CoreDatabaseDataAccessRegistry db, ExportProfile entity)
	{
		// Stays null if cleanExpression throws any of the three caught exception types, so the
		// entity then receives a null expression rather than the raw text.
		String expressionClean = null;
		try
		{
			// The lambda ignores its argument and gives the same process type for every field
			// family.
			expressionClean = CustomFieldResourceUtil.cleanExpression(
				readyRuleExpression, true, logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL),
				fieldFamily -> ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT,
				CFLocale.fromServerLocale(logic.getSettings().getServerLocale())
			);
		}
		catch(CustomFieldResourceUtil.FamilyNotSupportedByProcessType | ExpressionException | CustomFieldResourceUtil.EmptyExpressionNotAllowed ignored) { }

		// This encryptor comes from logic, not from the one given to the constructor, so secrets
		// are re-encrypted with whatever key this Logic holds.
		KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
		String boxConfigJsonEncrypted = ExportCredentials.encrypt(encryptor, boxConfigJson);
		String offsiteServiceConfigEncrypted = transformOffsiteCredentials(offsiteServiceType, offsiteServiceConfig, encryptor, true);

		// The argument order must match ExportProfile.update's parameter list exactly. Many
		// neighbouring arguments share a type, such as the OptionalExportBool and boolean runs, so
		// a swap still compiles.
		entity.update(aclEnabled, visible, defaultProfile, name, outputDirectory, type, titlePages, overlay,
			originalFootage, confidentialMetadata, ntscDvd, filePerClip, convertedFootage, exportMetadataTemplate,
			includeCommitFile, originalFootageTemplate, convertedFootageTemplate, boxFolderId,
			boxConfigJsonEncrypted, boxEmail, boxProxyHost, boxProxyPort,
			overwriteExistingFiles, metadataLevel, expressionClean, selectClips, encrypt,
			exportTitlePageTemplate,
			UserOrGroupMetadata.resolveUserOrGroupList(new ReplicationLogic.MyUserMapper(db), accessControlList),
			awaitConfirmation, multiClipToZip, multiClipToZipTemplate, includeMetadataInMultiClipToZip,
			offsiteServiceConfigEncrypted, offsiteServiceType, highPriorityCheckRequired,
			autoRetryFailedJobs, maxFailedRetries, retryDelaySeconds,
			incidentClipExportTracking, watermarkSettings,
			applyWatermark
		);
	}

	/*
	Given the specific offsite service type, transform the offsite service configuration by encrypting or
	decrypting the credential secrets required by the specific service type.
	 */
	private static String transformOffsiteCredentials(OffsiteServiceType serviceType, String config, KeyEncryptor encryptor, boolean encrypt)
	{
		// A null config or null service type returns config as it is, with no parsing or
		// encryption.
		if (config == null || serviceType == null)
		{
			return config;
		}

		Gson gson = MetadataGsonBuilder.createSimpleGson();

		try
		{
			switch(serviceType)
			{
				case BOX:
					// Parses into the service's config class, replaces only its secret field and
					// serializes again. The output holds only the fields that class declares, so
					// any extra JSON keys are dropped.
					ExportProfileBoxConfig boxConfig = gson.fromJson(config, ExportProfileBoxConfig.class);

					// Gson returns null for empty input, and in that case the original string is
					// returned.
					if (boxConfig == null)
					{
						return config;
					}

					boxConfig.boxConfigJson = encrypt ? ExportCredentials.encrypt(encryptor, boxConfig.boxConfigJson) : ExportCredentials.decrypt(encryptor, boxConfig.boxConfigJson);
					return gson.toJson(boxConfig);

				case AUROR:
					ExportProfileAurorConfig aurorConfig = gson.fromJson(config, ExportProfileAurorConfig.class);

					if (aurorConfig == null)
					{
						return config;
					}

					// For AUROR the secret is subscriptionKey. The direction comes from encrypt,
					// which is true on the way into the entity and false on the way out.
					aurorConfig.subscriptionKey = encrypt ? ExportCredentials.encrypt(encryptor, aurorConfig.subscriptionKey) : ExportCredentials.decrypt(encryptor, aurorConfig.subscriptionKey);
					return gson.toJson(aurorConfig);
			}
		}
		catch (JsonParseException jpe)
		{
			// Malformed JSON for BOX or AUROR becomes an IllegalArgumentException naming the
			// service type, thrown out of the constructor or updateEntity.
			throw new IllegalArgumentException("Invalid offsite service configuration for " + serviceType, jpe);
		}

		// Any other service type gets its config back unchanged, passed through as stored.
		return config;
	}
}
