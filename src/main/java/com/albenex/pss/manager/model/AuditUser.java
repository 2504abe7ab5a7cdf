/*
 * A persisted identity that audit entries refer to, standing in for the many kinds of actor: PSS
 * user or group, OS domain user, email, API key, RTSP, public or system. Only type, user name,
 * domain and domain user name are mapped. The live user, API key, password flag and audit status
 * are @Transient and live only in memory. The three static constants are created bare and only get
 * their stored ids through setupBuiltInUsers. getFullUsername picks a printX method by userType,
 * and each printX returns null unless the type matches.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

// Equivalent of an PssUser/PssUserGroup (or other transient/non-transient user-like object)
// for the purpose of audit entries.
//
@Entity
@Table(indexes = { @Index(name = "audit_user_idx", columnList = "userType,userName,domain,domainUserName") })
public class AuditUser extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	// Shown by the printX methods when the relevant name is empty.
	private static final String UNKNOWN_STRING = "(Unknown)";
	private static final String DOMAIN_USER_PREFIX = "OS User: ";
	// Empty, so PSS users and groups are printed without any prefix.
	private static final String PSS_USER_PREFIX = "";
	private static final String PSS_GROUP_PREFIX = "";
	private static final String EMAIL_PREFIX = "Email: ";
	private static final String API_KEY_PREFIX = "Client: ";
	private static final String RTSP_PREFIX = "Rtsp: ";

	public enum UserType { SYSTEM, DOMAIN_USER, WEB_USER_RETIRED, OPERATOR_RETIRED, PSS_USER, PSS_USER_WITH_DOMAIN_AUTH, EMAIL, API_KEY, RTSP, PUBLIC, PSS_GROUP, IMPERSONATED_USER; }
	// Built with the protected constructor and given only a type by the static block. Until
	// setupBuiltInUsers runs, they carry no id.
	public static final AuditUser SYSTEM_USER = new AuditUser();
	public static final AuditUser SYSTEM_USER_NO_AUDIT = new AuditUser();
	public static final AuditUser PUBLIC_ACCESS_USER = new AuditUser();
	public static final String ANON_RTSP_USER_NAME = "anonymous";

	static {
		// SYSTEM_USER_NO_AUDIT shares the SYSTEM type. It only differs from SYSTEM_USER once
		// setupBuiltInUsers changes its audit status.
		SYSTEM_USER.userType = UserType.SYSTEM;
		SYSTEM_USER_NO_AUDIT.userType = UserType.SYSTEM;
		PUBLIC_ACCESS_USER.userType = UserType.PUBLIC;
	}

	private UserType userType;
	private String userName;
	private String domain;
	private String domainUserName;

	private PssUserOrGroup pssUser;
	private ApiKey apiKey;

	// Every instance starts with full auditing unless the constructor or setAuditStatus says
	// otherwise.
	private AuditStatus auditStatus = AuditStatus.FULL_AUDIT;
	private boolean loggedOnWithPassword;

	// Used for the built-in constants and for the persistence provider's no-argument creation.
	protected AuditUser() {}

	public AuditUser(UserType userType, String userName, String domain, String domainUserName, AuditStatus auditStatus) {
		this.userType = userType;
		this.userName = userName;
		this.domain = domain;
		this.domainUserName = domainUserName;
		this.auditStatus = auditStatus;
	}

	@NotNull
	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	@Column
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(length = 128)
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Column(length = 128)
	public String getDomainUserName() {
		return domainUserName;
	}

	public void setDomainUserName(String domainUserName) {
		this.domainUserName = domainUserName;
	}

	@Transient
	public PssUserOrGroup getPssUser() {
		return pssUser;
	}

	@Transient
	public void setPssUser(PssUserOrGroup pssUser) {
		this.pssUser = pssUser;
	}

	@Transient
	public boolean getLoggedOnWithPassword() {
		return loggedOnWithPassword;
	}

	@Transient
	public void setLoggedOnWithPassword(boolean loggedOnWithPassword) {
		this.loggedOnWithPassword = loggedOnWithPassword;
	}

	@Transient
	public ApiKey getApiKey() {
		return apiKey;
	}

	@Transient
	public void setApiKey(ApiKey apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public String toString() {
		String s;
		if (userType == null) {
			// No type set - fall back to the plain user name
			s = StringUtil.trimToEmpty(userName);
		} else {
			switch (userType) {
				case DOMAIN_USER:
					s = domain + "\\" + domainUserName;
					break;
	
				case PSS_USER_WITH_DOMAIN_AUTH:
					s = domain + "\\" + domainUserName + " [" + userName + "]";
					break;
	
				case API_KEY:
					// For API keys, domainUserName is shown in brackets after the key's user name.
					s = userName + " [" + domainUserName + "]";
					break;
	
				default:
					s = userName;
					break;
			}
		}
		return s;
	}

	@Transient
	public String getFullUsername(boolean withPrefix) {
		String prefix = (withPrefix ? getPrefix() : "");
		String s;
		// userType must be set: switching on a null enum throws NullPointerException.
		switch (userType) {
		case SYSTEM:
			s = prefix + "System";
			break;

		case DOMAIN_USER:
			s = prefix + printDomainUser();
			break;

		case PSS_USER:
		case IMPERSONATED_USER:
			s = prefix + printPssUser();
			break;

		case PSS_USER_WITH_DOMAIN_AUTH:
			s = prefix + printDomainUser() + " [" + printPssUser() + "]";
			break;

		case EMAIL:
			s = prefix + printEmail();
			break;

		case API_KEY:
			s = prefix + printApiKey();
			break;

		case RTSP:
			s = prefix + printRtsp();
			break;

		case PUBLIC:
			s = prefix + "Public";
			break;

		case PSS_GROUP:
			s = prefix + printPssGroup();
			break;

		default:
			// Reached by WEB_USER_RETIRED and OPERATOR_RETIRED, so such users cannot be printed
			// this way.
			throw new UnsupportedOperationException("Unsupported UserType " + userType);
		}
		return s;
	}

	@Transient
	public String getDomainUser() {
		// With no domain, only the bare domain user name is returned, which may itself be null. No
		// "(Unknown)" substitution happens here.
		if (StringUtil.isEmpty(domain)) {
			return domainUserName;
		} else {
			return domain + "\\" + domainUserName;
		}
	}

	@Transient
	public String printDomainUser() {
		// Returns null for any type other than DOMAIN_USER and PSS_USER_WITH_DOMAIN_AUTH. A domain
		// with an empty user name prints as "DOM\(Unknown)".
		if (userType != AuditUser.UserType.DOMAIN_USER && userType != AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH) {
			return null;
		}
		String s;
		if (StringUtil.isEmpty(domain)) {
			s = StringUtil.defaultIfEmpty(domainUserName, UNKNOWN_STRING);
		} else {
			s = domain + "\\" + StringUtil.defaultIfEmpty(domainUserName, UNKNOWN_STRING);
		}
		return s;
	}

	@Transient
	public String printPssUser() {
		if (userType != AuditUser.UserType.PSS_USER && userType != AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH
				&& userType != AuditUser.UserType.IMPERSONATED_USER) {
			return null;
		}
		return StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);
	}

	@Transient
	public String printPssGroup() {
		if(userType != AuditUser.UserType.PSS_GROUP) {
			return null;
		}
		return StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);		
	}
	
	@Transient
	public String printEmail() {
		if(userType != AuditUser.UserType.EMAIL) {
			return null;
		}
		return StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);
	}

	@Transient
	public String printApiKey() {
		if (userType == AuditUser.UserType.API_KEY) {
			return StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);
		} else if (userType == AuditUser.UserType.IMPERSONATED_USER) {
			// For impersonated users, the domain field holds the name printed here, not userName.
			return StringUtil.defaultIfEmpty(domain, UNKNOWN_STRING);
		}
		return null;
	}

	@Transient
	public String printRtsp() {
		if (userType == AuditUser.UserType.RTSP) {
			return StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);
		}
		return null;
	}

	@Transient
	private String getPrefix() {
		String s;
		// Must list the same types as getFullUsername. A type missing from either switch throws
		// UnsupportedOperationException.
		switch (userType) {
		case SYSTEM:
		case PUBLIC:
		case IMPERSONATED_USER:
			s = "";
			break;

		case DOMAIN_USER:
		case PSS_USER_WITH_DOMAIN_AUTH:
			s = DOMAIN_USER_PREFIX;
			break;

		case PSS_USER:
			s = PSS_USER_PREFIX;
			break;

		case EMAIL:
			s = EMAIL_PREFIX;
			break;

		case API_KEY:
			s = API_KEY_PREFIX;
			break;

		case RTSP:
			s = RTSP_PREFIX;
			break;

		case PSS_GROUP:
			s = PSS_GROUP_PREFIX;
			break;
			
		default:
			throw new UnsupportedOperationException("Unsupported UserType " + userType);
		}
		return s;
	}

	@Transient
	public boolean isSystem() {
		return userType == UserType.SYSTEM;
	}
	
	@Transient
	public boolean isGroup() {
		return userType == UserType.PSS_GROUP;
	}

	// Copies id, type and version of the persisted built-in users into the constants
	@Transient
	public static void setupBuiltInUsers(AuditUser systemUser, AuditUser publicUser) {
		// The ids, types and versions come from the stored built-in users. This lets the in-memory
		// constants be matched with the persisted rows.
		SYSTEM_USER.copyIdFrom(systemUser);
		SYSTEM_USER.setUserType(systemUser.getUserType());
		SYSTEM_USER.setVersion(systemUser.getVersion());

		SYSTEM_USER_NO_AUDIT.copyIdFrom(systemUser);
		SYSTEM_USER_NO_AUDIT.setUserType(systemUser.getUserType());
		SYSTEM_USER_NO_AUDIT.setVersion(systemUser.getVersion());
		// Set only here, so NO_AUDIT sessions behave like full auditing until this method has run.
		SYSTEM_USER_NO_AUDIT.auditStatus = AuditStatus.NO_AUDIT_UPDATE;

		PUBLIC_ACCESS_USER.copyIdFrom(publicUser);
		PUBLIC_ACCESS_USER.setUserType(publicUser.getUserType());
		PUBLIC_ACCESS_USER.setVersion(publicUser.getVersion());
	}

	@Transient
	public AuditStatus getAuditStatus() {
		return auditStatus;
	}

	@Transient
	public void setAuditStatus(AuditStatus auditStatus) {
		this.auditStatus = auditStatus;
	}

}
