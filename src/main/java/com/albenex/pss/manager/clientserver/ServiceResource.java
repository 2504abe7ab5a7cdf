package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.service.PssServiceResourceFetchRemote;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * A piece of data held by the service (a file, or a snapshot of its logs) that a client reads or
 * writes in chunks, identified by a random signature.
 */
public abstract class ServiceResource implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Chunk size used when a whole resource is copied to a stream.
     */
    private static final int TRANSFER_CHUNK_SIZE = 64 * 1024;

    public enum ServiceResourceType {
        FILE,
        LOG
    }

    private final String signature;
    private final String name;

    protected ServiceResource(String signature, String name) {
        this.signature = signature;
        this.name = name;
    }

    /**
     * A new random signature (32 hex digits).
     */
    public static String createServiceResourceSignature() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    public String getSignature() {
        return signature;
    }

    public String getName() {
        return name;
    }

    public abstract ServiceResourceType getType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", " + signature + "]";
    }

    /**
     * A file on the service. Without a file, a new empty temporary file is made for it.
     */
    public static class ServiceFileResource extends ServiceResource {

        private static final long serialVersionUID = 1L;

        private final File file;

        public ServiceFileResource(String signature, String name, File file) {
            super(signature, name);
            if (file == null) {
                try {
                    file = Files.createTempFile("service-resource-", "-" + (name == null ? "data" : name)).toFile();
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot create a file for service resource " + name, e);
                }
            }
            this.file = file;
        }

        @Override
        public ServiceResourceType getType() {
            return ServiceResourceType.FILE;
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * The service's log files as they were when the resource was made, read once from start to end
     * in chunks.
     */
    public static class ServiceLogResource extends ServiceResource {

        private static final long serialVersionUID = 1L;

        private final transient List<InputStream> inputStreams;
        private transient int current;
        private transient boolean started;

        public ServiceLogResource(String signature, String name, List<InputStream> inputStreams) {
            super(signature, name);
            this.inputStreams = inputStreams == null ? new ArrayList<>() : new ArrayList<>(inputStreams);
        }

        @Override
        public ServiceResourceType getType() {
            return ServiceResourceType.LOG;
        }

        /**
         * The next length bytes (or fewer at the end) of the logs; the chunk is the last once every
         * log has been read.
         */
        public synchronized ServiceResourceChunk getChunk(int length) {
            if (inputStreams == null) {
                return ServiceResourceChunk.makeFail("Service log resource %s is not on this side", getSignature());
            }
            byte[] buffer = new byte[Math.max(0, length)];
            int filled = 0;
            try {
                while (filled < buffer.length && current < inputStreams.size()) {
                    int read = inputStreams.get(current).read(buffer, filled, buffer.length - filled);
                    if (read < 0) {
                        inputStreams.get(current).close();
                        current++;
                    } else {
                        filled += read;
                    }
                }
            } catch (IOException e) {
                return ServiceResourceChunk.makeFail("Cannot read service log resource %s: %s", getSignature(), e.getMessage());
            }
            boolean first = !started;
            started = true;
            byte[] data = filled == buffer.length ? buffer : java.util.Arrays.copyOf(buffer, filled);
            return new ServiceResourceChunk(data, first, current >= inputStreams.size());
        }

        /**
         * Copies the rest of the logs to out, on the service side.
         */
        public void transfer(OutputStream out) throws IOException {
            ServiceResourceChunk chunk;
            do {
                chunk = getChunk(TRANSFER_CHUNK_SIZE);
                chunk.writeTo(out);
            } while (!chunk.isLast());
        }

        /**
         * Copies the logs to out from a client, reading them chunk by chunk through the session.
         */
        public void transfer(PssServerSession session, OutputStream out) throws IOException {
            ServiceResourceChunk chunk;
            int offset = 0;
            do {
                chunk = session.getServiceResourceChunk(this, offset, TRANSFER_CHUNK_SIZE);
                chunk.writeTo(out);
                offset += chunk.getData().length;
            } while (!chunk.isLast());
        }

        /**
         * Copies the logs to out, reading them chunk by chunk from the side that holds them.
         */
        public void transfer(PssServiceResourceFetchRemote fetch, OutputStream out) throws IOException {
            ServiceResourceChunk chunk;
            int offset = 0;
            do {
                chunk = fetch.getServiceResourceChunk(this, offset, TRANSFER_CHUNK_SIZE);
                chunk.writeTo(out);
                offset += chunk.getData().length;
            } while (!chunk.isLast());
        }

        /**
         * Closes the logs that are still open.
         */
        public synchronized void delete() {
            if (inputStreams == null) {
                return;
            }
            for (; current < inputStreams.size(); current++) {
                try {
                    inputStreams.get(current).close();
                } catch (IOException e) {
                    // already unusable, nothing more to release
                }
            }
        }
    }

    /**
     * One chunk of a resource, or a failure with its reason.
     */
    public static class ServiceResourceChunk implements Serializable {

        private static final long serialVersionUID = 1L;

        private final byte[] data;
        private final boolean first;
        private final boolean last;
        private final String failMessage;

        public ServiceResourceChunk(byte[] data, boolean first, boolean last) {
            this(data, first, last, null);
        }

        private ServiceResourceChunk(byte[] data, boolean first, boolean last, String failMessage) {
            this.data = data;
            this.first = first;
            this.last = last;
            this.failMessage = failMessage;
        }

        /**
         * A failed chunk whose message is the format filled with the arguments.
         */
        public static ServiceResourceChunk makeFail(String format, Object... args) {
            return new ServiceResourceChunk(new byte[0], false, true, String.format(format, args));
        }

        public byte[] getData() {
            return data;
        }

        public boolean isFirst() {
            return first;
        }

        public boolean isLast() {
            return last;
        }

        void writeTo(OutputStream out) throws IOException {
            if (failMessage != null) {
                throw new IOException(failMessage);
            }
            out.write(data);
        }
    }

    /**
     * The service knows no resource with the signature asked for.
     */
    public static class UnknownServiceResource extends Exception {

        private static final long serialVersionUID = 1L;

        public UnknownServiceResource(ServiceResource resource) {
            super("Unknown service resource: " + resource);
        }
    }

    /**
     * The resource is of a type the operation cannot handle.
     */
    public static class UnsupportedServiceResource extends Exception {

        private static final long serialVersionUID = 1L;

        public UnsupportedServiceResource(ServiceResource resource) {
            super("Unsupported service resource: " + resource);
        }
    }
}
