/*
 * Serves the per-realm SAML single sign-on endpoints: a login redirect to the identity provider,
 * the service provider metadata, and the assertion consumer service (ACS). Each endpoint first
 * looks up an enabled SAML realm by the path id and answers 404 when none is found. Login and ACS
 * wrap the current servlet request, response and a session store in a pac4j CallContext and hand
 * it to their handler. The ACS path turns the handler's authentication result into a login
 * response and, on success, sends the browser back to the application root.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.RealmSettingsProvider;
import com.albenex.pss.manager.logic.authentication.saml.SamlAcsHandleException;
import com.albenex.pss.manager.logic.authentication.saml.SamlAssertionConsumerServiceHandler;
import com.albenex.pss.manager.logic.authentication.saml.SamlAuthnRedirectHandler;
import com.albenex.pss.manager.logic.authentication.saml.SamlConfigurationException;
import com.albenex.pss.manager.logic.authentication.saml.SamlMetadataBuilder;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.LoginResponseAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;

import org.pac4j.core.context.CallContext;
import org.pac4j.jee.context.JEEContext;
import org.pac4j.jee.context.session.JEESessionStore;
import org.springframework.stereotype.Controller;

/**
 * REST API for SAML SSO (login, metadata, ACS).
 */
@Controller
@Path("/account/saml")
public class SamlResource extends PssRootResource {

	private static final Log LOG = Log.makeLog();

	/**
	 * Collaborators injected through the constructor; each endpoint uses the realm provider plus
	 * one handler.
	 */
	private final RealmSettingsProvider realmSettingsProvider;
	private final SamlAuthnRedirectHandler authnRedirectHandler;
	private final SamlMetadataBuilder metadataBuilder;
	private final SamlAssertionConsumerServiceHandler acsHandler;

	public SamlResource(
			RealmSettingsProvider realmSettingsProvider,
			SamlAuthnRedirectHandler authnRedirectHandler,
			SamlMetadataBuilder metadataBuilder,
			SamlAssertionConsumerServiceHandler acsHandler) {
		this.realmSettingsProvider = realmSettingsProvider;
		this.authnRedirectHandler = authnRedirectHandler;
		this.metadataBuilder = metadataBuilder;
		this.acsHandler = acsHandler;
	}

	@GET
	@Path("{realmId}/login")
	@PssPermissionRequired(type = ApiAuthType.NONE_WEB)
	public Response login(@PathParam("realmId") String realmId) {
		// A null realm becomes 404, so an unknown, disabled or non-SAML realm id cannot start a
		// login.
		RealmSettings realm = realmSettingsProvider.findEnabledRealm(realmId, RealmSettings.RealmAuthType.SAML);
		if (realm == null) {
			throw notFound();
		}
		try {
			// The handler gets the live request, response and session through this context rather
			// than through raw parameters.
			CallContext callContext = new CallContext(new JEEContext(getHttpRequest(), getHttpResponse()),
					new JEESessionStore());
			String redirectUrl = authnRedirectHandler.buildAuthnRedirectUrl(callContext, realm.identifier);
			// A 303 makes the browser follow the redirect with a GET to the identity provider; a
			// malformed URL throws here and falls into the generic catch below.
			return Response.seeOther(new URI(redirectUrl)).build();
		} catch (SamlConfigurationException e) {
			LOG.error(e, "Failed to login via SAML due to configuration problem");
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			LOG.error(e, "Failed to build SAML AuthnRequest");
			throw badRequest("Failed to build SAML AuthnRequest");
		}
	}

	@GET
	@Path("{realmId}/metadata")
	@Produces({ "application/samlmetadata+xml", "application/xml" })
	@PssPermissionRequired(type = ApiAuthType.NONE_WEB)
	public Response getMetadata(@PathParam("realmId") String realmId) {
		RealmSettings realm = realmSettingsProvider.findEnabledRealm(realmId, RealmSettings.RealmAuthType.SAML);
		if (realm == null) {
			throw notFound();
		}
		// The metadata is built from the raw path id, not from the realm's identifier.
		String xml = metadataBuilder.build(realmId);
		// The SAML metadata media type is set explicitly, whichever of the two produced types the
		// client accepted.
		return Response.ok(xml, "application/samlmetadata+xml").build();
	}

	@POST
	@Path("{realmId}/acs")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@PssPermissionRequired(type = ApiAuthType.NONE_WEB)
	public Response assertionConsumerService(
			@PathParam("realmId") String realmId,
			@FormParam("SAMLResponse") String samlResponse,
			@FormParam("RelayState") String relayState) {

		RealmSettings realmSettings = realmSettingsProvider.findEnabledRealm(realmId, RealmSettings.RealmAuthType.SAML);
		if (realmSettings == null) {
			throw notFound();
		}

		// Only the presence of SAMLResponse is logged, never its content.
		LOG.trace("ACS: samlResponse present=%s relayState=%s", samlResponse != null, relayState);

		JEEContext jeeContext = new JEEContext(getHttpRequest(), getHttpResponse());
		JEESessionStore sessionStore = new JEESessionStore();
		CallContext callContext = new CallContext(jeeContext, sessionStore);

		try {
			// The handler reads the posted assertion through the call context; the form parameters
			// in this method feed only the trace log.
			AuthenticateResult authResult = acsHandler.handle(callContext, realmSettings, this.getClientName(),
					this.getClientBundle());

			var loginResult = WebServerController.LoginResult.loginSucceed(authResult, true);

			// If login succeeded, redirect to the UI root instead of returning JSON to the
			// browser.
			clearSession(getHttpRequest());

			LoginResponseAdto response = new LoginResponseAdto();
			// The flags and the realm identifier set what the login response holds; its success
			// field decides the branch below.
			updateResponseFromLoginResult(response, loginResult, false, null, true, true, getDefaultUiBundle(),
					LoginType.OAUTH2_SSO, false, null, realmSettings.identifier, null);

			if (!response.success) {
				// A failed login answers 401 with the response object as the body instead of
				// redirecting.
				return Response.status(Response.Status.UNAUTHORIZED).entity(response).build();
			}

			String appRoot = getLogic().getWebServerController().getServerUri("/");
			// The meta refresh and the script both send the browser to the root; location.replace
			// also keeps the ACS POST out of the browser history.
			String html = "<!DOCTYPE html><html><head>" + "<meta http-equiv=\"refresh\" content=\"0;url=" + appRoot
					+ "\">" + "</head><body>"
					+ "<script>window.location.replace('" + appRoot + "');</script>"
					+ "</body></html>";
			return Response.ok(html, MediaType.TEXT_HTML)
					.build();
		} catch (SamlAcsHandleException e) {
			LOG.error(e, "Failed processing ACS");
			// Only ACS handling failures become an empty 500; other exceptions propagate to the
			// framework.
			return Response.serverError().build();
		}
	}
}
