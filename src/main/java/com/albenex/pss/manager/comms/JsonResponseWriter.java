/*
 * Serialises a reply object to JSON with Gson and writes it as the complete UTF-8 response body,
 * with a JSON content type and status 200. A null reply becomes 204 with no body, and a
 * serialisation failure becomes 500 with nothing written. The default Gson is built lazily and
 * shared across calls.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class JsonResponseWriter {

    private static final Log LOG = Log.makeLog();
    private static Gson gson = null;
    
    public static void write(Response response, Object reply) throws IOException {
        write(response, reply, null);
    }
    
    public static void write(final Response response, final Object reply, Gson gson) {

        if (reply == null) {
            response.setStatus(204);
            return;
        }
        
        if (gson == null) {
            gson = getDefaultGson();
        }
        
        String json;
        try {
            json = gson.toJson(reply);
        } catch(Exception e) {
            LOG.error(e, "Error generating JSON for %s", reply.getClass().getSimpleName());
            response.setStatus(500);
            return;
        }

        ByteBuffer jsonBuffer = StandardCharsets.UTF_8.encode(json);
        response.setStatus(200);    // do not set the header if status code is 204
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, MimeTypes.Type.APPLICATION_JSON_UTF_8.asString());
        // Passing last as true ends the response with this buffer. The callback acts only on
        // failure, logging it and setting 500.
        response.write(true, jsonBuffer, new Callback() {
            @Override
            public void failed(Throwable e) {
                LOG.error(e, "Error writing JSON for %s to response", reply.getClass().getSimpleName());
                response.setStatus(500);
            }
        });
    }
    
    /**
     * Synchronized so that concurrent first calls build only one shared Gson instance.
     */
    private static synchronized Gson getDefaultGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            gson = builder.create();
        }
        return gson;
    }
    
}
