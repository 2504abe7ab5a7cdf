package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.model.monitor.DeviceDownloadFailWarning;
import com.albenex.pss.manager.model.monitor.Warning;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Web API JSON for a device's download issue: what failed (null code when there is no issue), and
 * the resolutions (see {@link DeviceIssueResolutionAdo}) the caller may choose, as the allowed
 * actions permit them.
 */
public class DeviceIssueAdto {

    public Warning.WarningCode code;
    public Date raiseDate;
    /** The failure concerns metadata only, not footage. */
    public boolean metadataOnly;
    /** Media files are still waiting to be downloaded from the device. */
    public boolean mediaFilesPending;
    public List<DeviceIssueResolutionAdo.Resolution> allowedResolutions = new ArrayList<>();

    public DeviceIssueAdto(DeviceDownloadFailWarning issue, DeviceAllowedActions allowedActions, boolean mediaFilesPending) {
        if (issue != null) {
            this.code = issue.getWarningCode();
            this.raiseDate = issue.getRaiseDate();
            this.metadataOnly = issue.isMetadataOnly();
        }
        this.mediaFilesPending = mediaFilesPending;
        if (allowedActions.allowResolveIssue()) {
            allowedResolutions.add(DeviceIssueResolutionAdo.Resolution.RETRY);
            allowedResolutions.add(DeviceIssueResolutionAdo.Resolution.IGNORE);
            if (allowedActions.allowFactoryReset()) {
                allowedResolutions.add(DeviceIssueResolutionAdo.Resolution.DELETE);
                allowedResolutions.add(DeviceIssueResolutionAdo.Resolution.FACTORY_RESET);
            }
            if (allowedActions.canForceOffloadFromUnverifiedDevice()) {
                allowedResolutions.add(DeviceIssueResolutionAdo.Resolution.FORCE_OFFLOAD);
            }
        }
    }
}
