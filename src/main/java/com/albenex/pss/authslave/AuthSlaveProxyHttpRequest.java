/*
 * Adapts an AuthSlaveRequestDto to the jakarta HttpServletRequest interface so that Servlet-based
 * Negotiate code can run on it. The constructor keeps the DTO reference, and the supported getters
 * read its fields at each call, so later changes to the DTO show through. Every other method
 * throws jakarta.ws.rs NotSupportedException, an unchecked exception, instead of returning a
 * default. No state is held beyond the DTO.
 */
package com.albenex.pss.authslave;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConnection;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpUpgradeHandler;
import jakarta.servlet.http.Part;
import jakarta.ws.rs.NotSupportedException;

/**
 * Proxy Servlet API request built from a request received over JSON rpc. It answers only what the
 * Negotiate handshake reads (method, Authorization header, content length and the remote end that
 * identifies the connection); anything else throws so that unexpected use shows up.
 */
public class AuthSlaveProxyHttpRequest implements HttpServletRequest {

    /**
     * Stored without copying or a null check, so a null DTO makes each supported getter throw
     * NullPointerException on first use rather than at construction.
     */
    private final AuthSlaveRequestDto dto;

    public AuthSlaveProxyHttpRequest(AuthSlaveRequestDto dto) {
        this.dto = dto;
    }

    /**
     * The method string is returned as sent, with no case normalization: "get" stays "get".
     */
    public String getMethod() {
        return dto.method;
    }

    /**
     * Only the Authorization header is carried; every other header reads as absent.
     */
    public String getHeader(String name) {
        // Calling equalsIgnoreCase on the literal means a null name yields null rather than
        // throwing, and "authorization" or "AUTHORIZATION" both match, as HTTP header names are
        // case-insensitive.
        return "Authorization".equalsIgnoreCase(name) ? dto.authHeader : null;
    }

    /**
     * The field fits the int return unchanged, so a value such as 512 comes back as 512 here and
     * as 512L from getContentLengthLong; the two always agree.
     */
    public int getContentLength() {
        return dto.contentLength;
    }

    public long getContentLengthLong() {
        return dto.contentLength;
    }

    public String getRemoteHost() {
        return dto.remoteHost;
    }

    /**
     * Only the remote host is carried, so it also stands for the address.
     */
    public String getRemoteAddr() {
        // If the DTO holds a host name rather than an IP literal, callers that parse this as an
        // address get the name.
        return dto.remoteHost;
    }

    /**
     * Passed through unchecked, so a zero or out-of-range port in the DTO reaches the caller as
     * is.
     */
    public int getRemotePort() {
        return dto.remotePort;
    }

    /**
     * Throwing rather than returning null means code that takes null as "not authenticated" fails
     * loudly; the same holds for each throwing method below.
     */
    public String getAuthType() {
        throw new NotSupportedException();
    }

    public Cookie[] getCookies() {
        throw new NotSupportedException();
    }

    public long getDateHeader(String name) {
        throw new NotSupportedException();
    }

    /**
     * The Authorization header is reachable only through getHeader; reading it through getHeaders
     * or getHeaderNames throws instead.
     */
    public Enumeration<String> getHeaders(String name) {
        throw new NotSupportedException();
    }

    public Enumeration<String> getHeaderNames() {
        throw new NotSupportedException();
    }

    /**
     * Throws even for a name getHeader would answer.
     */
    public int getIntHeader(String name) {
        throw new NotSupportedException();
    }

    public String getPathInfo() {
        throw new NotSupportedException();
    }

    public String getPathTranslated() {
        throw new NotSupportedException();
    }

    public String getContextPath() {
        throw new NotSupportedException();
    }

    public String getQueryString() {
        throw new NotSupportedException();
    }

    public String getRemoteUser() {
        throw new NotSupportedException();
    }

    public boolean isUserInRole(String role) {
        throw new NotSupportedException();
    }

    public Principal getUserPrincipal() {
        throw new NotSupportedException();
    }

    public String getRequestedSessionId() {
        throw new NotSupportedException();
    }

    public String getRequestURI() {
        throw new NotSupportedException();
    }

    public StringBuffer getRequestURL() {
        throw new NotSupportedException();
    }

    public String getServletPath() {
        throw new NotSupportedException();
    }

    /**
     * Sessions are unavailable, so handshake state cannot be kept in an HttpSession built from
     * this request.
     */
    public HttpSession getSession(boolean create) {
        throw new NotSupportedException();
    }

    public HttpSession getSession() {
        throw new NotSupportedException();
    }

    public String changeSessionId() {
        throw new NotSupportedException();
    }

    public boolean isRequestedSessionIdValid() {
        throw new NotSupportedException();
    }

    public boolean isRequestedSessionIdFromCookie() {
        throw new NotSupportedException();
    }

    public boolean isRequestedSessionIdFromURL() {
        throw new NotSupportedException();
    }

    /**
     * NotSupportedException is a RuntimeException, so it escapes callers that catch only the
     * declared ServletException; the same holds for login and logout.
     */
    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        throw new NotSupportedException();
    }

    public void login(String username, String password) throws ServletException {
        throw new NotSupportedException();
    }

    public void logout() throws ServletException {
        throw new NotSupportedException();
    }

    public Collection<Part> getParts() throws IOException, ServletException {
        throw new NotSupportedException();
    }

    public Part getPart(String name) throws IOException, ServletException {
        throw new NotSupportedException();
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
        throw new NotSupportedException();
    }

    /**
     * Attribute lookups throw rather than returning null, so filters that probe request attributes
     * fail here.
     */
    public Object getAttribute(String name) {
        throw new NotSupportedException();
    }

    public Enumeration<String> getAttributeNames() {
        throw new NotSupportedException();
    }

    public String getCharacterEncoding() {
        throw new NotSupportedException();
    }

    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        throw new NotSupportedException();
    }

    public String getContentType() {
        throw new NotSupportedException();
    }

    /**
     * No body is carried: getInputStream and getReader both throw even when getContentLength
     * reports a nonzero length.
     */
    public ServletInputStream getInputStream() throws IOException {
        throw new NotSupportedException();
    }

    public String getParameter(String name) {
        throw new NotSupportedException();
    }

    public Enumeration<String> getParameterNames() {
        throw new NotSupportedException();
    }

    public String[] getParameterValues(String name) {
        throw new NotSupportedException();
    }

    public Map<String, String[]> getParameterMap() {
        throw new NotSupportedException();
    }

    public String getProtocol() {
        throw new NotSupportedException();
    }

    public String getScheme() {
        throw new NotSupportedException();
    }

    public String getServerName() {
        throw new NotSupportedException();
    }

    public int getServerPort() {
        throw new NotSupportedException();
    }

    public BufferedReader getReader() throws IOException {
        throw new NotSupportedException();
    }

    public void setAttribute(String name, Object o) {
        throw new NotSupportedException();
    }

    public void removeAttribute(String name) {
        throw new NotSupportedException();
    }

    public Locale getLocale() {
        throw new NotSupportedException();
    }

    public Enumeration<Locale> getLocales() {
        throw new NotSupportedException();
    }

    /**
     * The scheme is unknown, so decisions based on a secure channel cannot be made from this
     * request.
     */
    public boolean isSecure() {
        throw new NotSupportedException();
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        throw new NotSupportedException();
    }

    public String getLocalName() {
        throw new NotSupportedException();
    }

    /**
     * Only the remote end is carried; the local name, address and port all throw.
     */
    public String getLocalAddr() {
        throw new NotSupportedException();
    }

    public int getLocalPort() {
        throw new NotSupportedException();
    }

    public ServletContext getServletContext() {
        throw new NotSupportedException();
    }

    /**
     * Both startAsync forms throw, so this request cannot be handled asynchronously.
     */
    public AsyncContext startAsync() throws IllegalStateException {
        throw new NotSupportedException();
    }

    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
        throw new NotSupportedException();
    }

    public boolean isAsyncStarted() {
        throw new NotSupportedException();
    }

    public boolean isAsyncSupported() {
        throw new NotSupportedException();
    }

    public AsyncContext getAsyncContext() {
        throw new NotSupportedException();
    }

    /**
     * A dispatcher type is never reported, so passing this request to code that asks for one
     * fails.
     */
    public DispatcherType getDispatcherType() {
        throw new NotSupportedException();
    }

    public String getRequestId() {
        throw new NotSupportedException();
    }

    public String getProtocolRequestId() {
        throw new NotSupportedException();
    }

    /**
     * Connection details beyond the remote host and port are not carried.
     */
    public ServletConnection getServletConnection() {
        throw new NotSupportedException();
    }
}
