package com.albenex.pss.manager.export;

import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A file (or directory) an export task makes in the export's temp directory for later tasks: the
 * producing task, a description and estimated size (for the space estimate), and, once made, the
 * local file. Intermediate files are deleted once the export no longer needs them.
 */
public class ExportTempFile {

    private static final Log LOG = Log.makeLog();

    private final ExportTask producer;
    private final boolean directory;
    private final String description;
    private final long estimatedSize;
    private final boolean intermediate;
    private File localFile;

    /**
     * @param producer - the task that makes the file
     * @param directory - true when the output is a directory of files
     * @param description - what the file is, for logs and estimates
     * @param estimatedSize - bytes expected
     * @param intermediate - true when only other tasks use it (deleted after the export)
     */
    public ExportTempFile(ExportTask producer, boolean directory, String description, long estimatedSize, boolean intermediate) {
        this.producer = producer;
        this.directory = directory;
        this.description = description;
        this.estimatedSize = estimatedSize;
        this.intermediate = intermediate;
        if (producer != null) {
            producer.addOutput(this);
        }
    }

    public ExportTask getProducer() {
        return producer;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getDescription() {
        return description;
    }

    public long getEstimatedSize() {
        return estimatedSize;
    }

    public boolean isIntermediate() {
        return intermediate;
    }

    /**
     * The local file to write, named from the prefix and extension, unique in the export's temp
     * directory. The same file is returned on later calls.
     */
    public synchronized File getTargetFile(String prefix, String extension) throws IOException {
        if (localFile == null) {
            localFile = producer.getExportTempFile(prefix, extension);
            if (directory) {
                Files.deleteIfExists(localFile.toPath());
                Files.createDirectories(localFile.toPath());
            }
        }
        return localFile;
    }

    /**
     * The local file to write under exactly this name (in a directory of its own so the name stays
     * free of other files').
     * @param overwrite - true to replace a file already there
     */
    public synchronized File getNamedTargetFile(String filename, boolean overwrite) throws IOException {
        if (localFile == null) {
            File dir = producer.getExportTempFile("named", "");
            Files.deleteIfExists(dir.toPath());
            Files.createDirectories(dir.toPath());
            localFile = new File(dir, new File(filename).getName());
            if (overwrite) {
                Files.deleteIfExists(localFile.toPath());
            }
        }
        return localFile;
    }

    /** The local file once made, null before. */
    public synchronized File getLocalFile() {
        return localFile;
    }

    public synchronized void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    public ExportTempFileLocalReference getLocalReference() {
        return new ExportTempFileLocalReference(this);
    }

    /** Deletes the local file (or directory tree). */
    public synchronized void delete() {
        if (localFile == null || !localFile.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> s = Files.walk(localFile.toPath())) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            LOG.warn("Cannot delete export temp file %s: %s", localFile, e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "ExportTempFile{" + description + (localFile != null ? " " + localFile : "") + "}";
    }
}
