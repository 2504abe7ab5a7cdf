package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonParseException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * How evidence is exported: one profile per kind of export, with the choices a user may or may
 * not change when starting an export, the templates for file names and metadata, and for offsite
 * exports the configuration of the service (as JSON, with its secrets encrypted).
 *
 * <p>Profiles made at setup cover every {@link ExportProfileType}; users can add more. A profile
 * with its access control list enabled is only offered to the users and groups on the list.
 */
@Entity
@Table(name = "export_profile")
public class ExportProfile extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * An export option together with whether the user may change it. Stored by ordinal.
	 */
	public enum OptionalExportBool {
		/** The option does not exist for this kind of export. */
		NOT_APPLICABLE(false, false),
		/** Off, and the user cannot turn it on. */
		NO(false, false),
		/** On, and the user cannot turn it off. */
		YES(true, false),
		/** Off unless the user turns it on. */
		NO_EDITABLE(false, true),
		/** On unless the user turns it off. */
		YES_EDITABLE(true, true);

		private final boolean defaultValue;
		private final boolean editable;

		OptionalExportBool(boolean defaultValue, boolean editable) {
			this.defaultValue = defaultValue;
			this.editable = editable;
		}

		/** Whether the option is on unless the user changes it. */
		public boolean getDefault() {
			return defaultValue;
		}

		public boolean isEditable() {
			return editable;
		}

		public boolean isApplicable() {
			return this != NOT_APPLICABLE;
		}

		/** The applicable value with that default and editability. */
		public static OptionalExportBool from(boolean defaultValue, boolean editable) {
			if (editable)
				return defaultValue ? YES_EDITABLE : NO_EDITABLE;
			return defaultValue ? YES : NO;
		}
	}

	/** Which incidents of an export get metadata files. Stored by ordinal. */
	public enum MetadataGenerationLevel {
		/** Only the incident that is exported. */
		PARENT_ONLY,
		/** The exported incident and the incidents inside it. */
		PARENT_AND_CHILDREN;

		/** Whether metadata is made for an incident that is (or is not) inside another. */
		public boolean isValidFor(boolean childIncident) {
			return !childIncident || this == PARENT_AND_CHILDREN;
		}
	}

	private boolean aclEnabled;
	private boolean visible = true;
	private boolean defaultProfile;
	private String name;
	private String outputDirectory = "";
	private ExportProfileType type;
	private OptionalExportBool titlePages = OptionalExportBool.NOT_APPLICABLE;
	private OptionalExportBool overlay = OptionalExportBool.NOT_APPLICABLE;
	private OptionalExportBool applyWatermark = OptionalExportBool.NOT_APPLICABLE;
	private OptionalExportBool originalFootage = OptionalExportBool.NOT_APPLICABLE;
	private OptionalExportBool confidentialMetadata = OptionalExportBool.NOT_APPLICABLE;
	private OptionalExportBool ntscDvd = OptionalExportBool.NOT_APPLICABLE;
	private OptionalExportBool filePerClip = OptionalExportBool.NOT_APPLICABLE;
	private OptionalExportBool convertedFootage = OptionalExportBool.NOT_APPLICABLE;
	private ExportProfileTemplate exportMetadataTemplate = new ExportProfileTemplate();
	private ExportProfileTemplate originalFootageTemplate = new ExportProfileTemplate();
	private ExportProfileTemplate convertedFootageTemplate = new ExportProfileTemplate();
	private ExportTitlePageTemplate exportTitlePageTemplate = new ExportTitlePageTemplate();
	private boolean includeCommitFile = true;
	private String boxFolderId;
	private String boxConfigJson;
	private String boxEmail;
	private String boxProxyHost;
	private Integer boxProxyPort;
	private boolean overwriteExistingFiles;
	private MetadataGenerationLevel metadataLevel = MetadataGenerationLevel.PARENT_AND_CHILDREN;
	private String readyRuleExpression;
	private boolean selectClips;
	private boolean encrypt;
	private boolean awaitConfirmation;
	private boolean highPriorityCheckRequired;
	private Set<PssUserOrGroup> accessControlList = new HashSet<>();
	private boolean multiClipToZip;
	private String multiClipToZipTemplate;
	private boolean includeMetadataInMultiClipToZip;
	private String offsiteServiceConfig;
	private OffsiteServiceType offsiteServiceType;
	private boolean autoRetryFailedJobs;
	private int maxFailedRetries;
	private int retryDelaySeconds;
	private boolean incidentClipExportTracking;
	private WatermarkSettings watermarkSettings;

	public ExportProfile() {
	}

	/**
	 * Sets every replicated value at once, as when a profile is imported from the central
	 * manager. The order of the arguments is that of the export profile metadata.
	 */
	public void update(boolean aclEnabled, boolean visible, boolean defaultProfile, String name, String outputDirectory,
			ExportProfileType type, OptionalExportBool titlePages, OptionalExportBool overlay,
			OptionalExportBool originalFootage, OptionalExportBool confidentialMetadata, OptionalExportBool ntscDvd,
			OptionalExportBool filePerClip, OptionalExportBool convertedFootage, ExportProfileTemplate exportMetadataTemplate,
			boolean includeCommitFile, ExportProfileTemplate originalFootageTemplate,
			ExportProfileTemplate convertedFootageTemplate, String boxFolderId, String boxConfigJson, String boxEmail,
			String boxProxyHost, Integer boxProxyPort, boolean overwriteExistingFiles, MetadataGenerationLevel metadataLevel,
			String readyRuleExpression, boolean selectClips, boolean encrypt, ExportTitlePageTemplate exportTitlePageTemplate,
			Set<PssUserOrGroup> accessControlList, boolean awaitConfirmation, boolean multiClipToZip,
			String multiClipToZipTemplate, boolean includeMetadataInMultiClipToZip, String offsiteServiceConfig,
			OffsiteServiceType offsiteServiceType, boolean highPriorityCheckRequired, boolean autoRetryFailedJobs,
			int maxFailedRetries, int retryDelaySeconds, boolean incidentClipExportTracking,
			WatermarkSettings watermarkSettings, OptionalExportBool applyWatermark) {
		this.aclEnabled = aclEnabled;
		this.visible = visible;
		this.defaultProfile = defaultProfile;
		this.name = name;
		this.outputDirectory = outputDirectory == null ? "" : outputDirectory;
		this.type = type;
		this.titlePages = titlePages;
		this.overlay = overlay;
		this.originalFootage = originalFootage;
		this.confidentialMetadata = confidentialMetadata;
		this.ntscDvd = ntscDvd;
		this.filePerClip = filePerClip;
		this.convertedFootage = convertedFootage;
		this.exportMetadataTemplate = exportMetadataTemplate;
		this.includeCommitFile = includeCommitFile;
		this.originalFootageTemplate = originalFootageTemplate;
		this.convertedFootageTemplate = convertedFootageTemplate;
		this.boxFolderId = boxFolderId;
		this.boxConfigJson = boxConfigJson;
		this.boxEmail = boxEmail;
		this.boxProxyHost = boxProxyHost;
		this.boxProxyPort = boxProxyPort;
		this.overwriteExistingFiles = overwriteExistingFiles;
		this.metadataLevel = metadataLevel;
		this.readyRuleExpression = readyRuleExpression;
		this.selectClips = selectClips;
		this.encrypt = encrypt;
		this.exportTitlePageTemplate = exportTitlePageTemplate;
		// The set is kept, because Hibernate tracks the collection it loaded.
		if (this.accessControlList == null)
			this.accessControlList = new HashSet<>();
		this.accessControlList.clear();
		if (accessControlList != null)
			this.accessControlList.addAll(accessControlList);
		this.awaitConfirmation = awaitConfirmation;
		this.multiClipToZip = multiClipToZip;
		this.multiClipToZipTemplate = multiClipToZipTemplate;
		this.includeMetadataInMultiClipToZip = includeMetadataInMultiClipToZip;
		this.offsiteServiceConfig = offsiteServiceConfig;
		this.offsiteServiceType = offsiteServiceType;
		this.highPriorityCheckRequired = highPriorityCheckRequired;
		this.autoRetryFailedJobs = autoRetryFailedJobs;
		this.maxFailedRetries = maxFailedRetries;
		this.retryDelaySeconds = retryDelaySeconds;
		this.incidentClipExportTracking = incidentClipExportTracking;
		this.watermarkSettings = watermarkSettings;
		this.applyWatermark = applyWatermark;
	}

	/** True if only the users and groups on the access control list may use the profile. */
	public boolean isAclEnabled() {
		return aclEnabled;
	}

	public void setAclEnabled(boolean aclEnabled) {
		this.aclEnabled = aclEnabled;
	}

	/** False for profiles kept for internal exports, which users never see. */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** True for the profile chosen when the user chooses none. */
	public boolean isDefaultProfile() {
		return defaultProfile;
	}

	public void setDefaultProfile(boolean defaultProfile) {
		this.defaultProfile = defaultProfile;
	}

	@Column(nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Where finished exports are copied to; empty for none. */
	@JdbcTypeCode(Types.CLOB)
	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	@Enumerated(EnumType.ORDINAL)
	public ExportProfileType getType() {
		return type;
	}

	public void setType(ExportProfileType type) {
		this.type = type;
	}

	@Enumerated(EnumType.ORDINAL)
	public OptionalExportBool getTitlePages() {
		return titlePages;
	}

	public void setTitlePages(OptionalExportBool titlePages) {
		this.titlePages = titlePages;
	}

	@Enumerated(EnumType.ORDINAL)
	public OptionalExportBool getOverlay() {
		return overlay;
	}

	public void setOverlay(OptionalExportBool overlay) {
		this.overlay = overlay;
	}

	@Enumerated(EnumType.ORDINAL)
	public OptionalExportBool getApplyWatermark() {
		return applyWatermark;
	}

	public void setApplyWatermark(OptionalExportBool applyWatermark) {
		this.applyWatermark = applyWatermark;
	}

	@Enumerated(EnumType.ORDINAL)
	public OptionalExportBool getOriginalFootage() {
		return originalFootage;
	}

	public void setOriginalFootage(OptionalExportBool originalFootage) {
		this.originalFootage = originalFootage;
	}

	@Enumerated(EnumType.ORDINAL)
	public OptionalExportBool getConfidentialMetadata() {
		return confidentialMetadata;
	}

	public void setConfidentialMetadata(OptionalExportBool confidentialMetadata) {
		this.confidentialMetadata = confidentialMetadata;
	}

	@Enumerated(EnumType.ORDINAL)
	public OptionalExportBool getNtscDvd() {
		return ntscDvd;
	}

	public void setNtscDvd(OptionalExportBool ntscDvd) {
		this.ntscDvd = ntscDvd;
	}

	@Enumerated(EnumType.ORDINAL)
	public OptionalExportBool getFilePerClip() {
		return filePerClip;
	}

	public void setFilePerClip(OptionalExportBool filePerClip) {
		this.filePerClip = filePerClip;
	}

	@Enumerated(EnumType.ORDINAL)
	public OptionalExportBool getConvertedFootage() {
		return convertedFootage;
	}

	public void setConvertedFootage(OptionalExportBool convertedFootage) {
		this.convertedFootage = convertedFootage;
	}

	@Type(ExportProfileTemplate.ExportProfileTemplateUserType.class)
	public ExportProfileTemplate getExportMetadataTemplate() {
		return exportMetadataTemplate;
	}

	public void setExportMetadataTemplate(ExportProfileTemplate exportMetadataTemplate) {
		this.exportMetadataTemplate = exportMetadataTemplate;
	}

	@Type(ExportProfileTemplate.ExportProfileTemplateUserType.class)
	public ExportProfileTemplate getOriginalFootageTemplate() {
		return originalFootageTemplate;
	}

	public void setOriginalFootageTemplate(ExportProfileTemplate originalFootageTemplate) {
		this.originalFootageTemplate = originalFootageTemplate;
	}

	@Type(ExportProfileTemplate.ExportProfileTemplateUserType.class)
	public ExportProfileTemplate getConvertedFootageTemplate() {
		return convertedFootageTemplate;
	}

	public void setConvertedFootageTemplate(ExportProfileTemplate convertedFootageTemplate) {
		this.convertedFootageTemplate = convertedFootageTemplate;
	}

	@Type(ExportTitlePageTemplate.ExportTitlePageTemplateUserType.class)
	public ExportTitlePageTemplate getExportTitlePageTemplate() {
		return exportTitlePageTemplate;
	}

	public void setExportTitlePageTemplate(ExportTitlePageTemplate exportTitlePageTemplate) {
		this.exportTitlePageTemplate = exportTitlePageTemplate;
	}

	/** True if a commit file is written last, so a reader can tell the export is complete. */
	public boolean isIncludeCommitFile() {
		return includeCommitFile;
	}

	public void setIncludeCommitFile(boolean includeCommitFile) {
		this.includeCommitFile = includeCommitFile;
	}

	/** Box folder of profiles made before the offsite configuration was JSON. */
	public String getBoxFolderId() {
		return boxFolderId;
	}

	public void setBoxFolderId(String boxFolderId) {
		this.boxFolderId = boxFolderId;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getBoxConfigJson() {
		return boxConfigJson;
	}

	public void setBoxConfigJson(String boxConfigJson) {
		this.boxConfigJson = boxConfigJson;
	}

	public String getBoxEmail() {
		return boxEmail;
	}

	public void setBoxEmail(String boxEmail) {
		this.boxEmail = boxEmail;
	}

	public String getBoxProxyHost() {
		return boxProxyHost;
	}

	public void setBoxProxyHost(String boxProxyHost) {
		this.boxProxyHost = boxProxyHost;
	}

	public Integer getBoxProxyPort() {
		return boxProxyPort;
	}

	public void setBoxProxyPort(Integer boxProxyPort) {
		this.boxProxyPort = boxProxyPort;
	}

	public boolean getOverwriteExistingFiles() {
		return overwriteExistingFiles;
	}

	public void setOverwriteExistingFiles(boolean overwriteExistingFiles) {
		this.overwriteExistingFiles = overwriteExistingFiles;
	}

	@Enumerated(EnumType.ORDINAL)
	public MetadataGenerationLevel getMetadataLevel() {
		return metadataLevel;
	}

	public void setMetadataLevel(MetadataGenerationLevel metadataLevel) {
		this.metadataLevel = metadataLevel;
	}

	/** An incident expression that must be true before an incident is exported; null for none. */
	@JdbcTypeCode(Types.CLOB)
	public String getReadyRuleExpression() {
		return readyRuleExpression;
	}

	public void setReadyRuleExpression(String readyRuleExpression) {
		this.readyRuleExpression = readyRuleExpression;
	}

	/** True if the user picks which clips of an incident are exported. */
	public boolean getSelectClips() {
		return selectClips;
	}

	public void setSelectClips(boolean selectClips) {
		this.selectClips = selectClips;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/** True if a job waits for the receiving service to confirm before it counts as done. */
	public boolean getAwaitConfirmation() {
		return awaitConfirmation;
	}

	public void setAwaitConfirmation(boolean awaitConfirmation) {
		this.awaitConfirmation = awaitConfirmation;
	}

	public boolean isHighPriorityCheckRequired() {
		return highPriorityCheckRequired;
	}

	public void setHighPriorityCheckRequired(boolean highPriorityCheckRequired) {
		this.highPriorityCheckRequired = highPriorityCheckRequired;
	}

	/** The users and groups that may use the profile while its list is enabled. */
	@ManyToMany
	public Set<PssUserOrGroup> getAccessControlList() {
		return accessControlList;
	}

	public void setAccessControlList(Set<PssUserOrGroup> accessControlList) {
		this.accessControlList = accessControlList;
	}

	@Transient
	public boolean hasAccessControlListMembers() {
		return accessControlList != null && !accessControlList.isEmpty();
	}

	/** True if the files of several clips are put into one zip file. */
	public boolean isMultiClipToZip() {
		return multiClipToZip;
	}

	public void setMultiClipToZip(boolean multiClipToZip) {
		this.multiClipToZip = multiClipToZip;
	}

	/** The file name template of that zip file. */
	public String getMultiClipToZipTemplate() {
		return multiClipToZipTemplate;
	}

	public void setMultiClipToZipTemplate(String multiClipToZipTemplate) {
		this.multiClipToZipTemplate = multiClipToZipTemplate;
	}

	public boolean isIncludeMetadataInMultiClipToZip() {
		return includeMetadataInMultiClipToZip;
	}

	public void setIncludeMetadataInMultiClipToZip(boolean includeMetadataInMultiClipToZip) {
		this.includeMetadataInMultiClipToZip = includeMetadataInMultiClipToZip;
	}

	/** The configuration of the offsite service as JSON, with secrets encrypted; null for none. */
	@JdbcTypeCode(Types.CLOB)
	public String getOffsiteServiceConfig() {
		return offsiteServiceConfig;
	}

	public void setOffsiteServiceConfig(String offsiteServiceConfig) {
		this.offsiteServiceConfig = offsiteServiceConfig;
	}

	@Enumerated(EnumType.ORDINAL)
	public OffsiteServiceType getOffsiteServiceType() {
		return offsiteServiceType;
	}

	public void setOffsiteServiceType(OffsiteServiceType offsiteServiceType) {
		this.offsiteServiceType = offsiteServiceType;
	}

	/** True if exports go to an offsite service rather than to files. */
	@Transient
	public boolean isOffsiteExport() {
		return offsiteServiceType != null;
	}

	public boolean isAutoRetryFailedJobs() {
		return autoRetryFailedJobs;
	}

	public void setAutoRetryFailedJobs(boolean autoRetryFailedJobs) {
		this.autoRetryFailedJobs = autoRetryFailedJobs;
	}

	public int getMaxFailedRetries() {
		return maxFailedRetries;
	}

	public void setMaxFailedRetries(int maxFailedRetries) {
		this.maxFailedRetries = maxFailedRetries;
	}

	public int getRetryDelaySeconds() {
		return retryDelaySeconds;
	}

	public void setRetryDelaySeconds(int retryDelaySeconds) {
		this.retryDelaySeconds = retryDelaySeconds;
	}

	/** True if exports record, for each clip of an incident, that it was exported. */
	public boolean isIncidentClipExportTracking() {
		return incidentClipExportTracking;
	}

	public void setIncidentClipExportTracking(boolean incidentClipExportTracking) {
		this.incidentClipExportTracking = incidentClipExportTracking;
	}

	@Type(WatermarkSettings.WatermarkSettingsUserType.class)
	public WatermarkSettings getWatermarkSettings() {
		return watermarkSettings;
	}

	public void setWatermarkSettings(WatermarkSettings watermarkSettings) {
		this.watermarkSettings = watermarkSettings;
	}

	/**
	 * The Box configuration: parsed from the offsite configuration, or for profiles made before
	 * that existed, from the Box columns. Null if there is none or it cannot be read. The result
	 * is a copy; changing it does not change the profile.
	 */
	@Transient
	public ExportProfileBoxConfig asBoxConfig() {
		ExportProfileBoxConfig config = parseConfig(ExportProfileBoxConfig.class);
		if (config == null && (boxConfigJson != null || boxFolderId != null)) {
			config = new ExportProfileBoxConfig();
			config.boxFolderId = boxFolderId;
			config.boxConfigJson = boxConfigJson;
			config.boxEmail = boxEmail;
			config.boxProxyHost = boxProxyHost;
			config.boxProxyPort = boxProxyPort;
		}
		return config;
	}

	@Transient
	public ExportProfileAurorConfig asAurorConfig() {
		return parseConfig(ExportProfileAurorConfig.class);
	}

	@Transient
	public ExportProfileEvidenceComConfig asEvidenceComConfig() {
		return parseConfig(ExportProfileEvidenceComConfig.class);
	}

	@Transient
	public ExportProfileJustizboxConfig asJustizboxConfig() {
		return parseConfig(ExportProfileJustizboxConfig.class);
	}

	private <T> T parseConfig(Class<T> configClass) {
		if (StringUtil.isEmpty(offsiteServiceConfig))
			return null;
		try {
			return MetadataGsonBuilder.createSimpleGson().fromJson(offsiteServiceConfig, configClass);
		} catch (JsonParseException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "ExportProfile[" + getId() + " '" + name + "' " + type + "]";
	}
}
