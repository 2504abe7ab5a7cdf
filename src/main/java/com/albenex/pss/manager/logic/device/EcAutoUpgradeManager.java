/*
 * Runs one automatic firmware upgrade of an EdgeController site. It picks the default image for
 * the site's hardware revision and checks that the image is of the right type and supports the
 * site's schema. It then sends a signed firmware change request through the site's session. Each
 * rejection or failure reports the target as complete to the base class, with a reason. A failure
 * after the request is built also marks the site's own auto-upgrade as failed.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.platform.PlatformChangeRequest;
import com.albenex.pss.platform.PlatformChangeRequestEnvelope;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

public class EcAutoUpgradeManager extends EstateAutoUpgradeManager<VdsSiteController> {

    private static final Log LOG = Log.makeLog();

    /**
     * 30 × 60 = 1800 seconds allowed for a request before the base class times it out.
     */
    private static final int MAX_UPGRADE_REQUEST_TIME_SECONDS = 30 * 60;

    private final Logic logic;

    public EcAutoUpgradeManager(TracingExecutor executor, int maxSimultaneousUpgrades, Logic logic) {
        super(executor, maxSimultaneousUpgrades);
        this.logic = logic;
    }

    @Override
    protected void doAutoUpgrade(VdsSiteController target) {
        try {

            DeviceImage upgradeImage = logic.vdsLogic().getDefaultEdgeControllerImageForRevision(target.getHwRevision());
            if (upgradeImage == null) {
                LOG.error("There is no default EdgeController image in the system, not upgrading.");
                upgradeComplete(target.getIdentifier(), "no default EdgeController image is available");
                return;
            }

            DeviceImageFile deviceImageFile = logic.deviceLogic().imageAccess().getDeviceImageFile(upgradeImage.getImageId());
            // A null image file also fails this test, so a missing file is reported as the wrong
            // image type.
            if (!( deviceImageFile instanceof AlbenexDeviceImageFile)) {
                LOG.warn("Cannot upgrade EdgeController %s: wrong type of image", target.getIdentifier());
                upgradeComplete(target.getIdentifier(), "default EdgeController image is the wrong type");
                return;
            }
            var albenexDeviceImageFile = (AlbenexDeviceImageFile) deviceImageFile;

            // The site's current schema fingerprint must be one that this image can upgrade from.
            if (!albenexDeviceImageFile.getSupportedSchemaFingerprints().contains(target.getSchemaFingerprint())) {
                LOG.warn("Cannot upgrade EdgeController %s: don't know how to upgrade schema to that of %s", target.getIdentifier(), deviceImageFile.getId());
                upgradeComplete(target.getIdentifier(), "EdgeController image does not support the EdgeController's schema");
                return;
            }

            // Set before the session call; if anything after this throws, the catch block clears
            // the state through autoUpgradeFailed.
            target.setAutoUpgradeInProgress(true);

            VdsClientSession session = target.getSession();

            String desc = "Auto upgrade to " + deviceImageFile.getAuditLogDescription();
            String issuer = logic.platformLogic().getSystemIssuer();
            var req = new PlatformChangeRequest(desc, issuer, null, target.getSerialNumber());
            req.add(new FirmwareUpgrade(DeviceImage.DeviceImageType.edge_controller, deviceImageFile.getId()));
            PlatformChangeRequestEnvelope crEnvelope = logic.platformLogic().createSignedPlatformChangeRequest(req);

            var crSubmission = new PlatformChangeRequestSubmission();
            crSubmission.request = crEnvelope;
            crSubmission.submissionContext = "vds-site-account-upgrade";

            // The callback runs when the site answers. Its success branch only logs and does not
            // call upgradeComplete. An offline site or any other failed response goes through
            // ecUpgradeFailed.
            boolean postResult = session.initiateUpgradeAsync(crSubmission, event -> {
                VdsClientEventResponse response = event.getResult();
                if (response.isOk()) {
                    LOG.info("Upgrade request succeeded for site %s", target.getIdentifier());
                } else if (VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE == response.getResult()) {
                    LOG.info("Upgrade request failed: site %s offline", target.getIdentifier());
                    ecUpgradeFailed(target);
                } else {
                    LOG.info("Upgrade request failed: site %s %s", target.getIdentifier(), response.getResultMessage());
                    ecUpgradeFailed(target);
                }
            });
            // The status is re-evaluated whether or not the request was posted, and before the
            // outcome is known.
            target.evaluateAutoUpgradeStatus(null, "automatic upgrade was requested");

            // A false result means the request was not sent, so no callback is expected and the
            // failure is reported here.
            if (!postResult) {
                LOG.info("Failed to send upgrade request to site %s", target.getIdentifier());
                ecUpgradeFailed(target);
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to complete auto upgrade for edge controller: %s", target.getIdentifier());
            target.autoUpgradeFailed();
            upgradeComplete(target.getIdentifier(), "failed to initiate auto upgrade: " + t.getMessage());
        }
    }

    /**
     * Can be reached from the response callback or from the unposted-request branch; both end with
     * the same reason text.
     */
    private void ecUpgradeFailed(VdsSiteController ecTarget) {
        upgradeComplete(ecTarget.getIdentifier(), "EdgeController upgrade request failed");
        ecTarget.autoUpgradeFailed();
    }

    @Override
    protected void upgradeTimedOut(VdsSiteController target) {
        // Only the site's own state is marked failed here; nothing is reported to upgradeComplete.
        target.autoUpgradeFailed();
    }

    @Override
    protected boolean canUpgradeNow() {
        return true;
    }

    @Override
    protected int getMaximumUpgradeDurationSeconds() {
        return MAX_UPGRADE_REQUEST_TIME_SECONDS;
    }
}
