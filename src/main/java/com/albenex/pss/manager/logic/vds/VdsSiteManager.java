/*
 * Keeps one controller per site account in a concurrent map keyed by account id, filled from the
 * database when constructed and served to lookups by id, identifier and base station. A login
 * checks the password, the enabled flag and the base station identity, then gives the controller a
 * new session. Logout and a fixed-delay background pass clear that session again.
 * addOrUpdateAccount writes an account in its own context, then adds, replaces or removes its
 * controller. updateConnectionHistory pairs each live session with one history row through a map
 * guarded by its own lock, and shutdown cancels the expiry pass before dropping all sessions.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteConnectionHistory;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Keeps one {@link VdsSiteController} per site account that is not deleted, logs sites in and
 * out, expires sessions of sites that stopped polling and records each connection in the site
 * connection history.
 */
public class VdsSiteManager {
    private static final Log LOG = Log.makeLog();

    /** A session not touched for this long is dropped. */
    static final long SESSION_TIMEOUT_MS = 3 * 60 * 1000L;
    /**
     * How often expireSessions runs, so a session that has passed the timeout can stay up to about
     * this long before it is dropped.
     */
    private static final long EXPIRY_CHECK_INTERVAL_MS = 30 * 1000L;

    private final Logic logic;
    private final PssServerListenerSet listeners;
    private final Date lastShutdownTime;
    /**
     * Concurrent because the expiry pass iterates it on the executor thread while account changes
     * add and remove entries from other threads.
     */
    private final Map<Long, VdsSiteController> sites = new ConcurrentHashMap<>();
    /** Connection history row per live session. */
    private final Map<VdsClientSession, Long> historyIds = new HashMap<>();
    private final ScheduledFuture<?> expiryTask;
    /**
     * -1 has every bit set, so until a mask is set every group bit is on.
     */
    private volatile int allowedSiteAssignmentMask = -1;

    public VdsSiteManager(Logic logic, ScheduledExecutorService executor, PssServerListenerSet listeners, Date lastShutdownTime) {
        this.logic = logic;
        this.listeners = listeners;
        this.lastShutdownTime = lastShutdownTime;
        // The read-only context is closed by try-with-resources before the expiry pass is
        // scheduled.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            for (VdsSiteAccount account : ctxt.db.vdsSiteAccounts.getVdsSiteAccounts(false)) {
                sites.put(account.getId(), new VdsSiteController(logic, listeners, account));
            }
        }
        LOG.info("Loaded %d site accounts (last shutdown %s)", sites.size(), lastShutdownTime);
        // With a fixed delay the next pass starts 30 s after the previous one ends, so passes
        // never overlap; the future is kept so shutdown can cancel it.
        expiryTask = executor.scheduleWithFixedDelay(this::expireSessions,
                EXPIRY_CHECK_INTERVAL_MS, EXPIRY_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        // cancel(false) lets a pass that is already running finish instead of interrupting it.
        expiryTask.cancel(false);
        resetAllSiteConnections();
    }

    public Date getLastShutdownTime() {
        return lastShutdownTime;
    }

    // ----------------------------------------------------------------------------------------
    // lookup
    // ----------------------------------------------------------------------------------------

    public List<VdsSiteController> getSites() {
        // A copy, so the caller's list does not change when accounts are later added or removed.
        return new ArrayList<>(sites.values());
    }

    public VdsSiteController getSiteById(long siteId) {
        return sites.get(siteId);
    }

    public VdsSiteController getSiteByIdentifier(String identifier) {
        // Linear scan over the map; if two controllers share an identifier, which one is found
        // depends on map iteration order.
        return sites.values().stream()
                .filter(s -> ObjectUtil.areEqual(s.getIdentifier(), identifier))
                .findFirst().orElse(null);
    }

    public int getSiteCount() {
        return sites.size();
    }

    public int getOnlineSiteCount() {
        return (int) sites.values().stream().filter(VdsSiteController::isOnline).count();
    }

    /**
     * The live session of the site, or null; with requireSynchronised only a session that
     * finished its synchronisation counts.
     */
    public VdsClientSession getValidClientSession(long siteId, boolean requireSynchronised) {
        VdsSiteController site = sites.get(siteId);
        VdsClientSession session = site == null ? null : site.getSession();
        // site == null short-circuits before site.getAccount(); a disabled account hides a session
        // that is still set, and checkSynchronised is called only when synchronisation is
        // required.
        if (session == null || session.isTornDown() || !site.getAccount().isEnabled()
                || (requireSynchronised && !session.checkSynchronised())) {
            return null;
        }
        return session;
    }

    public List<VdsClientSession> getValidClientSessions() {
        List<VdsClientSession> out = new ArrayList<>();
        for (VdsSiteController site : sites.values()) {
            // Goes back through the id lookup so the same rules apply; a site removed meanwhile
            // just gives null and is skipped.
            VdsClientSession s = getValidClientSession(site.getId(), false);
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * The enabled site whose base station is the given one; null when there is none.
     */
    public VdsSiteController findRouteToBasestation(Basestation bs) {
        // A null base station gets no route.
        if (bs == null) {
            return null;
        }
        for (VdsSiteController site : sites.values()) {
            if (site.getAccount().isEnabled() && ObjectUtil.areEqual(site.getBasestation(), bs)) {
                return site;
            }
        }
        return null;
    }

    public BasestationController getBasestationController(Basestation bs) {
        VdsSiteController site = findRouteToBasestation(bs);
        // Falls back to a site with that base station whether or not it is enabled, taking the
        // first in map order, so a disabled site's controller is still found.
        if (site == null) {
            for (VdsSiteController s : sites.values()) {
                if (ObjectUtil.areEqual(s.getBasestation(), bs)) {
                    site = s;
                    break;
                }
            }
        }
        return site == null ? null : site.getBasestationController();
    }

    // ----------------------------------------------------------------------------------------
    // login
    // ----------------------------------------------------------------------------------------

    /**
     * Checks a site's login and gives it a new session, replacing any older one.
     */
    public VdsClientSession login(String identifier, Credentials credentials, Integer basestationRandomId,
            String basestationUuid) throws VdsSiteAuthenticationException {
        // An unknown identifier and a wrong password give the same reason; for an unknown
        // identifier the exception carries a null site.
        VdsSiteController site = getSiteByIdentifier(identifier);
        if (site == null || !site.getAccount().isPasswordCorrect(credentials)) {
            throw new VdsSiteAuthenticationException(VdsSiteAuthenticationException.Reason.INVALID_IDENTITY_OR_PASSWORD, site);
        }
        // Checked after the password, so ACCOUNT_DISABLED is only reported to a caller with
        // correct credentials.
        if (!site.getAccount().isEnabled()) {
            throw new VdsSiteAuthenticationException(VdsSiteAuthenticationException.Reason.ACCOUNT_DISABLED, site);
        }
        Basestation bs = site.getBasestation();
        // These checks run only when the account already has a base station, and each value is
        // compared only when the client sends it (the UUID also only when one is stored), so a
        // client sending neither passes.
        if (bs != null) {
            if (basestationRandomId != null && bs.getRandomId() != basestationRandomId) {
                throw new VdsSiteAuthenticationException(VdsSiteAuthenticationException.Reason.WRONG_BASESTATION_RANDOM_ID, site);
            }
            if (basestationUuid != null && bs.getUuid() != null && !bs.getUuid().equals(basestationUuid)) {
                throw new VdsSiteAuthenticationException(VdsSiteAuthenticationException.Reason.WRONG_BASESTATION_UUID, site);
            }
        }
        // With no stored base station and no random id sent, nothing is assigned and the login
        // goes on without a base station.
        if (bs == null && basestationRandomId != null) {
            // the first login tells which base station the site is: its videos and devices are recorded there
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                // The account is re-read through getLocked in this writable context rather than
                // taken from the controller.
                VdsSiteAccount account = ctxt.db.vdsSiteAccounts.getLocked(site.getId());
                account.setBasestation(ctxt.db.basestation.findOrCreate(basestationRandomId, basestationUuid, site.getName()));
                ctxt.db.vdsSiteAccounts.update(account);
                ctxt.commit();
                // Set only after commit returns, so a failed commit leaves the controller with its
                // old account.
                site.setAccount(account);
            }
        }
        // The new session replaces the older one; when the older one later logs out, logout only
        // tears it down.
        VdsClientSession session = new VdsClientSession(site);
        site.setSession(session);
        return session;
    }

    /**
     * Ends the session if it is still the site's current one; what the site reported of its estate
     * then expires.
     */
    public void logout(VdsClientSession session) {
        VdsSiteController site = session.getSite();
        // Only the current session clears the site; an older, replaced session is just torn down,
        // so it cannot clear its successor.
        if (site.getSession() == session) {
            site.setSession(null);
            // The expiry calls work over all offline sites and are made only when this site had
            // replicated estate state.
            if (site.hasReplicatedEstateState()) {
                // the devices and dock controllers the site reported are no longer known to be there
                logic.deviceLogic().expireReplicatedEstateInfoForOfflineSites();
                logic.dockControllerLogic().expireReplicatedEstateInfoForOfflineSites();
            }
        } else {
            session.tearDown();
        }
    }

    public void resetAllSiteConnections() {
        // Sets the session directly rather than through logout, so the estate expiry of logout is
        // not run.
        for (VdsSiteController site : sites.values()) {
            site.setSession(null);
        }
    }

    /**
     * Runs on the executor; Throwable is caught because an exception escaping a
     * scheduleWithFixedDelay task stops all later runs.
     */
    private void expireSessions() {
        try {
            for (VdsSiteController site : sites.values()) {
                VdsClientSession s = site.getSession();
                if (s != null && s.isExpired(SESSION_TIMEOUT_MS)) {
                    LOG.info("Session of site %s expired", site.getName());
                    // Goes through logout, so if a new login replaced s after it was read, s is
                    // only torn down and the new session stays.
                    logout(s);
                }
            }
        } catch (Throwable t) {
            LOG.error(t, "Error expiring site sessions");
        }
    }

    // ----------------------------------------------------------------------------------------
    // accounts
    // ----------------------------------------------------------------------------------------

    /**
     * Stores a new or changed account (in the caller's transaction) and updates its controller;
     * createMetadataJob is set when metadata should now be fetched from the site: the account
     * became enabled, or fetching was switched on for it.
     */
    public void addOrUpdateAccount(VdsSiteAccount account, boolean allowBasestationClear, MutableBoolean createMetadataJob) {
        // Read once, before the transaction, so the before and after fetch modes are computed with
        // the same global setting and only a change in the account itself sets the flag.
        boolean globalFetch = logic.getSettings().getVdsAutoFetchMetadata();
        VdsSiteAccount stored;
        boolean fetchBefore;
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // A null id means a new account; an id whose row no longer exists also takes the save
            // path.
            VdsSiteAccount existing = account.getId() == null ? null : ctxt.db.vdsSiteAccounts.getLocked(account.getId());
            if (existing == null) {
                ctxt.db.vdsSiteAccounts.save(account);
                stored = account;
                // A new account counts as not fetching before, so a new, enabled account with
                // fetching on sets the flag.
                fetchBefore = false;
            } else {
                fetchBefore = existing.isEnabled() && existing.computeMetadataFetchMode(globalFetch);
                // The second argument of update is true unless this edit would clear a stored base
                // station and the caller did not allow that.
                boolean clearsBasestation = existing.getBasestation() != null && account.getBasestation() == null;
                existing.update(account, !clearsBasestation || allowBasestationClear);
                ctxt.db.vdsSiteAccounts.update(existing);
                stored = existing;
            }
            ctxt.commit();
        }
        // The flag is only ever set here, never cleared, so the caller decides its starting value.
        if (!fetchBefore && stored.isEnabled() && stored.computeMetadataFetchMode(globalFetch)) {
            createMetadataJob.setTrue();
        }
        VdsSiteController site = sites.get(stored.getId());
        // A deleted account drops its session, removes its controller and fires a change; a
        // deleted account without a controller changes nothing.
        if (stored.isDeleted()) {
            if (site != null) {
                site.setSession(null);
                sites.remove(stored.getId());
                listeners.fireVdsSiteChanged(site, VdsSiteController.CHANGED_DETAILS);
            }
        } else if (site == null) {
            site = new VdsSiteController(logic, listeners, stored);
            sites.put(stored.getId(), site);
            listeners.fireVdsSiteChanged(site, VdsSiteController.CHANGED_DETAILS);
        } else {
            // An existing controller takes the stored account; no change event is fired from here.
            site.setAccount(stored);
        }
    }

    /**
     * Sites using the changed bandwidth rule take the new copy of it.
     */
    public void bandwidthRuleUpdated(VdsSiteBandwidthRule rule, AuditSession auditSession) {
        for (VdsSiteController site : sites.values()) {
            VdsSiteBandwidthRule current = site.getAccount().getBandwidthRule();
            // Matched by id, since the rule passed in and the site's copy are separate objects; a
            // deleted rule leaves the site without a rule, which getMaxRateKbps treats as
            // unlimited.
            if (current != null && ObjectUtil.areEqual(current.getId(), rule.getId())) {
                LOG.info("Bandwidth rule %s changed for site %s by %s", rule.getName(), site.getName(), auditSession);
                site.getAccount().setBandwidthRule(rule.isDeleted() ? null : rule);
                site.fireChanged(VdsSiteController.CHANGED_DETAILS);
            }
        }
    }

    public int getAllowedSiteAssignmentMask() {
        return allowedSiteAssignmentMask;
    }

    /**
     * The device licence groups sites may assign devices to; sites pick it up when they next
     * synchronise.
     */
    public void setAllowedSiteAssignmentMask(int mask) {
        // Only a real change fires CHANGED_DETAILS, once for each site.
        if (allowedSiteAssignmentMask != mask) {
            allowedSiteAssignmentMask = mask;
            for (VdsSiteController site : sites.values()) {
                site.fireChanged(VdsSiteController.CHANGED_DETAILS);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // connection history
    // ----------------------------------------------------------------------------------------

    /**
     * Adds a history row for each new session and adds the bytes moved since the last call to
     * the row of each live one.
     */
    public void updateConnectionHistory() {
        // All writes run under the historyIds lock within one transaction, which is committed
        // after the lock is released; any failure is logged and the commit skipped.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            synchronized (historyIds) {
                // Dropping torn-down sessions first stops the map from growing; a replaced session
                // stays in it until it is torn down.
                historyIds.keySet().removeIf(VdsClientSession::isTornDown);
                for (VdsSiteController site : sites.values()) {
                    VdsClientSession s = site.getSession();
                    if (s == null) {
                        continue;
                    }
                    long bytes = s.takeBytesTransferred();
                    Long id = historyIds.get(s);
                    // Example: on the first call for a session there is no id, so a row is saved
                    // with the bytes so far; a later call with 0 bytes writes nothing, and one
                    // with 5000 adds 5000 to the row. An id whose row cannot be found gets a fresh
                    // row.
                    VdsSiteConnectionHistory row = id == null ? null : ctxt.db.vdsSiteConnectionHistory.get(id);
                    if (row == null) {
                        row = new VdsSiteConnectionHistory(site.getAccount(), s.getStarted(), bytes);
                        ctxt.db.vdsSiteConnectionHistory.save(row);
                        historyIds.put(s, row.getId());
                    } else if (bytes != 0) {
                        row.addBytes(bytes);
                        ctxt.db.vdsSiteConnectionHistory.update(row);
                    }
                }
            }
            ctxt.commit();
        } catch (Throwable t) {
            LOG.error(t, "Error updating site connection history");
        }
    }

    public List<VdsSiteConnectionHistory> getVdsSiteConnectionHistory(VdsSiteAccount site, Date from, Date to) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Half-open range: a row starting exactly at from is included and one starting at to
            // is not; results are ordered by start date.
            return ctxt.getSession(false).createQuery(
                    "from VdsSiteConnectionHistory h where h.vdsSiteAccount = :site"
                            + " and h.startDate >= :from and h.startDate < :to order by h.startDate",
                    VdsSiteConnectionHistory.class)
                    .setParameter("site", site)
                    .setParameter("from", from)
                    .setParameter("to", to)
                    .getResultList();
        }
    }
}
