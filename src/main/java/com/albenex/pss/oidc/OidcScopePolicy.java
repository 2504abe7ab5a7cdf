package com.albenex.pss.oidc;

import java.util.Set;

/** Re-checks user, client and scope grants against current entitlements. */
public interface OidcScopePolicy
{
    /** Re-checks that a user is still enabled. */
    boolean isAccountEnabled( String userName );

    /** Returns the exact OAuth scopes a user currently has for a client. */
    Set<String> allowedScopes( String userName, String clientId );

    /** Returns the audience for access tokens issued to the named client. */
    String audience( String clientId );
}
