package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.RealmSettings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A configured login realm and, for Windows realms served by sites, which of those sites are
 * connected now (they run the Windows handshake for this server).
 */
public class VdsAuthenticationRealm {

    private final RealmSettings realmSettings;
    private final Set<Long> connectedSites = Collections.synchronizedSet(new LinkedHashSet<>());

    public VdsAuthenticationRealm(RealmSettings realmSettings) {
        this.realmSettings = realmSettings;
    }

    public RealmSettings getRealmSettings() {
        return realmSettings;
    }

    public String getIdentifier() {
        return realmSettings.identifier;
    }

    /** True when the site with this identifier may serve the realm. */
    public boolean isServedBySite(String siteIdentifier) {
        return realmSettings.siteIdentifiers != null && siteIdentifier != null
                && realmSettings.siteIdentifiers.contains(siteIdentifier);
    }

    void siteConnected(long siteId, boolean connected) {
        if (connected) {
            connectedSites.add(siteId);
        } else {
            connectedSites.remove(siteId);
        }
    }

    /** The ids of the connected sites serving the realm, oldest connection first. */
    public Set<Long> getConnectedSites() {
        synchronized (connectedSites) {
            return new LinkedHashSet<>(connectedSites);
        }
    }

    /**
     * True when a login can be handled now: the realm is enabled and, if sites serve it, one is
     * connected.
     */
    public boolean isAvailable() {
        if (!realmSettings.enabled) {
            return false;
        }
        if (realmSettings.authType == RealmSettings.RealmAuthType.WINDOWS_AUTH && !realmSettings.useLocalAuth) {
            return !connectedSites.isEmpty();
        }
        return true;
    }

    @Override
    public String toString() {
        return "VdsAuthenticationRealm[" + realmSettings.identifier + " " + realmSettings.authType + "]";
    }
}
