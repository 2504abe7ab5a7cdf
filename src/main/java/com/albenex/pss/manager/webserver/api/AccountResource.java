/*
 * Serves the /account REST endpoints that start, restore and end sessions and let a signed-in user
 * edit their own account. Each login route (password, Windows passthrough, OAuth2, client
 * certificate, login-by-email link, grid key, API-key digest) ends in the same way: an
 * AuthenticateResult or a PssLoginException becomes a WebServerController.LoginResult, the session
 * is cleared on success, and the inherited updateResponseFromLoginResult fills a
 * LoginResponseAdto. Public POSTs need the CSRF token from init-public-session, and a
 * login-by-email needs two calls: a first login that sets the email cookie, then a login carrying
 * urlId. The account-edit endpoints read a fresh user row in a read-only context, change it, and
 * save it through userAndGroupLogic().updatePssUserOrGroup with the audit session.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PasswordChangeRequiredException;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthTokens;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.OAuth2UserToken;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationRealm;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.BrandingAdto;
import com.albenex.pss.manager.webserver.api.dto.ChangeAccountProfileInfoRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.ChangePasswordRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.LoginRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.LoginResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexityRulesAdto;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.manager.webserver.api.dto.TwoFactorAuthenticationAdto;
import com.albenex.pss.manager.webserver.api.dto.TwoFactorAuthenticationKeyAndLabel;
import com.albenex.pss.manager.webserver.api.dto.UserWifiNetworkAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.LoginEmailSession;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NetworkHelper;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * OpenAPI annotations can be used to provide extra metadata for each operation, such as Java-level
 * documentation and various API parameter metadata. Multiple tags can be provided to describe
 * higher level components that the operation is part of. The OpenAPI annotations are not otherwise
 * related to the JAX-RS configuration - this class has the standard <tt>@Path</tt> and <tt>@POST</tt>
 * etc. annotations used in CXF-WADL to generate the same effect.
 */
@Controller
@Path("/account")
@Tag(name = "Account")
@IncludeInWadl
@IncludeInOpenApi
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")})
public class AccountResource extends PssRootResource {

    private static final Log LOG = Log.makeLog();

    // Used only by logout; every other audit entry in this class goes through
    // getLogic().auditLogic().
    private final AuditLogger auditLogger;

    // Spring builds this @Controller bean and passes the AuditLogger in through this constructor.
    public AccountResource(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    /**
     * @return The allowed web UI theme settings, such as adding a warning label or video to the
     * login screen.
     */
    @GET
    @Path("branding")
    @HideInWadl
    @Hidden
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    @Produces("application/javascript")
    public JsonPObject branding() {
        // Reads the login warning text and three theme flags, none of which depend on a user,
        // which fits the NONE_WEB permission type.
        Logic logic = getLogic();
        String loginWarning = logic.getSettings().getWebLoginWarning();
        boolean hasLoginVideo = logic.themeResourceLogic().hasLoginVideo();
        boolean hasCustomLoginLogo = logic.themeResourceLogic().hasCustomLoginLogo();
        boolean hasCustomLoginBackground = logic.themeResourceLogic().hasCustomLoginBackground();
        BrandingAdto branding = new BrandingAdto(loginWarning, hasLoginVideo, hasCustomLoginLogo,
                hasCustomLoginBackground);
        // The DTO is wrapped in a JsonPObject named pssBranding, which matches the
        // application/javascript media type declared above instead of plain JSON.
        return new JsonPObject("pssBranding", branding);
    }

    // Response body of init-public-session; oauth2 stays null unless a realm ID was given, and it
    // is hidden from the generated schema.
    public static class CsrfTokenAdto {
        @Schema(description = "Randomised, hard-to-guess string used to prevent cross-site forgery attacks.")
        String csrfToken;

        @Schema(hidden = true)
        Map<String, Object> oauth2;

        /**
         * Shortcut for the plain case with no OAuth2 correlation, so the oauth2 field is null.
         */
        CsrfTokenAdto(String csrfToken) {
            this(csrfToken, null);
        }

        CsrfTokenAdto(String csrfToken, Map<String, Object> oauth2) {
            this.csrfToken = csrfToken;
            this.oauth2 = oauth2;
        }
    }

    /**
     * Start or join a public session and return a CSRF token for use in unauthenticated POST operations.
     * If a realm ID is given, an OAuth2 login correlation is issued as well.
     */
    @GET
    @Path("init-public-session")
    @Description("Create a public session and provides a CSRF token which is required for " +
            "PUBLIC & ANON api authentication")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    @Operation(summary = "Initialises request for session based authentication as a user.",
            description = "Initialises an authenticated session as a user. This function will "
                    + "return an initial CSRF token required for session based authentication as "
                    + "a user, as well as a cookie which must be included in all future HTTP "
                    + "requests.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Created the initial session and CSRF token",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = CsrfTokenAdto.class)))
            })
    public CsrfTokenAdto initPublicSession(@Parameter(hidden = true) @QueryParam("realmId") String realmId) {
        // Reuses the caller's public visit if one exists, otherwise creates it, so calling this
        // endpoint again returns the same visit's token rather than a new session.
        String csrfToken = getOrCreatePublicVisit().getCsrfToken();
        // An absent or empty realmId gives only the CSRF token; any other value is treated as an
        // OAuth2 realm to correlate with.
        if (StringUtil.isEmpty(realmId)) {
            return new CsrfTokenAdto(csrfToken);
        }
        else {
            try {
                // The correlation map is tied to this same CSRF token, which login later uses as
                // the OAuth2 visit binding and as the first part of the cached-credentials key.
                return new CsrfTokenAdto(csrfToken, getLogic().oAuth2Logic().issueLoginCorrelation(realmId, csrfToken));
            } catch (OAuth2Logic.UnknownAuthService e) {
                // A realm ID the OAuth2 logic does not know becomes a plain 400 with no body.
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        }
    }

    /**
     * CORS pre-flight for the client certificate login.
     */
    @OPTIONS
    @Path("certificate-auth")
    // No Wadl annotations - we won't display this in documentation
    @PssPermissionRequired(type = ApiAuthType.NONE_CERT_AUTH)
    @Hidden
    public Response loginWithCertAuthCorsPreflight() {
        // The preflight answers 204 No Content with only the CORS headers built below.
        return createCertAuthLoginResponse().build();
    }

    // Signs in with the TLS client certificate when the request names a CLIENT_CERT_AUTH realm;
    // for any other realm, or no realm, loginResult stays null and is passed on unchanged.
    @POST
    @Path("certificate-auth")
    // No Wadl annotations - we won't display this in documentation
    @PssPermissionRequired(type = ApiAuthType.PUBLIC_CERT_AUTH)
    @Hidden
    public Response loginWithCertAuth(LoginRequestAdto loginRequest) {
        // Starts from the CORS builder; its 204 status is replaced below by 200 or 401, and the
        // response DTO becomes the entity.
        Response.ResponseBuilder responseBuilder = createCertAuthLoginResponse();
        UiBundle.Accessor uiBundle = getDefaultUiBundle();
        LoginResponseAdto response = new LoginResponseAdto();
        WebServerController.LoginResult loginResult = null;
        try {
            // Throws INVALID_REALM for an unknown realm ID, which the catch below turns into a
            // failed login result; a disabled realm gives null and skips the certificate check.
            RealmSettings realmAuth = getAuthRealmSettings(loginRequest);
            if (realmAuth != null && realmAuth.authType == RealmSettings.RealmAuthType.CLIENT_CERT_AUTH) {
                AuthenticateResult authResult = validateClientCertificateUser(uiBundle, realmAuth, loginRequest);
                // A missing or disabled user leaves loginResult null rather than creating a
                // failure.
                if (authResult != null && authResult.getPssUser() != null && authResult.getPssUser().isEnabled()) {
                    loginResult = WebServerController.LoginResult.loginSucceed(authResult, true);
                }
                if (loginResult != null && loginResult.isSucceed()) {
                    // Here request is the inherited servlet request field, not the login DTO,
                    // which is named loginRequest; the current session is cleared only after a
                    // successful login.
                    clearSession(request);
                }
            }
        }
        catch (PssLoginException lf) {
            loginResult = WebServerController.LoginResult.loginFailed(lf);
        }
        // loginRequest is dereferenced here, so a body must always be sent; disableCsrfCookie is
        // inverted into the flag that asks for the CSRF cookie.
        updateResponseFromLoginResult(response, loginResult, loginRequest.autoLogoutIfInactive,
                loginRequest.urlPrefix, true, !loginRequest.disableCsrfCookie, uiBundle, LoginType.CLIENT_CERT,
                loginRequest.manualElevation,null, loginRequest.realmId,null);
        // Unlike the password login, this route reports failure through the HTTP status, 401, as
        // well as the success flag.
        responseBuilder.status(response.success ? Response.Status.OK : Response.Status.UNAUTHORIZED).entity(response);
        if (!response.success) {
            // The challenge header is added only on failure, so a successful certificate login
            // carries none.
            responseBuilder.header("WWW-Authenticate", "pss-web realm=\"pss\"");
        }
        return responseBuilder.build();
    }

    private Response.ResponseBuilder createCertAuthLoginResponse() {
        HttpServletRequest request = getHttpRequest();
        // The caller's Origin is echoed back because credentials are allowed; with no Origin
        // header the wildcard is sent instead.
        String origin = request.getHeader("Origin");
        if (origin == null) {
            origin = "*";
        }
        Response.ResponseBuilder response = Response.noContent().
                header("Access-Control-Allow-Origin", origin).
                header("Access-Control-Allow-Credentials", "true");
        // Requested headers are echoed only when NetworkHelper.validateHeader returns a non-null
        // value; otherwise Access-Control-Allow-Headers is left out.
        String requestHeaders = NetworkHelper.validateHeader(request.getHeader("Access-Control-Request-Headers"));
        if (requestHeaders != null) {
            response.header("Access-Control-Allow-Headers", requestHeaders);
        }
        return response;
    }

    /**
     * Create a log in session.
     *
     * Return whether the provided credentials were correct, or an error message
     * details to send to users.
     */
    @POST
    @Path("login")
    @Description("Login as a specific user")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    @Operation(summary = "Creates an authenticated session for a user.",
            description = "Creates an authenticated session for a user using the username and "
                    + "password as the authentication credentials. This function will always "
                    + "return an HTTP 200 OK response even if the request fails; the caller must "
                    + "examine the response to determine the success.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Received the result of the login request",
                            content = @Content(mediaType = "application/json",
                                    schema =
                                    @Schema(implementation = LoginResponseAdto.class))),
                    @ApiResponse(responseCode = "400",
                            description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401",
                            description = "Requires a valid CSRF token")
            })
    public LoginResponseAdto login(@Parameter(schema = @Schema(
                                            implementation = LoginRequestAdto.class,
                                            description = "Login request")) LoginRequestAdto request) {
        // urlId 0 means no email link, so the overload below runs a normal first-phase login.
        return login(request, 0);
    }

    /**
     * Mirror of the above, except in the case where the JS knows we're logging in using
     * an auth ID link.
     *
     * The URL id is only accepted if login by email is enabled.
     */
    @POST
    @Path("login/by-email")
    @Description("Login as a specific user using a temporary URL sent to the user's email")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    @Operation(summary = "Creates an authenticated session for a user.",
            description = "Creates an authenticated session for a user using a temporary URL sent to the user's email. "
                    + "This function will always "
                    + "return an HTTP 200 OK response even if the request fails; the caller must "
                    + "examine the response to determine the success.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Received the result of the login request",
                            content = @Content(mediaType = "application/json",
                                    schema =
                                    @Schema(implementation = LoginResponseAdto.class))),
                    @ApiResponse(responseCode = "400",
                            description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401",
                            description = "Requires a valid CSRF token")
            })
    @Hidden
    public LoginResponseAdto login(@Parameter(schema = @Schema(
                                            implementation = LoginRequestAdto.class,
                                            description = "Login request")) LoginRequestAdto request,
                                    @QueryParam("urlId") long urlId) {
        // Two phases: with urlId 0 it authenticates by realm type or password; with a nonzero
        // urlId it finishes a login-by-email whose link was already confirmed. Every outcome,
        // success or PssLoginException, goes through updateResponseFromLoginResult at the end.
        UiBundle.Accessor uiBundle = getDefaultUiBundle();
        LoginResponseAdto response = new LoginResponseAdto();
        AuthenticateResult authResult = null;
        WebServerController.LoginResult loginResult = null;
        LoginType loginType = null;
        String authKey = null;
        OAuth2UserToken userToken = null;
        try {
            // Read once and passed into each login call, so the result can take a custom URL
            // prefix into account.
            boolean hasCustomUrlPrefix = getVisit() != null && getVisit().hasCustomUrlPrefix();
            LoginByEmailSettings loginByEmailSettings = getLogic().getSettings().getLoginByEmailSettings();
            // Any type other than DISABLED turns on login by email, which affects both the urlId
            // check and the cookie set for a first-phase login.
            boolean loginByEmailEnabled = loginByEmailSettings.type != TwoFactorAuthenticationType.DISABLED;
            // A nonzero urlId comes from the emailed link; it is rejected with 403 when the
            // feature is off and with 400 when the body is missing.
            if (urlId != 0) {
                // verify that the login via email is by the user specified by the URL
                if (!loginByEmailEnabled){
                    throw forbidden();
                }
                if (request == null) {
                    throw badRequest("Request is empty");
                }
                // Throws 403 itself when the link is not verified for this browser or its user is
                // missing or disabled, so reaching the next check means a result was built.
                authResult = validateLoginEmail(urlId);
            }
            // A null authResult here is the normal first-phase login; a non-null one comes from
            // the email link and goes to the else branch.
            if (authResult == null) {
                String loginUrlCode = null;
                if (loginByEmailEnabled) {
                    // Sets the login-email cookie on this response and returns a code that travels
                    // into each credential below as loginUrlCode, so a later link can be matched
                    // to this attempt.
                    loginUrlCode = getLogic().twoFactorAuthenticationLogic()
                                             .initialiseLoginEmailCookie(this.request, this.response);
                }
                // Null when realmId is empty or the realm is disabled and not VIDEO_MANAGER; an
                // unknown realm ID throws INVALID_REALM.
                RealmSettings realmAuth = getAuthRealmSettings(request);
                // && binds tighter than ||, so this reads (body present and passthrough) or (no
                // body and a passthrough request); with no body realmAuth is null, so neither
                // inner branch runs and request.realmId is never read.
                if (request != null && request.passthrough || request == null && isPassthroughAuthRequest()) {
                    if (realmAuth != null && realmAuth.authType == RealmSettings.RealmAuthType.WINDOWS_AUTH) {
                        loginType = LoginType.WIN_SSO;
                        // Gets the Windows identity for the named realm, which
                        // loginSingleSignonUser then maps to a user with the SSO website
                        // permission.
                        AuthProcessResponseDto windowsIdentity = getPassthroughIdentity(request.realmId);
                        authResult = getLogic().loginSingleSignonUser(
                                windowsIdentity, getClientName(),PssPermission.LOGIN_MANAGER_WEBSITE_SSO, request.userAgreementConfirmed,
                                false, realmAuth, request.requestedUrl, loginUrlCode, false,
                                request.originUrl, hasCustomUrlPrefix, uiBundle);
                    } else if (realmAuth != null && realmAuth.authType == RealmSettings.RealmAuthType.OAUTH2) {
                        OAuth2Logic oAuth2Logic = getLogic().oAuth2Logic();
                        AuthenticateCredentials authCreds = null;
                        loginType = LoginType.OAUTH2_SSO;
                        // The visit's CSRF token is the binding that init-public-session gave to
                        // issueLoginCorrelation, so the OAuth2 exchange is checked against the
                        // same visit.
                        PssVisit visit = getVisit();
                        String visitBinding = visit != null ? visit.getCsrfToken() : null;
                        // Throws IllegalStateException when there is no visit; returns null when
                        // the request holds neither tokens nor a code.
                        authKey = buildOAuth2AuthKey(visit, request);
                        // The token flow wins over the code flow when both are present.
                        // Credentials already stored under the same key are reused and only take
                        // the new userAgreementConfirmed value, so a repeated submission does not
                        // exchange the tokens again.
                        if (request.oauth2Token != null || request.idToken != null) {
                            authCreds = authKey != null ? oAuth2Logic.getAuthCredentials(authKey) : null;
                            if (authCreds == null) {
                                AuthTokens authTokens = new AuthTokens(request.idToken, request.oauth2Token, request.oauthState);
                                authCreds = oAuth2Logic.getAuthCredentials(realmAuth.identifier, authTokens, visitBinding, request.userAgreementConfirmed);
                            }
                            else {
                                authCreds.setUserAgreementConfirmed(request.userAgreementConfirmed);
                            }
                        }
                        else if (request.oauthCode != null) {
                            // Same cache lookup for the code flow: only a first attempt sends the
                            // code and state to the realm's identity service.
                            authCreds = authKey != null ? oAuth2Logic.getAuthCredentials(authKey) : null;
                            if (authCreds == null) {
                                authCreds = oAuth2Logic.getAuthCredentials(realmAuth.identifier, request.oauthCode, request.oauthState, visitBinding, request.userAgreementConfirmed);
                            }
                            else {
                                authCreds.setUserAgreementConfirmed(request.userAgreementConfirmed);
                            }
                        }
                        // With neither tokens nor a code, authCreds stays null, no login is tried,
                        // and authResult remains null.
                        if (authCreds != null) {
                            userToken = authCreds.getUserToken();
                            authCreds.setRequestedUrl(request.requestedUrl);
                            authCreds.setLoginUrlCode(loginUrlCode);
                            if (authKey != null) {
                                // Saved before the login call so a failed attempt can be repeated
                                // with the same key; the stored entry is removed once the login
                                // succeeds.
                                oAuth2Logic.storeAuthCredentials(authKey, authCreds);
                            }
                            authResult = getLogic().loginOAuth2User(
                                    authCreds, realmAuth, getClientName(),
                                    PssPermission.LOGIN_MANAGER_WEBSITE_SSO, request.originUrl, hasCustomUrlPrefix, uiBundle);
                        }
                    }
                } else if (request != null && ((realmAuth != null && realmAuth.authType == RealmSettings.RealmAuthType.VIDEO_MANAGER) ||
                        StringUtil.isEmpty(request.realmId))) {
                    loginType = LoginType.PSS;
                    // A null password stays null rather than becoming an empty array, through the
                    // toCharArray helper.
                    Credentials credentials = Credentials.forAppUser(request.userName, toCharArray(request.password));
                    // If a new password was supplied, change it before logging in with it.
                    if (StringUtil.isNotEmpty(request.newPassword)) {
                        // A mismatched confirmation records a new-password failure and the rules
                        // to show, and the login step below is skipped.
                        if (!StringUtil.areEqual(request.newPassword, request.newPasswordConfirm)) {
                            response.updateForNewPasswordInvalid("New Password and Confirm New Password do not match");
                            response.passwordComplexityRules = getLogic().passwordComplexityLogic().
                                    getPasswordComplexityRules(uiBundle, getAuthenticatedSubject());
                        } else {
                            Credentials newCredentials = Credentials.forAppUser(request.userName, toCharArray(request.newPassword));
                            // The true flag here differs from changePassword, which passes false
                            // for the same check.
                            PasswordValidationReport report = getLogic().validatePasswordForCredentials(newCredentials, true, getClientBundle());
                            if (report.isSuccessful()) {
                                try {
                                    // A change that returns false still lets the login go ahead
                                    // with the new password; the client is only told the change
                                    // may not persist.
                                    if (!getLogic().changePssUserPassword(loginType, credentials, newCredentials, getClientName())) {
                                        response.passwordChangeNotPersistent = true;
                                    }
                                    // From here the login below uses the new password, since the
                                    // old one has just been replaced.
                                    credentials = newCredentials;
                                } catch (PssLoginException e) {
                                    // A rejected change, such as a wrong current password, is
                                    // written into the response, which stops the login below.
                                    response.updateForLoginFailure(e, uiBundle, getLogic());
                                }
                            } else {
                                response.updateForNewPasswordInvalid(report.getErrorMessage());
                                response.passwordComplexityRules = getLogic().passwordComplexityLogic().
                                        getPasswordComplexityRules(uiBundle, getAuthenticatedSubject());
                            }
                        }
                    }
                    // Login goes ahead only while none of the password-change steps above has set
                    // response.failure.
                    if (response.failure == null) {
                        // The TFA code from the request goes in with the credentials, so a single
                        // call can complete a two-factor login.
                        AuthenticateCredentials authCreds = new AuthenticateCredentials(credentials, request.tfaCode, request.userAgreementConfirmed, false);
                        authCreds.setRequestedUrl(request.requestedUrl);
                        authCreds.setLoginUrlCode(loginUrlCode);
                        authResult = getLogic().getWebServerController().login(
                                authCreds, getClientName(), PssPermission.LOGIN_MANAGER_WEBSITE,
                                request.originUrl, hasCustomUrlPrefix, uiBundle);
                    }
                }

                // A login waiting for email confirmation keeps the pending-login state for the
                // configured number of minutes, then throws LOGIN_BY_EMAIL. The catch below turns
                // that into a failed result, so the client is told to check email instead of
                // getting a session.
                if (authResult != null && authResult.isWaitingLoginConfirmation()) {
                    // we should wait till the login link is clicked on before proceeding
                    LoginEmailSession.retainPendingLogin(this.request, loginByEmailSettings.expiryTimeMinutes);
                    // will be captured in the PssLoginException catch block
                    throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_BY_EMAIL);
                }
            }
            else {
                // The link's result must still be waiting for confirmation; anything else is
                // refused with the same LOGIN_BY_EMAIL error.
                if (!authResult.isWaitingLoginConfirmation()) {
                    // login not verified
                    throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_BY_EMAIL);
                }
                // The result is changed into a finished by-email login before the audit entry and
                // the success check below use it.
                authResult.setLoggedInByEmail(true);
                authResult.setWaitingLoginConfirmation(false);
                // record the audit entry for either user
                if (authResult.isLoggedInWithTfa()) {
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                            AuditTemplateType.LOGIN_BY_EMAIL_TFA_FOR_USER, authResult.getPssUser().getUsername());
                }
                else if (!authResult.getLoggedInWithPassword()) {
                    // SSO or other
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                            AuditTemplateType.LOGIN_BY_EMAIL_SSO_FOR_USER,
                            authResult.getPssUser().getUsername());
                }
                else {
                    // password login
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                            AuditTemplateType.LOGIN_BY_EMAIL_FOR_USER,
                            authResult.getPssUser().getUsername());
                }
                // One of the three by-email entries above has just been written, so the result is
                // marked as needing no further audit.
                authResult.setAuditRequired(false);
            }
            // Checked after all branches because a body-less passthrough request can get this far,
            // and the final response building below dereferences request.
            if (request == null) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                        .entity("Request is empty").build());
            }
        }
        catch (PasswordChangeRequiredException pcre) {
            // Caught before the general login failure so the complexity rules from the exception
            // go back with the failed result.
            response.passwordComplexityRules = getLogic().passwordComplexityLogic().
                    getPasswordComplexityRules(uiBundle, pcre.getComplexity());
            loginResult = WebServerController.LoginResult.loginFailed(pcre);
        }
        catch (PssLoginException lf) {
            loginResult = WebServerController.LoginResult.loginFailed(lf);
        }

        // Success needs no recorded failure and an enabled user; a null authResult, for example
        // from an unmatched realm, leaves loginResult null.
        if (loginResult == null && authResult != null && authResult.getPssUser() != null && authResult.getPssUser().isEnabled()) {
            loginResult = WebServerController.LoginResult.loginSucceed(authResult, true);
            if (authKey != null) {
                getLogic().oAuth2Logic().removeAuthCredentials(authKey);
            }
        }
        // The session is cleared only on a successful login, before updateResponseFromLoginResult
        // builds the new one.
        if (loginResult != null && loginResult.isSucceed()) {
            clearSession(this.request);
            if (authKey != null) {
                getLogic().oAuth2Logic().removeAuthCredentials(authKey);
            }
        }
        // The single point where every outcome of this method becomes the response; userToken is
        // non-null only for an OAuth2 login.
        updateResponseFromLoginResult(response, loginResult, request.autoLogoutIfInactive, request.urlPrefix,
                true, !request.disableCsrfCookie, uiBundle, loginType, request.manualElevation,
                null, request.realmId, userToken);
        return response;
    }

    /**
     * Create a log in session for the grid boundary service API key.
     */
    @POST
    @Path("login/grid")
    @PssPermissionRequired(type = ApiAuthType.GRID)
    @Hidden
    public LoginResponseAdto loginWithGrid() {
        // The GRID permission type has already checked the caller, so this builds a visit from an
        // empty AuthenticateResult and the boundary-service API key, with login type API.
        LoginResponseAdto response = new LoginResponseAdto();

        createVisit(getLogic(), getResourceContext().getHttpRequest(), getResourceContext().getHttpResponse(),
                new AuthenticateResult(null, null, false),
                getLogic().gridLogic().getBoundaryServiceApiKey(), false, null,
                false, true, getDefaultUiBundle(), false, LoginType.API,
                null, null, null);

        // Always reported as success once createVisit returns, since no user credentials are
        // checked here.
        response.success = true;
        return response;
    }

    /**
     * Returns null if the parameter was null, otherwise the converted char array.
     */
    private char[] toCharArray(String s) {
        // Keeps null as null so a missing password field is not turned into an empty array.
        return s == null ? null : s.toCharArray();
    }

    // Finishes the second phase of login by email and returns the result saved when the link was
    // issued; it throws 403 when the link is not verified for this browser.
    AuthenticateResult validateLoginEmail(long urlId) {
        // urlId 0 means no link was used, and login treats the null as a normal first-phase login.
        if (urlId == 0) {
            return null;
        }
        AuthenticateResult result;
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
            // The URL row is read for update, so two uses of the same link cannot both succeed.
            TemporaryAccessUrl temporaryAccessUrl = ctxt.db.temporaryAccessUrls.getByIdForUpdate(urlId);
            if (!LoginEmailSession.isVerified(request, temporaryAccessUrl) || temporaryAccessUrl.getUser() == null || !temporaryAccessUrl.getUser().isEnabled()) {
                // Commits before throwing so the row lock is released even though the request is
                // refused.
                ctxt.commit();
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            result = getLogic().twoFactorAuthenticationLogic().buildAuthenticateResult(ctxt, temporaryAccessUrl);
            // Deleting the row makes the link single-use; a second click finds no verified URL and
            // gets 403.
            ctxt.db.temporaryAccessUrls.delete(temporaryAccessUrl);
            ctxt.commit();
        }
        // The email session state is cleared only after the context has committed, so a failed
        // commit leaves it in place.
        LoginEmailSession.clear(request);
        return result;
    }

    // Builds the cache key for OAuth2 credentials by joining the visit's CSRF token, realm ID,
    // state and tokens or code with "::". For example, token c1, realm r, state s and code k give
    // c1::r::s::k; String.join writes a null part as the text null.
    static String buildOAuth2AuthKey(PssVisit visit, LoginRequestAdto request) {
        if (visit == null) {
            throw new IllegalStateException("No visit for a PUBLIC-auth-type endpoint - " +
                    "PssSecurityCustomJaxrsInvoker should have rejected this request");
        }
        // Same token-before-code order as login, so the key always matches the flow login picks.
        if (request.oauth2Token != null || request.idToken != null) {
            return String.join("::", visit.getCsrfToken(), request.realmId, request.oauthState,
                    request.idToken, request.oauth2Token);
        }
        else if (request.oauthCode != null) {
            return String.join("::", visit.getCsrfToken(), request.realmId, request.oauthState,
                    request.oauthCode);
        }
        else {
            return null;
        }
    }

    /**
     * Fetch the realm settings for the realm ID from the login request, or null if there
     * is no realm ID or the realm is disabled.
     */
    private RealmSettings getAuthRealmSettings(LoginRequestAdto request) throws PssLoginException {
        if (request != null && !StringUtil.isEmpty(request.realmId)) { // sanity check
            VdsAuthenticationManagerLogic authenticationManagerLogic = getLogic().getVdsAuthenticationManagerLogic();
            VdsAuthenticationRealm authRealm = authenticationManagerLogic.getRealms().get(request.realmId);
            if (authRealm == null) {
                // An unknown realm ID is an error, not a fallback to password login.
                throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM);
            }
            RealmSettings realmSettings = authRealm.getRealmSettings();
            // A disabled VIDEO_MANAGER realm is still returned, so the built-in password login
            // keeps working when that realm is switched off.
            if (!realmSettings.enabled && realmSettings.authType != RealmSettings.RealmAuthType.VIDEO_MANAGER) {
                return null;
            }
            return realmSettings;
        }
        return null;
    }

    /**
     * Look for a user based on the client certificate we were given in the TLS handshake.
     *
     * If no client cert was provided, throw an exception.
     */
    AuthenticateResult validateClientCertificateUser(
            UiBundle.Accessor uiBundle, RealmSettings realmSettings, LoginRequestAdto request) throws PssLoginException {
        // Standard servlet attribute holding the client certificate chain from the TLS handshake;
        // an empty chain fails with the localised no-certificate message.
        X509Certificate certs[]= (X509Certificate[]) this.request.getAttribute("jakarta.servlet.request.X509Certificate");
        if (certs == null || certs.length == 0) {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_CLIENT_CERT, uiBundle.getString(UiBundle.Key.LoginNoClientCert));
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            PssUserOrGroup userFromCertificate = null;
            String originalName = null;
            AtomicReference<String> usedName = new AtomicReference<>();
            // Each certificate is tried in order, looking up its uid, or its common name when the
            // uid is empty; the first match wins, and usedName records the name the realm lookup
            // used.
            for (X509Certificate cert : certs) {
                SSLDetailAdto sslDetailAdto = SSLUtil.getCertificateDetails(cert);
                if (sslDetailAdto != null) {
                    originalName = StringUtil.isEmpty(sslDetailAdto.subject.uid) ? sslDetailAdto.subject.commonName : sslDetailAdto.subject.uid;
                    userFromCertificate = getLogic().getVdsAuthenticationManagerLogic().findUserForRealm(ctxt, originalName, realmSettings, false, usedName);
                    if (userFromCertificate != null) {
                        break;
                    }
                }
                // Skipped when a user matched. Otherwise the full subject DN replaces the name, so
                // when nothing matches the last certificate's DN is what
                // loginClientCertificateUser receives.
                originalName = cert.getSubjectX500Principal().getName();
            }
            // Called even when no user matched; userFromCertificate may be null, and the login
            // logic decides the outcome.
            AuthenticateResult result = getLogic().loginClientCertificateUser(
                    originalName, getClientName(), usedName.get(), userFromCertificate, PssPermission.LOGIN_MANAGER_WEBSITE_SSO,
                    request.userAgreementConfirmed, false, request.requestedUrl);
            ctxt.commit();
            return result;
        }
    }

    /**
     * Authenticates the API key from the request headers and creates a session.
     *
     * @return A response.
     */
    @POST
    @Path("auth")
    @Description("Creates an authenticated session using digest authentication")
    @PssPermissionRequired(type = ApiAuthType.NONE)
    @Operation(summary = "Creates an authenticated session using digest authentication",
            description = "Creates an authenticated session using digest authentication. "
                    + "This function returns a cookie which must be included in all future HTTP "
                    + "requests.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Authentication session has been created"),
                    @ApiResponse(responseCode = "401",
                            description = "No digest authentication provided or could not be authenticated"),
                    @ApiResponse(responseCode = "503",
                            description = "The digest authentication service is not available")
            })
    public Response authorize() {
        // A null body means the API key signs in as itself with no impersonation.
        return authorize(null);
    }

    @POST
    @Path("auth/impersonate")
    @Description("Login with an API key impersonating a user - caller must use digest auth to specify key and secret")
    @PssPermissionRequired(type = ApiAuthType.NONE)
    @Operation(summary = "Creates an authenticated session using digest authentication, impersonating as a user.",
            description = "Creates an authenticated session using digest authentication, impersonating as a user. " +
                    "Permissions applied to the API key will not be overridden by the impersonated user's permissions. Impersonating " +
                    "a user is strictly for auditing purposes. " +
                    "This function returns a cookie which must be included in all future HTTP " +
                    "requests.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Authentication session has been created"),
                    @ApiResponse(responseCode = "401",
                            description = "No digest authentication provided or could not be authenticated"),
                    @ApiResponse(responseCode = "503",
                            description = "The digest authentication service is not available")
            })
    public Response authorize(AuthRequestAdto authRequestAdto) {
        // A null authenticator means digest authentication is unavailable, reported as 503.
        UiBundle.Accessor uiBundle = getDefaultUiBundle();
        PssApiKeyAuthenticator authenticator = getAuthenticator(getHttpRequest());

        if (authenticator == null) {
            throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
        }
        AtomicReference<PssSubject> subject = new AtomicReference<>();
        // The callback only captures the PssSubject, using an AtomicReference because a lambda
        // cannot assign a local variable; the other callback arguments are ignored.
        WebServerController.LoginResult loginResult = authenticator.authenticate(
                request,
                (logic, auditUser1, apiKey, sub) -> {
                    subject.set(sub);
                }, authRequestAdto);

        // A response prepared by the authenticator is returned unchanged, before any auditing.
        if (loginResult.getAuthenticationResponse() != null) {
            return loginResult.getAuthenticationResponse();
        }
        // With an API key, a login is audited unless the key has the CAMERA_AGENT role or the
        // result says not to; with no key, a bearer login is always audited with the subject's
        // role IDs, or n/a.
        if (loginResult.isSucceed()) {
            // update audit logs
            AuditUser auditUser = loginResult.getAuthResult().getAuditUser();
            AuditSession auditSession = AuditSession.from(auditUser, getHttpRequest());
            ApiKey apiKey = auditUser.getApiKey();
            if (apiKey != null) {
                if (apiKey.getKeyRole() != ApiKeyRole.CAMERA_AGENT && loginResult.isShouldAudit()) {
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                            AuditTemplateType.API_KEY_LOGIN, auditUser, auditUser.getApiKey().getKey());
                }
            }
            else {
                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                        AuditTemplateType.API_KEY_LOGIN_BEARER, auditUser,
                        subject.get() != null ? subject.get().getRoleIds() : "n/a");
            }
        }

        // Always HTTP 200 once authentication has produced a result; success or failure is carried
        // in the LoginResponseAdto.
        return Response
                .ok(updateResponseFromLoginResult(new LoginResponseAdto(), loginResult, false, null, false,
                        false, uiBundle, LoginType.API, false, subject.get(),null, null))
                .build();
    }

    @POST
    @Path("password")
    // non-admins can change their own password, no permission required
    @PssPermissionRequired
    @Description("Change the logged in user's password")
    @Hidden
    public void changePassword(ChangePasswordRequestAdto changePasswordRequestAdto) {

        // Both password fields are dereferenced straight away, so the request must contain both.
        char[] newPassword = changePasswordRequestAdto.newPassword.toCharArray();
        char[] currentPassword = changePasswordRequestAdto.currentPassword.toCharArray();

        // The username for both credential sets comes from the signed-in user, never from the
        // request.
        PssUserOrGroup pssUser = getLoggedInPssUser();

        Credentials newCredentials = Credentials.forAppUser(pssUser.getUsername(), newPassword);
        // Unlike the login route, the policy check here passes false, and a rejection returns
        // passwordChangeInvalid with the report's message.
        PasswordValidationReport report = getLogic().validatePasswordForCredentials(newCredentials, false, getClientBundle());
        if (!report.isSuccessful()) {
            throw new PssWebApplicationException("passwordChangeInvalid", report.getErrorMessage());
        }

        Credentials oldCredentials = Credentials.forAppUser(pssUser.getUsername(), currentPassword);

        try {
            PssVisit visit = getVisit();
            // The visit's login type is passed through, or null when there is no visit; a false
            // result means the change did not go through and is reported as
            // passwordChangeCommsFailed.
            if (!getLogic().changePssUserPassword(visit != null ? visit.getLoginType() : null, oldCredentials, newCredentials, getClientName())) {
                throw new PssWebApplicationException("passwordChangeCommsFailed");
            }
        } catch (PssLoginException e) {
            // AUTH_FAILED means the current password was wrong and has its own message key; any
            // other failure keeps the exception message.
            if (e.getConnectionError() == ServerConnectionException.ConErr.AUTH_FAILED) {
                throw new PssWebApplicationException("passwordChangeCurrentPasswordError");
            } else {
                throw new PssWebApplicationException("passwordChangeInvalid", e.getMessage());
            }
        }
    }

    @GET
    @Path("tfa")
    @PssPermissionRequired
    @Hidden
    public TwoFactorAuthenticationAdto getTfaInfo() {
        // The stored TFA key is never sent: a fixed placeholder means one exists, and null means
        // none.
        TwoFactorAuthenticationAdto tfaAdto = new TwoFactorAuthenticationAdto();
        TwoFactorAuthenticationLogic tfaLogic = getLogic().twoFactorAuthenticationLogic();

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            if (getLoggedInPssUser() == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            // The row is read again by ID so the flags come from the database rather than the
            // session copy.
            PssUserOrGroup pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);
            if (pssUser == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            tfaAdto.authenticationKey = pssUser.hasTwoFactorAuthenticationKey() ? "xxx" : null;
            tfaAdto.canUserDisableTfa = tfaLogic.canUserDisableTfa(pssUser);
            tfaAdto.canUserViewTfaDetails = tfaLogic.canUserViewTfaDetails(pssUser);
            // Counts as replicated only while the server-connection setting is on as well.
            tfaAdto.isUserReplicated = pssUser.hasOriginFlag(PssUserOrGroup.OriginFlag.replicated) &&
                    getLogic().getSettings().getVdsConnectToServer();
        }
        return tfaAdto;
    }

    @PUT
    @Path("tfa")
    @PssPermissionRequired
    @Hidden
    public LoginResponseAdto enableOrDisableAuthentication(TwoFactorAuthenticationAdto request) {
        // No code and no key disables TFA, if the user is allowed to; otherwise the setup code
        // must match the new key before the key is saved.
        LoginResponseAdto response = new LoginResponseAdto();

        PssUserOrGroup pssUser;
        // The context only loads the user; the change is saved after it closes, through
        // updatePssUserOrGroup.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            if (getAuthenticatedUser() == null) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);
            if (pssUser == null) {
                throw badRequest("Could not find DB record for " + getAuthenticatedUser());
            }
        }

        // Only when both fields are empty is this a disable request; a key with no code goes to
        // validation and fails there.
        if (StringUtil.isEmpty(request.authenticationCode) && StringUtil.isEmpty(request.authenticationKey)) {
            if (!getLogic().twoFactorAuthenticationLogic().canUserDisableTfa(pssUser)) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            // disable tfa for this user
            pssUser.setTwoFactorAuthenticationKey("");
        } else {
            if (!getLogic().twoFactorAuthenticationLogic().canUserSetTfaKey(pssUser)) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            try {
                // A code that does not match the new key raises PssLoginException, which becomes
                // errorInvalidTotpCode, and the key is not saved.
                getLogic().twoFactorAuthenticationLogic().validateSetupCode(request.authenticationKey, request.authenticationCode, pssUser);
                // remove special login mode
                getVisit().removeSpecialLoginMode(1);
            } catch (PssLoginException e) {
                throw new PssWebApplicationException("errorInvalidTotpCode");
            }
            // They have entered a valid code, so save the generated secret
            pssUser.setTwoFactorAuthenticationKey(request.authenticationKey);
        }

        // login by email is pending for this visit
        if (getVisit().getSpecialLoginMode() == 64) {
            // Remove special loginMode and propagate failure code back to the client
            getVisit().removeSpecialLoginMode(64);
            // The user is still saved below; the failure only goes back to the client in the
            // response body.
            response.updateForLoginFailure(new PssLoginException(ServerConnectionException.ConErr.LOGIN_BY_EMAIL), getDefaultUiBundle(), getLogic());
        }
        // Saves whichever key change was made above, with an audit session for the update.
        getLogic().userAndGroupLogic().updatePssUserOrGroup(pssUser, getAuditSession());
        return response;
    }

    @GET
    @Path("tfa/new-totp-key")
    @PssPermissionRequired
    @Hidden
    public TwoFactorAuthenticationKeyAndLabel createTotpKey() {
        // Only creates a candidate key and label; nothing is stored until PUT tfa accepts the key
        // with a matching code.
        TwoFactorAuthenticationLogic tfaLogic = getLogic().twoFactorAuthenticationLogic();
        if (!tfaLogic.canUserSetTfaKey(getVisit().getActualPssUser())) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        TwoFactorAuthenticationKeyAndLabel response = new TwoFactorAuthenticationKeyAndLabel();
        String hostname = getLogic().getSettings().getServerIdentifier();
        // For server srv1 and user user1 the text handed to generateUserLabel is srv1 ( user1 ).
        response.authenticationLabel = tfaLogic.generateUserLabel(String.format("%s ( %s )", hostname, getAuditUser().getUserName()));
        response.authenticationKey = tfaLogic.generateSecretKey();
        return response;
    }

    @GET
    @Path("networks")
    @PssPermissionRequired(PssPermission.ACCOUNT_WIFI_NETWORKS_VIEW)
    @HideInWadl
    @Hidden
    public List<UserWifiNetworkAdto> getUserWifiNetworks() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Reads the user again by ID so the network list comes from the database.
            PssUserOrGroup pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);
            if (pssUser == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            return UserWifiNetworkAdto.convert2(pssUser.getWifiNetworks(), false);
        }
    }

    @PUT
    @Path("networks")
    @PssPermissionRequired(PssPermission.ACCOUNT_WIFI_NETWORKS_EDIT)
    @HideInWadl
    @Hidden
    public List<UserWifiNetworkAdto> setUserWifiNetworks(List<UserWifiNetworkAdto> networkAdtoList) {
        PssUserOrGroup pssUser;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);
            if (pssUser == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // The incoming list is combined with the user's current networks by the shared helper
            // in PssUserResource before it replaces them.
            List<WifiNetworkWithStaticIp> wifiNetworks = PssUserResource.getNetworkListFromNetworkAdtoList(
                    networkAdtoList, pssUser.getWifiNetworks());
            pssUser.setWifiNetworks(wifiNetworks);
        }
        getLogic().userAndGroupLogic().updatePssUserOrGroup(pssUser, getAuditSession());
        // The reply is built from the saved user, so it shows the list as stored rather than as
        // sent.
        return UserWifiNetworkAdto.convert2(pssUser.getWifiNetworks(), false);
    }

    // Filled by the OAuth2 logic on logout; logout returns null instead when the request has no
    // visit.
    public static class OAuth2LogoutAdto {
        public String url;
        public String idToken;
    }

    @POST
    @Path("logout")
    @PssPermissionRequired(type = ApiAuthType.NONE)
    @Description("Revokes the current authentication session associated with this request.")
    @Operation(summary = "Revokes the current authentication session associated with this request.",
            description = "Revokes the current authentication session associated with this request. "
                    + "Once the authentication session has been invalidated, the usage of the "
                    + "session will no longer be allowed resulting in a 401 Unauthorized HTTP "
                    + "status code."
                    + "May also log out out an associated OAuth2 session.",
            responses = @ApiResponse(responseCode = "200",
                    description = "Authentication session has been invalidated"))
    public OAuth2LogoutAdto logout() {
        OAuth2LogoutAdto logoutAdto = null;
        // With no visit there is nothing to audit or clear, and only the media cookie is removed.
        PssVisit pssVisit = PssVisit.get(request, true, false);
        if (pssVisit != null) {
            AuditSession auditSession = getAuditSession();
            if (auditSession != null && auditSession.getPssUser() != null) {
                // Written only when the audit session has a user, so an anonymous visit logs out
                // with no entry.
                auditLogger.log(new AuditEntryBuilder().withAuditSession(auditSession),
                        AuditTemplateType.LOG_OUT, auditSession.getPssUser().getUsername());
            }
            // the sticky login user logging out ends the sticky login
            boolean endsStickyLogin = pssVisit.isForAutoLoginUser(getLogic().getStickyLoginUser());
            clearSession(request);
            if (endsStickyLogin) {
                getLogic().setStickyLoginUser(null);
            }
            // Runs after the local session is cleared, and may return logout details for the
            // OAuth2 provider.
            logoutAdto = getLogic().oAuth2Logic().logout(pssVisit);
        }
        // Always runs, so the media-session cookie goes even when there was no visit.
        clearMediaSessionCookie();
        return logoutAdto;
    }

    /**
     *
     * @param activeTime  the time that the user has been active since the last time this timestamp was updated
     *                    (note this will be zero or small if the user is not currently active)
     *                    OR for some VSS clients this will be the last active time in milliseconds from epoch time
     */
    @POST
    @Path("userActive")
    @PssPermissionRequired(anon = true)
    @HideInWadl
    @Hidden
    public void userActive(@QueryParam("activeTime") long activeTime) {
        // a value beyond an int is the last active time from epoch, and is taken as the time since then
        getVisit().updateActiveTimestamp(activeTime > Integer.MAX_VALUE ? System.currentTimeMillis() - activeTime : activeTime);
    }

    /**
     * Allow users to edit the display name if required.
     */
    @POST
    @Path("displayname")
    @PssPermissionRequired(PssPermission.USER_CHANGE_DISPLAY_NAME)
    @HideInWadl
    @Hidden
    public void changeDisplayName(ChangeAccountProfileInfoRequestAdto adto) {
        // A missing body is rejected before any database read.
        if (adto == null) {
            throw noData();
        }
        updateUserField(user -> user.setDisplayName(adto.displayName));
    }

    @POST
    @Path("update-enrolment-state")
    @PssPermissionRequired
    @HideInWadl
    @Hidden
    public void changeAnalyticsUserEnrolmentState(ChangeAccountProfileInfoRequestAdto adto) {
        // Requires a body with a state, the analytics feature, analytics switched on in settings
        // and the user-can-edit setting; a missing state is noData, any other gap forbidden.
        if (adto == null || adto.analyticsUserEnrolmentState == null) {
            throw noData();
        }
        if (!PssOptionalFeature.hasPendoAnalytics()) {
            throw forbidden();
        }
        PendoAnalyticsSettings pendoAnalyticsSettings = getLogic().getSettings().getPendoAnalyticsSettings();
        if (!pendoAnalyticsSettings.enabled || !pendoAnalyticsSettings.userCanEditAnalyticsEnrolmentState) {
            throw forbidden();
        }
        updateUserField(user -> user.setAnalyticsEnrolmentState(adto.analyticsUserEnrolmentState));
    }


    // Shared by the profile-field endpoints: the user is loaded fresh by ID, changed by the given
    // function inside a read-only context, then saved with an audit session once the context has
    // closed.
    private void updateUserField(Consumer<PssUserOrGroup> fieldUpdater) {
        // get the current user in this context to avoid having to convert between AuditUser and PssUser db-object
        PssUserOrGroup pssUser;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);
            if (pssUser == null) {
                throw new WebApplicationException("User not found", Response.Status.NOT_FOUND);
            }
            // The function only changes the loaded object; nothing is written until
            // updatePssUserOrGroup runs below.
            fieldUpdater.accept(pssUser);
        }
        // persist the changed field
        getLogic().userAndGroupLogic().updatePssUserOrGroup(pssUser, getAuditSession());
    }

    /**
     * Allow all users to see the password complexity rules, irrespective of permission.
     */
    @GET
    @Path("passwordrules")
    @PssPermissionRequired
    @HideInWadl
    @Hidden
    public PasswordComplexityRulesAdto getLoggedInUserPasswordComplexityRules() {
        // Rules are worked out for the signed-in subject in the client's language bundle, so they
        // can differ between users.
        return new PasswordComplexityRulesAdto(
                getLogic().passwordComplexityLogic().
                        getPasswordComplexityRules(getClientBundle(), getAuthenticatedSubject()));
    }
}
