/*
 * JPA entity for an OIDC client registered with the built-in provider: its unique client id,
 * display name, whether it may sign in, how it authenticates (with the encoded secret hash of a
 * confidential client), its redirect and post-logout redirect URIs, the audience of its tokens and
 * the custom scopes it may ask for.
 */
package com.albenex.pss.oidc.configuration;

import com.albenex.pss.database.hibernate.HibernateEntity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The table allows at most one row per client id; all column mappings are declared on the getters
 * rather than on the fields.
 */
@Entity
@Table(name = "oidc_client", uniqueConstraints = @UniqueConstraint(columnNames = "client_id"))
public class OidcClient extends HibernateEntity {

    private String clientId;
    private String displayName;
    /**
     * Defaults to true, so a newly built client may sign in until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private OidcClientAuthenticationMethod authenticationMethod;
    private String secretHash;
    /**
     * Both URI sets start empty rather than null and are LinkedHashSets, so a duplicate URI is
     * stored once and the order of adding is kept in memory.
     */
    private Set<String> redirectUris = new LinkedHashSet<>();
    private Set<String> postLogoutRedirectUris = new LinkedHashSet<>();
    private String audience;
    private Set<OidcScope> scopes = new LinkedHashSet<>();

    /**
     * No-argument constructor for JPA; it leaves every field at its default, including a null
     * client id.
     */
    protected OidcClient() {
    }

    /**
     * The public way to give a client its id, since setClientId is protected and the client_id
     * column is not updatable.
     */
    public OidcClient(String clientId) {
        this.clientId = clientId;
    }

    // Fixed once inserted.
    @Column(name = "client_id", nullable = false, updatable = false, length = 255)
    public String getClientId() { return clientId; }
    /**
     * Protected so only the entity and its subclasses or the persistence layer call it; a change
     * made after insert is not written to the row.
     */
    protected void setClientId(String clientId) { this.clientId = clientId; }

    @Column(name = "display_name", length = 255)
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    @Column(name = "enabled", nullable = false)
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Stored by constant name, so renaming a constant stops existing rows from being read, while
     * reordering the constants does not matter.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "authentication_method", nullable = false, length = 64)
    public OidcClientAuthenticationMethod getAuthenticationMethod() { return authenticationMethod; }
    /**
     * The column is not null and no constructor sets this, so it must be set before the client is
     * saved.
     */
    public void setAuthenticationMethod(OidcClientAuthenticationMethod authenticationMethod) { this.authenticationMethod = authenticationMethod; }

    // Null for a public client.
    @Column(name = "secret_hash", length = 255)
    public String getSecretHash() { return secretHash; }
    public void setSecretHash(String secretHash) { this.secretHash = secretHash; }

    /**
     * Loaded together with the client; each URI is a non-null row of up to 2048 characters in its
     * own table, joined on client_id.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "oidc_client_redirect_uri", joinColumns = @JoinColumn(name = "client_id"))
    @Column(name = "uri", nullable = false, length = 2048)
    public Set<String> getRedirectUris() { return redirectUris; }
    /**
     * Replaces the whole set reference rather than copying into the current set.
     */
    public void setRedirectUris(Set<String> redirectUris) { this.redirectUris = redirectUris; }

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "oidc_client_post_logout_redirect_uri", joinColumns = @JoinColumn(name = "client_id"))
    @Column(name = "uri", nullable = false, length = 2048)
    public Set<String> getPostLogoutRedirectUris() { return postLogoutRedirectUris; }
    public void setPostLogoutRedirectUris(Set<String> postLogoutRedirectUris) { this.postLogoutRedirectUris = postLogoutRedirectUris; }

    /**
     * The constructor leaves the audience null, but the column is not null, so it must be set
     * before saving.
     */
    @Column(name = "audience", nullable = false, length = 255)
    public String getAudience() { return audience; }
    public void setAudience(String audience) { this.audience = audience; }

    /**
     * Links to existing OidcScope rows through oidc_client_scope; no cascade is declared, so each
     * scope must already be saved before the client refers to it.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "oidc_client_scope", joinColumns = @JoinColumn(name = "client_id"),
            inverseJoinColumns = @JoinColumn(name = "scope_id"))
    public Set<OidcScope> getScopes() { return scopes; }
    public void setScopes(Set<OidcScope> scopes) { this.scopes = scopes; }
}
