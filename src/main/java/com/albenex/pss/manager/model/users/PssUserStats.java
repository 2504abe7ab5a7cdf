/*
 * Keeps per-user login, lockout and two-factor counters plus a set of acknowledgement timestamps,
 * stored one-to-one with a PssUserOrGroup and sharing its primary key. The mapping annotations sit
 * on the getters, so Hibernate reads and writes through the accessors, including the protected
 * setters. Callers drive it through small operations: increaseSequentialFailedLogin and lockUntil
 * on failures, updateLoginDate on success, the TFA counterparts for second-factor checks, and
 * clear to wipe login and TFA state while keeping the acknowledgement times.
 */
package com.albenex.pss.manager.model.users;

import com.albenex.pss.database.hibernate.SerializableHibernateEntityBase;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@Entity
public class PssUserStats extends SerializableHibernateEntityBase
{
	private static final long serialVersionUID = 1L;

	private static final Date INIT_ACKNOWLEDGE_DATE = DateUtil.setDate(2000, 0, 1, TimeZone.getDefault(), Locale.getDefault());

	private PssUserOrGroup user;
	private Date lastLoginDate;
	private Date previousLoginDate;
	private int sequentialFailedLogin;
	private Date lockedUntilDate;
	private int sequentialFailedTfa;
	private Date tfaThrottledUntilDate;
	private Long lastUsedTfaTimeStep;
	private Date lastVideoShareAckTime		    	= INIT_ACKNOWLEDGE_DATE;
	private Date lastIncidentShareAckTime		    	= INIT_ACKNOWLEDGE_DATE;
	private Date lastVideoOwnerChangeTime			= INIT_ACKNOWLEDGE_DATE;
	private Date lastIncidentOwnerChangeTime		= INIT_ACKNOWLEDGE_DATE;
	private Date lastVideoDownloadedAckTime			= INIT_ACKNOWLEDGE_DATE;
	private Date lastImportAckTime					= INIT_ACKNOWLEDGE_DATE;
	private Date lastExportAckTime					= INIT_ACKNOWLEDGE_DATE;
	private Date lastExportErrorAckTime				= INIT_ACKNOWLEDGE_DATE;
	private Date lastRedactionAckTime				= INIT_ACKNOWLEDGE_DATE;
	private Date lastRedactionChangeTime			= INIT_ACKNOWLEDGE_DATE;
	private Date lastRedactionErrorAckTime			= INIT_ACKNOWLEDGE_DATE;

	/**
	 * The foreign generator copies the id from the user property, so user must be set before the
	 * entity is persisted. The stats row then has the same key as its user.
	 */
	@Override
    @Id
    @org.hibernate.annotations.GenericGenerator(
                            name = "pss_user_fk_generator",
                            strategy = "foreign",
                            parameters = @org.hibernate.annotations.Parameter(name = "property", value = "user")
    )
    @GeneratedValue(generator = "pss_user_fk_generator")
    @Column(name = "pss_user_id", nullable = false)
    public Long getId()
    {
            return id;
    }

    /**
     * Version column used for optimistic locking. When two transactions update the same stats row,
     * such as two failed logins at once, the later flush fails with an optimistic lock exception
     * instead of silently overwriting.
     */
    @NotNull
    @Version
    @Override
    public Long getVersion()
    {
        return version;
    }

    /**
     * Joins on the primary key, so there is no separate foreign key column and the row's
     * pss_user_id is the link. It is fetched lazily, so loading the stats does not load the user.
     */
    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @PrimaryKeyJoinColumn
    public PssUserOrGroup getUser()
    {
		return user;
	}

	public void setUser(PssUserOrGroup user)
	{
		this.user = user;
	}

    protected int getSequentialFailedLogin()
	{
		return sequentialFailedLogin;
	}

	protected void setSequentialFailedLogin(int sequentialFailedLogin)
	{
		this.sequentialFailedLogin = sequentialFailedLogin;
	}

	/**
	 * Pre-increment returns the new count. For example, a stored 2 becomes 3, which is both stored
	 * and returned, so the caller can compare it with a threshold in one call.
	 */
	public int increaseSequentialFailedLogin()
	{
		return ++ sequentialFailedLogin;
	}

	@Transient
	public void resetSequentialFailedLogin()
	{
		setSequentialFailedLogin(0);
	}

	public Date getLastLoginDate()
	{
		return lastLoginDate;
	}

	protected void setLastLoginDate(Date lastLoginDate)
	{
		this.lastLoginDate = lastLoginDate;
	}

	public Date getPreviousLoginDate()
	{
		return previousLoginDate;
	}

	protected void setPreviousLoginDate(Date previousLoginDate)
	{
		this.previousLoginDate = previousLoginDate;
	}

	@Transient
	public void updateLoginDate()
	{
		// A success clears the failed-login run first, so earlier failures no longer count toward
		// a lock.
		resetSequentialFailedLogin();

		// Must run before lastLoginDate is overwritten. With last = Monday, a login on Tuesday
		// leaves previous = Monday and last = Tuesday.
		previousLoginDate = lastLoginDate;
		lastLoginDate = new Date();
	}

	public Date getLockedUntilDate()
	{
		return lockedUntilDate;
	}

	protected void setLockedUntilDate(Date date)
	{
		this.lockedUntilDate = date;
	}

	@Transient
	public boolean isLocked()
	{
		// Null means never locked. The check uses !before, so a lock ending exactly now still
		// counts as locked, and it ends only once now has passed the date.
		return getLockedUntilDate() != null && !getLockedUntilDate().before(DateUtil.getNow());
	}

	@Transient
    public void lockUntil(Date date)
    {
        setLockedUntilDate(date);
        // The counter restarts at zero so that, after the lock expires, the user again gets the
        // full number of attempts before the next lock.
        resetSequentialFailedLogin();
    }

	protected int getSequentialFailedTfa() {
		return sequentialFailedTfa;
	}
	protected void setSequentialFailedTfa(int sequentialFailedTfa) {
		this.sequentialFailedTfa = sequentialFailedTfa;
	}
	public int increaseSequentialFailedTfa() {
		return ++ sequentialFailedTfa;
	}

	public Date getTfaThrottledUntilDate() {
		return tfaThrottledUntilDate;
	}
	protected void setTfaThrottledUntilDate(Date tfaThrottledUntilDate) {
		this.tfaThrottledUntilDate = tfaThrottledUntilDate;
	}
	@Transient
	public boolean isTfaThrottled() {
		// Uses after, so, unlike isLocked, a throttle ending exactly now is already lifted. Null
		// means no throttle.
		return getTfaThrottledUntilDate() != null && getTfaThrottledUntilDate().after(DateUtil.getNow());
	}
	@Transient
    public void throttleTfaUntil(Date date) {
		setTfaThrottledUntilDate(date);
    }
	@Transient
	public void resetTfaFailures() {
		// Clears both the failure run and the throttle date, so a success lifts any throttle at
		// once.
		setSequentialFailedTfa(0);
		setTfaThrottledUntilDate(null);
	}
	
	public Long getLastUsedTfaTimeStep() {
		return lastUsedTfaTimeStep;
	}
	public void setLastUsedTfaTimeStep(Long lastUsedTfaTimeStep) {
		this.lastUsedTfaTimeStep = lastUsedTfaTimeStep;
	}
	
    @NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastVideoShareAckTime() {
		return lastVideoShareAckTime;
	}
	public void setLastVideoShareAckTime(Date lastShareAckTime) {
		this.lastVideoShareAckTime = lastShareAckTime;
	}
	
    @NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastIncidentShareAckTime() {
		return lastIncidentShareAckTime;
	}
	public void setLastIncidentShareAckTime(Date lastShareAckTime) {
		this.lastIncidentShareAckTime = lastShareAckTime;
	}

    @NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastVideoOwnerChangeTime() {
		return lastVideoOwnerChangeTime;
	}
	public void setLastVideoOwnerChangeTime(Date lastVideoOwnerChangeTime) {
		this.lastVideoOwnerChangeTime = lastVideoOwnerChangeTime;
	}
	
    @NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastIncidentOwnerChangeTime() {
		return lastIncidentOwnerChangeTime;
	}
	public void setLastIncidentOwnerChangeTime(Date lastOwnerChangeTime) {
		this.lastIncidentOwnerChangeTime = lastOwnerChangeTime;
	}

    @NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastVideoDownloadedAckTime() {
		return lastVideoDownloadedAckTime;
	}
	public void setLastVideoDownloadedAckTime(Date lastVideoDownloadedAckTime) {
		this.lastVideoDownloadedAckTime = lastVideoDownloadedAckTime;
	}

    @NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastImportAckTime() {
		return lastImportAckTime;
	}
	public void setLastImportAckTime(Date lastImportAckTime) {
		this.lastImportAckTime = lastImportAckTime;
	}

    @NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastExportAckTime() {
		return lastExportAckTime;
	}
	public void setLastExportAckTime(Date lastExportAckTime) {
		this.lastExportAckTime = lastExportAckTime;
	}

    @NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastExportErrorAckTime() {
		return lastExportErrorAckTime;
	}
	public void setLastExportErrorAckTime(Date lastExportErrorAckTime) {
		this.lastExportErrorAckTime = lastExportErrorAckTime;
	}

	@NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastRedactionAckTime() {
		return lastRedactionAckTime;
	}

	public void setLastRedactionAckTime(Date lastRedactionAckTime) {
		this.lastRedactionAckTime = lastRedactionAckTime;
	}

	@NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastRedactionChangeTime() {
		return lastRedactionChangeTime;
	}

	public void setLastRedactionChangeTime(Date lastRedactionAckTime) {
		this.lastRedactionChangeTime = lastRedactionAckTime;
	}

	@NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastRedactionErrorAckTime() {
		return lastRedactionErrorAckTime;
	}

	public void setLastRedactionErrorAckTime(Date lastRedactionErrorAckTime) {
		this.lastRedactionErrorAckTime = lastRedactionErrorAckTime;
	}

	/**
	 * Resets login and TFA state to that of a fresh user. The user link and all acknowledgement
	 * and change times are left unchanged.
	 */
	public void clear() 
	{
		resetSequentialFailedLogin();
		setLastLoginDate(null);
		setPreviousLoginDate(null);
		setLockedUntilDate(null);
		resetTfaFailures();
		setLastUsedTfaTimeStep(null);
	}
}
