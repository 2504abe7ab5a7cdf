/*
 * Holds the role list as a JAXB root element whose hash is kept by the parent class; create sorts
 * the roles by central id and then recomputes that hash.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@XmlRootElement
public class RoleConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    @XmlElementWrapper
    @XmlElement(name = "role")
    private List<RoleMetadata> roles;

    protected RoleConfigurationMetadata() {
    }

    /**
     * Sorts the given list in place by ascending getCentralId, so the caller's list is reordered
     * too. Long.compare avoids the overflow that subtracting two ids could cause.
     */
    public RoleConfigurationMetadata(List<RoleMetadata> roles) {
        this.roles = roles;
        Collections.sort(this.roles, new Comparator<RoleMetadata>() {
            @Override
            public int compare(RoleMetadata o1, RoleMetadata o2) {
                return Long.compare(o1.getCentralId(), o2.getCentralId());
            }
        });
    }

    public static RoleConfigurationMetadata create(List<RoleMetadata> roles) {
        RoleConfigurationMetadata roleConfigurationMetadata = new RoleConfigurationMetadata(roles);
        roleConfigurationMetadata.recomputeHash();
        return roleConfigurationMetadata;
    }

    public List<RoleMetadata> getRoles() {
        return this.roles;
    }
}
