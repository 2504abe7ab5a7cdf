/*
 * Sends a single local file as a zip download. write stores the file uncompressed as the first
 * entry, AES-256 encrypted when a password is given, then adds a small UTF-8 text entry that
 * records the attachment name, the export signature, the audit session and the current time. The
 * options arrive in an immutable Parameters object put together by its Builder. When the delete
 * flag is set, the file is removed after the attempt, whether the send succeeded, the client went
 * away or it failed.
 */
package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.eclipse.jetty.io.EofException;

/**
 * Streams one local file of an export (such as a watermarked copy made for this download) to the
 * client as a zip, optionally AES encrypted, with the same download information entry as a
 * stored export; the file can be deleted once it has been sent.
 */
public class LocalFileStreamingExportZipOutput implements StreamingOutput {
    private static final Log LOG = Log.makeLog();

    /** What to send and how. */
    public static final class Parameters {
        private final Path file;
        private final String attachmentName;
        private final String filenameInZip;
        private final String password;
        private final String exportJobSignature;
        private final AuditSession auditSession;
        private final boolean deleteFileAfterDownload;

        /**
         * Copies the builder's values, so later builder calls don't change parameters that were
         * already built.
         */
        private Parameters(Builder b) {
            this.file = b.file;
            this.attachmentName = b.attachmentName;
            this.filenameInZip = b.filenameInZip;
            this.password = b.password;
            this.exportJobSignature = b.exportJobSignature;
            this.auditSession = b.auditSession;
            this.deleteFileAfterDownload = b.deleteFileAfterDownload;
        }

        /** Builds the parameters. */
        public static final class Builder {
            /**
             * Unset fields stay null, or false for the delete flag. build checks nothing, so file
             * must be set before write runs.
             */
            private Path file;
            private String attachmentName;
            private String filenameInZip;
            /**
             * A null password gives an unencrypted zip; any non-null password turns on encryption.
             */
            private String password;
            private String exportJobSignature;
            private AuditSession auditSession;
            private boolean deleteFileAfterDownload;

            public Builder file(Path file) {
                this.file = file;
                return this;
            }

            public Builder attachmentName(String attachmentName) {
                this.attachmentName = attachmentName;
                return this;
            }

            public Builder filenameInZip(String filenameInZip) {
                this.filenameInZip = filenameInZip;
                return this;
            }

            public Builder password(String password) {
                this.password = password;
                return this;
            }

            public Builder exportJobSignature(String exportJobSignature) {
                this.exportJobSignature = exportJobSignature;
                return this;
            }

            public Builder auditSession(AuditSession auditSession) {
                this.auditSession = auditSession;
                return this;
            }

            public Builder deleteFileAfterDownload(boolean deleteFileAfterDownload) {
                this.deleteFileAfterDownload = deleteFileAfterDownload;
                return this;
            }

            public Parameters build() {
                return new Parameters(this);
            }
        }
    }

    private final Parameters parameters;

    public LocalFileStreamingExportZipOutput(Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void write(OutputStream output) throws IOException, WebApplicationException {
        char[] password = parameters.password == null ? null : parameters.password.toCharArray();
        ZipParameters zipParameters = new ZipParameters();
        // STORE writes the bytes uncompressed, and each entry below is given its exact size before
        // it is opened.
        zipParameters.setCompressionMethod(CompressionMethod.STORE);
        if (password != null) {
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            // The encryption settings sit in the single ZipParameters, so they apply to both
            // entries, the download information included.
            zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        try (ZipOutputStream zos = new ZipOutputStream(output, password, null)) {
            // The same ZipParameters serves both entries; only the name and the size change
            // between them.
            zipParameters.setFileNameInZip(parameters.filenameInZip);
            // The size comes from the file before its bytes are copied. For example, a 10,000-byte
            // file is declared as 10,000 and copied in chunks of 4096, 4096 and 1808.
            zipParameters.setEntrySize(Files.size(parameters.file));
            zos.putNextEntry(zipParameters);
            try (InputStream is = Files.newInputStream(parameters.file)) {
                IoUtil.copyInputStreamToOutputStream(is, zos, 4096);
            }
            // Finishes the file entry before the second entry starts.
            zos.closeEntry();

            zipParameters.setFileNameInZip("downloadInfo.txt");
            // The text is UTF-8, so the entry size is its byte length, not its character count: a
            // name with non-ASCII letters adds bytes. Null values print as "null".
            byte[] downloadInfo = String.format(
                    "File: %s\n" +
                    "Export: %s\n" +
                    "Downloaded by: %s\n" +
                    "Download time: %s\n",
                    parameters.attachmentName,
                    parameters.exportJobSignature,
                    parameters.auditSession,
                    new Date()).getBytes(StandardCharsets.UTF_8);
            zipParameters.setEntrySize(downloadInfo.length);
            zos.putNextEntry(zipParameters);
            zos.write(downloadInfo);
            zos.closeEntry();
        } catch (EofException e) {
            // A client that hangs up raises Jetty's EofException, which is only logged so the
            // response ends quietly; other I/O errors propagate.
            LOG.error("Error sending zipped file: %s", e.getMessage());
        } finally {
            // This runs after success, after the client aborted, and after any other failure.
            if (parameters.deleteFileAfterDownload) {
                try {
                    Files.deleteIfExists(parameters.file);
                } catch (IOException e) {
                    // A failed delete is only logged, so it never replaces the outcome of the
                    // send.
                    LOG.warn("Could not delete %s after download: %s", parameters.file, e.getMessage());
                }
            }
        }
    }
}
