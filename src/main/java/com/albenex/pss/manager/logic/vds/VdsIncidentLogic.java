package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentSyncState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.util.Log;

import java.util.List;

/**
 * Which server controls an incident that is shared between this (central) server and a site.
 * The site reports its own view with each incident it replicates; a change of control asked
 * for here is sent to the site that holds the incident. An incident is only taken over from a
 * site once all its footage is held here; until then it stays TRANSFERRING.
 */
public class VdsIncidentLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    public VdsIncidentLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Applies the control state a site reported for a replicated incident, translated to this
     * server's view (the site controlling it locally means SITE here; the site handing it to
     * the centre means LOCAL here). Returns true when the incident's control state changed.
     */
    public boolean centreReplicationUpdate(Incident incident, boolean newIncident, IncidentControlState siteControlState,
            VdsSiteAccount site) {
        IncidentControlState before = newIncident ? null : incident.getControlState();
        IncidentControlState now;
        if (siteControlState == null) {
            now = newIncident ? IncidentControlState.SITE : before;
        } else {
            switch (siteControlState) {
                case CENTRE:
                    now = IncidentControlState.LOCAL;
                    break;
                case GONE:
                    now = newIncident ? IncidentControlState.GONE : before;
                    break;
                case LOCAL:
                case SITE:
                default:
                    now = IncidentControlState.SITE;
                    break;
            }
        }
        if (now == IncidentControlState.LOCAL && before == IncidentControlState.SITE) {
            if (incident.getSyncState() != IncidentSyncState.TRANSFERRING) {
                // the site hands over control: wait for the footage before taking it
                incident.setSyncState(IncidentSyncState.TRANSFERRING);
            }
            now = before;
        }
        if (now != before) {
            LOG.info("Incident %s from site %s: control %s -> %s (site reports %s)", incident.getSignature(),
                    site == null ? "?" : site.getIdentifier(), before, now, siteControlState);
            incident.setControlState(now);
            return true;
        }
        return false;
    }

    /**
     * Completes the take-over of an incident that waits for its footage once all of it is here.
     */
    public void checkIncidentTransferalState(Incident incident) {
        if (incident.getSyncState() != IncidentSyncState.TRANSFERRING || incident.getId() == null) {
            return;
        }
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (ctxt.db.incidents.hasOnlyLocalVideoFiles(incident)) {
                LOG.info("Incident %s: all footage is here, transfer complete", incident.getSignature());
                incident.setSyncState(IncidentSyncState.TRANSFERRED_UNSYNCED);
                incident.setControlState(IncidentControlState.LOCAL);
            }
            ctxt.commit();
        }
    }

    /**
     * Asks the site that holds the incident to change its control state; the incident stays
     * unsynced until the site has taken the change.
     */
    public void requestControlChangeAtSite(Incident incident, IncidentControlState newState, AuditSession auditSession) {
        VdsLogic vdsLogic = logic.vdsLogic();
        VdsSiteController site = vdsLogic == null || vdsLogic.getSiteManager() == null ? null
                : vdsLogic.getSiteManager().findRouteToBasestation(incident.getBasestation());
        VdsClientSession session = site == null ? null : site.getSession();
        if (session == null) {
            LOG.info("Incident %s: control change to %s waits, site not connected", incident.getSignature(), newState);
            return;
        }
        IncidentControlChange change = new IncidentControlChange();
        change.signature = incident.getSignature();
        change.controlState = newState;
        change.requestedBy = auditSession == null ? null : auditSession.getUsername();
        final Long incidentId = incident.getId();
        session.post(new VdsClientEvent(VdsClientEvent.Type.INCIDENT_CONTROL_CHANGE, change, event -> {
            if (event.getResult() != null && event.getResult().isOk()) {
                markSynced(incidentId);
            } else {
                LOG.info("Incident %s: site did not take control change: %s", change.signature, event.getResult());
            }
        }));
    }

    private void markSynced(Long incidentId) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            Incident incident = ctxt.db.incidents.getLocked(incidentId);
            if (incident != null && incident.getSyncState() == IncidentSyncState.TRANSFERRED_UNSYNCED) {
                incident.setSyncState(IncidentSyncState.SYNCED);
            }
            ctxt.commit();
        }
    }

    /**
     * Footage of the video arrived from a site: incidents that waited for it may now complete
     * their transfer.
     */
    public void videoFileImportedFromSite(VideoFile videoFile) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            List<Incident> waiting = ctxt.getSession(false).createQuery(
                    "select distinct i from Incident i join i.clips c join c.videoFiles v"
                            + " where v = :video and i.syncState = :state", Incident.class)
                    .setParameter("video", videoFile)
                    .setParameter("state", IncidentSyncState.TRANSFERRING)
                    .getResultList();
            for (Incident incident : waiting) {
                checkIncidentTransferalState(incident);
            }
            ctxt.commit();
        }
    }

    /** Payload of {@link VdsClientEvent.Type#INCIDENT_CONTROL_CHANGE}. */
    public static class IncidentControlChange {
        public String signature;
        public IncidentControlState controlState;
        public String requestedBy;
    }
}
