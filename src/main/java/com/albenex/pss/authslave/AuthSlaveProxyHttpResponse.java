package com.albenex.pss.authslave;

import com.albenex.pss.util.CollectionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.NotSupportedException;

/**
 * Proxy Servlet API response as an object that can be serialised over JSON rpc
 */
public class AuthSlaveProxyHttpResponse implements HttpServletResponse {

    /**
     * Package-visible so AuthSlaveHandler can set fqn and groups on it directly. responseHeaders
     * stays null until the first header is written, and the manager checks for that null.
     */
    final AuthSlaveResponseDto dto;

    public AuthSlaveProxyHttpResponse() {
        dto = new AuthSlaveResponseDto();
    }

    public String getCharacterEncoding() {
        throw new NotSupportedException();
    }

    public String getContentType() {
        throw new NotSupportedException();
    }

    public ServletOutputStream getOutputStream() throws IOException {
        throw new NotSupportedException();
    }

    public PrintWriter getWriter() throws IOException {
        throw new NotSupportedException();
    }

    public void setCharacterEncoding(String charset) {
        throw new NotSupportedException();
    }

    public void setContentLength(int len) {
        throw new NotSupportedException();
    }

    public void setContentLengthLong(long len) {
        throw new NotSupportedException();
    }

    public void setContentType(String type) {
        throw new NotSupportedException();
    }

    public void setBufferSize(int size) {
        throw new NotSupportedException();
    }

    public int getBufferSize() {
        throw new NotSupportedException();
    }

    /**
     * Accepted rather than rejected, since there is never anything to flush.
     */
    public void flushBuffer() throws IOException {
        // nothing is buffered
    }

    public void resetBuffer() {
        throw new NotSupportedException();
    }

    public boolean isCommitted() {
        throw new NotSupportedException();
    }

    public void reset() {
        throw new NotSupportedException();
    }

    public void setLocale(Locale loc) {
        throw new NotSupportedException();
    }

    public Locale getLocale() {
        throw new NotSupportedException();
    }

    public void addCookie(Cookie cookie) {
        throw new NotSupportedException();
    }

    public boolean containsHeader(String name) {
        throw new NotSupportedException();
    }

    public String encodeURL(String url) {
        throw new NotSupportedException();
    }

    public String encodeRedirectURL(String url) {
        throw new NotSupportedException();
    }

    @Deprecated
    public String encodeUrl(String url) {
        throw new NotSupportedException();
    }

    @Deprecated
    public String encodeRedirectUrl(String url) {
        throw new NotSupportedException();
    }

    public void sendError(int sc, String msg) throws IOException {
        throw new NotSupportedException();
    }

    public void sendError(int sc) throws IOException {
        throw new NotSupportedException();
    }

    public void sendRedirect(String location) throws IOException {
        throw new NotSupportedException();
    }

    public void setDateHeader(String name, long date) {
        throw new NotSupportedException();
    }

    public void addDateHeader(String name, long date) {
        throw new NotSupportedException();
    }

    /**
     * Replaces any existing list for the name with the one from
     * CollectionUtil.singletonListOrEmpty, whereas addHeader appends.
     */
    public void setHeader(String name, String value) {
        if (dto.responseHeaders == null) {
            dto.responseHeaders = new HashMap<String, List<String>>();
        }
        dto.responseHeaders.put(name, CollectionUtil.singletonListOrEmpty(value));
    }

    /**
     * Creates the map and the per-name list on first use. For example, addHeader("X", "a") then
     * addHeader("X", "b") gives X -> [a, b], which the manager copies out as two header lines.
     */
    public void addHeader(String name, String value) {
        if (dto.responseHeaders == null) {
            dto.responseHeaders = new HashMap<String, List<String>>();
        }
        List<String> values = dto.responseHeaders.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            dto.responseHeaders.put(name, values);
        }
        values.add(value);
    }

    public void setIntHeader(String name, int value) {
        throw new NotSupportedException();
    }

    public void addIntHeader(String name, int value) {
        throw new NotSupportedException();
    }

    /**
     * The status is dropped because the manager produces its own 401 whenever fqn is null.
     */
    public void setStatus(int sc) {
        // status is ignored
    }

    @Deprecated
    public void setStatus(int sc, String sm) {
        throw new NotSupportedException();
    }

    public int getStatus() {
        throw new NotSupportedException();
    }

    public String getHeader(String name) {
        throw new NotSupportedException();
    }

    public Collection<String> getHeaders(String name) {
        throw new NotSupportedException();
    }

    public Collection<String> getHeaderNames() {
        throw new NotSupportedException();
    }
}
