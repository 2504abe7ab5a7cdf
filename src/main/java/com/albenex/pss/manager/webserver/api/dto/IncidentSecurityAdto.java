/*
 * Carries an incident's ownership and sharing in two forms. A read view built from an Incident
 * holds the owner, the restriction flag and the current shares. A change request lists users to
 * add to or remove from the share list, together with share reasons. Each constructor sets only
 * its own group of fields and leaves the rest null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "IncidentSecurityAdto")
@Schema(description = "Security settings for an incident including ownership and sharing information.")
public class IncidentSecurityAdto {

    @Schema(implementation = UserNameAdto.class, description = "Owner of incident.")
    public UserNameAdto owner;

    @Schema(description = "Is incident restricted.")
    public Boolean isRestricted;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users the incident is shared with."))
    public List<UserNameAdto> sharedWith;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users to add to the share list. Only used for POST."))
    public List<UserNameAdto> addSharedWith;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users to remove from the share list. Only used for POST."))
    public List<UserNameAdto> removeSharedWith;

    @ArraySchema(schema = @Schema(implementation = IncidentShareReasonAdto.class, description = "List of share reasons to add share users. Only used for POST."))
    public IncidentShareReasonAdto addShareReasons;

    @SuppressWarnings("unused")
    public IncidentSecurityAdto() {

    }

    public IncidentSecurityAdto(Incident incident) {
        // The owner stays null when the incident has none.
        if (incident.getOwner() != null) {
            owner = new UserNameAdto(incident.getOwner());
        }
        // The list is presized to the number of shares, so copying them never grows it.
        sharedWith = new ArrayList<>(incident.getShares().size());
        // Shares are read from the keys of the incident's share map, so each user or group appears
        // once and the map's values are not exposed. The order follows the map's key iteration.
        for (PssUserOrGroup shareUser : incident.getShares().keySet()) {
            sharedWith.add(new UserNameAdto(shareUser));
        }
        isRestricted = incident.isRestricted();
    }

    /**
     * Sets only the owner; sharedWith and isRestricted stay null.
     */
    public IncidentSecurityAdto(UserNameAdto owner) {
        this.owner = owner;
    }

    public IncidentSecurityAdto(List<UserNameAdto> sharedWith) {
        this.sharedWith = sharedWith;
    }

    /**
     * Builds the change form: sharedWith, owner and isRestricted stay null, and only the add,
     * remove and reason fields are filled.
     */
    public IncidentSecurityAdto(List<UserNameAdto> addSharedWith, List<UserNameAdto> removeSharedWith, IncidentShareReasonAdto addShareReasons) {
        this.addSharedWith = addSharedWith;
        this.removeSharedWith = removeSharedWith;
        this.addShareReasons = addShareReasons;
    }
}
