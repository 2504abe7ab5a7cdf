package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.io.Serializable;
import java.util.Objects;

/**
 * The operator a recording or log belongs to, as files and agents carry it: the user name and
 * display name. On import the name is looked up (or created as a deleted user).
 */
public class DeviceOperatorMetadata extends ReferenceableMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;

    protected DeviceOperatorMetadata() {
    }

    public DeviceOperatorMetadata(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public DeviceOperatorMetadata(PssUserOrGroup operator) {
        this(operator.getUsername(), operator.getDisplayName());
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** True when the user has this operator's name (ignoring case). */
    public boolean isEquivalentTo(PssUserOrGroup user) {
        return user != null && name != null
            && PssUserOrGroup.getLowerUserName(name).equals(PssUserOrGroup.getLowerUserName(user));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceOperatorMetadata that = (DeviceOperatorMetadata) o;
        return Objects.equals(name, that.name) && Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, displayName);
    }

    @Override
    public String toString() {
        return name;
    }
}
