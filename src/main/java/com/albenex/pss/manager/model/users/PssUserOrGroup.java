/*
 * Persists one account row that may be either a login user or a group, keyed case-insensitively by
 * a lowercased username from which a name-based UUID is derived. The constructors and the user and
 * group factories fill defaults and seed the password through setPassword. After that, update
 * passes partial edits to updateUsername, setPassword, setRfidId, updateState and updateRoles,
 * skipping every null argument. Password hashes build up in a capped history, origin is kept as
 * bit flags in one byte, and RFID tags are stored as a set but exchanged with callers as a sorted
 * comma-joined string. getChanges compares this instance with an edited one and renders the
 * differences as JSON, while updateType strips credentials when an account becomes a group.
 */
package com.albenex.pss.manager.model.users;

import com.albenex.pss.database.hibernate.UuidUserType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.hibernate.StringArrayUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.JsonRedactionAction;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.util.JsonUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;
import com.google.gson.stream.JsonWriter;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * The unique constraint on usernameLower makes usernames unique regardless of case, so "Alice" and
 * "alice" cannot both be stored; uuid and oidcUuid are indexed for lookups by those identifiers.
 */
@Entity
@Table(name = "pss_user", uniqueConstraints = @UniqueConstraint(columnNames = {"usernameLower"}),
        indexes = {@Index(name = "pss_user_uuid_idx", columnList = "uuid"),
                @Index(name = "pss_user_oidc_uuid_idx", columnList = "oidcUuid")})
public class PssUserOrGroup extends SerializableReplicatableHibernateEntity
        implements Comparable<PssUserOrGroup> {

    // Bounds both the rfid_id column length and the truncation applied in splitRfidIds, so a tag
    // longer than this is cut to its first 400 characters before it reaches the column.
    public static final int MAX_RFID_LEN = 400;

    public static final int REPLICATION_NO_GROUPS_VERSION = 2;

    public static final int REPLICATION_COMPAT_VERSION = 3;

    private static final long serialVersionUID = 1L;

    // Cap applied by setPassword: once an eleventh hash is appended the oldest one is dropped, so
    // at most ten hashes are kept.
    public static final int PASSWORD_HISTORY_MAX_LENGTH = 10;

    public static final String DEFAULT_OPERATOR_NAME = "Default Operator";

    public static final String DEFAULT_VEHICLE_OPERATOR_NAME = "Vehicle Operator";

    public static final String UNASSIGNED_RECORDING_DEFAULT_OPERATOR_NAME = "";

    public enum PssUserType {
        USER,
        GROUP
    }

    public enum SortBy {
        USERNAME,
        FIRST_NAME,
        LAST_NAME,
        STATE
    }

    /**
     * Enum representing origin of the user.
     */
    public enum OriginFlag {
        /**
         * Each value is a separate bit that addOriginFlag ORs into the single byte originFlags.
         * All of them are below 128, so these flags alone never make the byte negative; for
         * example replicated plus auto_provisioned is stored as 17.
         */
        replicated(1),
        auto_provisioned(16),
        auto_resurrected_by_sso(32),
        auto_reenabled_by_sso(64);

        public final int value;

        OriginFlag(final int value) {
            this.value = value;
        }
    }

    // DELETED only changes the state value; updateState also resets a user's password history
    // whenever the account enters or leaves that state.
    public enum PssUserState {
        ENABLED, DISABLED, DELETED
    }

    private static final Log LOG = Log.makeLog();

    public static final int MIN_LEN_USERNAME = 1;

    public static final String USERNAME_UNKNOWN = "unknown";

    // Holds the reserved names already lowercased, so isReservedUsername matches any casing;
    // "Unknown" and "UNKNOWN" both hit.
    private static final Set<String> USERNAME_BLACKLIST = Set.of(getLowerUserName(USERNAME_UNKNOWN));
    //
    // Fields
    //

    private PssUserType type;

    @AuditIdentifier
    private String username;

    private String usernameLower; // lower case username for searching and case insensitive matching

    private UUID uuid; // id of the account, derived from the lower case username

    private String displayName;

    private PssUserState state = PssUserState.ENABLED;

    // Starts as an empty set, and setRfidIds turns null into a new empty set, so callers can
    // iterate it without a null check.
    private Set<String> rfidIds = new HashSet<>(2);

    // Left null by the no-arg constructor and the dummy factories; the public constructor gives an
    // empty set, and roles(), addRole, removeRole and updateRoles all need it non-null.
    private Set<PssRole> roles;

    private Date creationDate;

    private Date lastStateChangeDate;

    private String email;

    private String mobile;

    private String authenticationId;

    private String userProperty;

    @JsonRedact
    private String passwordHash;

    // Ordered oldest first: setPassword appends at the end and drops index 0 when the cap is
    // exceeded, and getRecentPasswordHashes reads from the tail.
    @JsonRedact
    private String[] passwordHistory;

    private Date lastPasswordChangeDate;

    private boolean temporaryPassword;

    // Bit set of OriginFlag values, changed through addOriginFlag and removeOriginFlag, tested
    // with hasOriginFlag, or replaced whole by setOriginFlags.
    private byte originFlags;

    @AuditField(limited = true)
    private Set<PssUserOrGroup> autoShareWithUsers = new HashSet<>(); // users to share newly created video with

    @AuditField(limited = true)
    private Set<PssUserOrGroup> usersWhoAutoShareWithMe = new HashSet<>(); // users that auto share with me

    @AuditField(limited = true)
    private Set<PssUserOrGroup> supervisedUsers = new HashSet<>(); // users that this account can supervise

    @AuditField(limited = true)
    private Set<PssUserOrGroup> userGroups = new HashSet<>(); // groups this user is a member of

    @AuditField(limited = true)
    private Set<PssUserOrGroup> createVideoSharesFor = new HashSet<>(); // this account can create video shares for these

    @AuditField(limited = true)
    private Set<PssUserOrGroup> createIncidentSharesFor = new HashSet<>(); // this account can create incident shares for these

    @AuditField(ignore = true)
    private Set<DashboardMessage> hiddenDashboardMessages = new HashSet<>();

    @AuditField(ignore = true)
    private List<WifiNetworkWithStaticIp> wifiNetworks = new ArrayList<>();

    private String externalAppUsername;

    @JsonRedact(action = JsonRedactionAction.ELLIPSIS)
    private String externalAppPassword;

    private boolean emailNotification = false;

    private boolean mobileNotification = false;

    @JsonRedact(action = JsonRedactionAction.ELLIPSIS)
    private String twoFactorAuthenticationKey;

    private UUID analyticsTrackingId;

    private UUID oidcUuid;

    private AnalyticsEnrolmentState analyticsEnrolmentState;

    @AuditField(ignore = true)
    private PssUserStats stats;

    //
    //    END OF PERSISTED FIELDS SECTION
    //
    private transient boolean unlockAccountFlag;

    // case insensitive sort
    public static final Comparator<PssUserOrGroup> COMPARATOR = Comparator.comparing(c -> c.usernameLower);

    //
    // Constructors
    //

    /** default constructor required by hibernate */
    protected PssUserOrGroup() {
    }

    /**
     * Converts username to lowercase, handling null values
     * @param user username to be converted
     * @return converted username
     */
    public static String getLowerUserName(String user) {
        // Locale.ROOT keeps the lowering independent of the server's default locale. Under a
        // Turkish default locale "I" would lower to a dotless i, and the same name could then map
        // to a different usernameLower and UUID.
        if (user == null) return null;
        return user.toLowerCase(Locale.ROOT);
    }

    /**
     * Converts PssUserOrGroup username to lowercase, handling null values
     * @param user user whose username should be converted
     * @return converted username
     */
    public static String getLowerUserName(PssUserOrGroup user) {
        if (user == null) return null;
        return getLowerUserName(user.getUsername());
    }

    /**
     * Returns true if given user would be supervised by the given supervisor user.
     */
    public static boolean supervisedBy(PssUserOrGroup user, PssLoggedInUser supervisor) {
        // A null on either side yields false instead of reaching supervisor.supervises.
        if (user == null || supervisor == null) return false;

        return supervisor.supervises(user);
    }

    // Builds a separate copy in which scalar fields are copied but usernameLower and uuid are
    // recomputed from copy.username. The database id, group membership, share and supervision
    // sets, external app credentials, origin flags, analytics fields and stats stay at their
    // defaults.
    public PssUserOrGroup(PssUserOrGroup copy) {

        this.type = copy.type;
        this.username = copy.username;
        this.usernameLower = getLowerUserName(copy.username);
        this.uuid = calculateUuidForUsernameLower(this.usernameLower);
        this.passwordHash = copy.passwordHash;
        this.displayName = copy.displayName;
        this.creationDate = copy.creationDate;
        this.state = copy.state;
        // A new set, so editing the copy's tags does not change the source's.
        this.rfidIds = new HashSet<>(copy.rfidIds);
        this.lastStateChangeDate = copy.lastStateChangeDate;
        // The history array is duplicated element by element; a null history stays null.
        if (copy.getPasswordHistory() != null) {
            this.passwordHistory = new String[copy.getPasswordHistory().length];
            System.arraycopy(copy.getPasswordHistory(), 0, this.passwordHistory, 0, copy.getPasswordHistory().length);
        }
        this.temporaryPassword = copy.temporaryPassword;
        this.lastPasswordChangeDate = copy.lastPasswordChangeDate;
        this.email = copy.email;
        this.mobile = copy.mobile;
        this.emailNotification = copy.emailNotification;
        this.mobileNotification = copy.mobileNotification;
        this.twoFactorAuthenticationKey = copy.twoFactorAuthenticationKey;
        this.authenticationId = copy.authenticationId;
        this.userProperty = copy.userProperty;
        this.oidcUuid = copy.oidcUuid;

        // Hidden messages always start empty on the copy.
        this.hiddenDashboardMessages = new HashSet<>();

        // Hibernate.isInitialized avoids touching an unloaded lazy collection, which would trigger
        // a load or fail outside a session; when the roles are not loaded, the copy's roles stay
        // null.
        if (copy.getRoles() != null && Hibernate.isInitialized(copy.getRoles())) {
            this.roles = new HashSet<PssRole>(copy.getRoles());
        }
        // groups are not copied

        if (copy.getWifiNetworks() != null && Hibernate.isInitialized(copy.getWifiNetworks())) {
            this.wifiNetworks = new ArrayList<>(copy.getWifiNetworks());
        }
    }

    //
    // Public constructors
    //

    public PssUserOrGroup(PssUserType type, Credentials credentials, String displayName) {

        // Null credentials give an empty username and, below, an empty password hash with no
        // history entry.
        this.type = type;
        this.username = credentials == null ? "" : credentials.getUsername();
        this.usernameLower = getLowerUserName(username);
        this.uuid = calculateUuidForUsernameLower(this.usernameLower);
        this.displayName = StringUtil.defaultIfEmpty(displayName, "");
        // creationDate also replaces lastPasswordChangeDate below, so a new account's password age
        // counts from creation.
        this.creationDate = new Date();
        this.state = PssUserState.ENABLED;
        this.lastStateChangeDate = null;

        this.roles = new HashSet<>();

        // With a password, the hash from PasswordStorage goes through setPassword with history
        // enabled; without one, an empty hash is set without history.
        if (credentials != null && credentials.getPassword() != null) {
            setPassword(PasswordStorage.createPasswordHash(credentials), true);
        } else {
            setPassword("", false);
        }

        // Resetting the history here discards the entry setPassword just appended, so every new
        // account starts with no remembered hashes. The next line likewise replaces the change
        // date that setPassword stamped.
        passwordHistory = null;
        temporaryPassword = false;
        this.lastPasswordChangeDate = getCreationDate();

        hiddenDashboardMessages = new HashSet<>();

        this.email = null;
        this.mobile = null;
        this.emailNotification = false;
        this.mobileNotification = false;
        this.twoFactorAuthenticationKey = "";
        this.authenticationId = null;
        this.userProperty = null;
        this.analyticsEnrolmentState = AnalyticsEnrolmentState.NotSpecified;
        // Both identifiers are random rather than derived from the username, unlike uuid, so
        // renaming the account leaves them unchanged.
        this.analyticsTrackingId = UUID.randomUUID();
        this.oidcUuid = UUID.randomUUID();
    }

    /**
     * Returns user type account instance.
     */
    public static PssUserOrGroup user(Credentials credentials, String displayName) {
        return new PssUserOrGroup(PssUserType.USER, credentials, displayName);
    }

    /**
     * Returns group type account instance.
     */
    public static PssUserOrGroup group(String groupName, String displayName) {
        // Goes through the same constructor with credentials from Credentials.forAppUser, so the
        // group name becomes the username and gets a derived uuid like any user.
        return new PssUserOrGroup(PssUserType.GROUP, Credentials.forAppUser(groupName), displayName);
    }

    /**
     * Returns dummy user instance for test purposes.
     */
    public static PssUserOrGroup dummy(long id) {
        return dummy(id, PssUserType.USER);
    }

    /**
     * Returns dummy user instance for test purposes.
     */
    public static PssUserOrGroup dummy(long id, PssUserType type) {
        // Only id and type are set on top of the field initializers; username, uuid and roles stay
        // null, so roles() would throw on this instance.
        PssUserOrGroup result = new PssUserOrGroup();
        result.setId(id);
        result.setType(type);
        return result;
    }

    //
    // Public methods
    //

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getUsername() {
        return username;
    }

    protected void setUsername(String username) {
        this.username = username;
    }

    // Renames the account and recomputes usernameLower and uuid every time. A change of case only,
    // such as "Bob" to "BOB", yields the same usernameLower and uuid and is not logged; the log
    // line appears only when isTransient() is false and the lowercase name actually changes.
    @Transient
    public void updateUsername(String newUserName) {
        String oldUsername = this.username;
        String oldUsernameLower = this.usernameLower;
        this.username = newUserName;
        this.usernameLower = getLowerUserName(newUserName);
        this.uuid = calculateUuidForUsernameLower(this.usernameLower);
        if (!isTransient() && !StringUtil.areEqual(oldUsernameLower, this.usernameLower)) {
            LOG.info("Warning changing username %s -> %s", oldUsername, newUserName);
        }
    }

    /**
     * This field is used for better case insensitive database queries.
     */
    @NotNull
    @Column(length = 255)
    protected String getUsernameLower() {
        return usernameLower;
    }

    protected void setUsernameLower(String usernameLower) {
        this.usernameLower = usernameLower;
    }

    // setUuid can override the derived value, but the constructors and updateUsername overwrite it
    // again from usernameLower.
    @Type(UuidUserType.class)
    @NotNull
    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    // Name-based UUID from the UTF-8 bytes of the lowercase name, so the same name always yields
    // the same UUID and names that differ only in case share one; null input gives null.
    public static UUID calculateUuidForUsernameLower(String usernameLower) {
        if (usernameLower == null) return null;
        return UUID.nameUUIDFromBytes(usernameLower.getBytes(StandardCharsets.UTF_8));
    }

    @JdbcTypeCode(Types.CLOB)
    public String getPasswordHash() {
        return passwordHash;
    }

    protected final void setPasswordHash(final String hash) {
        this.passwordHash = hash;
    }

    /**
     * Returns the ONVIF authentication parsed from the stored password hash.
     * @see PasswordStorage#parseOnvifPssAuth
     */
    @Transient
    public String getPssOnvifAuth() {
        return PasswordStorage.parseOnvifPssAuth(getPasswordHash());
    }

    // Persisted through StringArrayUserType; the getter returns the live array, so a caller that
    // modifies its elements changes this entity.
    @Type(StringArrayUserType.class)
    public final String[] getPasswordHistory() {
        return passwordHistory;
    }

    public final void setPasswordHistory(String[] passwordHistory) {
        this.passwordHistory = passwordHistory;
    }
    
    /**
     * @param maxHashes If the password history contains more hashes, <code>maxHashes</code> 
     * most recent of them are returned.
     * @return recent password hashes
     */
    @Transient
    public Collection<String> getRecentPasswordHashes(final int maxHashes) {
        // A null history yields a list built from an empty array. Otherwise the result is a
        // fixed-size Arrays.asList view trimmed to its tail: with 10 stored hashes and maxHashes
        // 3, subList(7, 10) returns the three newest, since newer hashes sit at the end.
        if (passwordHistory == null) return CollectionUtil.list(new String[0]);
        List<String> hashes = Arrays.asList(passwordHistory);
        if (hashes.size() > maxHashes) hashes = hashes.subList(hashes.size() - maxHashes, hashes.size());
        return hashes;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastPasswordChangeDate() {
        return lastPasswordChangeDate;
    }

    public final void setLastPasswordChangeDate(Date lastPasswordChangeDate) {
        this.lastPasswordChangeDate = lastPasswordChangeDate;
    }

    public boolean isTemporaryPassword() {
        return temporaryPassword;
    }

    public void setTemporaryPassword(boolean temporaryPassword) {
        this.temporaryPassword = temporaryPassword;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @NotNull
    public PssUserState getState() {
        return state;
    }

    // Plain setter without date stamping; updateState and setDeleted are the paths that also
    // record lastStateChangeDate.
    protected void setState(PssUserState state) {
        this.state = state;
    }

    // Lazily loaded, which is why the copy constructor and getChanges check
    // Hibernate.isInitialized before reading it.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "pss_user_roles",
            joinColumns = @JoinColumn(name = "pss_user_id", nullable = false),
            inverseJoinColumns = @JoinColumn(name = "pss_role_id", nullable = false))
    public Set<PssRole> getRoles() {
        return roles;
    }

    protected void setRoles(Set<PssRole> roles) {
        this.roles = roles;
    }

    // Read-only view over the live set: later additions are visible through it, writes through it
    // throw UnsupportedOperationException, and a null roles field makes
    // Collections.unmodifiableSet throw.
    public Set<PssRole> roles() {
        return Collections.unmodifiableSet(roles);
    }

    /**
     * The set of users that should be shared with on any new uploads.
     * @return users to auto share with when this user creates new evidence.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "user_auto_share_user", inverseJoinColumns = @JoinColumn(name = "share_with_user_id"),
            joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getAutoShareWithUsers() {
        return autoShareWithUsers;
    }

    public void setAutoShareWithUsers(Set<PssUserOrGroup> autoShareUsers) {
        this.autoShareWithUsers = autoShareUsers;
    }

    // Inverse side of autoShareWithUsers through mappedBy, so the join table rows come from the
    // other accounts' autoShareWithUsers; changing only this set does not write to
    // user_auto_share_user.
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "autoShareWithUsers")
    public Set<PssUserOrGroup> getUsersWhoAutoShareWithMe() {
        return usersWhoAutoShareWithMe;
    }

    public void setUsersWhoAutoShareWithMe(Set<PssUserOrGroup> usersWhoAutoShareWithMe) {
        this.usersWhoAutoShareWithMe = usersWhoAutoShareWithMe;
    }

    /**
     * Limited access audit field.
     * @return create video shares could be shared with these users
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "user_create_video_shares_for", inverseJoinColumns = @JoinColumn(name = "share_with_user_id"),
            joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getCreateVideoSharesFor() {
        return createVideoSharesFor;
    }

    public void setCreateVideoSharesFor(Set<PssUserOrGroup> users) {
        this.createVideoSharesFor = users;
    }

    /**
     * Limited access audit field.
     * @return create incident shares could be shared with these users
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "user_create_incident_shares_for", inverseJoinColumns = @JoinColumn(name = "share_with_user_id"),
            joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getCreateIncidentSharesFor() {
        return createIncidentSharesFor;
    }

    public void setCreateIncidentSharesFor(Set<PssUserOrGroup> users) {
        this.createIncidentSharesFor = users;
    }

    /**
     * Limited access audit field.
     * @return set of users which this account is allowed to supervise.
     */
    @ManyToMany(targetEntity = PssUserOrGroup.class, fetch = FetchType.LAZY)
    @JoinTable(name = "user_supervised_user", inverseJoinColumns = @JoinColumn(name = "supervised_user_id"),
            joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getSupervisedUsers() {
        return supervisedUsers;
    }

    public void setSupervisedUsers(Set<PssUserOrGroup> supervisedUsers) {
        this.supervisedUsers = supervisedUsers;
    }

    @NotNull
    public final Date getCreationDate() {
        return creationDate;
    }

    protected void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastStateChangeDate() {
        return lastStateChangeDate;
    }

    protected void setLastStateChangeDate(Date date) {
        this.lastStateChangeDate = date;
    }

    /**
     * @return The current RFID ids assigned to this user or an empty Set.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pss_user_rfid_id", joinColumns = @JoinColumn(name = "pss_user_id"),
            indexes = @Index(name = "idx_pss_user_rfid_id", columnList = "rfid_id"))
    @Column(name = "rfid_id", length = MAX_RFID_LEN, nullable = false)
    @NotNull
    public Set<String> getRfidIds() {
        return rfidIds;
    }

    public void setRfidIds(final Set<String> rfidIds) {
        this.rfidIds = rfidIds != null ? rfidIds : new HashSet<>();
    }

    /**
     * @return The current RFID tag IDs  assigned to this user. If there are more than one separated by
     * a comma.
     */
    @Transient
    public String getRfidId() {
        // Sorting makes the string independent of HashSet iteration order, which keeps the rfid
        // values written by getChanges deterministic.
        return joinRfidIds(rfidIds);
    }

    /**
     * @param commaSeparatedRfidId The new RFID tag IDs which this user will have been assigned. If more than one separated by
     * a comma.
     */
    @Transient
    public void setRfidId(final String commaSeparatedRfidId) {
        // Clears and refills the existing set instead of replacing it, so the same collection
        // instance stays on the entity; null, or a string that holds only commas and spaces,
        // removes every tag.
        getRfidIds().clear();
        getRfidIds().addAll(splitRfidIds(commaSeparatedRfidId));
    }

    /**
     * Joins rfid ids together in a sorted string.
     *
     * @param rfidIds ids to include in sorted joined string
     * @return sorted joined string of input ids
     */
    public static String joinRfidIds(final Collection<String> rfidIds) {
        // Null gives an empty string; for example {"B2", "A1"} becomes "A1,B2".
        if (rfidIds == null) return "";
        return rfidIds.stream().sorted().collect(Collectors.joining(","));
    }

    /**
     * Splits comma separated rfid ids.
     *
     * @param rfidId to split
     * @return split ids
     */
    public static Set<String> splitRfidIds(final String rfidId) {
        if (rfidId == null) return new HashSet<>();
        // Each piece is trimmed, blanks are dropped and each tag is cut to MAX_RFID_LEN;
        // collecting into a set removes duplicates, so " A1, B2,,A1 " becomes {A1, B2}.
        return Arrays.stream(rfidId.split(","))
                .map(String::trim)
                .filter(s -> !StringUtil.isEmpty(s))
                .map(s -> StringUtil.truncate(s, MAX_RFID_LEN))
                .collect(Collectors.toSet());
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "pss_user_hidden_messages",
            inverseJoinColumns = @JoinColumn(name = "message_id"),
            joinColumns = @JoinColumn(name = "user_id"))
    public Set<DashboardMessage> getHiddenDashboardMessages() {
        return hiddenDashboardMessages;
    }

    protected void setHiddenDashboardMessages(
            Set<DashboardMessage> dashboardMessages) {
        this.hiddenDashboardMessages = dashboardMessages;
    }

    // The idx order column stores each network's position, so list order survives a reload;
    // getChanges compares these lists with equals, which depends on order.
    @ElementCollection
    @JoinTable(name = "pss_user_wifi_networks", joinColumns = @JoinColumn(name = "pss_user_id", nullable = false))
    @OrderColumn(name = "idx", nullable = false)
    public List<WifiNetworkWithStaticIp> getWifiNetworks() {
        return wifiNetworks;
    }

    public void setWifiNetworks(List<WifiNetworkWithStaticIp> networkList) {
        this.wifiNetworks = networkList;
    }

    /**
     * Note: do not add or expose this as an audit field. Flags are an internal way for PSS to track origin of the user.
     *
     * @return origin flags for this user.
     */
    public byte getOriginFlags() {
        return originFlags;
    }

    public void setOriginFlags(byte originFlags) {
        this.originFlags = originFlags;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getExternalAppUsername() {
        return externalAppUsername;
    }

    public void setExternalAppUsername(final String externalAppUsername) {
        this.externalAppUsername = externalAppUsername;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getExternalAppPassword() {
        return externalAppPassword;
    }

    public void setExternalAppPassword(final String externalAppPassword) {
        this.externalAppPassword = externalAppPassword;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Column(length = 254)
    public String getAuthenticationId() {
        return authenticationId;
    }

    public void setAuthenticationId(final String authenticationId) {
        this.authenticationId = authenticationId;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getUserProperty() {
        return userProperty;
    }

    public void setUserProperty(String userProperty) {
        this.userProperty = userProperty;
    }

    public boolean isEmailNotification() {
        return emailNotification;
    }

    public void setEmailNotification(boolean emailNotification) {
        this.emailNotification = emailNotification;
    }

    public boolean isMobileNotification() {
        return mobileNotification;
    }

    public void setMobileNotification(boolean mobileNotification) {
        this.mobileNotification = mobileNotification;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getTwoFactorAuthenticationKey() {
        return twoFactorAuthenticationKey;
    }

    public void setTwoFactorAuthenticationKey(String authKey) {
        this.twoFactorAuthenticationKey = authKey;
    }

    @Transient
    public boolean hasTwoFactorAuthenticationKey() {
        return StringUtil.isEmpty(twoFactorAuthenticationKey) == false;
    }

    /**
     * Ingests the new password hash and updates the collection of password hashes while
     * trimming if necessary to limit the amount of remembered passwords hashes.
     * @param hash The new password hash.
     * @param addPasswordHashToHistory whether the new hash is appended to the password history
     */
    @Transient
    public final void setPassword(final String hash, boolean addPasswordHashToHistory) {
        // A hash equal to the current one is ignored, leaving history and lastPasswordChangeDate
        // untouched. The hash must not be null, because equals is called on it.
        if (!hash.equals(this.passwordHash)) {
            if (addPasswordHashToHistory) {
                // The history is copied into a list, extended and trimmed from the front: with 10
                // stored hashes, adding an eleventh removes index 0, the oldest, leaving 10. Only
                // one entry is removed per call, so the cap holds as long as the stored history
                // never exceeds it.
                List<String> history = CollectionUtil.list(getPasswordHistory() != null ? getPasswordHistory() : new String[0]);
                history.add(hash);
                if (history.size() > PASSWORD_HISTORY_MAX_LENGTH) history.remove(0);
                setPasswordHistory(history.toArray(new String[history.size()]));
            }
            // The change date is stamped even when history is skipped, as for the empty password
            // set in the constructor.
            setLastPasswordChangeDate(new Date());
            setPasswordHash(hash);
        }
    }

    /**
     * Re-enables the account and clears its password history.
     */
    @Transient
    public void reinstate() {
        // Goes through update so that only the state and the roles change. ENABLED reaches
        // updateState, and the empty HashSet lands in the newRoles parameter, so every role is
        // removed as well.
        this.update(null, // newUserName
                null, // newPasswordHash
                false, // addPasswordHashToHistory
                null, // newDisplayName
                PssUserState.ENABLED, // newState
                null, // newRfidid
                new HashSet<>(), null, // isTemporaryPassword
                null, // email
                null, // mobile
                null, // emailNotification
                null, // mobileNotification
                null, // twoFactorAuthenticationKey
                null, // authenticationId
                null // userProperty
        );
        // For a user coming back from DELETED, updateState has already replaced the history with
        // an empty array; this then sets it to null for every account, so getRecentPasswordHashes
        // returns nothing afterwards.
        this.setPasswordHistory(null);
    }

    /**
     * Updates user entity state data.
     */
    @Transient
    public void updateState(PssUserState newState) {
        // Null or an unchanged state returns early, so lastStateChangeDate moves only on a real
        // transition.
        if (newState == null || state == newState) {
            return;
        }
        // For users only, crossing the DELETED boundary in either direction resets the history to
        // an empty array: DELETED to ENABLED resets it, ENABLED to DISABLED does not, and groups
        // keep theirs.
        if (isUser() && (getState() == PssUserState.DELETED) != (newState == PssUserState.DELETED)) {
            passwordHistory = new String[0];
        }
        lastStateChangeDate = new Date();
        state = newState;
    }

    /**
     * Updates all fields if the supplied value is not null.
     */
    @Transient
    public void update(
            String newUserName,
            String newPasswordHash,
            boolean addPasswordHashToHistory,
            String newDisplayName,
            PssUserState newState,
            String newRfidId,
            Collection<PssRole> newRoles,
            Boolean isTemporaryPassword,
            String email,
            String mobile,
            Boolean emailNotification,
            Boolean mobileNotification,
            String twoFactorAuthenticationKey,
            String authenticationId,
            String userProperty) {

        // A null argument means keep the current value, which is why the flags are boxed Booleans.
        // The username check uses exact equality, so a case-only rename still goes through
        // updateUsername.
        if (newUserName != null && !StringUtil.areEqual(newUserName, this.username)) {
            updateUsername(newUserName);
        }
        // addPasswordHashToHistory only matters when a new hash is given.
        if (newPasswordHash != null) {
            setPassword(newPasswordHash, addPasswordHashToHistory);
        }
        if (newDisplayName != null) setDisplayName(newDisplayName);
        // A blank string is not null, so it reaches setRfidId and clears every tag.
        if (newRfidId != null) {
            setRfidId(newRfidId);
        }
        if (newState != null) {
            updateState(newState);
        }
        // A non-null newRoles replaces the whole role set, and an empty collection removes every
        // role, as reinstate does.
        if (newRoles != null) {
            updateRoles(newRoles);
        }
        if (isTemporaryPassword != null) {
            setTemporaryPassword(isTemporaryPassword);
        }
        if (email != null) {
            setEmail(email);
        }
        if (mobile != null) {
            setMobile(mobile);
        }
        if (emailNotification != null) {
            setEmailNotification(emailNotification);
        }
        if (mobileNotification != null) {
            setMobileNotification(mobileNotification);
        }
        if (twoFactorAuthenticationKey != null) {
            setTwoFactorAuthenticationKey(twoFactorAuthenticationKey);
        }
        if (authenticationId != null) {
            setAuthenticationId(authenticationId);
        }
        if (userProperty != null) {
            setUserProperty(userProperty);
        }
    }

    /**
     * Returns true if user roles have changed based on a collection of input roles.
     */
    @Transient
    public boolean hasRolesChanged(Collection<PssRole> newRoles) {
        // Negates CollectionUtil.matches on the current and proposed roles; the current roles are
        // not modified.
        return !CollectionUtil.matches(this.roles, newRoles);
    }

    // Unlike updateState, it stamps the date even if the account is already DELETED and never
    // touches the password history.
    @Transient
    public void setDeleted() {
        lastStateChangeDate = new Date();
        state = PssUserState.DELETED;
    }

    @Transient
    public boolean isDeleted() {
        return state == PssUserState.DELETED;
    }

    @Transient
    public boolean isEnabled() {
        return state == PssUserState.ENABLED;
    }

    // Returns the result of Set.add, so false means the role was already present.
    @Transient
    public boolean addRole(PssRole role) {
        return this.roles.add(role);
    }

    @Transient
    public boolean removeRole(PssRole role) {
        return roles.remove(role);
    }

    @Transient
    public void updateRoles(Collection<PssRole> pssRoles) {
        // Iterates over a snapshot, because removing from roles while iterating over roles itself
        // would throw ConcurrentModificationException; each role goes through removeRole and then
        // addRole, and pssRoles must not be null.
        Set<PssRole> oldRoles = new HashSet<>(roles);
        for (PssRole g : oldRoles)
            removeRole(g);

        for (PssRole g : pssRoles)
            addRole(g);
    }

    @Transient
    public void removeAllRoles() {
        this.roles.clear();
    }

    @Override
    public String toString() {
        return toName(username, displayName);
    }

    /**
     * Returns '${username} (${displayName})' or '${username}' if the two values are equal.
     */
    static public String toName(String username, String displayName) {
        // For example ("ops1", "Night shift") gives "ops1 (Night shift)", while ("ops1", "ops1")
        // or an empty display name gives "ops1".
        return (StringUtil.isEmpty(displayName) || displayName.equals(username)) ? username : (username + " (" + displayName + ")");
    }

    // Treats this as the old account and newUser as the edited one, writing one JSON member per
    // differing field, with the new value passed to JsonUtil.writeDifference before the old. It
    // returns null when nothing differs.
    @Transient
    public String getChanges(PssUserOrGroup newUser) {
        // Set once any field differs. temporaryPassword, lastPasswordChangeDate, the external app
        // credentials, originFlags, hidden messages and the UUIDs are never compared.
        boolean updated = false;

        StringWriter s = new StringWriter();
        JsonWriter writer;
        try (JsonWriter w = new JsonWriter(s);) {
            writer = w;

            writer.beginObject();

            if (!StringUtil.areEqual(username, newUser.username)) {
                updated = true;
                JsonUtil.writeDifference("username", newUser.username, username, writer);
            }
            if (!StringUtil.areEqual(displayName, newUser.displayName)) {
                updated = true;
                JsonUtil.writeDifference("displayName", newUser.displayName, displayName, writer);
            }
            // Sensitive or contact fields are reported only as a true flag, never with their
            // values: the password hash here, and further down email, mobile, the two-factor key,
            // authenticationId, userProperty and analytics enrolment.
            if (!StringUtil.areEqual(passwordHash, newUser.passwordHash)) {
                updated = true;
                writer.name("passwordHashUpdated");
                writer.value(true);
            }
            // The sets are compared by content, but the values written are the sorted joined
            // strings from getRfidId.
            if (!ObjectUtil.areEqual(rfidIds, newUser.rfidIds)) {
                updated = true;
                JsonUtil.writeDifference("rfid", newUser.getRfidId(), getRfidId(), writer);
            }
            if (state != newUser.getState()) {
                updated = true;
                JsonUtil.writeDifference("state", newUser.state.toString(), state.toString(), writer);
            }

            // Each collection is compared only when newUser's copy is loaded, and the array then
            // lists newUser's full set, not just the additions or removals.
            if (Hibernate.isInitialized(newUser.getRoles()) && !roles.equals(newUser.getRoles())) {
                updated = true;
                writer.name("roles");
                writer.beginArray();
                for (PssRole group : newUser.roles) {
                    writer.value(group.getName());
                }
                writer.endArray();
            }

            if (Hibernate.isInitialized(newUser.getUserGroups()) && !userGroups.equals(newUser.getUserGroups())) {
                updated = true;
                writer.name("groups");
                writer.beginArray();
                for (PssUserOrGroup group : newUser.userGroups) {
                    writer.value(group.getUsername());
                }
                writer.endArray();
            }

            if (Hibernate.isInitialized(newUser.getAutoShareWithUsers()) && !autoShareWithUsers.equals(newUser.getAutoShareWithUsers())) {
                updated = true;
                writer.name("autoShareUsers");
                writer.beginArray();
                for (PssUserOrGroup u : newUser.getAutoShareWithUsers()) {
                    writer.value(u.toString());
                }
                writer.endArray();
            }

            if (Hibernate.isInitialized(newUser.getCreateVideoSharesFor()) && !createVideoSharesFor.equals(newUser.getCreateVideoSharesFor())) {
                updated = true;
                writer.name("createVideoSharesFor");
                writer.beginArray();
                for (PssUserOrGroup u : newUser.getCreateVideoSharesFor()) {
                    writer.value(u.toString());
                }
                writer.endArray();
            }

            if (Hibernate.isInitialized(newUser.getCreateIncidentSharesFor()) && !createIncidentSharesFor.equals(newUser.getCreateIncidentSharesFor())) {
                updated = true;
                writer.name("createIncidentSharesFor");
                writer.beginArray();
                for (PssUserOrGroup u : newUser.getCreateIncidentSharesFor()) {
                    writer.value(u.toString());
                }
                writer.endArray();
            }

            if (Hibernate.isInitialized(newUser.getSupervisedUsers()) && !supervisedUsers.equals(newUser.getSupervisedUsers())) {
                updated = true;
                writer.name("supervisedUsers");
                writer.beginArray();
                for (PssUserOrGroup u : newUser.getSupervisedUsers()) {
                    writer.value(u.toString());
                }
                writer.endArray();
            }

            if (Hibernate.isInitialized(newUser.getWifiNetworks()) && !wifiNetworks.equals(newUser.getWifiNetworks())) {
                updated = true;
                writer.name("networks");
                writer.beginArray();
                for (WifiNetworkWithStaticIp n : newUser.getWifiNetworks()) {
                    writer.value(n.toString());
                }
                writer.endArray();
            }

            if (!StringUtil.areEqual(email, newUser.email)) {
                updated = true;
                writer.name("email");
                writer.value(true);
            }
            if (!StringUtil.areEqual(mobile, newUser.mobile)) {
                updated = true;
                writer.name("mobile");
                writer.value(true);
            }
            if (emailNotification != newUser.emailNotification) {
                updated = true;
                JsonUtil.writeDifference("emailNotification", newUser.emailNotification, emailNotification, writer);
            }
            if (mobileNotification != newUser.mobileNotification) {
                updated = true;
                JsonUtil.writeDifference("mobileNotification", newUser.mobileNotification, mobileNotification, writer);
            }
            if (!StringUtil.areEqual(twoFactorAuthenticationKey, newUser.twoFactorAuthenticationKey)) {
                updated = true;
                writer.name("twoFactorAuthenticationKey");
                writer.value(true);
            }
            if (!StringUtil.areEqual(authenticationId, newUser.authenticationId)) {
                updated = true;
                writer.name("authenticationId");
                writer.value(true);
            }
            if (!StringUtil.areEqual(userProperty, newUser.userProperty)) {
                updated = true;
                writer.name("userProperty");
                writer.value(true);
            }
            if (analyticsEnrolmentState != newUser.analyticsEnrolmentState) {
                updated = true;
                writer.name("analyticsEnrolmentState");
                writer.value(true);
            }

            writer.endObject();
        } catch (IOException e) {
            // After an IOException the method logs and falls through to the same return, so the
            // result depends on how far the writer got.
            LOG.warn("getChanges(): Could not create json.", e);
        }
        return updated ? s.toString() : null;
    }

    @Override
    public int compareTo(PssUserOrGroup other) {
        // A null other compares as smaller, so this returns 1. An account whose usernameLower is
        // null compares as greater than one with a name, and two such accounts compare equal;
        // otherwise lowercase names decide, so "alice" sorts before "bob" whatever their case.
        if (other == null) return 1;
        if (this.usernameLower == null) return other.usernameLower == null ? 0 : 1;
        if (other.usernameLower == null) return -1;
        return this.usernameLower.compareTo(other.usernameLower);
    }

    /**
     * Adds a flag to the origin of this user.
     * @param flag Flag to be added.
     */
    @Transient
    public void addOriginFlag(OriginFlag flag) {
        // The int value is cast to byte before OR-ing; flags 1 with auto_provisioned added becomes
        // 17.
        originFlags |= (byte) flag.value;
    }

    /**
     * Checks if user origin flags contain a flag.
     * @param flag Flag to be checked for.
     */
    @Transient
    public boolean hasOriginFlag(OriginFlag flag) {
        // The byte is widened to int for the mask, and any shared bit gives true.
        return (originFlags & flag.value) != 0x00;
    }

    /**
     * Removes a flag from the origin flags of a user.
     * @param flag Flag to be removed.
     */
    @Transient
    public void removeOriginFlag(OriginFlag flag) {
        // The complement clears only the chosen bit: 17 with auto_provisioned removed becomes 17 &
        // ~16 = 1, and removing a flag that is absent leaves the byte unchanged.
        originFlags &= (byte) ~flag.value;
    }

    /**
     * Checks if provided username is reserved.
     *
     * @param username to check
     * @return {@code true} if username is reserved, {@code false} otherwise
     */
    public static boolean isReservedUsername(String username) {
        // Lowercases the input the same way as the blacklist entries; username must not be null,
        // because contains(null) on a Set.of set throws NullPointerException.
        return USERNAME_BLACKLIST.contains(getLowerUserName(username));
    }

    /**
     * The set of groups that this user is a member of.
     * @return user groups.
     */
    @ManyToMany(targetEntity = PssUserOrGroup.class, fetch = FetchType.LAZY)
    @JoinTable(name = "pss_user_parent_group", inverseJoinColumns = @JoinColumn(name = "group_id"),
            joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(Set<PssUserOrGroup> userGroups) {
        this.userGroups = userGroups;
    }

    @NotNull
    public PssUserType getType() {
        return type;
    }

    protected void setType(PssUserType type) {
        this.type = type;
    }

    @Transient
    public boolean isUser() {
        return getType() == PssUserType.USER;
    }

    @Transient
    public boolean isGroup() {
        return getType() == PssUserType.GROUP;
    }

    /**
     * @return The appropriate Event type to report the creation of User or Group
     */
    @Transient
    public AuditEntry.EventType eventTypeAdd() {
        // Chooses the group or user variant from type, and a null type counts as a user; the two
        // methods below follow the same rule.
        return isGroup() ? AuditEntry.EventType.PSS_USER_GROUP_ADD : AuditEntry.EventType.PSS_USER_ADD;
    }

    /**
     * @return The appropriate Event type to report the update of User or Group
     */
    @Transient
    public AuditEntry.EventType eventTypeUpdate() {
        return isGroup() ? AuditEntry.EventType.PSS_USER_GROUP_UPDATE : AuditEntry.EventType.PSS_USER_UPDATE;
    }

    /**
     * @return The appropriate Event type to report the deletion of User or Group
     */
    @Transient
    public AuditEntry.EventType eventTypeDelete() {
        return isGroup() ? AuditEntry.EventType.PSS_USER_GROUP_DELETE : AuditEntry.EventType.PSS_USER_DELETE;
    }

    /**
     * @return event names string
     */
    @Transient
    public String eventEntityName() {
        // A group named ops, for example, gives "Group (ops)".
        return ((isGroup() ? "Group" : "User") + " (" + getUsername() + ")");
    }

    /**
     * Updates user type.
     */
    @Transient
    public void updateType(final PssUserType newType) {
        // Setting the same type does nothing. Only a change to GROUP clears data: the password
        // hash, history and change date, every RFID tag, the two-factor key, contact and
        // notification settings, external app credentials, authenticationId, userProperty and
        // hidden messages. Roles and memberships are kept, and a change to USER only switches the
        // type.
        if (getType() == newType) return;

        switch (newType) {
            case GROUP:
                setPasswordHash(null);
                setPasswordHistory(new String[0]);
                setLastPasswordChangeDate(null);
                setRfidId(null); // clears all rfid ids
                setTwoFactorAuthenticationKey(null);
                setEmail(null);
                setMobile(null);
                setEmailNotification(false);
                setMobileNotification(false);
                setExternalAppPassword(null);
                setExternalAppUsername(null);
                setAuthenticationId(null);
                setUserProperty(null);
                hiddenDashboardMessages.clear();
                break;
        }

        setType(newType);
    }

    /**
     * Gets Pss user stats.
     *
     * @return Pss user stats
     */
    @OneToOne(fetch = FetchType.LAZY, mappedBy = "user")
    public PssUserStats getStats() {
        return stats;
    }

    /**
     * Updates Pss user stats.
     *
     * @param stats Stats to update
     */
    public void setStats(final PssUserStats stats) {
        this.stats = stats;
    }

    @Transient
    public boolean getUnlockAccountFlag() {
        return unlockAccountFlag;
    }

    @Transient
    public void setUnlockAccountFlag(boolean unlock) {
        this.unlockAccountFlag = unlock;
    }

    @Type(UuidUserType.class)
    @NotNull
    public UUID getAnalyticsTrackingId() {
        return analyticsTrackingId;
    }

    public void setAnalyticsTrackingId(UUID analyticsTrackingId) {
        this.analyticsTrackingId = analyticsTrackingId;
    }

    // Unique across accounts and random at construction; updateUsername leaves it unchanged,
    // unlike uuid.
    @Type(UuidUserType.class)
    @Column(unique = true)
    @NotNull
    public UUID getOidcUuid() {
        return oidcUuid;
    }

    public void setOidcUuid(UUID oidcUuid) {
        this.oidcUuid = oidcUuid;
    }

    @NotNull
    public AnalyticsEnrolmentState getAnalyticsEnrolmentState() {
        return analyticsEnrolmentState;
    }

    public void setAnalyticsEnrolmentState(final AnalyticsEnrolmentState analyticsEnrolmentState) {
        this.analyticsEnrolmentState = analyticsEnrolmentState;
    }

    /**
     * States if PSS user could be tracked in Pendo or not.
     *
     * @return {@code true} if user could be tracked, {@code false} otherwise
     */
    @Transient
    public boolean isTrackableWithAnalytics() {
        // Groups are never trackable. A user must be ENABLED and its enrolment state must allow
        // gathering data, so a DISABLED or DELETED user is excluded whatever its enrolment.
        return isUser() && getState() == PssUserState.ENABLED && analyticsEnrolmentState.canGatherData();
    }
}
