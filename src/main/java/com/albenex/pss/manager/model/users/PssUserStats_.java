/*
 * Static JPA metamodel for PssUserStats: typed attribute handles that the provider fills at
 * startup, plus String constants holding the same property names for string-based paths. The
 * handles are null until the persistence unit is built, while the constants can be used at any
 * time.
 */
package com.albenex.pss.manager.model.users;

import com.albenex.pss.database.hibernate.SerializableHibernateEntityBase_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(PssUserStats.class)
public abstract class PssUserStats_ extends SerializableHibernateEntityBase_ {

	public static volatile EntityType<PssUserStats> class_;

	/**
	 * The entity field is an int, but metamodel attributes use the wrapper type, so criteria
	 * expressions on it are Expression<Integer>. The same holds for sequentialFailedTfa.
	 */
	public static volatile SingularAttribute<PssUserStats, Integer> sequentialFailedLogin;

	public static volatile SingularAttribute<PssUserStats, Date> lastLoginDate;
	public static volatile SingularAttribute<PssUserStats, Date> previousLoginDate;
	public static volatile SingularAttribute<PssUserStats, Date> lockedUntilDate;
	public static volatile SingularAttribute<PssUserStats, Date> lastVideoShareAckTime;
	public static volatile SingularAttribute<PssUserStats, Date> lastIncidentShareAckTime;

	public static volatile SingularAttribute<PssUserStats, Date> lastVideoOwnerChangeTime;
	public static volatile SingularAttribute<PssUserStats, Date> lastIncidentOwnerChangeTime;

	/**
	 * id and version are declared here with Long types matching getId and getVersion, so criteria
	 * code can use PssUserStats_.id directly. Since the stats id equals its user's id, it can be
	 * compared against the user key.
	 */
	public static volatile SingularAttribute<PssUserStats, Long> id;
	public static volatile SingularAttribute<PssUserStats, Date> lastVideoDownloadedAckTime;
	public static volatile SingularAttribute<PssUserStats, Date> lastImportAckTime;
	public static volatile SingularAttribute<PssUserStats, Date> lastExportAckTime;
	public static volatile SingularAttribute<PssUserStats, Date> lastExportErrorAckTime;

	public static volatile SingularAttribute<PssUserStats, PssUserOrGroup> user;
	public static volatile SingularAttribute<PssUserStats, Long> version;
	/**
	 * lastUsedTfaTimeStep is a nullable Long, so queries should expect null where no time step has
	 * been recorded.
	 */
	public static volatile SingularAttribute<PssUserStats, Long> lastUsedTfaTimeStep;
	public static volatile SingularAttribute<PssUserStats, Date> tfaThrottledUntilDate;

	public static volatile SingularAttribute<PssUserStats, Integer> sequentialFailedTfa;

	/**
	 * Each name constant must match its property name exactly. A mismatch shows up only when a
	 * string-based path is resolved at run time.
	 */
	public static final String LAST_VIDEO_SHARE_ACK_TIME = "lastVideoShareAckTime";
	public static final String LAST_INCIDENT_SHARE_ACK_TIME = "lastIncidentShareAckTime";
	public static final String LAST_IMPORT_ACK_TIME = "lastImportAckTime";
	public static final String USER = "user";

	public static final String SEQUENTIAL_FAILED_LOGIN = "sequentialFailedLogin";
	public static final String LAST_LOGIN_DATE = "lastLoginDate";
	public static final String PREVIOUS_LOGIN_DATE = "previousLoginDate";
	public static final String LOCKED_UNTIL_DATE = "lockedUntilDate";
	public static final String VERSION = "version";
	public static final String ID = "id";
	public static final String LAST_VIDEO_OWNER_CHANGE_TIME = "lastVideoOwnerChangeTime";
	public static final String LAST_INCIDENT_OWNER_CHANGE_TIME = "lastIncidentOwnerChangeTime";
	public static final String LAST_VIDEO_DOWNLOADED_ACK_TIME = "lastVideoDownloadedAckTime";
	public static final String LAST_EXPORT_ACK_TIME = "lastExportAckTime";
	public static final String SEQUENTIAL_FAILED_TFA = "sequentialFailedTfa";
	public static final String TFA_THROTTLED_UNTIL_DATE = "tfaThrottledUntilDate";
	public static final String LAST_USED_TFA_TIME_STEP = "lastUsedTfaTimeStep";

}
