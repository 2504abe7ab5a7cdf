/*
 * Tracks how many visible, licence-requiring devices occupy each licence group, and compares those
 * counts with a licensed limit and a larger hard limit for each group. init loads the limits,
 * registers for server events and counts the existing devices before it turns on violation checks.
 * After that, deviceUpdated moves a device's count between groups whenever its required group
 * changes, and licensedFeaturesChanged recomputes the limits. A recount that crosses a limit
 * boundary reruns the violation check, which reports breach state to the licence logic and pushes
 * a bitmask of groups still open for assignment to the site manager. The per-group arrays are
 * indexed by group ordinal.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class DeviceLicenceManager implements PssServerListener.DeviceListener, PssServerListener.DynamicLicenceStateListener {

    public enum DeviceLicenceBreachType {
        LOCAL,
        CENTRAL
    }

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    /**
     * Per-group flags set from the mask given to setCvmAllowedAssignmentMask; a blocked group
     * refuses new assignments and counts as a CENTRAL breach.
     */
    private final boolean[] cvmAssignmentBlocked = new boolean[PssDeviceLicenceGroup.values().length];
    private final int[] licencesUsed = new int[PssDeviceLicenceGroup.values().length];
    private final int[] licenceLimit = new int[PssDeviceLicenceGroup.values().length];
    /**
     * Assignment ceiling above licenceLimit, computed in initLimits as limit plus max(2, limit /
     * 10); e.g. limit 50 gives 55, and limit 5 gives 5 + 2 = 7.
     */
    private final int[] hardLimit = new int[PssDeviceLicenceGroup.values().length];
    /**
     * Starts with every group's bit set, so all groups are open until the first violation check
     * computes the real mask.
     */
    private int allowedAssignmentMask = (1 << PssDeviceLicenceGroup.values().length) - 1;

    private PssDeviceLicenceGroup defaultGroup;
    /**
     * Stays false until init has counted every existing device, so the initial recount does not
     * run one check per device.
     */
    private boolean checkForViolations;
    /**
     * Last violation flag sent to the licence logic; only changes are forwarded.
     */
    private boolean reportedViolation;

    public DeviceLicenceManager(Logic logic) {
        this.logic = logic;
    }

    /**
     * Order matters: limits must exist before devices are counted, and checks are enabled only
     * after the counts are complete, followed by one check.
     */
    public synchronized void init() {
        initLimits();
        logic.addServerListener(this);
        checkAllDeviceLicences();
        checkForViolations = true;

        LOG.info("Checking initial device licence status");
        checkForLicenceViolation();
    }

    public int getUsed(PssDeviceLicenceGroup g) {
        return licencesUsed[g.ordinal()];
    }

    /**
     * A local breach means usage above the licensed limit, even while still under hardLimit; it
     * takes precedence over a central block, and null means neither.
     */
    public DeviceLicenceBreachType getBreachType(PssDeviceLicenceGroup g) {
        if (licencesUsed[g.ordinal()] > licenceLimit[g.ordinal()])
            return DeviceLicenceBreachType.LOCAL;

        if (cvmAssignmentBlocked[g.ordinal()])
            return DeviceLicenceBreachType.CENTRAL;

        return null;
    }

    @Override
    public synchronized void deviceUpdated(DeviceController dc) {
        PssDeviceLicenceGroup oldGroup = dc.licenceGroup;
        PssDeviceLicenceGroup newGroup = getRequiredLicence(dc);

        if (newGroup != oldGroup) {
            boolean checkViolation = false;
            if (oldGroup != null) {
                int o = oldGroup.ordinal();
                if (licencesUsed[o] == hardLimit[o])
                    checkViolation = true;

                licencesUsed[o]--;

                if (licencesUsed[o] == licenceLimit[o])
                    checkViolation = true;
            }

            // The device's own field records the group it is counted in, so the next call
            // decrements the right counter.
            dc.licenceGroup = newGroup;

            if (newGroup != null) {
                int o = newGroup.ordinal();
                if (licencesUsed[o] == licenceLimit[o])
                    checkViolation = true;
                licencesUsed[o]++;
                if (licencesUsed[o] == hardLimit[o])
                    checkViolation = true;

            }

            if (checkForViolations && checkViolation) {
                LOG.info("Checking licences post device status update");
                checkForLicenceViolation();
            }
        }
    }

    @Override
    public void licensedFeaturesChanged() {
        LOG.info("Evaluating device licence limits after licence update");
        initLimits();
    }

    /**
     * Returns null when no slot is free. A device with no required group gets an intent built with
     * null. The first pending assignment and the runnable that ends the last one each call
     * deviceUpdated to re-evaluate the device's group.
     */
    public AssignDeviceIntent tryGetLicenceToAssignDevice(DeviceController dc) {
        PssDeviceLicenceGroup g = getLicenceRequiredForAssign(dc);
        if (g == null) {
            return new AssignDeviceIntent(null);
        }

        int o = g.ordinal();

        // A centrally blocked group refuses devices not already counted in it; this flag is read
        // outside the monitor.
        if (cvmAssignmentBlocked[o] && dc.licenceGroup != g)
            return null;

        synchronized (this) {
            // A device already counted in the group needs no extra slot; e.g. used 54, hardLimit
            // 55: a new device makes 55 and passes, while another would make 56 and is refused.
            if (licencesUsed[o] + (dc.licenceGroup == g ? 0 : 1) <= hardLimit[o]) {
                if (dc.pendingAssignmentCount.getAndIncrement() == 0)
                    deviceUpdated(dc);
                return new AssignDeviceIntent(() -> {
                    if (dc.pendingAssignmentCount.decrementAndGet() == 0)
                        deviceUpdated(dc);
                });
            } else {
                return null;
            }
        }
    }

    /**
     * Uses the type's own group directly, without the defaultGroup substitution applied in
     * getLicenceRequiredForAssign; a blocked group always answers false.
     */
    public boolean haveEnoughLicensesByDeviceType(AuditDeviceType type, int totalDevicesToBeAdded) {
        PssDeviceLicenceGroup licenceGroup = type.getLicenceGroup();
        int licenceGroupOrdinal = licenceGroup.ordinal();
        if (cvmAssignmentBlocked[licenceGroupOrdinal])
            return false;
        synchronized (this) {
            return (licencesUsed[licenceGroupOrdinal] + totalDevicesToBeAdded) <= hardLimit[licenceGroupOrdinal];
        }
    }

    public boolean canAddDeviceType(AuditDeviceType type) {
        return haveEnoughLicensesByDeviceType(type, 1);
    }

    public int getAllowedSiteAssignmentMask() {
        return allowedAssignmentMask;
    }

    /**
     * Bit n of deviceTypes allows the group with ordinal n and a clear bit blocks it; UNKNOWN is
     * never blocked, whatever its bit.
     */
    public synchronized void setCvmAllowedAssignmentMask(int deviceTypes) {
        ArrayList<String> blockedGroups = new ArrayList<>();
        ArrayList<String> allowedGroups = new ArrayList<>();
        for (PssDeviceLicenceGroup g : PssDeviceLicenceGroup.values()) {
            if (g == PssDeviceLicenceGroup.UNKNOWN) {
                cvmAssignmentBlocked[g.ordinal()] = false;
            } else {
                boolean blocked = (deviceTypes & (1 << g.ordinal())) == 0;
                cvmAssignmentBlocked[g.ordinal()] = blocked;
                if (blocked)
                    blockedGroups.add(g.name());
                else
                    allowedGroups.add(g.name());
            }
        }
        LOG.info("CVM allowed assignment updated: blocked [%s] allowed [%s]", String.join(",", blockedGroups), String.join(",", allowedGroups));
        checkForLicenceViolation();
    }

    /**
     * Only visible devices that require a licence are counted; all others hold no group.
     */
    private PssDeviceLicenceGroup getRequiredLicence(DeviceController dc) {
        if (!dc.isVisible())
            return null;

        if (dc.getRequiresLicence())
            return getLicenceRequiredForAssign(dc);

        return null;
    }

    /**
     * Returns null under JUnit or for a device with no audit type; groups that are not recorder
     * groups are charged to defaultGroup.
     */
    private PssDeviceLicenceGroup getLicenceRequiredForAssign(DeviceController dc) {
        if (OsUtil.RUNNING_IN_JUNIT)
            return null;

        AuditDeviceType adt = dc.getAuditDeviceType();
        if (adt == null)
            return null;

        PssDeviceLicenceGroup g = adt.getLicenceGroup();
        if (!g.isRecorderLicenceGroup()) {
            g = defaultGroup;
        }

        return g;
    }

    /**
     * Groups absent from the licence map get limit 0, and totalLicensed counts groups present in
     * the map, not licences.
     */
    private synchronized void initLimits() {
        PssDeviceLicenceGroup oldDefaultGroup = defaultGroup;

        Map<PssDeviceLicenceGroup, Integer> licensed = logic.licenceLogic().getDeviceLicences();

        int totalLicensed = 0;
        for (PssDeviceLicenceGroup g : PssDeviceLicenceGroup.values()) {
            Integer n = licensed.get(g);
            licenceLimit[g.ordinal()] = n == null ? 0 : n;
            if (n != null)
                totalLicensed++;
        }

        // defaultGroup becomes the recorder group with the largest limit, and ties keep the
        // earlier group because the comparison is strict; it stays UNKNOWN if no recorder group's
        // limit is above UNKNOWN's.
        defaultGroup = PssDeviceLicenceGroup.UNKNOWN;
        for (PssDeviceLicenceGroup g : PssDeviceLicenceGroup.values()) {
            hardLimit[g.ordinal()] = licenceLimit[g.ordinal()] + Math.max(2, licenceLimit[g.ordinal()] / 10);

            if (g.isRecorderLicenceGroup()) {
                if (licenceLimit[g.ordinal()] > licenceLimit[defaultGroup.ordinal()])
                    defaultGroup = g;
            }
        }

        // When the map holds no group at all, fixed small limits replace the computed ones for
        // these groups.
        if (totalLicensed == 0) {
            licenceLimit[PssDeviceLicenceGroup.VIDEOBADGE.ordinal()] = 2;
            hardLimit[PssDeviceLicenceGroup.VIDEOBADGE.ordinal()] = 3;

            licenceLimit[PssDeviceLicenceGroup.VIDEOTAG.ordinal()] = 2;
            hardLimit[PssDeviceLicenceGroup.VIDEOTAG.ordinal()] = 3;

            licenceLimit[PssDeviceLicenceGroup.V700.ordinal()] = 2;
            hardLimit[PssDeviceLicenceGroup.V700.ordinal()] = 3;

            licenceLimit[PssDeviceLicenceGroup.V700.ordinal()] = 2;
            hardLimit[PssDeviceLicenceGroup.V700.ordinal()] = 3;

            licenceLimit[PssDeviceLicenceGroup.M500.ordinal()] = 1;
            hardLimit[PssDeviceLicenceGroup.M500.ordinal()] = 1;
        }

        // If the default group changed, devices charged to the old one must be recounted; checks
        // are suspended during that pass and restored even if it throws, and a single check
        // follows below.
        if (checkForViolations) {
            if (oldDefaultGroup != defaultGroup) {
                checkForViolations = false;
                try {
                    checkAllDeviceLicences();
                } finally {
                    checkForViolations = true;
                }
            }
        }

        if (checkForViolations)
            checkForLicenceViolation();
    }

    private void checkAllDeviceLicences() {
        for (DeviceController dc : logic.deviceLogic().getAllDevices())
            deviceUpdated(dc);
    }

    /**
     * Rebuilds the assignment mask from scratch: UNKNOWN's bit is always set, and any other
     * group's bit is set only while it is below hardLimit and not blocked, e.g. used 54 of 55
     * keeps the bit and 55 clears it.
     */
    private void checkForLicenceViolation() {
        boolean violation = false;
        int assignmentAllowed = 0;
        for (PssDeviceLicenceGroup g : PssDeviceLicenceGroup.values()) {
            if (g == PssDeviceLicenceGroup.UNKNOWN) {
                assignmentAllowed |= 1 << g.ordinal();
            } else {
                if (getBreachType(g) != null)
                    violation = true;
                if (licencesUsed[g.ordinal()] < hardLimit[g.ordinal()] && !cvmAssignmentBlocked[g.ordinal()])
                    assignmentAllowed |= 1 << g.ordinal();
            }
        }
        if (violation != reportedViolation) {
            reportedViolation = violation;
            logic.licenceLogic().setDeviceLicenceViolation(violation);
        }

        if (allowedAssignmentMask != assignmentAllowed) {
            LOG.info("Allowed assignment status changed: %s -> %s", allowedAssignmentMask, assignmentAllowed);
            allowedAssignmentMask = assignmentAllowed;

            for (PssDeviceLicenceGroup group : PssDeviceLicenceGroup.values()) {
                LOG.info("Group %s: used (%s) limit (%s) hard limit (%s) cvm blocked (%s)", group.name(), licencesUsed[group.ordinal()], licenceLimit[group.ordinal()], hardLimit[group.ordinal()], cvmAssignmentBlocked[group.ordinal()]);
            }

            // The new mask is stored locally either way but sent to sites only when vdsLogic
            // exists.
            if (logic.vdsLogic() != null) {
                LOG.info("Sending updated assignment mask to sites");
                logic.vdsLogic().getSiteManager().setAllowedSiteAssignmentMask(allowedAssignmentMask);
            }
        }

    }
}
