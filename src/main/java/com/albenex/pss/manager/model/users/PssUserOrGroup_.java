/*
 * Lists the persistent attributes of PssUserOrGroup as static typed handles and string constants,
 * so that criteria queries can name them without hand-typed strings. The JPA provider fills the
 * volatile fields when the persistence unit starts. Before that they are null, so code must not
 * read them from static initialisers that may run earlier. The String constants are compile-time
 * values usable at any time, for example in annotations or string-based paths. Attributes declared
 * on the superclass are reached through SerializableReplicatableHibernateEntity_, which this class
 * extends.
 */
package com.albenex.pss.manager.model.users;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

/**
 * The annotation ties this class to PssUserOrGroup. The provider matches each static field by name
 * and type against the entity's mapped attributes, so renaming an entity property needs the same
 * rename here and in the matching constant.
 */
@StaticMetamodel(PssUserOrGroup.class)
@SuppressWarnings("rawtypes")
public abstract class PssUserOrGroup_ extends SerializableReplicatableHibernateEntity_ {

	/**
	 * Handle for the whole entity, set by the provider at startup like the other volatile fields.
	 * The fields are volatile so that a value written during bootstrap is seen by threads that
	 * read it later.
	 */
	public static volatile EntityType<PssUserOrGroup> class_;

	public static volatile SingularAttribute<PssUserOrGroup, Date> creationDate;

	public static volatile SingularAttribute<PssUserOrGroup, String> email;
	public static volatile SingularAttribute<PssUserOrGroup, String> displayName;
	public static volatile SingularAttribute<PssUserOrGroup, String> usernameLower;

	/**
	 * These collections all link one PssUserOrGroup to others of the same type. Joins on them
	 * therefore produce PssUserOrGroup paths that can be joined again, for example to walk from a
	 * user to the users it auto-shares with.
	 */
	public static volatile SetAttribute<PssUserOrGroup, PssUserOrGroup> autoShareWithUsers;
	public static volatile SetAttribute<PssUserOrGroup, PssUserOrGroup> usersWhoAutoShareWithMe;
	public static volatile SetAttribute<PssUserOrGroup, PssUserOrGroup> supervisedUsers;
	public static volatile SetAttribute<PssUserOrGroup, PssUserOrGroup> createVideoSharesFor;
	public static volatile SetAttribute<PssUserOrGroup, PssUserOrGroup> createIncidentSharesFor;

	public static volatile SetAttribute<PssUserOrGroup, PssRole> roles;
	public static volatile SetAttribute<PssUserOrGroup, String> rfidIds;
	public static volatile SetAttribute<PssUserOrGroup, PssUserOrGroup> userGroups;
	public static volatile SetAttribute<PssUserOrGroup, DashboardMessage> hiddenDashboardMessages;
	/**
	 * This is the only ListAttribute here. A criteria join on it is a ListJoin, which, unlike the
	 * SetAttribute joins above, exposes an index expression.
	 */
	public static volatile ListAttribute<PssUserOrGroup, WifiNetworkWithStaticIp> wifiNetworks;

	public static volatile SingularAttribute<PssUserOrGroup, String> passwordHash;
	public static volatile SingularAttribute<PssUserOrGroup, String> externalAppPassword;
	public static volatile SingularAttribute<PssUserOrGroup, String> externalAppUsername;
	public static volatile SingularAttribute<PssUserOrGroup, String> authenticationId;
	public static volatile SingularAttribute<PssUserOrGroup, String> username;
	public static volatile SingularAttribute<PssUserOrGroup, String> mobile;
	public static volatile SingularAttribute<PssUserOrGroup, Boolean> temporaryPassword;
	public static volatile SingularAttribute<PssUserOrGroup, Boolean> mobileNotification;
	/**
	 * The enum types are nested in PssUserOrGroup, so comparisons on state and type take
	 * PssUserOrGroup.PssUserState and PssUserOrGroup.PssUserType values.
	 */
	public static volatile SingularAttribute<PssUserOrGroup, PssUserOrGroup.PssUserState> state;
	public static volatile SingularAttribute<PssUserOrGroup, PssUserOrGroup.PssUserType> type;

	public static volatile SingularAttribute<PssUserOrGroup, UUID> uuid;
	public static volatile SingularAttribute<PssUserOrGroup, UUID> oidcUuid;
	public static volatile SingularAttribute<PssUserOrGroup, UUID> analyticsTrackingId;
	public static volatile SingularAttribute<PssUserOrGroup, AnalyticsEnrolmentState> analyticsEnrolmentState;
	public static volatile SingularAttribute<PssUserOrGroup, Byte> originFlags;
	public static volatile SingularAttribute<PssUserOrGroup, String> userProperty;
	public static volatile SingularAttribute<PssUserOrGroup, String> twoFactorAuthenticationKey;
	/**
	 * An array attribute is typed as a single value, so a query treats the whole String array as
	 * one value rather than joining over its elements.
	 */
	public static volatile SingularAttribute<PssUserOrGroup, String[]> passwordHistory;
	public static volatile SingularAttribute<PssUserOrGroup, Date> lastPasswordChangeDate;


	public static volatile SingularAttribute<PssUserOrGroup, PssUserStats> stats;
	public static volatile SingularAttribute<PssUserOrGroup, Date> lastStateChangeDate;
	public static volatile SingularAttribute<PssUserOrGroup, Boolean> emailNotification;
	/**
	 * Each constant holds the attribute name as a plain String for string-based lookups such as
	 * root.get(EMAIL). The value must match the entity property name exactly, or the lookup fails
	 * at run time rather than at compile time.
	 */
	public static final String EMAIL = "email";
	public static final String DISPLAY_NAME = "displayName";
	public static final String USERNAME_LOWER = "usernameLower";
	public static final String MOBILE = "mobile";
	public static final String AUTHENTICATION_ID = "authenticationId";
	public static final String TYPE = "type";
	public static final String AUTO_SHARE_WITH_USERS = "autoShareWithUsers";
	public static final String ROLES = "roles";
	public static final String RFID_IDS = "rfidIds";
	public static final String USER_GROUPS = "userGroups";
	public static final String EXTERNAL_APP_PASSWORD = "externalAppPassword";
	public static final String EXTERNAL_APP_USERNAME = "externalAppUsername";
	public static final String USER_PROPERTY = "userProperty";
	public static final String TEMPORARY_PASSWORD = "temporaryPassword";
	public static final String TWO_FACTOR_AUTHENTICATION_KEY = "twoFactorAuthenticationKey";

	public static final String UUID = "uuid";
	public static final String OIDC_UUID = "oidcUuid";
	public static final String ANALYTICS_TRACKING_ID = "analyticsTrackingId";
	public static final String ANALYTICS_ENROLMENT_STATE = "analyticsEnrolmentState";
	public static final String ORIGIN_FLAGS = "originFlags";

	public static final String SILO = "silo";
	public static final String USERNAME = "username";
	public static final String MOBILE_NOTIFICATION = "mobileNotification";
	public static final String EMAIL_NOTIFICATION = "emailNotification";
	public static final String STATE = "state";
	public static final String STATS = "stats";
	public static final String CREATE_VIDEO_SHARES_FOR = "createVideoSharesFor";
	public static final String CREATE_INCIDENT_SHARES_FOR = "createIncidentSharesFor";
	public static final String USERS_WHO_AUTO_SHARE_WITH_ME = "usersWhoAutoShareWithMe";
	public static final String CREATION_DATE = "creationDate";
	public static final String LAST_STATE_CHANGE_DATE = "lastStateChangeDate";
	public static final String SUPERVISED_USERS = "supervisedUsers";
	public static final String PASSWORD_HASH = "passwordHash";
	public static final String PASSWORD_HISTORY = "passwordHistory";
	public static final String WIFI_NETWORKS = "wifiNetworks";
	public static final String LAST_PASSWORD_CHANGE_DATE = "lastPasswordChangeDate";
	public static final String HIDDEN_DASHBOARD_MESSAGES = "hiddenDashboardMessages";

}
