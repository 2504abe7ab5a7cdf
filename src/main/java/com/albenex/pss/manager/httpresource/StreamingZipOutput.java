/*
 * Writes the files of a file-store directory into a zip archive streamed to an output stream, one
 * entry per file. It then gives subclasses a hook to append entries before the archive is
 * finished. One ZipParameters object is built in the constructor and changed for each entry, so
 * every entry shares its compression and encryption settings. Entries are stored uncompressed, and
 * they are AES-256 encrypted only when a password is given. Whether writing succeeds or fails,
 * write ends by closing the directory.
 */
package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.logic.filestore.FileStoreFileVisitor;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.eclipse.jetty.io.EofException;

/**
 * Takes a directory, compresses it and writes to a GET response.
 */
public class StreamingZipOutput implements StreamingOutput, Closeable {
    private static final Log LOG = Log.makeLog();
    private final LockedFileStoreDir dir;
    protected final ZipParameters zipParameters;
    private final char[] password;
    /**
     * When true, entry names are paths relative to dir; when false, only the bare file name is
     * used.
     */
    private final boolean includeDirs;

    public StreamingZipOutput(LockedFileStoreDir dir, String password, boolean includeDirs) {
        this.dir = dir;
        // A null password means no encryption; the char array is handed to the zip stream in
        // write.
        this.password = (password == null ? null : password.toCharArray());
        this.includeDirs = includeDirs;
        zipParameters = createZipParameters(password);
    }

    private ZipParameters createZipParameters(String password) {
        ZipParameters zipParameters = new ZipParameters();
        // STORE writes file bytes as they are, so the archive is roughly the sum of the file sizes
        // plus headers.
        zipParameters.setCompressionMethod(CompressionMethod.STORE);
        if (password != null) {
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }

        return zipParameters;
    }

    public void write(OutputStream output) throws IOException, WebApplicationException {
        try {
            try (ZipOutputStream zos = new ZipOutputStream(output, password, null)) {
                dir.walkTree(new FileStoreFileVisitor<LockedFileStoreFile>() {
                    // A failure on one file is logged and ends the download with an error.
                    public boolean visitFile(LockedFileStoreFile file) {
                        try {
                            String name = includeDirs ? dir.getRelativePath(file) : file.nameWithoutPath();
                            zipParameters.setFileNameInZip(name);
                            // The size comes from the file's stored length, set before any of its
                            // bytes are copied.
                            zipParameters.setEntrySize(file.getLength());
                            zos.putNextEntry(zipParameters);
                            try (InputStream is = file.read()) {
                                IoUtil.copyInputStreamToOutputStream(is, zos, 4096);
                            }
                            zos.closeEntry();
                        } catch (EofException e) {
                            LOG.error("The file could not be written");
                            // Wrapped unchecked because visitFile declares no checked exceptions;
                            // it escapes the tree walk and the try-with-resources, ending the
                            // response with an error.
                            throw new UncheckedIOException(e);
                        } catch (IOException e) {
                            LOG.error("Error sending zipped file: %s", e.getMessage());
                            throw new UncheckedIOException(e);
                        }
                        return true;
                    }
                });
                // Called after all files but still inside the try-with-resources, so extra entries
                // land before the zip stream is closed and the archive finished.
                writeDownloadInfo(zos);
            }
        } catch (EofException e) {
            LOG.error("Error sending zipped file: %s", e.getMessage());
            throw e;
        } finally {
            // Runs on success and failure alike, releasing dir through IoUtil.close.
            close();
        }
    }
    
    /**
     * Needed for export zip entries.
     * @param zos the zip stream to add the entries to
     */
    protected void writeDownloadInfo(ZipOutputStream zos) throws IOException {}

    public void close() {
        IoUtil.close(dir);
    }

}
