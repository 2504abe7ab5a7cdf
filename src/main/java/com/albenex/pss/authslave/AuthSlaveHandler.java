/*
 * Runs a single step of a browser Negotiate handshake. It wraps the request DTO as a servlet
 * request, lets Waffle's provider collection read the Authorization header and write challenge
 * headers into a proxy response, and returns that response's DTO. There are three outcomes. While
 * the handshake continues, the DTO holds challenge headers and a null fqn. When there is no
 * header, a failure or a guest login, it holds a 401 challenge with a Connection header. On
 * success, it holds fqn plus groups.
 */
package com.albenex.pss.authslave;

import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import waffle.servlet.spi.NegotiateSecurityFilterProvider;
import waffle.servlet.spi.SecurityFilterProvider;
import waffle.servlet.spi.SecurityFilterProviderCollection;
import waffle.util.AuthorizationHeader;
import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

public class AuthSlaveHandler {

    private static final Log LOG = Log.makeLog();

    /**
     * Built once in the constructor and reused for every request this handler serves.
     */
    private SecurityFilterProviderCollection providers;

    public AuthSlaveHandler() {
        IWindowsAuthProvider auth = new WindowsAuthProviderImpl();
        NegotiateSecurityFilterProvider negFilter = new NegotiateSecurityFilterProvider(auth);
        SecurityFilterProvider[] providersArray = {negFilter};
        providers = new SecurityFilterProviderCollection(providersArray);
    }

    public AuthSlaveResponseDto handleRequest(AuthSlaveRequestDto requestDto) {
        AuthSlaveProxyHttpRequest request = new AuthSlaveProxyHttpRequest(requestDto);
        AuthorizationHeader authorizationHeader = new AuthorizationHeader(request);
        AuthSlaveProxyHttpResponse response = new AuthSlaveProxyHttpResponse();
        // With no Authorization header the connection is kept alive, so the browser can answer the
        // challenge on it.
        if (authorizationHeader.isNull()) {
            // No header authorization
            return createPassthroughUnauthorizedResponse(response, false);
        }
        IWindowsIdentity windowsIdentity;
        try {
            // doFilter returns null mid-handshake, after writing the next challenge into response.
            windowsIdentity = providers.doFilter(request, response);
            if (windowsIdentity == null) {
                // handshaking still in progress - return the challenge headers
                return response.dto;
            }
        } catch (IOException e) {
            // unsupported scheme type or other failure
            return createPassthroughUnauthorizedResponse(response, true);
        }
        try {
            if (windowsIdentity.isGuest()) {
                LOG.info("rejecting guest login for %s", windowsIdentity.getFqn());
                // return 401
                return createPassthroughUnauthorizedResponse(response, true);
            }
            // Only this path sets fqn, which AuthSlaveManager.updateAuthCredentialsResponse uses
            // to choose between accepting the login and a 401.
            response.dto.fqn = windowsIdentity.getFqn();
            response.dto.groups = sanitiseWindowsGroups(windowsIdentity.getGroups());
            return response.dto;
        } finally {
            // The identity is released on both guest rejection and success, after its name and
            // groups have been copied out.
            windowsIdentity.dispose();
        }
    }

    private AuthSlaveResponseDto createPassthroughUnauthorizedResponse(AuthSlaveProxyHttpResponse response, boolean closeConnection) {
        // send 401, optionally closing the connection
        response.setHeader("Connection", closeConnection ? "close" : "keep-alive");
        // Whatever headers this writes land in response.dto, because the proxy response records
        // headers and nothing else.
        providers.sendUnauthorized(response);
        return response.dto;
    }

    /**
     * Copies each group's SID string and name into plain serialisable objects. A null array stays
     * null and an empty array gives an empty list.
     */
    private List<AuthWindowsAccount> sanitiseWindowsGroups(IWindowsAccount[] groups) {
        if (groups == null) {
            return null;
        }
        List<AuthWindowsAccount> userGroups = new ArrayList<AuthWindowsAccount>(groups.length);
        for (IWindowsAccount group : groups) {
            AuthWindowsAccount windowsGroup = new AuthWindowsAccount();
            windowsGroup.sid = group.getSidString();
            windowsGroup.name = group.getName();
            userGroups.add(windowsGroup);
        }
        return userGroups;
    }
}
