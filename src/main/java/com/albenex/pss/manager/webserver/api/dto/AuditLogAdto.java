/*
 * Flattens an AuditEntry into strings for the API, rendering the event type and message in the
 * requested locale. The affected device, user and old user are each routed into one of several
 * exclusive fields depending on their kind. As a result, a client sees at most one of
 * affectedSource or affectedDevice, and at most one of affectedGroup, affectedOperator or
 * affectedUser.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

@Schema(description = "Audit log entry data transfer object.")
public class AuditLogAdto {

    @Schema(description = "The machine from where the action was performed.")
    public String client;

    @Schema(description = "The VideoManager instance where the event was audited.")
    public String server;

    @Schema(description = "Creation timestamp. Number of milliseconds since Epoch.", implementation = Long.class)
    public Date timeStamp;

    @Schema(description = "The event type.")
    public String eventType;

    @Schema(description = "User responsible for creating the audit log.")
    public String user;

    @Schema(description = "Message text.")
    public String message;

    @Schema(description = "Indicates the server, dock controller or Wifi network where a device was located "
        + "when an event occurred.")
    public String location;

    @Schema(description = "Urn of the affected video file.")
    public String affectedVideoFileUrn;

    @Schema(description = "Basestation of affected export.")
    public String affectedImportExportJobSignature;

    @Schema(description = "Affected source device.")
    public String affectedSource;

    @Schema(description = "Affected device.")
    public String affectedDevice;

    @Schema(description = "Signature of affected incident.")
    public String affectedIncidentSignature;

    @Schema(description = "Signature of the affected report job.")
    public String affectedReportJobSignature;

    @Schema(description = "Affected user.")
    public String affectedUser;

    @Schema(description = "Affected group.")
    public String affectedGroup;

    @Schema(description = "Affected operator.")
    public String affectedOperator;

    @Schema(description = "Affected old user.")
    public String oldAffectedUser;

    @Schema(description = "Affected old group.")
    public String oldAffectedGroup;

    @Schema(description = "Affected API key.")
    public String affectedAPIKey;

    /**
     * entry.getUser() is dereferenced without a check, so every entry passed in must have a user;
     * the affected and location references may be null.
     */
    public AuditLogAdto( AuditEntry entry, String localeCode ) {
        this.client = entry.getClient();
        this.server = entry.getServer();
        this.timeStamp = entry.getTimestamp();
        this.eventType = entry.getEventTypeNameForLocale(localeCode);
        // The acting user goes through getFullUsername(false) and old affected users through
        // getFullUsername(true), while the current affected user uses getUserName.
        this.user = entry.getUser().getFullUsername( false );
        this.message = entry.getTextForLocale(localeCode);
        // A missing location stays null rather than becoming the text "null".
        this.location = entry.getLocation() == null ? null : entry.getLocation().toString();
        if ( entry.getAffectedDevice() != null) {
            // Source devices and other devices go to separate fields; exactly one is set when a
            // device is present.
            if ( entry.getAffectedDevice().isSource() ) {
                this.affectedSource = entry.getAffectedDevice().getDisplayId();
            }
            else {
                this.affectedDevice = entry.getAffectedDevice().getDisplayId();
            }
        }
        if ( entry.getAffectedUser() != null ) {
            // Group is checked first, so a group is reported as affectedGroup even when the event
            // type marks the affected user as acting as operator.
            if ( entry.getAffectedUser().isGroup() ) {
                this.affectedGroup = entry.getAffectedUser().getUserName();
            } else if ( entry.getEventType().isAffectedUserActingAsOperator() ) {
                this.affectedOperator = entry.getAffectedUser().getUserName();
            } else {
                this.affectedUser = entry.getAffectedUser().getUserName();
            }
        }
        if ( entry.getOldAffectedUser() != null ) {
            if ( entry.getOldAffectedUser().isGroup() ) {
                this.oldAffectedGroup = entry.getOldAffectedUser().getFullUsername( true );
            } else {
                this.oldAffectedUser = entry.getOldAffectedUser().getFullUsername( true );
            }
        }

        this.affectedImportExportJobSignature = entry.getAffectedImportExportJobSignature();
        this.affectedVideoFileUrn = entry.getAffectedVideoFileUrn();
        this.affectedReportJobSignature = entry.getAffectedReportJobSignature();
        this.affectedIncidentSignature = entry.getAffectedIncidentSignature();
        // Set only when the acting user is an impersonated user, taking that user's domain user
        // name; all other user types leave it null.
        this.affectedAPIKey = entry.getUser().getUserType() == AuditUser.UserType.IMPERSONATED_USER
            ? entry.getUser().getDomainUserName() : null;
    }
}
