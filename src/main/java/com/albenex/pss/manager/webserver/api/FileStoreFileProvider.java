/*
 * Serves as the JAX-RS message body writer for any entity that is a FileStoreReadable, streaming
 * the file's content into the response. isWriteable claims such types for every media type.
 * getSize reports the file length, or -1 when the length cannot be read. writeTo copies the file's
 * input stream to the response. Afterwards, on success or failure, it closes the file itself if
 * the file is AutoCloseable; errors from that close are only logged.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Writes a file of a file space (a report page, an attachment...) that a resource returns as the
 * entity. A locked file is unlocked once it has been sent.
 */
@Provider
@Produces(MediaType.WILDCARD)
public class FileStoreFileProvider implements MessageBodyWriter<FileStoreReadable> {
    private static final Log LOG = Log.makeLog();

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return FileStoreReadable.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(FileStoreReadable file, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        try {
            // Any failure to read the length becomes -1, meaning unknown length, so the response
            // is still written instead of failing here.
            return file.getLength();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void writeTo(FileStoreReadable file, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        try (InputStream in = file.read()) {
            // The input stream is closed by try-with-resources before the finally block closes the
            // file itself.
            in.transferTo(entityStream);
        } catch (FileStoreUnavailableException e) {
            LOG.warn("File store unavailable while sending a file: %s", e.getMessage());
            throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
        } finally {
            // The finally block runs on every path, including the 503. Close errors are logged and
            // swallowed so they neither replace the original exception nor fail a response that
            // has already been sent.
            if (file instanceof AutoCloseable closeable) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    LOG.warn("Could not release file after sending: %s", e.getMessage());
                }
            }
        }
    }
}
