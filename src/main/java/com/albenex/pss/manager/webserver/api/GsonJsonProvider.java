/*
 * Acts as the JAX-RS reader and writer for JSON bodies, using one Gson built by the web API
 * builder. isReadable and isWriteable accept JSON media types. They leave strings, streams,
 * readers, byte arrays and StreamingOutput to other providers. readFrom decodes UTF-8 into the
 * declared generic type and turns parse errors into 400. writeTo encodes UTF-8, using the declared
 * generic type only when it is not a plain class.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the JSON bodies of the web API with the web API Gson
 * ({@link MetadataGsonBuilder#createWebApiGson(boolean)}).
 */
@Provider
@Produces({MediaType.APPLICATION_JSON, "application/*+json", "text/json"})
@Consumes({MediaType.APPLICATION_JSON, "application/*+json", "text/json"})
public class GsonJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    // A Gson instance is thread-safe, so this one field serves all concurrent requests.
    private final Gson gson = MetadataGsonBuilder.createWebApiGson(false);

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // String, InputStream and Reader targets are declined so that raw bodies reach their own
        // readers unchanged.
        return isJson(mediaType) && !String.class.equals(type) && !InputStream.class.isAssignableFrom(type) && !Reader.class.isAssignableFrom(type);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        // Closing the InputStreamReader also closes the entity stream it wraps.
        try (Reader reader = new InputStreamReader(entityStream, StandardCharsets.UTF_8)) {
            // The generic type keeps element types. FeedsResource.unsubscribe, for example,
            // receives a List<Integer> rather than a list of Gson's default number type.
            return gson.fromJson(reader, genericType != null ? genericType : type);
        } catch (JsonParseException e) {
            // JsonParseException also covers Gson's syntax errors; either becomes a 400 carrying
            // the parser message.
            throw new BadRequestException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // On output, byte arrays and StreamingOutput are declined as well, besides strings and
        // streams.
        return isJson(mediaType) && !String.class.equals(type) && !byte[].class.equals(type)
            && !InputStream.class.isAssignableFrom(type) && !jakarta.ws.rs.core.StreamingOutput.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the runtime the length is unknown, since the JSON is not built before writing.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // The writer is flushed but not closed, leaving the entity stream to the runtime.
        Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        // A parameterized declared type such as List<FileSpaceAdto> is used as is. When the
        // declared type is a plain class, the runtime class of o is used instead, so the fields of
        // a subclass are written too.
        gson.toJson(o, genericType != null && genericType != type && !(genericType instanceof Class<?>) ? genericType : o.getClass(), writer);
        writer.flush();
    }

    private static boolean isJson(MediaType mediaType) {
        if (mediaType == null) {
            // A missing media type is treated as JSON.
            return true;
        }
        String sub = mediaType.getSubtype();
        return "json".equalsIgnoreCase(sub) || sub.toLowerCase().endsWith("+json") || mediaType.isWildcardSubtype();
    }
}
