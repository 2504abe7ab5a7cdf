/*
 * Wraps the caller's authentication provider for the form-login chain. The delegate checks
 * credentials, then the scope policy confirms the account is still enabled. The result is rebuilt
 * as a fresh token carrying only the name and authorities.
 */
package com.albenex.pss.oidc;

import java.util.ArrayList;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.FactorGrantedAuthority;

/** Delegates login and accepts only an account the scope policy still reports as enabled. */
final class ProviderLoginAuthentication implements AuthenticationProvider
{
    private final OidcProviderServices services;

    ProviderLoginAuthentication( OidcProviderServices services )
    {
        this.services = services;
    }

    @Override
    public Authentication authenticate( Authentication input )
    {
        // A null from the delegate means it declined the input, and returning that null lets the
        // authentication manager try any other provider.
        Authentication authenticated = services.authenticationProvider().authenticate( input );
        if ( authenticated == null )
        {
            return null;
        }
        /*
        * Rejects a principal that is unauthenticated, unnamed or no longer enabled.
        */
        if ( !authenticated.isAuthenticated()
            || authenticated.getName() == null
            || authenticated.getName().isBlank()
            || !services.scopePolicy().isAccountEnabled( authenticated.getName() ) )
        {
            throw new BadCredentialsException( "Authentication failed" );
        }

        /*
        * Replaces any password factor authority with a fresh one and returns a token without credentials.
        */
        ArrayList<GrantedAuthority> authorities = new ArrayList<>( authenticated.getAuthorities() );
        // Removing before adding leaves exactly one FACTOR_PASSWORD authority, whatever the
        // delegate returned.
        authorities.removeIf( authority -> "FACTOR_PASSWORD".equals( authority.getAuthority() ) );
        authorities.add( FactorGrantedAuthority.fromAuthority( "FACTOR_PASSWORD" ) );
        // Credentials are null, so the submitted password is not kept in the returned
        // authentication.
        return UsernamePasswordAuthenticationToken.authenticated( authenticated.getName(), null, authorities );
    }

    @Override
    public boolean supports( Class<?> input )
    {
        // Both checks must pass, so only username-password tokens that the delegate also accepts
        // reach authenticate.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom( input )
            && services.authenticationProvider().supports( input );
    }
}
