/*
 * Holds one user's notification counts and escalated-device details for the API. The type field
 * also names which notification to clear. totalCount is not kept up to date by the fields
 * themselves: callers must set the counts first and then call computeTotalCount. The class is
 * Serializable, so every field type it uses must be serializable too.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.notification.NotificationType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@Schema(description = "Notification data transfer object.")
public class NotificationAdto implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored or transmitted forms readable after compatible changes
	 * to the class; changing it makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1815074720035641431L;

	@Schema(description = "Specifies the type of notification to clear.")
	public NotificationType type;

	@Schema(description = "Number of videos shared with the current user since last acknowledgment time.")	
	public int videoShareCount;
	
	@Schema(description = "Number of videos owned by the current user since last acknowledgment time.")	
	public int videoOwnerCount;

	@Schema(description = "Number of incidents shared with the current user since last acknowledgment time.")	
	public int incidentShareCount;

	@Schema(description = "Number of incidents owned by the current user since last acknowledgment time.")	
	public int incidentOwnerCount;
	
	@Schema(description = "Number of videos downloaded since last acknowledgment time.")
	public int videoDownloadedCount;
	
	@Schema(description = "Number of currently complete exports since last acknowledgment time.")
	public int completeExportsCount;

	@Schema(description = "Number of failed exports since last acknowledgment time.")
	public int failedExportsCount;
	
	@Schema(description = "Number of currently complete imports since last acknowledgment time.")
	public int completeImportsCount;
	
	@Schema(description = "Number of licence warnings since last acknowledgment time.")
	public int licenceWarningCount;

	@Schema(description = "Number of api warnings since last acknowledgment time.")
	public int appWarningCount;

	@Schema(description = "Number of incidents ready for assisted redaction since last acknowledgment time.")
	public int incidentReadyRedactCount;

	@Schema(description = "Number of incidents for which assisted redaction is complete since last acknowledgment time.")
	public int incidentRedactionCompleteCount;

	@Schema(description = "Number of incidents with assisted redaction errors since last acknowledgment time.")
	public int incidentRedactionErrorCount;
	
	@Schema(description = "Total number of current notifications since last acknowledgment time.")
	public int totalCount;

	@Schema(description = "Last import acknowledgment time.")
	public Date lastImportAckTime;

	/**
	 * The three escalatedDevice fields and escalatedDeviceHushed describe a single device;
	 * multipleEscalatedDevices says whether that single-device view applies.
	 */
	@Schema(description = "Device ID of the currently escalated device, if there's only one.")
	public String escalatedDeviceDid;

	@Schema(description = "Name of the currently escalated device, if there's only one.")
	public String escalatedDeviceName;

	@Schema(description = "Operator name of the currently escalated device, if there's only one.")
	public UserNameAdto escalatedDeviceOperatorName;

	@Schema(description = "Whether the currently escalated device is hushed, if there's only one.")
	public boolean escalatedDeviceHushed;

	@Schema(description = "Whether multiple devices are currently escalated.")	
	public boolean multipleEscalatedDevices;

	@Schema(description = "Number of outstanding recording reviews for a user in the active review cycle.")
	public int outstandingReviewCount;

	@Schema(description = "Number of device profiles requiring password updates for FIPS compliance.")
	public int deviceProfileUpdateRequiredCount;

	/**
	 * The concrete HashMap and ArrayList types are both Serializable, which the Serializable
	 * contract of this class relies on.
	 */
	@Schema(description = "Device profile details for FIPS compliance updates. Map of family names to profile names.")
	public HashMap<String, ArrayList<String>> deviceProfileFamiliesNeedingUpdate;

	/**
	 * Adds up all fifteen int count fields and overwrites totalCount. Flags, dates, device details
	 * and the profile map are left out. A new count field must be added here by hand or it will
	 * not be counted. For example, two video shares plus one failed export give totalCount 3.
	 * Plain int addition wraps around on overflow.
	 */
	public void computeTotalCount() {
		totalCount = videoShareCount + videoOwnerCount + incidentShareCount + incidentOwnerCount + videoDownloadedCount + completeExportsCount +
				failedExportsCount + completeImportsCount + licenceWarningCount + appWarningCount + incidentReadyRedactCount +
				incidentRedactionCompleteCount + incidentRedactionErrorCount + outstandingReviewCount + deviceProfileUpdateRequiredCount;
	}
}
