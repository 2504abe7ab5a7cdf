package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.PssRole;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A role by id and name, as listed with users and API key settings.
 */
@Schema(description = "A role, by id and name.")
public class PssRoleSummaryAdto {

    @Schema(description = "Unique identifier of the role.")
    public Long id;

    @Schema(description = "Name of the role.")
    public String name;

    public PssRoleSummaryAdto() {
    }

    public PssRoleSummaryAdto(PssRole role) {
        this.id = role.getId();
        this.name = role.getName();
    }

    /** The roles sorted by name; null for null. */
    public static List<PssRoleSummaryAdto> convert(Collection<PssRole> roles) {
        if (roles == null) {
            return null;
        }
        return roles.stream()
            .map(PssRoleSummaryAdto::new)
            .sorted(Comparator.comparing(r -> r.name == null ? "" : r.name, String.CASE_INSENSITIVE_ORDER))
            .collect(Collectors.toList());
    }
}
