/*
 * Guards OIDC endpoints. Requests on an address without the WEB function are rejected, standby
 * mode returns 404, and secure requests pass through unchanged. A plain-HTTP request passes only
 * when it comes from a configured TLS proxy that declares https through exactly one
 * X-Forwarded-Proto value and sends no Forwarded header. Such a request is wrapped so it appears
 * as HTTPS on the issuer's host and port. Every other request gets a 403 plain-text reply. The
 * proxy list is parsed once at construction, and invalid configuration makes construction fail.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.util.Log;
import com.google.common.net.InetAddresses;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.springframework.security.web.util.matcher.IpAddressMatcher;

final class OidcWebAccessFilter extends HttpFilter
{
	private static final long serialVersionUID = -5137327518981679524L;
	private static final Log LOG = Log.makeLog();

	private final transient Logic logic;
	/**
	 * An empty list means no forwarded plain-HTTP request is ever accepted.
	 */
	private final transient List<IpAddressMatcher> trustedTlsProxies;
	private final URI issuer;

	OidcWebAccessFilter( Logic logic, URI issuer )
	{
		this.logic = logic;
		this.issuer = issuer;
		this.trustedTlsProxies = parseTrustedProxies( logic.getInitSettings().getOidcTrustedTlsProxies() );
	}

	@Override
	protected void doFilter( HttpServletRequest request, HttpServletResponse response, FilterChain chain ) throws IOException, ServletException
	{
		if( PssWebUtil.rejectRequestIfWrongFunction( request, response, WebServerConfig.AddressFunction.WEB ) ) {
			return;
		}

		if( logic.gridLogic().isStandbyMode() ) {
			response.setStatus( 404 );
			return;
		}

		if( request.isSecure() ) {
			chain.doFilter( request, response );
		} else if( isTrustedHttpsForward( request ) ) {
			// The wrapper takes scheme, host, port and request URL from the issuer URI, so URLs
			// built downstream match the issuer rather than the internal address the proxy used.
			chain.doFilter( new HttpServletRequestWrapper( request )
			{
				@Override
				public boolean isSecure()
				{
					return true;
				}

				@Override
				public String getScheme()
				{
					return "https";
				}

				@Override
				public String getServerName()
				{
					return issuer.getHost();
				}

				@Override
				public int getServerPort()
				{
					// A port of -1 means the issuer URI has no port, so the HTTPS default of 443
					// is reported.
					return ( issuer.getPort() == -1 ) ? 443 : issuer.getPort();
				}

				@Override
				public StringBuffer getRequestURL()
				{
					// The raw authority keeps host and any port exactly as written in the issuer
					// URI.
					return new StringBuffer( "https://" ).append( issuer.getRawAuthority() ).append( getRequestURI() );
				}
			}, response );
		} else {
			response.setStatus( HttpServletResponse.SC_FORBIDDEN );
			response.setHeader( "Cache-Control", "no-store" );
			response.setContentType( "text/plain" );
			response.getWriter().write( "HTTPS is required for OIDC requests." );
		}
	}

	private boolean isTrustedHttpsForward( HttpServletRequest request )
	{
		String peer = request.getRemoteAddr();
		// Only numeric address literals pass, so a peer given as a hostname is never trusted.
		if( peer == null || !InetAddresses.isInetAddress( peer ) ) {
			return false;
		}
		// The literal is reformatted into its canonical form before it is matched against the
		// proxy list.
		String address = InetAddresses.forString( peer ).getHostAddress();
		if( trustedTlsProxies.stream().noneMatch( proxy -> proxy.matches( address ) ) ) {
			return false;
		}

		// Any Forwarded header causes rejection, even when X-Forwarded-Proto says https.
		if( request.getHeader( "Forwarded" ) != null ) {
			return false;
		}
		Enumeration<String> protocols = request.getHeaders( "X-Forwarded-Proto" );
		// Exactly one X-Forwarded-Proto value is required, equal to https after trimming, ignoring
		// case. A second header, or a missing one, rejects the request.
		return protocols != null
				&& protocols.hasMoreElements()
				&& "https".equalsIgnoreCase( protocols.nextElement().trim() )
				&& !protocols.hasMoreElements();
	}

	private static List<IpAddressMatcher> parseTrustedProxies( String configuration )
	{
		if( configuration == null || configuration.isBlank() ) {
			return List.of();
		}
		List<IpAddressMatcher> proxies = new ArrayList<>();

		try {
			// The -1 limit keeps empty entries, so a doubled or trailing comma yields an empty
			// entry that fails the address check.
			for( String entry : configuration.split( ",", -1 ) ) {
				String proxy = entry.trim();
				String[] parts = proxy.split( "/", -1 );
				if( parts.length > 2 || !InetAddresses.isInetAddress( parts[0] )
						|| parts.length == 2 && !parts[1].matches( "[0-9]{1,3}" ) ) {
					throw new IllegalArgumentException( "Expected a numeric IP address or CIDR: " + proxy );
				}
				String address = InetAddresses.forString( parts[0] ).getHostAddress();
				proxies.add( new IpAddressMatcher( address + ( ( parts.length == 2 ) ? "/" + parts[1] : "" ) ) );
			}
		} catch( IllegalArgumentException e ) {
			LOG.error( e, "Invalid oidc.trustedTlsProxies configuration" );
			// The error is rethrown after logging, so the filter is never built with a partial
			// proxy list.
			throw new IllegalArgumentException( "Invalid oidc.trustedTlsProxies configuration", e );
		}
		return List.copyOf( proxies );
	}
}
