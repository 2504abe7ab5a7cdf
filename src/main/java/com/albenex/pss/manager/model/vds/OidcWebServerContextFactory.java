/*
 * Builds the optional servlet context that serves the OIDC provider, or returns empty when the
 * provider is switched off or its issuer fails validation. createContext checks that the feature
 * is enabled and that this node is the database core node. It then resolves the issuer URI, looks
 * up the provider services bean and asks OidcProvider for a context. Before returning, it wraps
 * that context in extra filters. The two prependFilter overloads each insert a mapping at the
 * front of the chain, so the filter added last runs first.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.oidc.OidcProvider;
import com.albenex.pss.oidc.OidcProviderServices;
import com.albenex.pss.util.Log;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;

import java.net.URI;
import java.util.EnumSet;
import java.util.Optional;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.FilterMapping;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Static-only holder; the private constructor blocks instances.
 */
final class OidcWebServerContextFactory {
    private static final Log LOG = Log.makeLog();

    private OidcWebServerContextFactory() {
    }

    /**
     * Returns empty when OIDC is disabled or the issuer is invalid. Throws when the node is not
     * the core node, when no issuer can be derived, or when the services bean is absent, so those
     * cases stop startup rather than silently skipping OIDC.
     */
    static Optional<ServletContextHandler> createContext(Logic logic, Filter globalFilter) {
        InitSettings initSettings = logic.getInitSettings();
        if (!initSettings.isOidcProviderEnabled()) {
            return Optional.empty();
        }
        VdsSettings vdsSettings = logic.getSettings().vdsSettings();
        // Enabled but not the core node is treated as a hard configuration error, not as an empty
        // result.
        if (!logic.gridLogic().isDbCore()) {
            LOG.error("The OIDC provider can only be enabled on an active manager web server");
            throw new IllegalStateException(
                    "The OIDC provider can only be enabled on an active manager web server");
        }

        String issuer = initSettings.getOidcProviderIssuer();
        // A null or blank explicit issuer falls back to the public web address.
        if (issuer == null || issuer.isBlank()) {
            String publicAddress = vdsSettings.getWebServerConfig().getWebPublicAddressOrFallback().url;
            if (publicAddress == null || publicAddress.isBlank()) {
                LOG.error("oidc.issuer or a public HTTPS web address must be configured when oidc.enabled is true");
                throw new IllegalArgumentException(
                        "oidc.issuer or a public HTTPS web address must be configured when oidc.enabled is true");
            }
            issuer = publicAddress + (publicAddress.endsWith("/") ? "oidc" : "/oidc");
        }
        final URI issuerUri;
        // URI.create and validateIssuer both report bad input as IllegalArgumentException. Only
        // this failure is logged and turned into an empty result, so the rest of the server still
        // starts.
        try {
            issuerUri = URI.create(issuer);
            OidcProvider.validateIssuer(issuerUri);
        } catch (IllegalArgumentException e) {
            LOG.error(e, "The OIDC provider issuer is misconfigured");
            return Optional.empty();
        }

        OidcWebAccessFilter accessFilter = new OidcWebAccessFilter(logic, issuerUri);
        final OidcProviderServices services;
        try {
            // The bean is fetched by name and type. A missing definition is rethrown as
            // IllegalStateException with the cause kept.
            services = logic.dependencyResolver().getInstanceOf("oidcProviderServices", OidcProviderServices.class);
        } catch (NoSuchBeanDefinitionException e) {
            LOG.error(e,
                    "The OIDC provider requires configured identity, scope, client, authorization and signing-key services");
            throw new IllegalStateException(
                    "The OIDC provider requires configured identity, scope, client, authorization and signing-key services",
                    e);
        }

        ServletContextHandler context = OidcProvider.createContext(issuerUri, services);
        // Throttling applies only to "/login" and only on REQUEST and ASYNC dispatches, so ERROR
        // dispatches are not delayed.
        if (initSettings.isLoginPageAccessThrottled()) {
            FilterHolder limiter = WebServerContextHandlerManager.getDosFilter(
                    initSettings.getLoginPageThrottleMaxRequestsPerSec(),
                    initSettings.getLoginPageThrottleDelayResponseMs(),
                    initSettings.getLoginPageThrottleIpWhitelist());
            limiter.setName("oidcLoginRateLimit");
            prependFilter(context, limiter, "/login",
                    EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC));
        }
        // Each prepend goes in front of the earlier ones, so the final order is oidcWebAccess,
        // oidcUriValidation, oidcOptions, oidcHttpHeaders, the login limiter, then the provider's
        // own filters. Reordering these lines changes which check runs first.
        prependFilter(context, "oidcHttpHeaders", globalFilter);
        prependFilter(context, "oidcOptions", new HttpOptionsAllowHeaderFilter());
        prependFilter(context, "oidcUriValidation", new UriValidatorFilter());
        prependFilter(context, "oidcWebAccess", accessFilter);
        return Optional.of(context);
    }

    /**
     * Convenience overload that maps the filter to every path on REQUEST, ASYNC and ERROR
     * dispatches.
     */
    private static void prependFilter(ServletContextHandler context, String name, Filter filter) {
        var holder = new FilterHolder(filter);
        holder.setName(name);
        prependFilter(context, holder, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC, DispatcherType.ERROR));
    }

    /**
     * The mapping refers to the holder by name, so the holder must be named before this call.
     * Names must be unique within the context.
     */
    private static void prependFilter(ServletContextHandler context, FilterHolder holder, String path,
            EnumSet<DispatcherType> dispatchers) {
        context.getServletHandler().addFilter(holder);
        var mapping = new FilterMapping();
        mapping.setFilterName(holder.getName());
        mapping.setPathSpec(path);
        mapping.setDispatcherTypes(dispatchers);
        context.getServletHandler().prependFilterMapping(mapping);
    }
}
