package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Names a user or group in the web API. Requests may give the id or only the name; two names are
 * equal when their type and name match.
 */
@Schema(description = "A user or group, by name.")
public class UserNameAdto implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "Unique identifier of the user or group.")
    public Long id;

    @Schema(description = "Whether this is a user or a group.")
    public PssUserOrGroup.PssUserType type;

    @Schema(description = "User or group name.")
    public String name;

    @Schema(description = "Display name.")
    public String displayName;

    @Schema(description = "True if the user or group has been deleted.")
    public Boolean deleted;

    public UserNameAdto() {
    }

    public UserNameAdto(Long id, PssUserOrGroup.PssUserType type, String name, String displayName, Boolean deleted) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.deleted = deleted;
    }

    public UserNameAdto(PssUserOrGroup user) {
        this(user.getId(), user.getType(), user.getUsername(), user.getDisplayName(), user.isDeleted());
    }

    /** Null for a null user. */
    public static UserNameAdto convert(PssUserOrGroup user) {
        return user == null ? null : new UserNameAdto(user);
    }

    /** The users as names; null for null. */
    public static List<UserNameAdto> convert(Collection<PssUserOrGroup> users) {
        if (users == null) {
            return null;
        }
        List<UserNameAdto> result = new ArrayList<>(users.size());
        for (PssUserOrGroup user : users) {
            result.add(new UserNameAdto(user));
        }
        return result;
    }

    /** A name to be looked up, with no id or type. */
    public static UserNameAdto forUserName(String name) {
        UserNameAdto adto = new UserNameAdto();
        adto.name = name;
        return adto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserNameAdto that = (UserNameAdto) o;
        return type == that.type && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
