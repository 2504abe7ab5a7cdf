/*
 * Builds a read-only snapshot of one dock for the web API from a DockControllerController. The
 * caller computes some values elsewhere and passes them in: the allowed-actions string, bandwidth
 * rule, RFID reader source, UI string accessor and offload defaults. The main constructor copies
 * controller state field by field and derives a few values: an upgrade flag from the status, the
 * public address from the agent configuration, and a localized location that depends on whether
 * the dock is local. equals and hashCode use the same subset of fields, so snapshots that differ
 * only in other fields count as equal.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.security.DeviceSecurityStatusEvaluation;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatus;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.CertificateSecurityResultAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class DockControllerAdto {

    @Schema(description = "Dock ID.")
    public String id;

    @Schema(description = "Dock name.")
    public String name;

    @Schema(description = "Dock serial.")
    public String serial;

    @Schema(description = "Whether the Dock is connected.")
    public boolean connected;

    @Schema(description = "Current status'.")
    public DockControllerStatus status;

    @Schema(description = "Last connected time.")
    public Date lastSeenTime;

    @Schema(description = "Dock type.")
    public DockControllerController.DockType type;

    @Schema(description = "Dock family.")
    public DockControllerController.DockFamily family;

    @Schema(description = "Current mode.")
    public DockControllerController.Mode mode;

    @Schema(description = "The actions the user is allowed to take for this Dock.", accessMode = Schema.AccessMode.READ_ONLY)
    public String allowedActions;

    @Schema(description = "Current software version.")
    public String softwareVersion;

    @Schema(description = "Current hardware version.")
    public String hardwareVersion;

    @Schema(description = "The base station host.")
    public String vmHost;

    @Schema(description = "Dock display address. Either client name, ipV4 or ipV6 address, or both ipV4 and ipV6 if the Dock has them.")
    public String address;

    @Schema(description = "Current bandwidth rule.")
    public BandwidthRuleAdto bandwidthRule;

    @Schema(description = "Download progress for upgrade.")
    public long upgradeDownloadProgress;

    @Schema(description = "Whether downloads from this Dock high priority.")
    public boolean highPriority;

    @Schema(description = "Current auto upgrade status.")
    public DockControllerController.DcAutoUpgradeStatus autoUpgradeStatus;

    @Schema(description = "Can currently initiate upgrade.")
    public boolean canInitiateUpgrade;

    public DockControllerRfidConfigAdto dockControllerRfidConfig;

    @Schema(description = "Current connected location.")
    public String location;

    /**
     * Stays false for local docks and is set true only in the constructor's non-local branch.
     */
    @Schema(description = "Whether the Dock is remote, such as connected to a site.")
    public boolean remote;

    /**
     * Null both for local docks and for remote docks that have no site controller.
     */
    @Schema(description = "ID of the remote site the Dock is connected to.")
    public Long remoteSiteId;

    @Schema(description = "Use the default device settings.")
    public boolean useDefaultDeviceSettings;

    @Schema(description = "Full battery required for touch assign.")
    public boolean touchAssignFullBatteryRequired;

    @Schema(description = "Minimum charge time required for touch assign in minutes.")
    public int touchAssignMinChargeTimeMinutes;

    @Schema(description = "Auto change owner, null if none.")
    public String autoChangeOwner;

    @Schema(description = "Current resilient touch assign state.")
    public DockControllerBasState basState;

    @Schema(description = "Whether resilient touch assign is enabled.")
    public boolean basEnabled;

    @Schema(description = "Dock's time zone.")
    public String timeZone;

    @Schema(description = "Dock's current software version.")
    public boolean hasCrossgradeImage;

    @Schema(description = "Current upgrade status.")
    public UpgradeStatusAdto upgradeStatus;

    @Schema(description = "Mac address.")
    public String macAddress;

    @Schema(description = "List of offload default custom fields.")
    public List<CustomFieldAdto> offloadDefaults;

    @Schema(description = "Public address the Dock is currently connected to.")
    public String connectedPublicAddress;

    @Schema(description = "Certificate security verification result.")
    public CertificateSecurityResultAdto security;

    @SuppressWarnings("unused")
    protected DockControllerAdto() {
        //  Default ctor needed for serialization frameworks.
    }

    /**
     * allowedActions, bandwidthRule and offloadDefaults arrive ready-made and are stored by
     * reference. getRfidReaderFrom is wrapped in a new DockControllerRfidConfigAdto even when it
     * is null, so dockControllerRfidConfig is never null. ui is used only to pick the location
     * label.
     */
    public DockControllerAdto(DockControllerController dc, String allowedActions, BandwidthRuleAdto bandwidthRule,
                              String getRfidReaderFrom, UiBundle.Accessor ui, List<CustomFieldAdto> offloadDefaults) {
        this.id = dc.getDid();
        this.softwareVersion = dc.getSvnUrlTail();
        this.hardwareVersion = dc.getHardwareRevision();
        this.address = dc.getDisplayAddress();
        this.name = dc.getShortId();
        this.connected = dc.isConnected();
        this.status = dc.getStatus();
        // Relies on connected being assigned two lines above. A connected dock reports null here,
        // and the controller's last-seen time is exposed only while connected is false.
        this.lastSeenTime = connected ? null : dc.getLastSeenTime();
        this.type = dc.getType();
        this.family = dc.getFamily();
        this.mode = dc.getMode();
        this.allowedActions = allowedActions;
        this.vmHost = dc.getBasestationHost();
        this.serial = dc.getSerial();
        this.bandwidthRule = bandwidthRule;
        upgradeDownloadProgress = dc.getUpgradeDownloadProgress();
        highPriority = dc.isHighPriorityDownload();
        autoUpgradeStatus = dc.getAutoUpgradeStatus(true);
        dockControllerRfidConfig = new DockControllerRfidConfigAdto(getRfidReaderFrom);
        useDefaultDeviceSettings = dc.useDefaultDeviceSettings();
        // Both touch-assign values come from the charge-criteria object, which is read through two
        // separate calls.
        touchAssignFullBatteryRequired = dc.getTouchAssignChargeCriteria().fullChargeRequired;
        touchAssignMinChargeTimeMinutes = dc.getTouchAssignChargeCriteria().minChargeTimeMins;
        // Keeps only the owner's username, and no owner gives null.
        autoChangeOwner = dc.getAutoChangeOwner() != null ? dc.getAutoChangeOwner().getUsername() : null;
        basState = dc.getBasState();
        basEnabled = dc.getBasEnabled();
        timeZone = dc.getTimeZone();
        // Only ConfiguredConnected allows an upgrade. Calling equals on the constant makes a null
        // status yield false instead of throwing. This line must follow the assignment of status
        // above.
        canInitiateUpgrade = DockControllerStatus.ConfiguredConnected.equals(status);
        // True for every family other than SMART_DOCK, including a null family, because the !=
        // comparison treats null as different.
        hasCrossgradeImage = dc.getFamily() != DockControllerController.DockFamily.SMART_DOCK;
        upgradeStatus = dc.getUpgradeStatus();
        macAddress = dc.getMacAddress();
        this.offloadDefaults = offloadDefaults;
        // Null when the dock has no configuration or no agent configuration. Otherwise UriUtil
        // combines the agent's host, SSL flag and port.
        connectedPublicAddress = getPublicAddressToWhichDockIsConnected(dc.getConfiguration());
        DeviceSecurityStatusEvaluation securityEvaluation = dc.getSecurityStatusEvaluation();
        // security stays null unless an evaluation exists and reports that it has information for
        // a status.
        if (securityEvaluation != null && securityEvaluation.hasInformationForStatus()) {
            security = new CertificateSecurityResultAdto(securityEvaluation, false);
        }
        // Local docks get the localized local label and keep remote false and remoteSiteId null.
        // Every other dock is marked remote and shows its last known location, or the localized
        // unknown label. Such a dock takes the site ID from its remote site controller when there
        // is one.
        if (dc.isLocal()) {
            this.location = ui.getString(UiBundle.Key.DockControllerLocationLocal);
        } else {
            AuditLocation location = dc.getLastKnownLocation();
            this.location = (location != null) ? location.toString()
                                               : ui.getString(UiBundle.Key.DockControllerLocationUnknown);
            remote = true;
            VdsSiteController site = dc.getRemoteSiteController();
            remoteSiteId = (site != null) ? site.getId() : null;
        }
    }

    /**
     * Builds the address from the stored agent settings. Both null checks are needed because
     * either level of configuration may be absent, and either case returns null.
     */
    private String getPublicAddressToWhichDockIsConnected(DockControllerConfiguration configuration) {
        if (configuration == null || configuration.getAgentConfiguration() == null) {
            return null;
        }
        AgentConfiguration agentConfig = configuration.getAgentConfiguration();
        return UriUtil.toUri(agentConfig.getApiHost(), agentConfig.getApiSsl(), agentConfig.getApiPort());

    }

    /**
     * Accepts any DockControllerAdto, subclasses included, through the instanceof pattern, and
     * null fails that test. Only 19 of the 36 fields are compared. The rest are ignored: serial,
     * lastSeenTime, mode, both versions, vmHost, bandwidthRule, highPriority, remote,
     * useDefaultDeviceSettings, both touch-assign fields, autoChangeOwner, timeZone,
     * hasCrossgradeImage, upgradeStatus and connectedPublicAddress. Two snapshots that differ only
     * in those are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DockControllerAdto other)) {
            return false;
        }
        return (ObjectUtil.areEqual(id, other.id)
                && ObjectUtil.areEqual(name, other.name)
                && StringUtil.areEqual(address, other.address)
                && ObjectUtil.areEqual(allowedActions, other.allowedActions)
                && connected == other.connected
                && status == other.status
                && type == other.type
                && family == other.family
                && upgradeDownloadProgress == other.upgradeDownloadProgress
                && autoUpgradeStatus == other.autoUpgradeStatus
                && ObjectUtil.areEqual(dockControllerRfidConfig, other.dockControllerRfidConfig)
                && StringUtil.areEqual(location, other.location)
                && ObjectUtil.areEqual(remoteSiteId, other.remoteSiteId)
                && basEnabled == other.basEnabled
                && basState == other.basState
                && canInitiateUpgrade == other.canInitiateUpgrade
                && ObjectUtil.areEqual(macAddress, other.macAddress)
                && ObjectUtil.areEqual(offloadDefaults, other.offloadDefaults)
                && ObjectUtil.areEqual(security, other.security));
    }

    /**
     * Hashes exactly the 19 fields that equals compares, so equal objects get equal hashes. A
     * field added to one method must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, connected, status, type, family, allowedActions, address,
                            upgradeDownloadProgress, autoUpgradeStatus, canInitiateUpgrade,
                            dockControllerRfidConfig, location, remoteSiteId, basEnabled, basState, macAddress,
                            offloadDefaults, security);
    }

}
