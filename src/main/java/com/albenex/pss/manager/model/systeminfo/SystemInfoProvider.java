/*
 * Collects a SystemInfo snapshot: application, frontend and boundary-service versions and commits
 * come from Version, while the grid node type and two yes/no settings flags come from the injected
 * Logic. The three Logic-based lookups each catch any Throwable, log it and fall back to
 * "unknown", so a failing grid or settings call still yields a populated record.
 */
package com.albenex.pss.manager.model.systeminfo;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.version.VmexComponent;
import com.albenex.pss.util.Log;

public class SystemInfoProvider {

    private static final Log LOG = Log.makeLog();
    private static final String UNKNOWN_STR = "unknown";

    private final Logic logic;

    public SystemInfoProvider(Logic logic) {
        this.logic = logic;
    }

    public Logic getLogic() {
        return logic;
    }

    public SystemInfo get() {
        String appVersion = Version.desc(null);
        String frontendVersion = Version.getComponentVersion(VmexComponent.FRONTEND);
        String frontendCommit = Version.getComponentCommit(VmexComponent.FRONTEND);
        String boundaryVersion = Version.getComponentVersion(VmexComponent.BOUNDARY_SERVICE);
        String boundaryCommit = Version.getComponentCommit(VmexComponent.BOUNDARY_SERVICE);
        String gridType = getGridNodeTypeString();
        String isCvm = isCvm();
        String isSite = isSite();
        // SystemInfo's components are all positional Strings, so the boundary values must come
        // before the frontend values here even though they are fetched in the other order; a swap
        // would compile without error.
        return new SystemInfo(appVersion, boundaryVersion, boundaryCommit, frontendVersion, frontendCommit, gridType, isCvm, isSite);
    }

    private String getGridNodeTypeString() {
        try {
            return logic.gridLogic().getNodeType().toString();
        } catch (Throwable t) {
            LOG.error(t, "Failed to identify grid node type for logging");
            return UNKNOWN_STR;
        }
    }

    private String isCvm() {
        try {
            // Maps the boolean to "yes" or "no" so that the same field can also carry "unknown"
            // when the lookup fails.
            return logic.getSettings().isCentralManager() ? "yes" : "no";
        } catch (Throwable t) {
            LOG.error(t, "Failed to identify CVM status for logging");
            return UNKNOWN_STR;
        }
    }

    private String isSite() {
        try {
            return logic.getSettings().getVdsConnectToServer() ? "yes" : "no";
        } catch (Throwable t) {
            LOG.error(t, "Failed to identify site status for logging");
            return UNKNOWN_STR;
        }
    }
}
