/*
 * Reads a JSON request body into an object of a given type with Gson, refusing the request before
 * reading when the content type or declared length is unacceptable. Each refusal sets the response
 * status and returns null, so callers test only for null and keep the status already set. I/O
 * failures are rethrown instead. A shared default Gson is built lazily when the caller supplies
 * none.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MIMEParse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class JsonRequestParser {

    private static final Log LOG = Log.makeLog();
    /**
     * 64 KiB, the body limit used by the three-argument parse.
     */
    private static final int DEFAULT_MAX_CONTENT_LENGTH = 64 * 1024;
    private static Gson gson = null;
    
    public static <T> T parse(final Request request, final Response response, 
            final Class<T> type) throws IOException {
        return parse(request, response, type, DEFAULT_MAX_CONTENT_LENGTH, null);
    }
    
    public static <T> T parse(final Request request, final Response response,
            final Class<T> type, final int maxContentLength, Gson gson) throws IOException {

        String contentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
        // A missing Content-Type header, or one that matches neither JSON form, is refused with
        // 415.
        if ((contentType == null) ||
                (!(MIMEParse.mimeTypesMatch("application/json;charset=UTF-8", contentType, true))) &&
                (!(MIMEParse.mimeTypesMatch("application/json", contentType, true)))) {
            response.setStatus(415);
            return null;
        }

        // getLength is -1 when the size is not declared, for example with a chunked body, and such
        // a request is refused with 411 rather than read.
        if (request.getLength() == -1) {
            // content-length not supplied
            response.setStatus(411);
            return null;
        }

        // With the default limit, a declared length of 65537 gets 413, while 65536 is read.
        if (request.getLength() > maxContentLength) {
            response.setStatus(413);
            return null;
        }

        final T object;
        if (gson == null) {
            gson = getDefaultGson();
        }
        try {
            try {
                object = gson.fromJson(IoUtil.utf8Reader(Content.Source.asInputStream(request)), type);
            } catch (JsonIOException e) {
                // A JsonIOException that wraps an IOException is unwrapped, so callers see the I/O
                // failure itself; the outer catch then passes it on unchanged.
                if (e.getCause() instanceof IOException) {
                    LOG.error(e, "Error reading JSON for %s from request", type.getSimpleName());
                    throw (IOException)(e.getCause());
                }
                throw e;
            } catch (JsonSyntaxException e) {
                LOG.error(e, "Error parsing JSON for %s from request", type.getSimpleName());
                response.setStatus(400); // Bad Request
                return null;
            }
        } catch(IOException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error parsing JSON for %s from request", type.getSimpleName());
            response.setStatus(500); // Internal Server Error
            return null;
        }
        return object;
    }

    private static synchronized Gson getDefaultGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            gson = builder.create();
        }
        return gson;
    }
    
}
