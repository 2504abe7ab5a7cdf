/*
 * Builds and caches security response headers from init settings and live server settings, then
 * applies them to servlet and JAX-RS responses. The constructor captures the fixed values and
 * calls refresh, which rebuilds HSTS and the three Content-Security-Policy strings.
 * configurationChanged calls refresh again when map, server, grid core, Pendo or portal settings
 * change. getGlobalFilter adds transport headers on secure requests. addResponseHeaders picks the
 * anno-tracking-worker policy or the main policy, and may append per-request connect-src entries
 * to the main policy. addJaxRsResponseHeaders uses the help-and-reports policy.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.msiportal.PendoConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.MapSettingsAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpHeaderOptions implements PssServerListener.ConfigChangeListener
{
	private static final Log LOG = Log.makeLog();

	private final InitSettings initSettings;
	private final SettingsController settings;
	private final PendoConfigAdto pendoConfig;
	private final String frameOptions;
	/**
	 * Null when the init setting is blank after trimming, in which case no
	 * Strict-Transport-Security header is sent; refresh rewrites it.
	 */
	private String strictTransportSecurity;
	private final String certificateTransparency;
	/**
	 * The websocket URL derived from the web public address, or "" when there is none. It is only
	 * rewritten when no explicit websocket policy is configured, and addResponseHeaders compares
	 * it with the request-derived entry so the same source is not added twice.
	 */
	private String connectSrcWsPublicAddressEntry;
	private final boolean connectSrcWsPublicAddressOnly;
	/**
	 * Either the init-setting policy used verbatim or the policy assembled in
	 * createContentSecurityPolicies. The assembled form ends with the connect-src directive, so
	 * text appended per request extends connect-src.
	 */
	private String contentSecurityPolicy;
	private String atwContentSecurityPolicy;
	private String helpAndReportsCsp;
	/**
	 * True only when the policy was assembled, no websocket policy is configured and
	 * public-address-only mode is off.
	 */
	private boolean appendRequestHostnameWsEntryToConnectSrc;
	/**
	 * The first listen address with the CLIENT_CERT_AUTH function. It is kept only when no public
	 * address carries that function, and it is cleared when one does.
	 */
	private ListenAddressConfig clientCertAuthListenAddress;
	private static final String ANNO_TRACKING_WORKER_RESOURCE = "anno-tracking-worker.html";

	public HttpHeaderOptions( Logic logic )
	{
		this.initSettings = logic.getInitSettings();
		this.settings = logic.getSettings();
		this.pendoConfig = logic.pendoAnalyticsLogic().getPendoConfig();
		this.frameOptions = StringUtil.trimToNull( initSettings.getHttpFrameOptions() );
		this.certificateTransparency = StringUtil.trimToNull( initSettings.getHttpCertificateTransparency() );
		this.connectSrcWsPublicAddressOnly = initSettings.getHttpCspConnectSrcPublicAddressOnly();
		// Must run after the final fields are assigned, because createContentSecurityPolicies
		// reads initSettings, settings, pendoConfig and connectSrcWsPublicAddressOnly.
		refresh();
	}

	public Filter getGlobalFilter()
	{
		// The anonymous filter reads the outer fields on every request, so a later refresh changes
		// the HSTS value it sends without the filter being recreated.
		return new HttpFilter() {
			@Override
			protected void doFilter( HttpServletRequest req, HttpServletResponse res, FilterChain chain ) throws IOException, ServletException
			{
				// HSTS and Expect-CT are only sent over secure connections. They are added before
				// the chain runs, so they are in place before any downstream code commits the
				// response.
				if( req.isSecure() ) {
					if( HttpHeaderOptions.this.strictTransportSecurity != null ) {
						res.addHeader( "Strict-Transport-Security", HttpHeaderOptions.this.strictTransportSecurity );
					}
					if( HttpHeaderOptions.this.certificateTransparency != null ) {
						res.addHeader( "Expect-CT", HttpHeaderOptions.this.certificateTransparency );
					}
				}

				super.doFilter( req, res, chain );
			}

		};
	}

	public void addResponseHeaders( HttpServletRequest request, HttpServletResponse response, boolean forHtml )
	{
		String url = request.getRequestURL().toString();
		// A substring test on the request URL, which excludes the query string. Any URL containing
		// the worker file name gets only the worker policy plus nosniff, with no frame options,
		// referrer or XSS headers.
		if( url.contains( ANNO_TRACKING_WORKER_RESOURCE ) ) {
			response.addHeader( "Content-Security-Policy", atwContentSecurityPolicy );
		} else if( forHtml ) {
			// A frame-options value already set by downstream code is left alone.
			if( StringUtil.isNotEmpty( frameOptions ) && ( response.getHeader( "X-Frame-Options" ) == null ) ) {
				response.setHeader( "X-Frame-Options", frameOptions );
			}

			String csp;
			boolean appendWsEntry;
			String wsPublicAddressEntry;
			ListenAddressConfig certAuthListenAddress;
			synchronized( this ) {
				csp = contentSecurityPolicy;
				appendWsEntry = appendRequestHostnameWsEntryToConnectSrc;
				wsPublicAddressEntry = connectSrcWsPublicAddressEntry;
				certAuthListenAddress = clientCertAuthListenAddress;
			}
			if( appendWsEntry && csp != null && request != null ) {
				String requestWsConnectSrc = inferConnectSrcFromRequest( request );
				if( !StringUtil.areEqual( requestWsConnectSrc, wsPublicAddressEntry ) ) {
					csp += ( " " + requestWsConnectSrc );
				}
			}
			// add client cert auth
			if( csp != null && certAuthListenAddress != null ) {
				// The client-cert-auth listen address is formatted with the request's server name,
				// so the entry follows whatever host the browser used.
				csp += ( " " + certAuthListenAddress.getFormattedUrl( request.getServerName() ) );
			}
			// An existing Content-Security-Policy on the response takes precedence over the
			// computed one.
			if( !StringUtil.isEmpty( csp ) && response.getHeader( "Content-Security-Policy" ) == null ) {
				response.setHeader( "Content-Security-Policy", csp );
			}

			response.setHeader( "X-XSS-Protection", "1; mode=block" );
			response.setHeader( "Referrer-Policy", "no-referrer" );
		}

		// Sent on every response, HTML or not, including the worker resource.
		response.setHeader( "X-Content-Type-Options", "nosniff" );
	}

	public void addJaxRsResponseHeaders( ContainerResponseContext response )
	{
		MultivaluedMap<String, Object> headers = response.getHeaders();
		Object contentType = headers.getFirst( "Content-Type" );
		// An exact equality test, so a content type carrying parameters such as a charset does not
		// receive the HTML-only headers.
		if( contentType != null && contentType.equals( "text/html" ) ) {
			if( StringUtil.isNotEmpty( frameOptions ) ) {
				// frameOptions only acts as an on/off switch here; the value sent is always
				// SAMEORIGIN.
				headers.add( "X-Frame-Options", "SAMEORIGIN" );
			}
			String csp = helpAndReportsCsp;
			if( !StringUtil.isEmpty( csp ) ) {
				// headers.add appends without first checking for an existing value, unlike the
				// servlet path.
				headers.add( "Content-Security-Policy", csp );
			}

			headers.add( "X-XSS-Protection", "1; mode=block" );
			headers.add( "Referrer-Policy", "no-referrer" );
		}

		headers.add( "X-Content-Type-Options", "nosniff" );
	}

	private synchronized void refresh()
	{
		createContentSecurityPolicies();
		this.strictTransportSecurity = StringUtil.trimToNull( initSettings.getHttpStrictTransportSecurity() );
	}

	private void createContentSecurityPolicies()
	{
		// A non-null init-setting policy is used as is. That skips all derived parts, leaves
		// inference of websocket entries off and leaves clientCertAuthListenAddress unchanged.
		String csp = initSettings.getHttpContentSecurityPolicy();
		boolean inferWsCspEntries = false;
		if( csp == null ) {
			Settings s = settings.get();
			WebServerConfig webServerConfig = s.getWebServerConfig();
			// Each part prefers its init setting and falls back to a value derived from the
			// current map, grid core or Pendo settings.
			String fontPolicy = StringUtil.defaultIfEmpty( initSettings.getHttpContentSecurityFontPolicy(), getFontPolicy() );
			String mediaPolicy = initSettings.getHttpContentSecurityMediaPolicy( settings.getGridCoreSettings().calculateCsp() );
			String mappingPolicy = StringUtil.defaultIfEmpty( initSettings.getHttpContentSecurityMappingPolicy(), getMappingPolicy() );
			String pendoPolicy = StringUtil.defaultIfEmpty( initSettings.getPendoContentSecurityPolicy(), getPendoPolicy() );
			String websocketPolicy = initSettings.getHttpContentSecurityWebsocketPolicy();
			String connectSrcCertAuthPublicAddressEntry = buildPublicAddressCertAuthPolicy( webServerConfig );
			// With no public address for client-cert auth, a matching listen address is remembered
			// so addResponseHeaders can add it per request. Otherwise the public URL goes straight
			// into connect-src.
			if( StringUtil.isEmpty( connectSrcCertAuthPublicAddressEntry ) ) {
				// check whether there is an existing client-cert-auth address
				this.clientCertAuthListenAddress = webServerConfig.listenAddresses.stream()
						.filter( la -> la.functions.contains( WebServerConfig.AddressFunction.CLIENT_CERT_AUTH ) )
						.findFirst()
						.orElse( null );
			} else {
				this.clientCertAuthListenAddress = null;
			}
			// With no configured websocket policy, the public-address URL becomes the websocket
			// source and is stored for the duplicate check. Request-based inference is enabled
			// unless public-address-only mode is set.
			if( StringUtil.isEmpty( websocketPolicy ) ) {
				inferWsCspEntries = !connectSrcWsPublicAddressOnly;
				connectSrcWsPublicAddressEntry = buildPublicAddressWebsocketPolicy();
				websocketPolicy = connectSrcWsPublicAddressEntry;
			}

			boolean isProviderGoogle = settings.getMapsProvider() == MapSettings.MapProvider.GOOGLE || settings.getMapsLookupProvider() == MapSettings.MapProvider.GOOGLE;
			// Inline styles are allowed only when maps are enabled and Google is the map or lookup
			// provider.
			String styleInline = ( settings.hasMapSupport() && isProviderGoogle ) ? "'unsafe-inline' " : "";

			String imgSrc = "'self' data: blob: " + mappingPolicy + " " + mediaPolicy + " " + pendoPolicy;
			String mediaSrc = "'self' data: blob: " + mediaPolicy;
			String scriptSrc = "'self' " + ( isProviderGoogle ? mappingPolicy : "" ) + " " + pendoPolicy;
			String workerSrc = "'self' " + mappingPolicy;
			String styleSrc = "'self'  " + styleInline + ( isProviderGoogle ? mappingPolicy : "" ) + " " + fontPolicy;
			String fontSrc = "'self' " + fontPolicy;
			String frameSrc = "'self' " + mediaPolicy;
			// Empty parts leave runs of spaces. This is harmless because CSP source lists are
			// whitespace-separated.
			String connectSrc = "'self' " + mappingPolicy + " " + mediaPolicy + " " + websocketPolicy + " "
					+ connectSrcCertAuthPublicAddressEntry + " " + pendoPolicy;
			String formAction = "'self'";
			String frameAncestor = "";
			if( StringUtil.isNotEmpty( initSettings.getHttpContentSecurityFrameAncestorPolicy() ) ) {
				frameAncestor = "frame-ancestors " + initSettings.getHttpContentSecurityFrameAncestorPolicy() + "; ";
			}

			// connect-src must stay the last directive, because addResponseHeaders appends sources
			// to the end of this string.
			csp = "default-src 'none'; img-src " + imgSrc + "; media-src " + mediaSrc
					+ "; script-src " + scriptSrc + "; worker-src " + workerSrc
					+ "; style-src " + styleSrc + "; font-src " + fontSrc + "; form-action " + formAction + "; frame-src "
					+ frameSrc + "; " + frameAncestor + "connect-src " + connectSrc + " ";
		}
		this.contentSecurityPolicy = csp;
		this.appendRequestHostnameWsEntryToConnectSrc = inferWsCspEntries;

		String atw_csp = initSettings.getAnnoTrackingWorkerContentSecurityPolicy();
		if( atw_csp == null ) {
			// The default worker policy allows script eval from the same origin only, and only
			// same-origin framing.
			String scriptSrc = "'self' 'unsafe-eval' ";
			String frameAncestors = "'self' ";
			atw_csp = "default-src 'none';  script-src " + scriptSrc
					+ ";  frame-ancestors " + frameAncestors + ";";
		}
		this.atwContentSecurityPolicy = atw_csp;

		String jaxrsCsp = initSettings.getHelpAndReportsContentSecurityPolicy();
		if( jaxrsCsp == null ) {
			// The default policy for help and reports permits inline scripts and styles, and
			// allows loading only from the same origin.
			jaxrsCsp = "default-src 'none'; img-src 'self'; media-src 'none'; script-src 'self' 'unsafe-inline'; worker-src 'none'; style-src 'self' 'unsafe-inline'; font-src 'self'; form-action 'none'; frame-src 'self'; connect-src 'self'";
		}
		this.helpAndReportsCsp = jaxrsCsp;

		// Logs every rebuild. This happens at construction and on each relevant configuration
		// change.
		LOG.info( "changed content-security-policy: %s (infer ws entries: %s), atw=%s, jaxrs=%s", csp, appendRequestHostnameWsEntryToConnectSrc, atw_csp, jaxrsCsp );
	}

	private String buildPublicAddressWebsocketPolicy()
	{
		Settings s = settings.get();
		WebServerConfig webServerConfig = s.getWebServerConfig();
		PublicAddressConfig publicAddressConfig = webServerConfig.getWebPublicAddress();
		// Returns "" when no web public address is configured. The websocket entry then adds
		// nothing to connect-src and never matches a request-derived entry.
		if( publicAddressConfig == null ) {
			return "";
		}
		ServerAddress publicAddress = publicAddressConfig.parse();
		// Built by WebServerConfig.getWssUrl from the parsed host, port and SSL flag.
		return WebServerConfig.getWssUrl( publicAddress.host, publicAddress.port, publicAddress.useSsl );
	}

	private String buildPublicAddressCertAuthPolicy( WebServerConfig webServerConfig )
	{
		String certAuthConnectSrc = "";

		// Returns the url of the first public address with the CLIENT_CERT_AUTH function, or ""
		// when none has it.
		PublicAddressConfig publicAddressConfig = webServerConfig.publicAddresses.stream()
				.filter( pa -> pa.functions.contains( WebServerConfig.AddressFunction.CLIENT_CERT_AUTH ) )
				.findFirst()
				.orElse( null );
		if( publicAddressConfig != null ) {
			certAuthConnectSrc = publicAddressConfig.url;
		}

		return certAuthConnectSrc;
	}

	private String inferConnectSrcFromRequest( HttpServletRequest request )
	{
		String scheme = request.getScheme().toLowerCase();
		String webSocketScheme = "";
		int defaultPort = -1;
		if( scheme.equals( "http" ) ) {
			webSocketScheme = "ws";
			defaultPort = 80;
		}
		if( scheme.equals( "https" ) ) {
			webSocketScheme = "wss";
			defaultPort = 443;
		}

		int port = request.getServerPort();
		String portString = port == defaultPort ? "" : ":" + port;

		return String.format( "%s://%s%s", webSocketScheme, request.getServerName(), portString );
	}

	private String getMappingPolicy()
	{
		MapSettingsAdto mapSettingsAdto = settings.getMapSettings();
		// With maps off, no mapping sources are added, whatever the provider settings are.
		if( !mapSettingsAdto.useMaps ) {
			return "";
		}
		List<String> urls = new ArrayList<>();
		if( mapSettingsAdto.mapProvider == MapSettings.MapProvider.GOOGLE || mapSettingsAdto.mapLookupProvider == MapSettings.MapProvider.GOOGLE ) {
			urls.add( "https://maps.googleapis.com https://maps.gstatic.com" );
		}
		if( mapSettingsAdto.mapProvider == MapSettings.MapProvider.OPEN_STREET_MAP ) {
			int index = mapSettingsAdto.osmTileServerUrl.indexOf( "{" );
			// The tile template is cut at its first '{'. If the brace is absent (index -1) or at
			// index 0, the whole string is kept. getBaseUrl then reduces it to scheme, host, any
			// explicit port and a trailing slash.
			String urlWithoutPlaceholders = ( index > 0 ) ? mapSettingsAdto.osmTileServerUrl.substring( 0, index ) : mapSettingsAdto.osmTileServerUrl;
			urls.add( getBaseUrl( urlWithoutPlaceholders ) );
		}
		if( mapSettingsAdto.mapLookupProvider == MapSettings.MapProvider.NOMINATIM ) {
			// The Nominatim server URL is added verbatim, without reduction to a base URL.
			urls.add( mapSettingsAdto.nominatimServerUrl );
		}
		if( mapSettingsAdto.mapProvider == MapSettings.MapProvider.GEOPORTAIL ) {
			int index = mapSettingsAdto.geoportailTileServerUrl.indexOf( "{" );
			String urlWithoutPlaceholders = ( index > 0 ) ? mapSettingsAdto.geoportailTileServerUrl.substring( 0, index ) : mapSettingsAdto.geoportailTileServerUrl;
			urls.add( getBaseUrl( urlWithoutPlaceholders ) );
		}
		if( mapSettingsAdto.mapLookupProvider == MapSettings.MapProvider.GEOPORTAIL ) {
			urls.add( "https://apiv4.geoportail.lu/fulltextsearch" );
		}
		if( mapSettingsAdto.mapProvider == MapSettings.MapProvider.ARCGIS ) {
			int index = mapSettingsAdto.arcGisTileServerUrl.indexOf( "{" );
			String urlWithoutPlaceholders = ( index > 0 ) ? mapSettingsAdto.arcGisTileServerUrl.substring( 0, index ) : mapSettingsAdto.arcGisTileServerUrl;
			urls.add( getBaseUrl( urlWithoutPlaceholders ) );
		}
		// Sources are joined with single spaces. An empty list yields "".
		return String.join( " ", urls );
	}

	private String getFontPolicy()
	{
		MapSettingsAdto mapSettingsAdto = settings.getMapSettings();
		// Google font hosts are needed only when Google supplies maps or lookup and maps are
		// enabled.
		if( mapSettingsAdto.useMaps && ( mapSettingsAdto.mapProvider == MapSettings.MapProvider.GOOGLE || mapSettingsAdto.mapLookupProvider == MapSettings.MapProvider.GOOGLE ) ) {
			return "https://fonts.googleapis.com https://fonts.gstatic.com";
		}
		return "";
	}

	private String getPendoPolicy()
	{
		if( PssOptionalFeature.hasPendoAnalytics() && settings.getPendoAnalyticsSettings().enabled ) {
			// The configured Pendo CSP URLs take precedence. The default Pendo hosts are used only
			// when no Pendo config was loaded at construction.
			return pendoConfig == null ?
					"https://cdn.pendo.io https://data.pendo.io" : pendoConfig.cspUrls;
		}
		return "";
	}

	@Override
	public void configurationChanged( ConfigChangeInfo changes )
	{
		// Only these change flags trigger a rebuild; any other configuration change keeps the
		// cached headers.
		if( changes.mapSettingsUpdated || changes.vdsServerSettingsUpdated || changes.gridCoreSettingsUpdated || changes.pendoAnalyticsSettingsChanged
				|| changes.msiPortalSettingsChanged ) {
			refresh();
		}
	}

	private String getBaseUrl( String urlString )
	{
		try {
			// An input that cannot be made into a URL throws. Any Throwable is logged and turned
			// into "", so a bad tile URL drops that source instead of aborting refresh.
			URL url = URI.create( urlString ).toURL();
			if( url.getPort() == -1 ) {
				return url.getProtocol() + "://" + url.getHost() + "/";
			} else {
				return url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/";
			}
		} catch( Throwable e ) {
			LOG.error( e, "An invalid URL was provided" );
			return "";
		}
	}
}
