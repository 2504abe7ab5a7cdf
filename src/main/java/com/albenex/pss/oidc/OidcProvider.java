/*
 * Builds the servlet context that serves the OIDC provider under /oidc. It checks the issuer,
 * installs a cookie-only session handler, and wires a Spring web context whose security
 * configuration receives the caller's services and issuer as singletons. ContextLoaderListener
 * starts that Spring context along with the servlet context. The DelegatingFilterProxy then sends
 * each request through the filter chain bean that context defines.
 */
package com.albenex.pss.oidc;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.SessionTrackingMode;

import java.net.URI;
import java.util.EnumSet;
import java.util.Objects;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.http.HttpCookie;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
* Configures the OIDC provider application.
*/
public final class OidcProvider
{
    private OidcProvider() { }

    /**
    * Creates the OIDC provider application beneath /oidc.
    *
    * The issuer must be an absolute HTTPS URL with a /oidc path, with no user info,
    * query or fragment component.
    */
    public static ServletContextHandler createContext( URI issuer, OidcProviderServices services )
    {
        Objects.requireNonNull( issuer, "issuer" );
        Objects.requireNonNull( services, "services" );
        validateIssuer( issuer );

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath( "/oidc" );
        // With false, a servlet that fails to start makes the whole context fail to start, rather
        // than leaving it running with that servlet unavailable.
        context.getServletHandler().setStartWithUnavailable( false );

        ProviderSessions sessions = new ProviderSessions();
        sessions.setSessionCookie( "PSS_OIDC_SESSION" );
        // Together these attributes send the cookie only over HTTPS, only for paths under /oidc,
        // and hide it from scripts.
        sessions.setSessionPath( "/oidc" );
        sessions.setSecureCookies( true );
        sessions.setHttpOnly( true );
        sessions.setSameSite( HttpCookie.SameSite.LAX );
        sessions.setSessionTrackingModes( EnumSet.of( SessionTrackingMode.COOKIE ) );
        // A session expires after 15 * 60 = 900 seconds of inactivity.
        sessions.setMaxInactiveInterval( 15 * 60 );
        context.setSessionHandler( sessions );

        // Spring application context holding the security configuration and the supplied services and issuer.
        AnnotationConfigWebApplicationContext application = new AnnotationConfigWebApplicationContext();
        application.setId( "pss-oidc" );
        application.register( OidcSecurityConfiguration.class );
        // The two objects are registered before bean definitions are processed, so configuration
        // bean methods can take OidcProviderServices and the URI oidcIssuer as parameters.
        application.addBeanFactoryPostProcessor(
            ( ConfigurableListableBeanFactory bf ) ->
            {
                bf.registerSingleton( "oidcProviderServices", services );
                bf.registerSingleton( "oidcIssuer", issuer );
            } );

        context.addEventListener( new ContextLoaderListener( application ) );
        context.addEventListener( new HttpSessionEventPublisher() );

        FilterHolder security = new FilterHolder( DelegatingFilterProxy.class );
        // DelegatingFilterProxy looks up the bean named by its filter name in the root web
        // context, so this name must match the chain bean that @EnableWebSecurity defines. FORWARD
        // and INCLUDE dispatches are not filtered.
        security.setName( "springSecurityFilterChain" );
        context.addFilter(
            security,
            "/*",
            EnumSet.of( DispatcherType.REQUEST, DispatcherType.ASYNC, DispatcherType.ERROR ) );
        return context;
    }

    public static void validateIssuer( URI issuer )
    {
        Objects.requireNonNull( issuer, "issuer" );

        // Example: an https issuer with a host, path exactly /oidc and no explicit port passes,
        // because getPort then returns -1. A trailing slash (/oidc/), an http scheme, a query
        // string or an explicit port 0 are all rejected.
        if ( !"https".equals( issuer.getScheme() )
            || issuer.getHost() == null
            || issuer.getRawUserInfo() != null
            || !"/oidc".equals( issuer.getRawPath() )
            || issuer.getRawQuery() != null
            || issuer.getRawFragment() != null
            || issuer.getPort() == 0
            || issuer.getPort() > 65535 )
        {
            throw new IllegalArgumentException( "Issuer must be an absolute HTTPS URL with exactly /oidc and no user info, query or fragment" );
        }
    }
}
