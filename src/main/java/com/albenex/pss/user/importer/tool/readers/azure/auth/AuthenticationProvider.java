package com.albenex.pss.user.importer.tool.readers.azure.auth;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.options.HeaderOption;

/**
 * Graph authentication provider that adds a bearer token to requests
 */
public class AuthenticationProvider implements IAuthenticationProvider {

    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";
    private static final String OAUTH_BEARER_PREFIX = "Bearer ";

    private final IAuthenticationResult authenticationResult;

    private AuthenticationProvider(IAuthenticationResult authenticationResult) {
        this.authenticationResult = authenticationResult;
    }

    /**
     * Initialises the authentication provider with a fresh authentication result
     *
     * @param configuration The user import tool property values
     */
    public static AuthenticationProvider from(Configuration configuration) {
        return new AuthenticationProvider(AuthenticationManager.authenticate(configuration));
    }

    /**
     * Adds an authentication header to HttpRequests
     *
     * @param request The request message
     */
    @Override
    public void authenticateRequest(IHttpRequest request) {
        // A request that already carries an Authorization header is left unchanged.
        for (HeaderOption option : request.getHeaders()) {
            if (option.getName().equals(AUTHORIZATION_HEADER_NAME)) {
                return;
            }
        }

        try {
            // The same authentication result, obtained once in from(), is used for every request,
            // so its token is not refreshed here.
            String token = authenticationResult.accessToken();

            request.addHeader(AUTHORIZATION_HEADER_NAME, OAUTH_BEARER_PREFIX + token);
        } catch (ClientException e) {
            // Rethrows with the original exception as the cause and a clearer message.
            String message = "Unable to authenticate request. No active account found.";
            throw new ClientException(message, e);
        }
    }
}
