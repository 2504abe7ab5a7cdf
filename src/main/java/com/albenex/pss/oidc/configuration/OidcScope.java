/*
 * JPA entity for a custom OIDC scope an administrator configures: its unique name, a description,
 * whether it is offered, and the ids (PssPermission ordinals) of the permissions a user needs for
 * a client to be granted it. The built-in openid scope is not stored.
 */
package com.albenex.pss.oidc.configuration;

import com.albenex.pss.database.hibernate.HibernateEntity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.LinkedHashSet;
import java.util.Set;

@Entity
@Table(name = "oidc_scope", uniqueConstraints = @UniqueConstraint(columnNames = "name"))
public class OidcScope extends HibernateEntity {

    private String name;
    private String description;
    private boolean enabled = true;
    private Set<Integer> permissionIds = new LinkedHashSet<>();

    protected OidcScope() {
    }

    public OidcScope(String name) {
        this.name = name;
    }

    // Fixed once inserted; a rename is a new scope.
    @Column(name = "name", nullable = false, updatable = false, length = 255)
    public String getName() { return name; }
    protected void setName(String name) { this.name = name; }

    @Column(name = "description", length = 2048)
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    @Column(name = "enabled", nullable = false)
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "oidc_scope_permission", joinColumns = @JoinColumn(name = "scope_id"))
    @Column(name = "permission_id", nullable = false)
    public Set<Integer> getPermissionIds() { return permissionIds; }
    public void setPermissionIds(Set<Integer> permissionIds) { this.permissionIds = permissionIds; }
}
