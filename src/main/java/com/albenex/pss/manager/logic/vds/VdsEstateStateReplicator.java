/*
 * Keeps two sets of pending ids, one for devices and one for dock controllers, and turns them into
 * site reports. The constructor seeds the sets with every known id. A listener registered with the
 * logic then adds ids as devices update or dock controllers change status. Each send drains both
 * sets, builds state metadata for the entries that still qualify and posts one report to
 * "report/". If that response is not OK, the drained ids are put back. The instance's own monitor
 * guards both sets.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.metadata.AuditLocationMetadata;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.DeviceStateMetadata;
import com.albenex.pss.manager.metadata.DockControllerMetadata;
import com.albenex.pss.manager.metadata.DockControllerStateMetadata;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.vds.VdsClientReportHandler;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * While estate replication runs (from the site's login at its central server), collects the
 * devices and dock controllers whose state changed, all of them at first, and sends their state
 * to the central server in a site report on the connection's next synchronisation
 * ({@link #send}); the central server records it (DeviceLogic.handleSiteDeviceStateMetadata,
 * DockControllerLogic.handleSiteDockControllerStateMetadata). Only this site's own are sent, not
 * those it knows to be elsewhere or at another base station. Stops listening on
 * {@link #shutdown()}.
 */
public class VdsEstateStateReplicator {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final Set<String> changedDevices = new LinkedHashSet<>();
    private final Set<String> changedDockControllers = new LinkedHashSet<>();
    private final Listener listener = new Listener();

    public VdsEstateStateReplicator(Logic logic) {
        this.logic = logic;
        // The listener is registered before seeding. A callback from another thread blocks on the
        // monitor held below until seeding ends. An id added both ways is kept once, because the
        // sets are LinkedHashSets.
        logic.addServerListener(listener);
        synchronized (this) {
            logic.deviceLogic().getAllDevices().forEach(dc -> changedDevices.add(dc.getDid()));
            logic.dockControllerLogic().getAllDockControllers().forEach(dcc -> changedDockControllers.add(dcc.getDid()));
        }
    }

    /**
     * Sends the state of the devices and dock controllers that changed since the last call; when
     * the central server does not take it, they are sent again next time.
     */
    public void send(VdsClient client) throws InterruptedException {
        // Both sets are emptied before the report is built. Changes that arrive while the request
        // is running land in the fresh sets and go out on the next send.
        List<String> devices = takeChangedDevices();
        List<String> dockControllers = takeChangedDockControllers();
        VdsClientReportHandler.SiteReport report = new VdsClientReportHandler.SiteReport();
        report.devices = new ArrayList<>();
        report.dockControllers = new ArrayList<>();
        for (String did : devices) {
            DeviceController dc = logic.deviceLogic().findDeviceController(did);
            // A device that is gone, not in the database, elsewhere or remote is left out of the
            // report. It is not re-added here, so it returns only if it changes again.
            if (dc != null && dc.isInDatabase() && !dc.isElsewhere() && !dc.isRemote()) {
                report.devices.add(deviceState(dc));
            }
        }
        for (String did : dockControllers) {
            DockControllerController dcc = logic.dockControllerLogic().findDockController(did);
            // A dock controller is reported only when it still exists, is local and is not known
            // to be elsewhere.
            if (dcc != null && !dcc.isElsewhere() && dcc.isLocal()) {
                report.dockControllers.add(dockControllerState(dcc));
            }
        }
        // When nothing qualifies, no request is made and the drained ids are not restored.
        if (report.devices.isEmpty() && report.dockControllers.isEmpty()) {
            return;
        }
        VdsResponse r = client.request("report/", report);
        if (!r.isOk()) {
            LOG.info("Central server did not take the state of %d devices and %d dock controllers: %s",
                    report.devices.size(), report.dockControllers.size(), r);
            // The whole drained lists go back, including ids that were filtered out. For example,
            // if 3 devices are drained and 1 is remote, the report holds 2, and a failed request
            // returns all 3 to the set.
            synchronized (this) {
                changedDevices.addAll(devices);
                changedDockControllers.addAll(dockControllers);
            }
        }
    }

    /**
     * Identity, hardware, firmware, key, location, assignment, notes, service, deletion,
     * diagnostic and capability fields come from the Device. Connection, dock, charge, status,
     * auto-upgrade and vehicle data come from its controller.
     */
    private static DeviceStateMetadata deviceState(DeviceController dc) {
        Device d = dc.getDevice();
        DeviceStateMetadata dsm = new DeviceStateMetadata();
        dsm.device = new DeviceMetadata(d.getLongId(), d.getShortId(), d.getRandomId(), d.isSource());
        dsm.deviceType = d.getDeviceType();
        dsm.serialNumber = d.getSerialNumber();
        dsm.hwRev = d.getHwRev();
        dsm.firmwareVersion = d.getFirmwareVersion();
        dsm.keyDescription = d.getAccessControlKeyDescription();
        dsm.keyFingerprint = d.getAccessControlKeyFingerprint();
        dsm.connected = dc.isConnected();
        dsm.docked = dc.isDocked();
        // Location and operator are wrapped only when present and are otherwise sent as null.
        dsm.location = d.getLocation() == null ? null : new AuditLocationMetadata(d.getLocation());
        dsm.firstSeen = d.getFirstSeenTime();
        dsm.lastSeen = d.getLastSeenTime();
        dsm.operator = d.getAssignedOperator() == null ? null : new DeviceOperatorMetadata(d.getAssignedOperator());
        dsm.assignmentState = d.getAssignmentState();
        dsm.forceUnassignTime = d.getForceUnassignTime();
        dsm.notes = d.getNotes();
        dsm.notesChangedTime = d.getNotesChangedTime();
        dsm.serviceRequired = d.isServiceRequired();
        dsm.serviceRequiredStatusChangedTime = d.getServiceRequiredStatusChangedTime();
        dsm.deleted = d.getDeleted().isForgotten();
        dsm.deletedTime = d.getDeletedTime();
        // Charge and software status are sent in their simple web form.
        dsm.charge = dc.getChargeStatus().getSimpleWebStatus();
        dsm.swStatus = dc.getStatus().getSimpleWebStatus();
        dsm.auStatus = dc.getAutoUpgradeStatus();
        dsm.selfDiagnosedErrors = d.getSelfDiagnosedErrors();
        dsm.geoFix = d.getGeoFix();
        dsm.capabilities = d.getCapabilities();
        dsm.requiredCapabilities = d.getRequiredCapabilities();
        // vehicleConfig is filled only for vehicles and is null for every other device.
        dsm.vehicleConfig = dc.isVehicle() ? dc.getVehicleConfigMetadata() : null;
        return dsm;
    }

    /**
     * Most fields are read from the controller object. The deletion flag and deletion time come
     * from the DockController entity behind it.
     */
    private static DockControllerStateMetadata dockControllerState(DockControllerController dcc) {
        DockController e = dcc.getDockController();
        DockControllerStateMetadata dcsm = new DockControllerStateMetadata();
        dcsm.dc = new DockControllerMetadata(dcc.getDid(), dcc.getShortId());
        dcsm.serial = dcc.getSerial();
        // The type travels as its enum constant name.
        dcsm.type = dcc.getType().name();
        dcsm.hwRev = dcc.getHardwareRevision();
        dcsm.svnUrlTail = dcc.getSvnUrlTail();
        dcsm.timeZone = dcc.getTimeZone();
        dcsm.connected = dcc.isConnected();
        dcsm.mode = dcc.getMode();
        dcsm.tempState = dcc.getTempState();
        dcsm.location = dcc.getLastKnownLocation() == null ? null : new AuditLocationMetadata(dcc.getLastKnownLocation());
        dcsm.firstSeen = dcc.getFirstSeenTime();
        dcsm.lastSeen = dcc.getLastSeenTime();
        dcsm.deleted = e.getDeleted().isForgotten();
        dcsm.deletedTime = e.getDeletedTime();
        return dcsm;
    }

    public void shutdown() {
        // The listener is removed before the sets are cleared, so later change events no longer
        // refill them.
        logic.removeServerListener(listener);
        synchronized (this) {
            changedDevices.clear();
            changedDockControllers.clear();
        }
    }

    /** The ids of the devices that changed since the last call. */
    public synchronized List<String> takeChangedDevices() {
        // The copy keeps the order in which ids were first added. An empty set gives an empty
        // list.
        List<String> out = new ArrayList<>(changedDevices);
        changedDevices.clear();
        return out;
    }

    /** The ids of the dock controllers that changed since the last call. */
    public synchronized List<String> takeChangedDockControllers() {
        List<String> out = new ArrayList<>(changedDockControllers);
        changedDockControllers.clear();
        return out;
    }

    /**
     * Each callback only records the did under the outer monitor. The state itself is read at send
     * time, so several changes to one device between sends produce one entry reflecting its latest
     * state.
     */
    private class Listener implements PssServerListener.DeviceListener, PssServerListener.DockControllerListener {
        @Override
        public void deviceUpdated(DeviceController device) {
            // The outer instance is locked, not the listener, so these adds exclude the take
            // methods and the constructor's seeding.
            synchronized (VdsEstateStateReplicator.this) {
                changedDevices.add(device.getDid());
            }
        }

        @Override
        public void dockControllerStatusChanged(DockControllerController controller) {
            synchronized (VdsEstateStateReplicator.this) {
                changedDockControllers.add(controller.getDid());
            }
        }
    }
}
