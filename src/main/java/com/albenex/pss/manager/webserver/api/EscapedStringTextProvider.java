package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Writes plain strings (error messages and the like) as text/plain with HTML special characters
 * escaped, so that text echoed from a request can never be rendered as markup by a browser.
 */
@Provider
@Produces({MediaType.TEXT_PLAIN, MediaType.WILDCARD})
public class EscapedStringTextProvider implements MessageBodyWriter<String> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return String.class.equals(type) && (mediaType == null || mediaType.isWildcardType()
            || MediaType.TEXT_PLAIN_TYPE.isCompatible(mediaType));
    }

    @Override
    public long getSize(String s, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(String s, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        entityStream.write(StringEscapeUtils.escapeHtml4(s).getBytes(StandardCharsets.UTF_8));
    }
}
