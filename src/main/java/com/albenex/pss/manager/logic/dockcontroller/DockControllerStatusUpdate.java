/*
 * Collects the changes to one dock controller, named by its did, as public fields grouped by kind;
 * callers fill the fields directly or through the setters, each of which only assigns fields of
 * this object. Object and boxed fields start null and primitive flags start false, so an update
 * that is built but not filled changes nothing. The string form shows only a few fields, for
 * logging.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.model.StaticNetworkOptions;
import com.albenex.pss.manager.model.TouchAssignChargeCriteria;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.util.DateUtil;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A change to a dock controller: each field that is set (not null, or flagged) is applied to the
 * controller and its stored record, and the rest are left as they are. {@link #CLEAR_DATE} and
 * {@link #CLEAR_USER} set a date or user to none.
 */
public class DockControllerStatusUpdate {
    /** Set as a date to clear that date. */
    public static final Date CLEAR_DATE = new Date(0);

    /** Set as a user to clear that user. */
    public static final PssUserOrGroup CLEAR_USER = new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, null, null);

    /**
     * Final and set only by the constructor, so an update always stays tied to the controller it
     * was made for.
     */
    public final String did;

    // identity and hardware
    public String shortId;
    public String serial;
    public String hwRev;
    public String rawHardwareRevision;
    public List<String> upgradeExtraHwRevs;
    public String type;
    public String macAddress;
    public DockControllerController.Mode mode;

    // software
    public String svnUrlTail;
    public String imgUuid;

    // connection and location
    public Boolean connected;
    public Date firstSeen;
    public Date lastSeen;
    public AuditLocation location;
    public InetAddress ipV4Address;
    public InetAddress ipV6Address;
    public String clientName;
    /**
     * A primitive flag, false unless set, unlike the Boolean fields, whose null means the value is
     * not given.
     */
    public boolean clearIPAddress;
    public String basestationUuid;
    public String basestationHost;
    public DeviceDeleted deleted;
    public Date deletionTime;

    // temporary state
    public DockControllerTempState tempState;
    public DockControllerTempState cancelTempState;
    public boolean clearAnyTempState;

    // configuration
    public DockControllerConfiguration.NetworkingType networkType;
    public StaticNetworkOptions staticNetworkOptions;
    public String agentId;
    public String apiHost;
    public Integer apiPort;
    public Boolean apiSsl;
    public String apiKey;
    public String timeZone;

    // capabilities
    public Boolean configureSupported;
    public Boolean restartSupported;
    public Boolean uploadLogsSupported;
    public Boolean upgradeSupported;

    // downloads
    public boolean setBandwidthRule;
    public VdsSiteBandwidthRule bandwidthRule;
    public Boolean highPriority;
    public Long maxUploadSpeed_bps;

    // device settings
    public Boolean useDefaultDeviceSettings;
    public TouchAssignChargeCriteria touchAssignChargeCriteria;
    public PssUserOrGroup autoChangeOwner;
    public Map<CustomField, Variant> offloadDefaults;

    // RFID
    public boolean setRfidConfig;
    public String useRfidReaderFrom;

    // RTA (BAS)
    public Boolean basEnabled;
    public Boolean basKeyInstalled;
    public DockControllerBasState basState;
    public Date basBootstrapRequestTime;
    public Date basDisableRequestTime;

    /**
     * Only the controller's did is required; every other field keeps its default of null or false.
     */
    public DockControllerStatusUpdate(String did) {
        this.did = did;
    }

    /** Sets whether the controller is connected; with updateLastSeen, it was last seen now. */
    public void setConnected(boolean connected, boolean updateLastSeen) {
        this.connected = connected;
        // Without updateLastSeen, lastSeen keeps whatever it held before, which is null unless a
        // caller assigned it.
        if (updateLastSeen) {
            this.lastSeen = DateUtil.getNow();
        }
    }

    public void setDeviceInfo(String shortId, String serial, String hardwareRevision, List<String> upgradeExtraHwRevs,
            DockControllerController.Mode mode) {
        this.shortId = shortId;
        this.serial = serial;
        // The reported revision goes into rawHardwareRevision; hwRev, type and macAddress are not
        // touched here.
        this.rawHardwareRevision = hardwareRevision;
        this.upgradeExtraHwRevs = upgradeExtraHwRevs;
        this.mode = mode;
    }

    /** Sets the agent and network configuration the controller reported. */
    public void setConfig(String agentId, StaticNetworkOptions staticNetworkOptions, AgentConfiguration agentConfiguration) {
        // agentId and staticNetworkOptions are assigned even when null.
        this.agentId = agentId;
        this.staticNetworkOptions = staticNetworkOptions;
        // When no agent configuration is given, the four API fields keep their current values,
        // null unless a caller assigned them.
        if (agentConfiguration != null) {
            this.apiHost = agentConfiguration.getApiHost();
            this.apiPort = agentConfiguration.getApiPort();
            this.apiSsl = agentConfiguration.getApiSsl();
            this.apiKey = agentConfiguration.getApiKey();
        }
    }

    public void setSoftware(String svnUrlTail, String imgUuid) {
        this.svnUrlTail = svnUrlTail;
        this.imgUuid = imgUuid;
    }

    public void setMaxUploadSpeed_bps(Long maxUploadSpeed_bps) {
        this.maxUploadSpeed_bps = maxUploadSpeed_bps;
    }

    public void setCapabilities(boolean configureSupported, boolean restartSupported, boolean uploadLogsSupported,
            boolean upgradeSupported) {
        // The primitive parameters are boxed, so after this call all four capabilities are given,
        // false included, and none stays null.
        this.configureSupported = configureSupported;
        this.restartSupported = restartSupported;
        this.uploadLogsSupported = uploadLogsSupported;
        this.upgradeSupported = upgradeSupported;
    }

    public void setLocation(AuditLocation location) {
        this.location = location;
    }

    public void setTempState(DockControllerTempState tempState) {
        this.tempState = tempState;
    }

    /** Clears the temporary state, if it is still the given one. */
    public void clearTempState(DockControllerTempState state) {
        // Only records the state in cancelTempState; tempState itself is left as it is.
        this.cancelTempState = state;
    }

    public void setBasEnabled(boolean basEnabled) {
        // A primitive parameter, so once this is called basEnabled is never null, even when false.
        this.basEnabled = basEnabled;
    }

    public void setBasKeyInstalled(boolean basKeyInstalled) {
        this.basKeyInstalled = basKeyInstalled;
    }

    public void setBasState(DockControllerBasState basState) {
        this.basState = basState;
    }

    public void setBasBootstrapRequestTime(Date basBootstrapRequestTime) {
        this.basBootstrapRequestTime = basBootstrapRequestTime;
    }

    @Override
    public String toString() {
        // Each optional part appears only when its field is set; for example did "dc1" with only
        // connected=true gives "DockControllerStatusUpdate[dc1 connected=true]".
        return "DockControllerStatusUpdate[" + did + (connected == null ? "" : " connected=" + connected)
                + (tempState == null ? "" : " tempState=" + tempState) + (serial == null ? "" : " serial=" + serial) + "]";
    }
}
