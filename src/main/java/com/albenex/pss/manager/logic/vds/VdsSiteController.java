package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Date;

/**
 * The live state of one site account on this (central) server: the account as last saved, the
 * site's current {@link VdsClientSession} (null while it is offline), what the site reported
 * about itself when it connected (version, schema fingerprint, platform info), its export load
 * and its automatic upgrade state. Changes are announced with
 * {@link PssServerListenerSet#fireVdsSiteChanged}; bit {@link #CHANGED_SESSION} marks a change of
 * session.
 */
public class VdsSiteController {
    private static final Log LOG = Log.makeLog();

    /** changedFlags bit: the session changed (connected, replaced or gone). */
    public static final int CHANGED_SESSION = 1;
    /** changedFlags bit: the account or the reported site details changed. */
    public static final int CHANGED_DETAILS = 2;

    /** Prefix of the identifiers of edge controller sites, followed by the serial number. */
    public static final String EC_IDENTIFIER_PREFIX = "ec-";

    /** The automatic upgrade state of an edge controller site, as shown to users. */
    public enum EcAutoUpgradeStatus {
        /** Not an edge controller, or automatic upgrades are off. */
        NOT_APPLICABLE,
        /** Runs the default image version. */
        UP_TO_DATE,
        /** Needs an upgrade that waits for a free upgrade slot. */
        QUEUED,
        /** The upgrade request was sent. */
        IN_PROGRESS,
        /** The last upgrade attempt failed. */
        FAILED
    }

    private final Logic logic;
    private final PssServerListenerSet listeners;
    private final BasestationController basestationController;
    private volatile VdsSiteAccount account;
    private volatile VdsClientSession session;
    private volatile Date lastSeen;
    private volatile String version;
    private volatile String schemaFingerprint;
    private volatile PlatformInfo platformInfo;
    private volatile boolean hasProxy;
    private volatile boolean incompatible;
    private volatile boolean congested;
    private volatile long siteClockOffsetMs;
    private volatile int activeJobCount;
    private volatile Date oldestJobDate;
    private volatile String sitePublicAddress;
    private volatile boolean hasReplicatedEstateState;
    private volatile String hwRevision;
    private volatile boolean autoUpgradeInProgress;
    private volatile boolean autoUpgradeFailed;
    private volatile EcAutoUpgradeStatus autoUpgradeStatus = EcAutoUpgradeStatus.NOT_APPLICABLE;

    public VdsSiteController(Logic logic, PssServerListenerSet listeners, VdsSiteAccount account) {
        this.logic = logic;
        this.listeners = listeners;
        this.account = account;
        this.basestationController = new BasestationController(account.getBasestation());
        Basestation bs = account.getBasestation();
        if (bs != null) {
            this.lastSeen = bs.getLastSeenTime();
            this.version = bs.getSoftwareVersion();
        }
    }

    // ----------------------------------------------------------------------------------------
    // account
    // ----------------------------------------------------------------------------------------

    public long getId() {
        return account.getId();
    }

    public String getName() {
        return account.getName();
    }

    public String getIdentifier() {
        return account.getIdentifier();
    }

    public VdsSiteAccount getAccount() {
        return account;
    }

    /**
     * Takes a newly saved copy of the account; a disabled or deleted account loses its session.
     */
    public void setAccount(VdsSiteAccount account) {
        this.account = account;
        basestationController.setBasestation(account.getBasestation());
        if (!account.isEnabled()) {
            setSession(null);
        }
        fireChanged(CHANGED_DETAILS);
    }

    public boolean isDeleted() {
        return account.isDeleted();
    }

    public Basestation getBasestation() {
        return account.getBasestation();
    }

    public Basestation getBasestationEntity() {
        Basestation bs = basestationController.getBasestation();
        return bs != null ? bs : account.getBasestation();
    }

    public BasestationController getBasestationController() {
        return basestationController;
    }

    /**
     * The serial number the site's platform reported, else that of an edge controller site
     * ("ec-" + serial), else that of its base station; null when none is known.
     */
    public String getSerialNumber() {
        PlatformInfo pi = platformInfo;
        if (pi != null && pi.serialNumber != null) {
            return pi.serialNumber;
        }
        String id = getIdentifier();
        if (id != null && id.startsWith(EC_IDENTIFIER_PREFIX)) {
            return id.substring(EC_IDENTIFIER_PREFIX.length());
        }
        Basestation bs = getBasestationEntity();
        return bs == null ? null : bs.getSerialNumber();
    }

    public boolean isEdgeController() {
        String id = getIdentifier();
        return id != null && id.startsWith(EC_IDENTIFIER_PREFIX);
    }

    // ----------------------------------------------------------------------------------------
    // session
    // ----------------------------------------------------------------------------------------

    public VdsClientSession getSession() {
        return session;
    }

    /**
     * Replaces the session; the old one is torn down so its open requests end as offline.
     */
    public void setSession(VdsClientSession newSession) {
        VdsClientSession old;
        synchronized (this) {
            old = session;
            if (old == newSession) {
                return;
            }
            session = newSession;
            if (newSession != null) {
                lastSeen = new Date();
            }
        }
        if (old != null) {
            old.tearDown();
        }
        LOG.info("Site %s %s", getName(), newSession == null ? "disconnected" : "connected");
        fireChanged(CHANGED_SESSION);
    }

    public boolean isOnline() {
        return session != null;
    }

    /**
     * True while the site is connected and its session has synchronised.
     */
    public boolean checkSynced() {
        VdsClientSession s = session;
        return s != null && s.checkSynchronised();
    }

    public Date getLastSeen() {
        VdsClientSession s = session;
        if (s != null) {
            return new Date(s.getLastTouched());
        }
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    // ----------------------------------------------------------------------------------------
    // what the site reported
    // ----------------------------------------------------------------------------------------

    /**
     * Records what the site reported about itself when its session was set up.
     */
    public void updateFromSiteConfigInfo(String version, String schemaFingerprint, PlatformInfo platformInfo, boolean hasProxy) {
        boolean changed = !StringUtil.areEqual(this.version, version)
                || !StringUtil.areEqual(this.schemaFingerprint, schemaFingerprint);
        this.version = version;
        this.schemaFingerprint = schemaFingerprint;
        this.platformInfo = platformInfo;
        this.hasProxy = hasProxy;
        if (changed) {
            evaluateAutoUpgradeStatus(null, "site reported version " + version);
            fireChanged(CHANGED_DETAILS);
        }
    }

    public String getVersion() {
        return version;
    }

    public String getSchemaFingerprint() {
        return schemaFingerprint;
    }

    public PlatformInfo getPlatformInfo() {
        return platformInfo;
    }

    public boolean hasProxy() {
        return hasProxy;
    }

    public String getHwRevision() {
        return hwRevision;
    }

    public void setHwRevision(String hwRevision) {
        this.hwRevision = hwRevision;
    }

    public boolean isIncompatible() {
        return incompatible;
    }

    public void setIncompatible(boolean incompatible) {
        if (this.incompatible != incompatible) {
            this.incompatible = incompatible;
            fireChanged(CHANGED_DETAILS);
        }
    }

    public String getSitePublicAddress() {
        return sitePublicAddress;
    }

    public void setSitePublicAddress(String sitePublicAddress) {
        this.sitePublicAddress = sitePublicAddress;
    }

    public long siteClockOffsetMs() {
        return siteClockOffsetMs;
    }

    /**
     * Records the site's clock as it reported it now, as an offset from ours.
     */
    public void setSiteClock(long siteTimeMs) {
        this.siteClockOffsetMs = siteTimeMs - System.currentTimeMillis();
    }

    public void setHasReplicatedEstateState() {
        hasReplicatedEstateState = true;
    }

    public boolean hasReplicatedEstateState() {
        return hasReplicatedEstateState;
    }

    // ----------------------------------------------------------------------------------------
    // export load
    // ----------------------------------------------------------------------------------------

    public int getActiveJobCount() {
        return activeJobCount;
    }

    public Date getOldestJobDate() {
        return oldestJobDate;
    }

    public boolean isCongested() {
        return congested;
    }

    /**
     * Records the site's export load, as counted by the export manager.
     */
    public void setJobLoad(int activeJobCount, Date oldestJobDate, boolean congested) {
        boolean changed = this.activeJobCount != activeJobCount || this.congested != congested;
        this.activeJobCount = activeJobCount;
        this.oldestJobDate = oldestJobDate;
        this.congested = congested;
        if (changed) {
            fireChanged(CHANGED_DETAILS);
        }
    }

    // ----------------------------------------------------------------------------------------
    // automatic upgrade of edge controller sites
    // ----------------------------------------------------------------------------------------

    public void setAutoUpgradeInProgress(boolean inProgress) {
        this.autoUpgradeInProgress = inProgress;
        if (inProgress) {
            autoUpgradeFailed = false;
        }
    }

    public void autoUpgradeFailed() {
        autoUpgradeInProgress = false;
        autoUpgradeFailed = true;
        autoUpgradeStatus = EcAutoUpgradeStatus.FAILED;
        fireChanged(CHANGED_DETAILS);
    }

    /**
     * The status; when evaluate is set, it is worked out afresh from the current versions first
     * (without queueing an upgrade).
     */
    public EcAutoUpgradeStatus getAutoUpgradeStatus(boolean evaluate) {
        if (evaluate) {
            autoUpgradeStatus = computeAutoUpgradeStatus(null);
        }
        return autoUpgradeStatus;
    }

    /**
     * Works out whether this edge controller site runs the target version (the given one, else
     * the default image's for its hardware revision); a site that does not and is connected is
     * queued for an automatic upgrade when those are enabled, and one that now does ends its
     * upgrade.
     */
    public void evaluateAutoUpgradeStatus(String targetVersion, String reason) {
        EcAutoUpgradeStatus before = autoUpgradeStatus;
        EcAutoUpgradeStatus now = computeAutoUpgradeStatus(targetVersion);
        autoUpgradeStatus = now;
        LOG.info("Site %s auto upgrade status %s -> %s (%s)", getIdentifier(), before, now, reason);
        VdsLogic vdsLogic = logic.vdsLogic();
        if (now == EcAutoUpgradeStatus.UP_TO_DATE && (before == EcAutoUpgradeStatus.IN_PROGRESS || autoUpgradeInProgress)) {
            autoUpgradeInProgress = false;
            if (vdsLogic != null) {
                vdsLogic.upgradeCompleted(this);
            }
        } else if (now == EcAutoUpgradeStatus.QUEUED && session != null && vdsLogic != null) {
            vdsLogic.queueAutoUpgrade(this);
        }
        if (before != now) {
            fireChanged(CHANGED_DETAILS);
        }
    }

    private EcAutoUpgradeStatus computeAutoUpgradeStatus(String targetVersion) {
        if (!isEdgeController() || !logic.getSettings().isEcAutoUpgradeEnabled() || version == null) {
            return EcAutoUpgradeStatus.NOT_APPLICABLE;
        }
        String target = targetVersion;
        if (target == null && logic.vdsLogic() != null) {
            DeviceImage image = logic.vdsLogic().getDefaultEdgeControllerImageForRevision(hwRevision);
            target = image == null ? null : image.getBareSoftwareVersion();
        }
        if (target == null || version.startsWith(target)) {
            return EcAutoUpgradeStatus.UP_TO_DATE;
        }
        if (autoUpgradeInProgress) {
            return EcAutoUpgradeStatus.IN_PROGRESS;
        }
        if (autoUpgradeFailed) {
            return EcAutoUpgradeStatus.FAILED;
        }
        return EcAutoUpgradeStatus.QUEUED;
    }

    void fireChanged(int changedFlags) {
        if (listeners != null) {
            listeners.fireVdsSiteChanged(this, changedFlags);
        }
    }

    @Override
    public String toString() {
        return getName() + " (" + getIdentifier() + ")";
    }
}
