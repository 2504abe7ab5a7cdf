package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.DeviceStateMetadata;
import com.albenex.pss.manager.metadata.DockControllerStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;

import java.util.List;
import java.util.regex.Pattern;

/**
 * /vds/report/: a logged-in site reports its state: its clock, the address users reach it on,
 * its hardware revision, the state of an upgrade it runs, and the state of its devices and dock
 * controllers (estate replication), which this server records.
 * <p>
 * The report's fields are those the site account views show.
 */
public class VdsClientReportHandler extends VdsRequestHandler {

    public static final Pattern[] PATTERNS = Patterns.patterns(
            "^report/$"
    );

    public VdsClientReportHandler(Logic logic) {
        super(logic);
    }

    @Override
    protected SessionRequirement getSessionRequirement() {
        return SessionRequirement.AUTHORIZED;
    }

    @Override
    protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession session) throws Throwable {
        SiteReport report = unpackPayload(context, SiteReport.class);
        if (report == null) {
            return VdsResponse.badRequest("Missing report");
        }
        VdsSiteController site = session.getSite();
        if (report.siteTimeMs != null) {
            site.setSiteClock(report.siteTimeMs);
        }
        if (report.publicAddress != null) {
            site.setSitePublicAddress(report.publicAddress);
        }
        if (report.hwRevision != null) {
            site.setHwRevision(report.hwRevision);
        }
        if (report.upgradeStatus != null) {
            session.setUpgradeStatus(report.upgradeStatus);
        }
        if (report.upgradeCompleted) {
            logic.vdsLogic().upgradeCompleted(site);
        }
        MetadataImportCache importCache = new MetadataImportCache();
        if (report.devices != null) {
            logic.deviceLogic().handleSiteDeviceStateMetadata(report.devices, session, importCache);
        }
        if (report.dockControllers != null) {
            logic.dockControllerLogic().handleSiteDockControllerStateMetadata(report.dockControllers, session, importCache);
        }
        return VdsResponse.success();
    }

    /** The body of a report; null fields are not reported. */
    public static class SiteReport {
        public Long siteTimeMs;
        public String publicAddress;
        public String hwRevision;
        public String upgradeStatus;
        public boolean upgradeCompleted;
        public List<DeviceStateMetadata> devices;
        public List<DockControllerStateMetadata> dockControllers;
    }
}
