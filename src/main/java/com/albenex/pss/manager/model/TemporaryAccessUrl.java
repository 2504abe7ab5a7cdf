package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Enumerated;
import jakarta.persistence.EnumType;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.sql.Types;
import java.util.Date;
import java.util.Objects;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A link that gives access without a login, reached at /access/&lt;url path&gt;.
 *
 * <p>The url path is a random token and is the secret of the link. What the link opens depends on
 * its type: an export download, an incident, a custom page of an incident, a password reset or
 * account creation form, a login by email, or the live view of a device. Links to live views are
 * never stored; they are kept in memory by {@link EphemeralAccessUrlStore}, which is why the
 * device and the recipient audit user are not persisted.
 */
@Entity
@Table(name = "temporary_access_url")
public class TemporaryAccessUrl extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	/** Length of the url path token made by {@link #createPath()}; the servlet refuses longer ones. */
	public static final int DEFAULT_PATH_LENGTH = 32;

	/** Flag bit: the user logged in with a password before the login link was sent. */
	public static final long FLAG_LOGGED_IN_WITH_PASSWORD = 0x1;
	/** Flag bit: the user passed two factor authentication before the login link was sent. */
	public static final long FLAG_LOGGED_IN_WITH_TFA = 0x2;
	/** Flag bit: the incident page shows every field, not only the public ones. */
	public static final long FLAG_SHOW_ALL_FIELDS = 0x4;
	/** Flag bit: the recipient was invited, so any self service profile may match the address. */
	public static final long FLAG_INVITED = 0x8;

	/**
	 * What a link opens. Stored by ordinal; links made before the type existed were download
	 * links, so DOWNLOAD must stay first.
	 */
	public enum AccessUrlType {
		/** Downloads the files of an export job. */
		DOWNLOAD,
		/** Opens an incident. */
		INCIDENT,
		/** Opens an incident with a title and text chosen by the sender. */
		CUSTOM,
		/** Opens the form that sets a new password for the user of the link. */
		PASSWORD_RESET,
		/** Opens the form that creates an account for the recipient email. */
		CREATE_USER,
		/** Shows the live video of a device. Kept in memory only. */
		LIVE_VIEW,
		/** Shows the live location of a device. Kept in memory only. */
		LOCATION_LIVE_VIEW,
		/** Logs the user in; the title holds the login code and the text the requested URL. */
		LOGIN_BY_EMAIL
	}

	private AccessUrlType type = AccessUrlType.DOWNLOAD;
	private String urlPath;
	private Date expiryDate;
	private String recipientEmail;
	private String title;
	private String text;
	private String passwordHash;
	private long flags;
	private PssUserOrGroup user;
	private Incident incident;
	private ExportJob exportJob;

	private transient Device liveViewDevice;
	private transient AuditUser recipientUser;

	public TemporaryAccessUrl() {
	}

	/** Makes a link that is only kept in memory, such as a live view link. */
	public static TemporaryAccessUrl createEphemeral(AccessUrlType type, Device liveViewDevice, AuditUser recipientUser,
			Date expiryDate) {
		TemporaryAccessUrl url = new TemporaryAccessUrl();
		url.type = type;
		url.liveViewDevice = liveViewDevice;
		url.recipientUser = recipientUser;
		url.expiryDate = expiryDate;
		url.title = "";
		url.createPath();
		return url;
	}

	/** Gives the link a new random url path of the default length. */
	public void createPath() {
		createPath(DEFAULT_PATH_LENGTH);
	}

	/** Gives the link a new random url path of letters and digits of the given length. */
	public void createPath(int length) {
		this.urlPath = StringUtil.generateSecureRandom(length);
	}

	@Enumerated(EnumType.ORDINAL)
	public AccessUrlType getType() {
		return type;
	}

	public void setType(AccessUrlType type) {
		this.type = type;
	}

	@Column(unique = true)
	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	/** True once the expiry date has passed; a link without an expiry date never expires. */
	@Transient
	public boolean isExpired() {
		return expiryDate != null && expiryDate.before(DateUtil.getNow());
	}

	public String getRecipientEmail() {
		return recipientEmail;
	}

	public void setRecipientEmail(String recipientEmail) {
		this.recipientEmail = recipientEmail;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The hash of the password that protects the link, or null for none. */
	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	@Transient
	public boolean isPasswordProtected() {
		return passwordHash != null;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	private boolean hasFlag(long flag) {
		return (flags & flag) != 0;
	}

	private void setFlag(long flag, boolean value) {
		flags = value ? (flags | flag) : (flags & ~flag);
	}

	@Transient
	public boolean isLoggedInWithPassword() {
		return hasFlag(FLAG_LOGGED_IN_WITH_PASSWORD);
	}

	public void setLoggedInWithPassword(boolean value) {
		setFlag(FLAG_LOGGED_IN_WITH_PASSWORD, value);
	}

	@Transient
	public boolean isLoggedInWithTfa() {
		return hasFlag(FLAG_LOGGED_IN_WITH_TFA);
	}

	public void setLoggedInWithTfa(boolean value) {
		setFlag(FLAG_LOGGED_IN_WITH_TFA, value);
	}

	@Transient
	public boolean getShowAllFields() {
		return hasFlag(FLAG_SHOW_ALL_FIELDS);
	}

	public void setShowAllFields(boolean value) {
		setFlag(FLAG_SHOW_ALL_FIELDS, value);
	}

	@Transient
	public boolean getInvited() {
		return hasFlag(FLAG_INVITED);
	}

	public void setInvited(boolean value) {
		setFlag(FLAG_INVITED, value);
	}

	/** The user whose password is reset, or who logs in, through the link. */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id")
	public PssUserOrGroup getUser() {
		return user;
	}

	public void setUser(PssUserOrGroup user) {
		this.user = user;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "incident_id")
	public Incident getIncident() {
		return incident;
	}

	public void setIncident(Incident incident) {
		this.incident = incident;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "export_job_id")
	public ExportJob getExportJob() {
		return exportJob;
	}

	public void setExportJob(ExportJob exportJob) {
		this.exportJob = exportJob;
	}

	/** The device of a live view link; only set on links kept in memory. */
	@Transient
	public Device getLiveViewDevice() {
		return liveViewDevice;
	}

	public void setLiveViewDevice(Device liveViewDevice) {
		this.liveViewDevice = liveViewDevice;
	}

	/** The audit user that uses the link, when known in advance; not stored. */
	@Transient
	public AuditUser getRecipientUser() {
		return recipientUser;
	}

	public void setRecipientUser(AuditUser recipientUser) {
		this.recipientUser = recipientUser;
	}

	@Transient
	public boolean isCustom() {
		return type == AccessUrlType.CUSTOM;
	}

	@Transient
	public boolean isExportDownload() {
		return type == AccessUrlType.DOWNLOAD;
	}

	@Transient
	public boolean isIncidentAccess() {
		return type == AccessUrlType.INCIDENT;
	}

	/**
	 * Applies the values edited by a user and returns what changed. The password hash is never
	 * written to the changes; only whether the link is protected is.
	 */
	public Changes setNewValues(AccessUrlType newType, String newTitle, Date newExpiryDate, String newRecipientEmail,
			String newText, String newPasswordHash) {
		Changes changes = new Changes();
		if (newType != type) {
			changes.add("type", type, newType);
			type = newType;
		}
		if (!Objects.equals(newTitle, title)) {
			changes.add("title", title, newTitle);
			title = newTitle;
		}
		if (DateUtil.compare(newExpiryDate, expiryDate) != 0) {
			changes.add("expiryDate", expiryDate, newExpiryDate);
			expiryDate = newExpiryDate;
		}
		if (!Objects.equals(newRecipientEmail, recipientEmail)) {
			changes.add("recipientEmail", recipientEmail, newRecipientEmail);
			recipientEmail = newRecipientEmail;
		}
		if (!Objects.equals(newText, text)) {
			changes.add("text", text, newText);
			text = newText;
		}
		if (!Objects.equals(newPasswordHash, passwordHash)) {
			boolean wasProtected = isPasswordProtected();
			passwordHash = newPasswordHash;
			changes.add("passwordProtected", wasProtected, isPasswordProtected());
		}
		return changes;
	}

	@Override
	public String toString() {
		return "TemporaryAccessUrl[" + getId() + " " + type + " expires " + expiryDate + "]";
	}
}
