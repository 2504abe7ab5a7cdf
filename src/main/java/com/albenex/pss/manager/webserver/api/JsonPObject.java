package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A JSONP reply for scripts the login page loads before anyone is logged in: the data as web
 * API JSON, passed to the named function ("name(json);").
 */
public class JsonPObject implements StreamingOutput {

    private final String functionName;
    private final Object data;

    public JsonPObject(String functionName, Object data) {
        this.functionName = functionName;
        this.data = data;
    }

    @Override
    public void write(OutputStream output) throws IOException {
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        writer.write(functionName);
        writer.write('(');
        MetadataGsonBuilder.createWebApiGson(false).toJson(data, writer);
        writer.write(");");
        writer.flush();
    }
}
