/*
 * Stores one audit-log record per event as a JPA entity mapped to the audit_log table, and turns
 * it back into display text, a details summary and a CSV row. An entry is built in one of two
 * ways: from a timestamp and an AuditSession, which supply the acting user and client with
 * fallbacks, or from an AuditEntryMetadata plus users, devices and basestations that are already
 * resolved. The @Transient convenience setters fold richer objects such as incidents, jobs, video
 * files and digests into plain columns. Localized output reads the lazily loaded
 * AuditLogTranslation list and falls back to the stored English text, and toCsv combines that with
 * getDetailsReport and getServer. The nested EventType enum is stored by ordinal, so its constant
 * order is part of the stored data.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.text.StringEscapeUtils;
import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

/**
 * The first index leads with timestamp and then eventType, so it serves queries that filter or
 * sort by time first and then narrow by event type or by the user and device ids. A separate index
 * covers the version column.
 */
@Entity
@Table(name = "audit_log", indexes = {
	@Index(name = "audit_log_multi_idx", columnList = "timestamp,eventType,id,user_id,affected_user_id,old_affected_user_id,affected_device_id"),
	@Index(name = "audit_log_version_idx", columnList = "version")})
public class AuditEntry extends SerializableReplicatableHibernateEntity {
	private static final long serialVersionUID = -5465518824930722656l;

	// Puts null first, then orders by constant name rather than declaration order. For example,
	// APPLICATION_START sorts before DEVICE_RESET, and null sorts before both. Two nulls compare
	// as 0, so lists with missing types can still be sorted.
	public static Comparator<EventType> eventTypeComparator = (o1, o2) -> {
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		} else {
			return o1.name().compareTo(o2.name());
		}
	};

	// Protected no-argument constructor for the persistence provider, which fills the entry
	// through the setters afterwards. Every field starts null.
	protected AuditEntry() {
	}

	// Starts an entry with only a time and an actor. The session supplies user and client, and
	// each falls back on its own: a null session, or one without a user, records
	// AuditUser.SYSTEM_USER with an empty client. Event type and text stay null and must be set
	// before persisting, because their getters are @NotNull.
	public AuditEntry(Date timestamp, AuditSession auditSession) {
		this.timestamp = timestamp;
		if (auditSession != null) {
			user = auditSession.getUser();
			client = auditSession.getClient();
		}
		if (user == null) {
			user = AuditUser.SYSTEM_USER;
		}
		if (client == null) {
			client = "";
		}
	}

	// Applies the same user and client fallbacks as the two-argument constructor, and also fixes
	// the event type and English text up front. Text is stored as given, so passing null here
	// would violate the @NotNull constraint on getText.
	public AuditEntry(Date timestamp, EventType eventType, AuditSession auditSession, String text) {
		this.timestamp = timestamp;
		this.eventType = eventType;
		this.text = text;
		if (auditSession != null) {
			user = auditSession.getUser();
			client = auditSession.getClient();
		}
		if (user == null) {
			user = AuditUser.SYSTEM_USER;
		}
		if (client == null) {
			client = "";
		}
	}

	// Builds a complete entry from metadata and references that are already resolved. The metadata
	// must be non-null. Unlike the session constructors, this one does not default the user to the
	// system user, so the caller must pass a user to satisfy the non-nullable user_id column. Only
	// client is defaulted, to an empty string.
	public AuditEntry(Basestation basestation, AuditUser user, AuditUser affectedUserOrGroup,
					  AuditUser oldAffectedUserOrGroup, Device affectedDevice, Basestation affectedIncidentBasestation,
					  AuditEntryMetadata metadata, AuditLocation location) {
		this.timestamp = metadata.getTimestamp();
		this.eventType = metadata.getEventType();
		this.user = user;
		this.text = metadata.getText();
		this.client = metadata.getClient();
		if (this.client == null) {
			this.client = "";
		}
		this.basestation = basestation;
		this.affectedUserOrGroup = affectedUserOrGroup;
		this.oldAffectedUserOrGroup = oldAffectedUserOrGroup;
		// setDigest is final, so calling it here cannot run subclass code on a half-built object.
		// It splits the digest into type and bytes, or clears both for a null digest.
		setDigest(metadata.getDigest());
		this.affectedVideoFileUrn = metadata.getAffectedVideoFileUrn();
		// The metadata's export-job signature fills the single column shared by import and export
		// jobs.
		this.affectedImportExportJobSignature = metadata.getAffectedExportJobSignature();
		this.affectedDevice = affectedDevice;
		this.affectedIncidentBasestation = affectedIncidentBasestation;
		this.affectedIncidentSignature = metadata.getAffectedIncidentSignature();
		this.affectedReportJobSignature = metadata.getAffectedReportJobSignature();
		this.location = location;
	}

	// Persisted as a full date-and-time value. toCsv later renders it in the JVM's default time
	// zone.
	@Temporal(TemporalType.TIMESTAMP)
	@NotNull
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	// Stored as an integer, which is the enum ordinal. Inserting, removing or reordering EventType
	// constants would therefore change the meaning of rows already written, so new constants go at
	// the end.
	@NotNull
	@JdbcType(IntegerJdbcType.class)
	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType type) {
		this.eventType = type;
	}

	// Returns the translated event-type label for the locale, or the raw constant name, such as
	// LOGIN, when no translation applies.
	public String getEventTypeNameForLocale(String localeCode) {
		return getLocalizedValue(localeCode, AuditLogTranslation::getEventTypeMessage, eventType.name());
	}

	// Mapped as a character large object so long messages fit. This holds the English text;
	// per-locale variants live in the translation rows.
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	// Returns the translation's text for the locale. It falls back to the stored English text when
	// the locale is null or en, when no translation matches, or when the matching translation has
	// no text.
	public String getTextForLocale(String localeCode) {
		return getLocalizedValue(localeCode, AuditLogTranslation::getText, text);
	}

	// Shared lookup behind the two locale getters. Codes must match exactly, so a translation
	// stored under fr does not answer a request for fr-FR. The first translation whose code
	// matches decides the result even if its extracted value is null. For example, with
	// translations de and fr where the fr message is null, a request for fr yields defaultValue.
	// The method reads the field directly, so a list that was never set counts as empty.
	private String getLocalizedValue(String localeCode, Function<AuditLogTranslation, String> valueExtractor, String defaultValue) {
		if (localeCode == null || localeCode.equals("en") || CollectionUtil.isEmpty(auditLogTranslations)) {
			return defaultValue;
		}
		for (AuditLogTranslation translation : auditLogTranslations) {
			if (translation.getLanguageLocaleCode().equals(localeCode)) {
				String value = valueExtractor.apply(translation);
				return value == null ? defaultValue : value;
			}
		}
		return defaultValue;
	}

	// Lazily loaded acting user. The join column is non-nullable, so every persisted entry needs a
	// user; the session constructors guarantee one by substituting the system user.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id", nullable = false)
	public AuditUser getUser() {
		return user;
	}

	public void setUser(AuditUser user) {
		this.user = user;
	}

	// The affected reference may be a person or a group, and getDetailsReport labels it by
	// checking isGroup.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "affected_user_id", nullable = true)
	public AuditUser getAffectedUser() {
		return affectedUserOrGroup;
	}

	public void setAffectedUser(AuditUser affectedUser) {
		this.affectedUserOrGroup = affectedUser;
	}

	// Optional second user or group reference. getDetailsReport prints it with an OldAffected
	// label and uses getFullUsername(true) rather than the plain user name.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "old_affected_user_id", nullable = true)
	public AuditUser getOldAffectedUser() {
		return oldAffectedUserOrGroup;
	}

	public void setOldAffectedUser(AuditUser oldAffectedUser) {
		this.oldAffectedUserOrGroup = oldAffectedUser;
	}

	// Client is a large text column and is @NotNull. The constructors default it to an empty
	// string, but setClient stores whatever it is given.
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	// The originating basestation is required by its join column. getServer reads its display name
	// for CSV output.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "basestation_id", nullable = false)
	public Basestation getBasestation() {
		return basestation;
	}

	public void setBasestation(Basestation basestation) {
		this.basestation = basestation;
	}

	// Only the video file's URN is stored, not a link to a file entity.
	@JdbcTypeCode(Types.CLOB)
	public String getAffectedVideoFileUrn() {
		return affectedVideoFileUrn;
	}

	public void setAffectedVideoFileUrn(String urn) {
		affectedVideoFileUrn = urn;
	}

	// Marked @Transient so it is not taken as a mapped property. It copies the file's URN, or
	// clears the column for null.
	@Transient
	public void setAffectedVideoFile(VideoFile videoFile) {
		if (videoFile == null) {
			affectedVideoFileUrn = null;
		} else {
			affectedVideoFileUrn = videoFile.getUrn();
		}
	}

	// Together with affectedIncidentSignature this identifies an incident. The IncidentReference
	// accessors read and write the pair as one.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "affected_incident_basestation_id", nullable = true)
	public Basestation getAffectedIncidentBasestation() {
		return affectedIncidentBasestation;
	}

	public void setAffectedIncidentBasestation(Basestation basestation) {
		affectedIncidentBasestation = basestation;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getAffectedIncidentSignature() {
		return affectedIncidentSignature;
	}

	public void setAffectedIncidentSignature(String signature) {
		this.affectedIncidentSignature = signature;
	}

	// Returns a reference only when both halves are present. A signature without a basestation, or
	// a basestation without a signature, gives null.
	@Transient
	public IncidentReference getAffectedIncidentReference() {
		if (affectedIncidentBasestation == null || affectedIncidentSignature == null) {
			return null;
		} else {
			return new IncidentReference(affectedIncidentBasestation, affectedIncidentSignature);
		}
	}

	// Sets or clears both incident columns together, so they never describe two different
	// incidents.
	@Transient
	public void setAffectedIncidentReference(IncidentReference ref) {
		if (ref == null) {
			affectedIncidentSignature = null;
			affectedIncidentBasestation = null;
		} else {
			affectedIncidentSignature = ref.signature;
			affectedIncidentBasestation = ref.basestation;
		}
	}

	// Works like setAffectedIncidentReference but takes the signature and basestation from the
	// Incident itself.
	@Transient
	public void setAffectedIncident(Incident incident) {
		if (incident == null) {
			affectedIncidentSignature = null;
			affectedIncidentBasestation = null;
		} else {
			affectedIncidentSignature = incident.getSignature();
			affectedIncidentBasestation = incident.getBasestation();
		}
	}

	// One column serves both import and export jobs, so the stored value alone does not say which
	// kind of job it names. Whichever of setAffectedExportJob or setAffectedImportJob runs last
	// wins.
	@JdbcTypeCode(Types.CLOB)
	public String getAffectedImportExportJobSignature() {
		return affectedImportExportJobSignature;
	}

	public void setAffectedImportExportJobSignature(String signature) {
		this.affectedImportExportJobSignature = signature;
	}

	// Stores the export job's signature, or null when no job is given.
	@Transient
	protected void setAffectedExportJob(ExportJob exportJob) {
		affectedImportExportJobSignature = exportJob == null ? null : exportJob.getSignature();
	}

	// Writes the same column as setAffectedExportJob, overwriting any export-job signature already
	// set.
	@Transient
	protected void setAffectedImportJob(ImportJob importJob) {
		affectedImportExportJobSignature = importJob == null ? null : importJob.getSignature();
	}

	// Optional device reference. toString prints its log id, while getDetailsReport prints its
	// display id under a Source or Device label.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "affected_device_id", nullable = true)
	public Device getAffectedDevice() {
		return affectedDevice;
	}

	public void setAffectedDevice(Device device) {
		this.affectedDevice = device;
	}

	// Only the report job's signature is kept; getDetailsReport prints it when present.
	@JdbcTypeCode(Types.CLOB)
	public String getAffectedReportJobSignature() {
		return affectedReportJobSignature;
	}

	public void setAffectedReportJobSignature(String signature) {
		this.affectedReportJobSignature = signature;
	}

	// True when the entry names a report job, whose output the server can hand out as the
	// entry's other file (see PssServerSession.getOtherFile).
	@Transient
	public boolean mayHaveOtherFile() {
		return getAffectedReportJobSignature() != null;
	}

	// Copies the job's signature, or clears the column for a null job.
	@Transient
	public void setAffectedReportJob(ReportJob job) {
		this.affectedReportJobSignature = (job == null) ? null : job.getSignature();
	}

	// The digest type is also stored by ordinal, so the order of Digest.DigestType constants is
	// part of the stored data. This getter and the bytes getter are protected, so other classes
	// read the pair through getDigest.
	@JdbcType(IntegerJdbcType.class)
	protected Digest.DigestType getDigestType() {
		return digestType;
	}

	// Raw digest bytes. The column is explicitly not unique, because different entries may record
	// the same digest.
	@Column(unique = false)
	protected byte[] getDigestBytes() {
		return digestBytes;
	}

	// Rebuilds a Digest only when both columns are set. If either one is missing, the entry has no
	// digest and null is returned.
	@Transient
	public Digest getDigest() {
		if (digestType != null && digestBytes != null) {
			return new Digest(digestType, digestBytes);
		} else {
			return null;
		}
	}

	// The two public digest setters let each column be written separately, but getDigest ignores
	// the pair until both are non-null.
	public void setDigestType(Digest.DigestType digestType) {
		this.digestType = digestType;
	}

	public void setDigestBytes(byte[] digestBytes) {
		this.digestBytes = digestBytes;
	}

	public void setLocation(AuditLocation location) {
		this.location = location;
	}

	// Optional location, loaded lazily. getDetailsReport prints its toString form.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "audit_location_id", nullable = true)
	public AuditLocation getLocation() {
		return location;
	}

	// One-to-many relation keyed by the audit_id column of the translation rows, loaded lazily.
	// When the field is null, the getter returns a fresh empty list that is not stored, so adding
	// to that list attaches nothing; use setAuditLogTranslations instead.
	@OneToMany(fetch = FetchType.LAZY)
	@JoinColumn(name = "audit_id")
	public List<AuditLogTranslation> getAuditLogTranslations() {
		return Optional.ofNullable(auditLogTranslations).orElse(new ArrayList<>());
	}

	public void setAuditLogTranslations(List<AuditLogTranslation> auditLogTranslationEntries) {
		this.auditLogTranslations = auditLogTranslationEntries;
	}

	// Public and final so the full constructor can call it. A null digest clears both columns, so
	// a type is never left without its bytes.
	@Transient
	public final void setDigest(Digest digest) {
		if (digest == null) {
			digestType = null;
			digestBytes = null;
		} else {
			digestType = digest.type;
			digestBytes = digest.digest;
		}
	}

	// The session constructors always set a user, but the metadata constructor and setUser can
	// leave it null.
	@Transient
	public boolean hasUser() {
		return this.user != null;
	}

	// Compact log form: [client]:EVENT_TYPE:user:device:text. A missing user shows as ?, a missing
	// device as an empty field, and a null event type or text prints as null.
	@Override
	public String toString() {
		return "[" + client + "]:" + eventType + ":" + userString() + ":" + deviceString() + ":" + text;
	}

	// Guards only against a missing user; otherwise it defers to the user's own toString.
	private String userString() {
		return (user == null) ? "?" : user.toString();
	}

	// Uses the device's log id rather than its display id, which getDetailsReport uses.
	private String deviceString() {
		return (affectedDevice == null) ? "" : affectedDevice.getLogId();
	}

	// Builds a comma-separated summary of every referenced entity in a fixed order: device or
	// source, import/export job, video file, incident, report job, affected user or group, old
	// affected user or group, location, then API key. Absent references are skipped. For example,
	// an entry with only a source device whose display id is S1 and a location yields Source=S1,
	// Location= followed by the location text.
	@Transient
	public String getDetailsReport() {
		final List<String> entities = new ArrayList<>();
		if (affectedDevice != null) {
			// isSource changes only the label; both branches print the display id.
			if (affectedDevice.isSource()) {
				entities.add("Source=" + affectedDevice.getDisplayId());
			} else {
				entities.add("Device=" + affectedDevice.getDisplayId());
			}
		}
		if (affectedImportExportJobSignature != null) {
			entities.add("Import/Export job=" + affectedImportExportJobSignature);
		}
		if (affectedVideoFileUrn != null) {
			entities.add("Video file=" + affectedVideoFileUrn);
		}
		if (affectedIncidentSignature != null) {
			entities.add("Incident=" + affectedIncidentSignature);
		}
		if (affectedReportJobSignature != null) {
			entities.add("Signature=" + affectedReportJobSignature);
		}
		// A group is always labelled AffectedGroup. For a person, the event type chooses between
		// Operator and AffectedUser, and only the two anonymous export events choose AffectedUser.
		// eventType is read only in the person case, so it must be set whenever a person is
		// affected.
		if (affectedUserOrGroup != null) {
			entities.add((affectedUserOrGroup.isGroup() ? "AffectedGroup=" : (eventType.isAffectedUserActingAsOperator() ? "Operator=" : "AffectedUser=")) + affectedUserOrGroup.getUserName());
		}
		if (oldAffectedUserOrGroup != null) {
			entities.add((oldAffectedUserOrGroup.isGroup() ? "OldAffectedGroup=" : "OldAffectedUser=") + oldAffectedUserOrGroup.getFullUsername(true));
		}
		if (location != null) {
			entities.add("Location=" + location.toString());
		}
		// Assumes the acting user is set. For an impersonated user, its domain user name is
		// reported as the API key.
		if (user.getUserType() == AuditUser.UserType.IMPERSONATED_USER) {
			entities.add("API Key=" + user.getDomainUserName());
		}

		return StringUtil.join(entities.toArray(), ", ");
	}

	// Produces one CSV row of seven columns, in this order: client, server display name,
	// timestamp, localized event type, the acting user's full username, details report and
	// localized text. Every value passes through csv, so embedded commas or quotes stay inside
	// their column. timestamp, user and eventType must all be non-null here.
	public String toCsv(final String localeCode) {
		// Converts the stored instant to the JVM's default zone and formats it as day/month/year,
		// 24-hour time and a localized offset such as GMT+01:00. The same entry can therefore
		// print differently on servers set to different zones.
		final String timestampWithTimeZone = CSV_TIMESTAMP_FORMATTER.format(ZonedDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault()));
		return String.format("%s,%s,%s,%s,%s,%s,%s", csv(client), csv(getServer()), csv(timestampWithTimeZone),
			csv(getEventTypeNameForLocale(localeCode)), csv(user.getFullUsername(false)), csv(getDetailsReport()), csv(getTextForLocale(localeCode)));
	}

	// Null becomes an empty field. Anything else is turned into a string, neutralised, and then
	// escaped with escapeCsv, which wraps a value containing a comma, quote or line break in
	// quotes and doubles any inner quotes. For example, =SUM(A1,B1) first becomes '=SUM(A1,B1) and
	// then, because of its comma, is wrapped in double quotes. Neutralising first keeps the
	// apostrophe inside those quotes.
	private String csv(final Object value) {
		if (value == null) {
			return "";
		}
		return StringEscapeUtils.escapeCsv(neutraliseFormulaCharacters(value.toString()));
	}

	// Prefixes an apostrophe when the value starts with =, +, -, @, a tab or a carriage return,
	// which spreadsheets can read as the start of a formula. For example, -5 becomes '-5, while
	// 5-3 is unchanged. An empty string is returned as it is, and no entry state is read.
	static String neutraliseFormulaCharacters(final String value) {
		if (!value.isEmpty()) {
			final char first = value.charAt(0);
			if (first == '=' || first == '+' || first == '-' || first == '@' || first == '\t' || first == '\r') {
				return "'" + value;
			}
		}
		return value;
	}

	// Returns null when there is no basestation, which csv turns into an empty field.
	@Transient
	public String getServer() {
		if (basestation == null) {
			return null;
		}

		return basestation.getDisplayName();
	}

	// Shared by all entries because DateTimeFormatter is immutable and thread-safe. ZZZZ prints
	// the localized offset form, such as GMT+01:00.
	private static final DateTimeFormatter CSV_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss ZZZZ");

	// Required: getTimestamp is @NotNull, and toCsv converts it without a null check.
	private Date timestamp;
	private EventType eventType;
	private String text; // default english
	// Acting user. The session constructors default it to the system user, while the metadata
	// constructor takes it as passed.
	private AuditUser user;
	// Exposed as getAffectedUser and setAffectedUser. It may hold either a person or a group.
	private AuditUser affectedUserOrGroup;
	private AuditUser oldAffectedUserOrGroup;
	private Basestation basestation;
	// Every constructor sets this to an empty string when no value is supplied.
	private String client;

	// Together with digestBytes, this stores a Digest as two columns, rebuilt only when both are
	// present.
	private Digest.DigestType digestType;
	private byte[] digestBytes;
	private String affectedVideoFileUrn;
	private String affectedImportExportJobSignature;
	private Device affectedDevice;
	private Basestation affectedIncidentBasestation;
	private String affectedIncidentSignature;
	private String affectedReportJobSignature;
	private AuditLocation location;
	// May stay null until set. getAuditLogTranslations and getLocalizedValue both treat null as
	// having no translations.
	private List<AuditLogTranslation> auditLogTranslations;

	// Every kind of audited event. Constants passed true are flagged as created on a recorder, and
	// all others default to false. Because the column stores the ordinal, the declaration order is
	// persistent.
	public enum EventType {
		APPLICATION_START,
		DOWNLOAD_CANCEL,
		DOWNLOAD_FILE_DOWNLOADED,
		FOOTAGE_COPY,
		FOOTAGE_PLAY,
		FOOTAGE_MANAGE,
		FOOTAGE_DELETE,
		EXPORT_CREATE,
		EXPORT_UPDATE,
		EXPORT_RECONFIGURE,
		EXPORT_DELETE,
		EXPORT_COMPLETE,
		EXPORT_BURN_ISO,
		EXPORT_DELETE_ISO,
		DEVICE_RESET,
		DEVICE_UPGRADE,
		DEVICE_ASSOCIATE,
		DEVICE_KEY_IMPORT,
		DEVICE_KEY_EXPORT,
		DEVICE_KEY_CHANGE,
		DEVICE_CONFIGURE,
		DEVICE_ASSIGN,
		DEVICE_CONNECT,
		SYSTEM_REMOVE_PARTIAL_DOWNLOAD,
		SYSTEM_QUARANTINE_DOWNLOAD,
		RECORDER_USER_START(true),
		RECORDER_USER_STOP(true),
		RECORDER_USER_REVIEW(true),
		RECORDER_SYSTEM_STOP(true),
		RECORDER_SYSTEM_START(true),
		RECORDER_UPDATE_CLOCK(true),
		RECORDER_EVENT(true),
		LOGIN,
		APPLICATION_SHUTDOWN,
		RECORDER_IN_FIELD(true),
		INCIDENT_CREATE,
		INCIDENT_EDIT,
		INCIDENT_DELETE,
		DEBUG_STATE_RECORDED,
		VDS_VIDEO_REQUEST,
		VDS_VIDEO_CREATE,
		VDS_VIDEO_CANCEL,
		VDS_VIDEO_DELETE,
		VDS_SITE_UPDATE,
		REPORT_CREATE,
		REPORT_UPDATE,
		REPORT_DELETE,
		EXPORT_PLAY_ISO,
		DELETION_POLICY_UPDATE,
		LOGOFF,
		DEVICE_UPGRADE_COMPLETE,
		DEVICE_UPGRADE_FAILED,
		IMPORT_FILE_IMPORTED,
		IMPORT_FILE_METADATA,
		VIDEO_FAILS_QUALITY_TEST,
		FOOTAGE_DELETE_DUPLICATE,
		EXPORT_PLAY_MP4,
		EXPORT_DELETE_MP4,
		EXPORT_AUDIT_LOG,
		INCIDENT_VIEW,
		LOGIN_MODE_CHANGED,
		DEVICE_INFO,
		RECORDER_FILE_DIGEST(true),
		DOWNLOAD_FILE_DIGEST,
		FOOTAGE_CLIP_DIGEST,
		EXPORT_FILE_DIGEST,
		INCIDENT_REINSTATE,
		LOGIN_FAILED,
		FOOTAGE_UPLOADED,
		METADATA_UPLOADED,
		FOOTAGE_EXPORTED,
		FOOTAGE_DELETION_REQUEST,
		FOOTAGE_REINSTATE,
		FOOTAGE_ADDED_TO_INCIDENT,
		FOOTAGE_REMOVED_FROM_INCIDENT,
		PSS_USER_ADD,
		PSS_USER_DELETE,
		PSS_USER_UPDATE,
		OPERATOR_ADD,
		OPERATOR_DELETE,
		OPERATOR_UPDATE,
		PSS_ROLE_ADD,
		PSS_ROLE_DELETE,
		PSS_ROLE_UPDATE,
		DEVICE_VIEW_LIVE,
		PASSWORD_RESTRICTIONS_CHANGED,
		CHANGE_PASSWORD_FAILED,
		FOOTAGE_CHANGE_OWNER,
		FOOTAGE_RESTRICT,
		FOOTAGE_UNRESTRICT,
		FOOTAGE_ADD_SHARE,
		FOOTAGE_REMOVE_SHARE,
		INCIDENT_CHANGE_OWNER,
		INCIDENT_ADD_SHARE,
		INCIDENT_REMOVE_SHARE,
		FOOTAGE_SCREENSHOT,
		EXPORT_DOWNLOAD,
		REPORT_DOWNLOAD,
		FEATURE_LICENCE_UPDATE,
		FOOTAGE_SET_LOCATION,
		FOOTAGE_EDIT_LOCATION,
		DEVICE_RETURNED,
		FOOTAGE_EDIT_DEVICE,
		FOOTAGE_EDIT_OPERATOR,
		FOOTAGE_EDIT_TIMESTAMPS,
		EXPORT_ANON_SHARE,
		EXPORT_ANON_ACCESS,
		FOOTAGE_DOWNLOAD,
		EXPORT_DOWNLOAD_DIGEST,
		INCIDENT_COMMIT,
		INCIDENT_ANON_SHARE,
		INCIDENT_ANON_ACCESS,
		INCIDENT_RESTRICT,
		INCIDENT_UNRESTRICT,
		RECORDER_HUSH_MODE_ENABLED(true),
		RECORDER_HUSH_MODE_DISABLED(true),
		RECORDER_BOOKMARK(true),
		INCIDENT_ATTACHMENT_ADD,
		INCIDENT_ATTACHMENT_DELETE,
		INCIDENT_ATTACHMENT_DOWNLOAD,
		DASHBOARD_MESSAGES,
		BANDWIDTH_RULES,
		DEVICE_IMAGE_ADD,
		DEVICE_IMAGE_UPDATE,
		DEVICE_IMAGE_DELETE,
		INCIDENT_ATTACHMENT_RESTORE,
		TOUCH_ASSIGN_FAILED,
		DEVICE_KEY_DELETE,
		API_KEY_ADD,
		API_KEY_DELETE,
		API_KEY_UPDATE,
		MIDDLEWARE_EVENT,
		DEVICE_DELETE,
		DEVICE_UNDELETE,
		INCIDENT_CREATE_CLONE,
		EXPORT_FAILED,
		INCIDENT_REJECT,
		INCIDENT_IMPORT,
		RFID_SCAN_FAILED,
		RECORDED_FILE,
		THEME_RESOURCE_UPDATE,
		RECORDER_PRE_RECORD_USER_START(true),
		RECORDER_PRE_RECORD_USER_STOP(true),
		SCHEDULED_REPORT_CREATE,
		SCHEDULED_REPORT_DELETE,
		SCHEDULED_REPORT_UPDATE,
		VIDEO_UPDATE_TRANSFORM,
		FILESPACE_KEY_EXPORT,
		REPORT_FINISHED,
		DEVICE_ABANDON_DOWNLOADS,
		DEVICE_RETRY_DOWNLOADS,
		VDS_ACCESS_SITE_WEB,
		DEVICE_CONFIG_GENERATION,
		LIVE_VIEW_SHARE,
		LIVE_VIEW_ANON_ACCESS,
		DEVICE_FORCE_UNASSIGN,
		SILO_CREATE,
		SILO_UPDATE,
		SILO_DELETE,
		RTSP_LOGIN,
		RTSP_LOGIN_FAILED,
		AGREEMENT_CONFIRMED,
		AGREEMENT_BYPASSED,
		NOTIFICATION_SENT,
		NOTIFICATION_FAILED,
		NOTIFICATION_URL_USED,
		VIDEO_SEARCH,
		INCIDENT_SEARCH,
		AUDIT_SEARCH,
		DEVICE_PRE_ASSIGN,
		DEVICE_CANCEL_PRE_ASSIGN,
		DOCKCONTROLLER_DELETE,
		LICENCE_IMPORT,
		LICENCE_DELETE,
		API_KEY_LOGIN,
		DEVICE_DISCONNECT,
		DOCKCONTROLLER_CONNECT,
		DOCKCONTROLLER_DISCONNECT,
		INCIDENT_STATE_CHANGE_FROM_SITE,
		INCIDENT_STATE_CHANGE_FROM_CENTRE,
		INCIDENT_SAVED_SEARCH_ADD,
		INCIDENT_SAVED_SEARCH_DELETE,
		INCIDENT_SAVED_SEARCH_EDIT,
		COMPUTER_ANALYSIS_CREATE,
		COMPUTER_ANALYSIS_UPDATE,
		COMPUTER_ANALYSIS_DELETE,
		COMPUTER_ANALYSIS_COMPLETE,
		COMPUTER_ANALYSIS_FAILED,
		DOWNLOAD_ABANDONED,
		FOOTAGE_EDIT_PROPERTIES,
		ASSET_IMPORT_CREATE,
		ASSET_IMPORT_COMPLETE,
		ASSET_IMPORT_FAILED,
		ASSET_IMPORT,
		INCIDENT_CHILD_ADDED,
		INCIDENT_CHILD_REMOVED,
		INCIDENT_CHILD_UPDATED,
		ASSET_IMPORT_DELETE,
		ASSET_IMPORT_UPDATE,
		FOOTAGE_VIEW,
		INCIDENT_DOWNLOADED,
		ASSET_IMPORTED,
		DEVICE_REMOTE_START,
		DEVICE_REMOTE_STOP,
		RECORDER_REMOTE_START(true),
		RECORDER_REMOTE_STOP(true),
		DEVICE_ALLOCATE,
		DEVICE_DEALLOCATE,
		DEVICE_UNDOCK_UNASSIGNED,
		DEVICE_UNDOCK_POOL,
		DEVICE_UNDOCK_MASS,
		DEVICE_UNDOCK_ALLOCATED,
		DEVICE_UNDOCK_MANUAL,
		DEVICE_UNDOCK_PERMANENT,
		DEVICE_UNDOCK_UNASSIGNED_ALLOCATED,
		DEVICE_DOCK,
		GPIO_STATE_CHANGE,
		IVR_RECORDED_FILE_DIGEST,
		FOOTAGE_VERIFIED,
		FOOTAGE_VERIFICATION_FAILED,
		PSS_USER_GROUP_ADD,
		PSS_USER_GROUP_DELETE,
		PSS_USER_GROUP_UPDATE,
		ROLE_ELEVATION_FAILED,
		ROLE_ELEVATION,
		MOBILE_DEVICE_PROVISIONED,
		CRYPTO_KEY_RESET,
		EDGECONTROLLER_CONFIGURE,
		FOOTAGE_LIST_APP(true),
		FOOTAGE_VIEW_APP(true),
		FOOTAGE_EDIT_APP(true),
		FOOTAGE_PLAY_APP(true),
		VIDEO_PLAY_REASON,
		PSS_USER_SELF_SERVICE_CREATE_URL_CREATED,
		PSS_USER_SELF_SERVICE_RESET_URL_CREATED,
		PSS_USER_SELF_SERVICE_PASSWORD_RESET,
		PSS_USER_SELF_SERVICE_USER_CREATED,
		PSS_USER_PASSWORD_RESET_FAILED,
		PSS_USER_SELF_SERVICE_CREATION_FAILED,
		SELF_SERVICE_PASSWORD_RESET_ACCESS,
		FILE_SPACE_CREATED,
		FILE_SPACE_UPDATED,
		FILE_SPACE_DELETED,
		DEVICE_SERVICE_REQUIRED,
		ANTIVIRUS_SCAN,
		DOCKCONTROLLER_APPLY_BANDWIDTH_RULE,
		DOCKCONTROLLER_RESTART,
		DOCKCONTROLLER_CONFIGURE,
		DOCKCONTROLLER_APPLY_RFID_CONFIGURATION,
		GRID_WORKER_CONNECT,
		GRID_WORKER_DISCONNECT,
		RECOVERED_DEVICE_DATA,
		TOUCH_ASSIGN_NO_SUITABLE_DEVICES,
		AUDIT_DEFAULT,
		STORAGE_WARNING_UPDATED,
		DEVICE_SETTINGS_UPDATED,
		DEVICE_PROFILE_UPDATED,
		DEVICE_PROFILE_CREATED,
		DEVICE_PROFILE_DELETED,
		PLAYBACK_POLICY_UPDATED,
		SHARING_POLICY_UPDATED,
		WEB_SERVER_UPDATED,
		AUTO_FILE_EXPORT_UPDATED,
		VDS_CENTRAL_MANAGER_UPDATED,
		VDS_SITE_SETTINGS_UPDATED,
		AUTO_FETCH_SETTINGS_UPDATED,
		VDS_REPLICATION_SETTINGS_UPDATED,
		FIRMWARE_SETTINGS_UPDATED,
		BACKUP_SETTINGS_UPDATED,
		AUTHENTICATION_SETTINGS_UPDATED,
		WEB_LOGIN_SETTINGS_UPDATED,
		WEB_MAP_SETTINGS_UPDATED,
		TWO_FACTOR_AUTHENTICATION_SETTINGS_UPDATED,
		SHAREABLE_KEY_UPDATED,
		WIFI_PROFILE_UPDATED,
		WIFI_PROFILE_CREATED,
		WIFI_PROFILE_DELETED,
		REPORT_SETTINGS_UPDATED,
		RTSP_SETTINGS_UPDATED,
		EXPORT_SETTINGS_UPDATED,
		LOCALE_SETTINGS_UPDATED,
		PLAYER_SETTINGS_UPDATED,
		IVR_SETTINGS_UPDATED,
		CC_PATROL_SETTINGS_UPDATED,
		CC_SETTINGS_UPDATED,
		/**
		 * When reading JSON, Gson accepts COMPANION_APP_SETTINGS_UPDATED as well as the value
		 * name. When writing, it always uses MOBILE_APP_SETTINGS_UPDATED.
		 */
		@SerializedName(value = "MOBILE_APP_SETTINGS_UPDATED", alternate = "COMPANION_APP_SETTINGS_UPDATED")
		MOBILE_APP_SETTINGS_UPDATED,
		USER_IMPORT_SETTINGS_UPDATED,
		VIDEO_LIST_SETTINGS_UPDATED,
		CLEARANCE_AUTH_SETTINGS_UPDATED,
		COMPUTER_ANALYSIS_SETTINGS_UPDATED,
		THUMBNAIL_EXPRESSION_SETTINGS_UPDATED,
		ROLE_ELEVATION_SETTINGS_UPDATED,
		TIMECODE_TRACK_SETTINGS_UPDATED,
		STREAMING_SERVER_CONFIG_UPDATED,
		EMAIL_PROPERTIES_UPDATED,
		SELF_SERVICE_SETTINGS_UPDATED,
		REALM_SETTINGS_UPDATED,
		AUTO_INCIDENT_CREATION_SETTINGS_UPDATED,
		ANTIVIRUS_SETTINGS_UPDATED,
		IMPORT_EXPORT_CONFIG_UPDATED,
		/**
		 * Same pattern: the alternate name is accepted only when reading, and output always uses
		 * GRID_CORE_SETTINGS_UPDATED.
		 */
		@SerializedName(value = "GRID_CORE_SETTINGS_UPDATED", alternate = "GRID_MASTER_SETTINGS_UPDATED")
		GRID_CORE_SETTINGS_UPDATED,
		PREVIEW_FEATURES_UPDATED,
		EXPORT_PROFILE_UPDATED,
		EXPORT_PROFILE_CREATED,
		EXPORT_PROFILE_DELETED,
		PASSWORD_COMPLEXITY_SETTINGS_UPDATED,
		CUSTOM_FIELD_UPDATED,
		CUSTOM_FIELD_CREATED,
		CUSTOM_FIELD_DELETED,
		IMPORT_PROFILE_UPDATED,
		IMPORT_PROFILE_CREATED,
		IMPORT_PROFILE_DELETED,
		THEME_CONFIG_UPDATED,
		LOGIN_BY_EMAIL,
		REPORT_RETRY,
		SITE_CREATE,
		SITE_UPDATE,
		PSS_ROLE_EXPORT,
		SELF_SERVICE_SETTINGS_EXPORT,
		USER_IMPORT_LOG_DOWNLOAD,
		DEVICE_PROFILE_EXPORTED,
		IVR_SETTINGS_EXPORTED,
		WIFI_PROFILE_EXPORTED,
		STREAMING_SERVER_CONFIG_EXPORT,
		EXPORT_PROFILE_EXPORTED,
		CUSTOM_FIELD_EXPORTED,
		IMPORT_PROFILE_EXPORTED,
		DOWNLOAD_SYSTEM_LOG,
		IMPORT_EXPORT_CONFIG_EXPORTED,
		LOCALE_YAML_DOWNLOADED,
		DELETION_POLICY_DOWNLOADED,
		CUSTOM_REPORT_SCHEDULE_EXPORTED,
		SSL_CA_CERT_DOWNLOADED,
		CUSTOM_FIELD_XML_EXPORTED,
		DOCKCONTROLLER_CONFIG_DOWNLOADED,
		DOCKCONTROLLER_LOG_DOWNLOADED,
		ENCRYPTED_RECOVERY_DOWNLOADED,
		GRID_WORKER_LOGS_DOWNLOADED,
		MACHINE_INFO_DOWNLOADED,
		PLATFORM_CHANGE_RESULTS_DOWNLOADED,
		THEME_RESOURCE_EXPORTED,
		NOMINATED_API_KEY,
		GROUP_INCIDENT_CLIPS_BY_RECORDING,
		CLIP_CAPTIONS_EXPORTED,
		GRID_WORKER_CONFIG_CHANGE,
		/**
		 * Reading accepts the alternate name; writing produces GRID_CORE_CONFIG_CHANGE.
		 */
		@SerializedName(value = "GRID_CORE_CONFIG_CHANGE", alternate = "GRID_MASTER_CONFIG_CHANGE")
		GRID_CORE_CONFIG_CHANGE,
		GRID_WORKER_FORGET,
		/**
		 * Reading accepts the alternate name; writing produces GRID_CORE_FORGET.
		 */
		@SerializedName(value = "GRID_CORE_FORGET", alternate = "GRID_MASTER_FORGET")
		GRID_CORE_FORGET,
		/**
		 * Reading accepts the alternate name; writing produces GRID_WORKER_CONVERT_TO_CORE.
		 */
		@SerializedName(value = "GRID_WORKER_CONVERT_TO_CORE", alternate = "GRID_WORKER_CONVERT_TO_MASTER")
		GRID_WORKER_CONVERT_TO_CORE,
		DOWNLOAD_DEVICE_LOGS,
		@SerializedName("GRID_CORE_LOGS_DOWNLOADED")
		GRID_CORE_LOGS_DOWNLOADED,
		USERS_SIMPLE_EXPORTED,
		VIDEO_SIGNATURE_CHECK_FAILURE,
		VIDEO_SIGNATURE_CHECK_SUCCESS,
		VM_CERT_DOWNLOADED,
		VIDEO_SIGNATURE_DOWNLOADED,
		DEVICE_SIGNING_CERTIFICATE_CREATED,
		VM_CERT_IMPORTED,
		VM_CERT_DELETED,
		VM_CERT_CREATED_MANUAL,
		VM_CERT_CREATED_AUTO,
		SITE_VMCA_CERTIFICATE_CREATED,
		APPLICATION_RESTART,
		ADVANCED_SETTINGS_UPDATED,
		REDIRECT_SYSTEM_CONFIGURATION_UPDATED,
		IMPORT_EXPORT_CONFIG_IMPORTED,
		EXPORT_PROFILE_ADD_ACCESS_CONTROL_LIST,
		EXPORT_PROFILE_REMOVE_ACCESS_CONTROL_LIST,
		LOCALE_ADDED,
		LOCALE_DELETED,
		LOCALE_UPDATED,
		API_KEY_SETTINGS_UPDATED,
		AUDIT_LOGS_DELETED,
		LOCALE_HELP_ADDED,
		LOCALE_HELP_DELETED,
		LOCALE_HELP_UPDATED,
		DEVICE_SECURITY_UPDATED,
		VEHICLE_NETWORK_PROFILE_UPDATED,
		VEHICLE_NETWORK_PROFILE_CREATED,
		VEHICLE_NETWORK_PROFILE_DELETED,
		BOUNDARY_SERVICE_UPDATED,
		VEHICLE_CREATE,
		VEHICLE_CONFIG_DOWNLOAD,
		VEHICLE_NETWORK_PROFILE_EXPORTED,
		VEHICLE_CONFIGURE,
		CRYPTOGRAPHY_UPDATED,
		VEHICLE_CLEAR_SERIAL,
		DOCKCONTROLLER_SETTINGS,
		DOCKCONTROLLER_RTA_CONFIGURE,
		DOCKCONTROLLER_RTA_DISABLE,
		CRS_EMPTY_CALL_SKIPPED,
		TVM_SETTINGS_UPDATED,
		EXPORT_RECORDING_CREATED,
		EXPORT_RECORDING_UPDATED,
		EXPORT_RECORDING_COMPLETED,
		EXPORT_RECORDING_METADATA_UPDATED,
		DEVICE_CONFIG_DOWNLOAD,
		EXPORT_RECORDING_ANNOTATIONS_UPDATED,
		FOOTAGE_PREPARE_ANNOTATION,
		TIMEZONE_SETTINGS_UPDATED,
		RATF_CREATE_EVENT,
		RATF_CREATE_EVENT_FAIL,
		DEVICE_STATE_CAPTURE_REQUEST,
		EXPORT_AWAITING_CONFIRMATION,
		ASSET_AUTO_IMPORT_ERROR_GENERATING_CONFIRMATION_FILES,
		CUSTOM_FIELD_TABLE_ORDER_UPDATED,
		CUSTOM_FIELD_MOBILE_FIELDS_UPDATED,
		CRYPTO_KEY_EXPORT,
		DOCKCONTROLLER_DOCK_CHANGE_REQUEST_DOWNLOADED,
		APN_CREATED,
		APN_UPDATED,
		APN_DELETED,
		DEVICE_LOW_BATTERY_SHUTDOWN,
		DEVICE_UNDOCK_ESIM_PROVISION,
		DEVICE_ESIM_PROVISION_SUCCESS,
		DEVICE_ESIM_PROVISION_FAILURE,
		SITE_DELETE,
		REDACTION_PROJECT_CREATE,
		REDACTION_PROJECT_UPDATE,
		REDACTION_PROJECT_DELETE,
		REDACTION_PROJECT_SEARCH,
		REDACTION_PROJECT_DELETE_FAILED,
		REDACTION_PROJECT_RENDER,
		USB_TRANSFER_SETTINGS_UPDATED,
		REDACTION_PROJECT_COMPOSITION,
		USB_TRANSFER_ECMS_CONFIG_DOWNLOAD,
		USB_TRANSFER_AGENT_CONFIG_DOWNLOAD,
		INCIDENT_SETTINGS_UPDATED,
		REDACTION_PROJECT_EXPORT_DELETE,
		REDACTION_PROJECT_EXPORT_DELETE_FAILED,
		CRYPTSHARE_EXPORT_COMPLETED,
		CRYPTSHARE_EXPORT_FAILED,
		CRYPTSHARE_SENT_EMAIL,
		CRYPTSHARE_SEND_EMAIL_FAILED,
		EVIDENCE_COM_EVIDENCE_UPLOADED,
		EVIDENCE_COM_EVIDENCE_FAILED,
		EXPORT_AUTO_RETRY,
		EXPORT_AUTO_RETRY_LIMIT_REACHED,
		WATERMARK_SETTINGS_UPDATED,
		RECORDER_ALARMS_MUTED(true),
		RECORDER_ALARMS_UNMUTED(true),
		REDACTION_PLAYBACK_WATERMARK_SUPPRESSED,
		DEVICE_RESTART,
		DEVICE_MAINTENANCE,
		ASSET_TIMESTAMP_CREATE,
		DOWNLOAD_FILE_TRUSTED_TIMESTAMP_CREATED,
		AI_REDACTION_SETTINGS_UPDATED,
		VMA_CERT_CREATED_MANUAL,
		VMA_CERT_CREATED_AUTO,
		VMA_CERT_IMPORTED,
		INCIDENT_ACCESS_REASON,
		GOLIVE_AUDIO_STARTED,
		GOLIVE_AUDIO_ENDED,
		GOLIVE_AUDIO_FAILED,
		AUDIT_LOCALE_ADDED,
		AUDIT_LOCALE_DELETED,
		AUDIT_LOCALE_UPDATED,
		AUDIT_LOCALE_ENABLED,
		FOOTAGE_TRUSTED_TIMESTAMP_VERIFIED,
		FOOTAGE_TRUSTED_TIMESTAMP_FAILED,
		DEVICE_MAINTENANCE_REQUIRED,
		TRUSTED_TIMESTAMP_CERT_DOWNLOADED,
		TRUSTED_TIMESTAMP_CERT_IMPORTED,
		TRUSTED_TIMESTAMP_CERT_DELETED,
		THUMBNAIL_WATERMARK_SETTINGS_UPDATED,
		DEVICE_ESCALATION_STARTED,
		DEVICE_ESCALATION_STOPPED,
		AUTO_PROVISIONING_SETTINGS_UPDATED,
		AUROR_EXPORT_COMPLETED,
		MEDIA_SAVED_SEARCH_ADD,
		MEDIA_SAVED_SEARCH_DELETE,
		MEDIA_SAVED_SEARCH_EDIT,
		VMA_CLIENT_CERTIFICATE_CREATED,
		AUDIT_LOCALE_YAML_DOWNLOADED,
		SERVER_TRUST_ANCHOR_IMPORT,
		SERVER_TRUST_ANCHOR_DELETE,
		SERVER_TRUST_ANCHOR_DOWNLOAD,
		VMA_SECURITY_UPDATED,
		CLIENT_TRUST_ANCHOR_IMPORT,
		CLIENT_TRUST_ANCHOR_DELETE,
		CLIENT_TRUST_ANCHOR_DOWNLOAD,
		VEHICLE_CONFIG_QR_CODE_GENERATED,
		JUSTIZBOX_EXPORT_COMPLETED,
		JUSTIZBOX_SENT_EMAIL,
		JUSTIZBOX_SEND_EMAIL_FAILED,
		VMA_CLIENT_CERTIFICATE_DELETED,
		RFID_SETTINGS_UPDATED,
		ROUTINE_RECORDING_STARTED(true),
		ROUTINE_RECORDING_PAUSED(true),
		ROUTINE_RECORDING_RESUMED(true),
		VMA_SIGNING_CERTIFICATE_CREATED,
		DOWNLOAD_FILE_OFFLOAD_DEFAULTS_ADDED,
		MSI_PORTAL_SETTINGS_UPDATED,
		DOCK_TEST_ADDRESS,
		PENDO_SETTINGS_UPDATED,
		PSS_USER_ANALYTICS_TRACKING_ID_SEARCH,
		DOWNLOAD_FILE_DOWNLOADED_FORCED,
		FILE_CONTAINER_CREATED,
		FILE_CONTAINER_UPDATED,
		FILE_CONTAINER_DELETED,
		WIFI_DOCK_UPDATED,
		DEFAULT_WIFI_DOCK_UPDATED,
		WIFI_DOCK_CREATED,
		ASSISTED_TRANSCRIPTION_SETTINGS_UPDATED,
		AUDIO_ONLY_RECORDING_STARTED(true),
		AUDIO_ONLY_RECORDING_STOPPED(true),
		EXTERNAL_NOTIFICATIONS_UPDATED,
		TRANSCRIPTION_JOB_CREATED,
		TRANSCRIPTION_JOB_STATUS_UPDATED,
		TRANSCRIPTION_JOB_DELETED,
		TRANSCRIPTION_JOB_COMPLETED,
		IMAGE_ANALYSIS_FILE_ADDED,
		IMAGE_ANALYSIS_SUBMITTED,
		IMAGE_ANALYSIS_FAILED,
		IMAGE_ANALYSIS_COMPLETED,
		IMAGE_ANALYSIS_SETTINGS_UPDATED,
		TRANSCRIPTION_VERIFIED,
		TRANSCRIPTION_EDITED,
		TRANSCRIPTION_RESET_TO_ORIGINAL,
		TRANSCRIPTION_MANUAL_OVERWRITE,
		TRANSCRIPTION_EDIT_LOCK_ACQUIRED,
		TRANSCRIPTION_VERIFY_LOCK_ACQUIRED,
		TRANSCRIPTION_RESET_LOCK_ACQUIRED,
		TRANSCRIPTION_OVERWRITE_LOCK_ACQUIRED,
		TRANSCRIPTION_LOCK_CANCELLED,
		TRANSCRIPTION_LOCK_EXPIRED,
		TRANSCRIPTION_CREATED,
		DEVICE_SAVED_SEARCH_ADD,
		DEVICE_SAVED_SEARCH_DELETE,
		DEVICE_SAVED_SEARCH_EDIT,
		DOCKCONTROLLER_SAVED_SEARCH_ADD,
		DOCKCONTROLLER_SAVED_SEARCH_DELETE,
		DOCKCONTROLLER_SAVED_SEARCH_EDIT,
		DEVICE_DISCREET_ESCALATION_STARTED,
		DEVICE_DISCREET_ESCALATION_STOPPED,
		DEVICE_PUSH_NOTIFICATION_REQUESTED,
		DEVICE_PUSH_NOTIFICATION_PUSHED,
		DEVICE_PUSH_NOTIFICATION_SKIPPED_INELIGIBLE,
		DEVICE_PUSH_NOTIFICATION_SKIPPED_OFFLINE,
		DEVICE_UNDOCK_ANONYMOUS,
		EXPORT_WATERMARK_APPLIED,
		RECORDING_REVIEW_CYCLE_CONFIG_UPDATED,
		BEACON_GROUPS_IMPORT,
		BEACON_GROUPS_EXPORT,
		BEACON_GROUP_DELETED,
		RECORDER_AUDIO_MUTE,
		RECORDER_AUDIO_UNMUTE,
		RECORDING_REVIEW_CYCLE_START,
		RECORDING_REVIEW_CYCLE_END,
		RECORDING_REVIEW_ALLOCATION_LESS_THAN_GOAL,
		RECORDING_REVIEW_SUBMIT,
		SMARTDOCK_CONNECT,
		SMARTDOCK_DISCONNECT,
		REPORT_CANCELLED,
		RECORDING_REVIEW_GROUP_IMPORT,
		/**
		 * Appending new constants after this one keeps the ordinals of stored rows unchanged.
		 */
		OIDC_CONFIGURATION_UPDATED;

		/**
		 * Used by the constants declared with an argument. All of them pass true.
		 */
		EventType(boolean isCreatedOnRecorder) {
			this.isCreatedOnRecorder = isCreatedOnRecorder;
		}

		/**
		 * Used by every constant declared without an argument, so they are not flagged as
		 * recorder-created.
		 */
		EventType() {
			this.isCreatedOnRecorder = false;
		}

		public boolean isCreatedOnRecorder() {
			return isCreatedOnRecorder;
		}

		/**
		 * True only for recorder-created events, with RECORDER_IN_FIELD excluded.
		 */
		public boolean isUserActingAsOperator() {
			return isCreatedOnRecorder && this != RECORDER_IN_FIELD;
		}

		/**
		 * True for every type except the two anonymous export events, so getDetailsReport labels
		 * an affected person Operator for nearly all events.
		 */
		public boolean isAffectedUserActingAsOperator() {
			return this != EXPORT_ANON_SHARE && this != EXPORT_ANON_ACCESS;
		}

		/**
		 * Assigned once by whichever constructor the constant uses, and never changed afterwards.
		 */
		private boolean isCreatedOnRecorder;
	}
}
