package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The server's own directories: the infrastructure directory (the managed database and server
 * resources), the default parent of new file spaces, and the application temporary directory with
 * its export, download, wifi and site export areas. Also keeps the service file resources (files
 * fetched from or uploaded to the service in chunks), by signature.
 */
public class Filesystem {
    private static final Log LOG = Log.makeLog();

    /**
     * What a file space holds. Stored by ordinal, so the order must not change; the XXX_ values
     * are no longer used but keep their places.
     */
    public enum FileSpaceCategory {
        ALL,
        FOOTAGE,
        EXPORTS,
        REPORTS,
        REPORT_AUTO_COPY,
        BACKUPS,
        IMPORT_TEMP,
        RESOURCES,
        XXX_ATTACHMENTS,
        XXX_VDS
    }

    private static final String POSTGRES_DIR = "db";
    private static final String SQL_SERVER_DIR = "sqlserver";
    private static final String THEME_RESOURCES_DIR = "themes";
    private static final String APP_TEMP_DIR = "tmp";
    private static final String EXPORT_TEMP_DIR = "export";
    private static final String DOWNLOAD_TEMP_DIR = "download";
    private static final String WIFI_TEMP_DIR = "wifi";
    private static final String VDS_EXPORT_TEMP_DIR = "vds-export";
    private static final String SERVICE_RESOURCES_DIR = "service-resources";

    private File infrastructureDir;
    private File defaultFileSpaceParentDir;
    private File appTempDir;
    private File tempExportDir;

    private final Map<String, ServiceResource.ServiceFileResource> serviceResources = new HashMap<>();

    public Filesystem() {
    }

    /**
     * Sets up the directories, creating the infrastructure and temporary directories if missing.
     * The default file space parent and the export temporary directory may be null (the latter
     * then lies under the application temporary directory).
     */
    public ValidationResult initialise(File infrastructureDir, File defaultFileSpaceParentDir, String exportTempDir) {
        if (infrastructureDir.exists() && !infrastructureDir.isDirectory()) {
            return new ValidationResult(ValidationResult.Result.ERR_ROOT_NOT_DIR,
                    "Not a directory: " + infrastructureDir.getAbsolutePath());
        }
        if (!infrastructureDir.exists() && !infrastructureDir.mkdirs()) {
            return new ValidationResult(ValidationResult.Result.ERR_CANNOT_CREATE_DIR,
                    "Cannot create directory: " + infrastructureDir.getAbsolutePath());
        }
        if (!infrastructureDir.canWrite()) {
            return new ValidationResult(ValidationResult.Result.ERR_CANNOT_WRITE,
                    "Cannot write to directory: " + infrastructureDir.getAbsolutePath());
        }
        this.infrastructureDir = infrastructureDir;
        this.defaultFileSpaceParentDir = defaultFileSpaceParentDir;
        this.appTempDir = new File(infrastructureDir, APP_TEMP_DIR);
        this.tempExportDir = (exportTempDir == null || exportTempDir.isBlank())
                ? new File(appTempDir, EXPORT_TEMP_DIR) : new File(exportTempDir);
        for (File dir : new File[] { appTempDir, tempExportDir }) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return new ValidationResult(ValidationResult.Result.ERR_CANNOT_CREATE_DIR,
                        "Cannot create directory: " + dir.getAbsolutePath());
            }
        }
        LOG.info("Filesystem initialised: infrastructure %s, temp %s", infrastructureDir, appTempDir);
        return ValidationResult.success();
    }

    /**
     * Creates the directory and its parents unless it exists.
     */
    public static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
    }

    public File getPostgresDatabaseDir() {
        return new File(infrastructureDir, POSTGRES_DIR);
    }

    public File getSqlServerDatabaseDir() {
        return new File(infrastructureDir, SQL_SERVER_DIR);
    }

    public File getDefaultFileSpaceParentDir() {
        return defaultFileSpaceParentDir;
    }

    public File getThemeResourcesDir() {
        return new File(infrastructureDir, THEME_RESOURCES_DIR);
    }

    public File getAppTempDir() {
        return appTempDir;
    }

    public File getTempExportDir() {
        return tempExportDir;
    }

    public File getDownloadTempDir() throws IOException {
        File dir = new File(appTempDir, DOWNLOAD_TEMP_DIR);
        mkdirs(dir);
        return dir;
    }

    public File getWifiTempDir() {
        return new File(appTempDir, WIFI_TEMP_DIR);
    }

    public File getVdsExportTempDir() {
        return new File(appTempDir, VDS_EXPORT_TEMP_DIR);
    }

    /**
     * Deletes the contents of the application temporary directory, except entries named after the
     * given signatures (the temporary files of exports that are still uploading).
     */
    public void purgeAppTempDir(Set<String> signaturesToKeep) {
        purgeDir(appTempDir, signaturesToKeep);
        if (!isInside(tempExportDir, appTempDir)) {
            purgeDir(tempExportDir, signaturesToKeep);
        }
    }

    private void purgeDir(File dir, Set<String> signaturesToKeep) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (isKept(entry.getName(), signaturesToKeep)) {
                continue;
            }
            if (entry.isDirectory() && (entry.equals(tempExportDir) || isInside(tempExportDir, entry)
                    || entry.equals(new File(appTempDir, SERVICE_RESOURCES_DIR)))) {
                purgeDir(entry, signaturesToKeep);
            } else if (!IoUtil.deleteDir(entry) && entry.exists()) {
                LOG.warn("Failed to delete temporary file %s", entry);
            }
        }
    }

    private static boolean isKept(String name, Set<String> signaturesToKeep) {
        for (String signature : signaturesToKeep) {
            if (name.startsWith(signature)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInside(File file, File dir) {
        for (File f = file; f != null; f = f.getParentFile()) {
            if (f.equals(dir)) {
                return true;
            }
        }
        return false;
    }

    private File getServiceResourcesDir() throws IOException {
        File dir = new File(appTempDir, SERVICE_RESOURCES_DIR);
        mkdirs(dir);
        return dir;
    }

    /**
     * Registers an existing file as a service resource, under a new signature.
     */
    public synchronized ServiceResource.ServiceFileResource createServiceFileResource(String name, File file) {
        String signature;
        do {
            signature = ServiceResource.createServiceResourceSignature();
        } while (serviceResources.containsKey(signature));
        ServiceResource.ServiceFileResource resource = new ServiceResource.ServiceFileResource(signature, name, file);
        serviceResources.put(signature, resource);
        return resource;
    }

    /**
     * The service file resource with the given signature. When it is not known and mustExist is
     * false, a new one is registered for a file of the given name in the service resources
     * directory, to be filled by appended chunks; otherwise null.
     */
    public synchronized ServiceResource.ServiceFileResource findServiceFileResource(String signature, String name,
            boolean mustExist) {
        ServiceResource.ServiceFileResource resource = serviceResources.get(signature);
        if (resource != null || mustExist) {
            return resource;
        }
        try {
            File file = new File(getServiceResourcesDir(), signature + "-" + new File(name).getName());
            resource = new ServiceResource.ServiceFileResource(signature, name, file);
            serviceResources.put(signature, resource);
            return resource;
        } catch (IOException e) {
            LOG.error(e, "Cannot create service resource %s", name);
            return null;
        }
    }

    /**
     * Reads up to length bytes of the resource's file from offset; the chunk is the last when it
     * reaches the end of the file.
     */
    public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource.ServiceFileResource resource,
            int offset, int length) {
        File file = resource.getFile();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long size = raf.length();
            int toRead = (int) Math.max(0, Math.min(length, size - offset));
            byte[] data = new byte[toRead];
            raf.seek(offset);
            raf.readFully(data);
            return new ServiceResource.ServiceResourceChunk(data, offset == 0, offset + toRead >= size);
        } catch (IOException e) {
            LOG.error(e, "Cannot read service resource %s", file);
            return ServiceResource.ServiceResourceChunk.makeFail("Cannot read service resource: %s", resource.getSignature());
        }
    }

    /**
     * Writes the chunk to the resource's file: the first chunk replaces the file's content, later
     * chunks are appended.
     */
    public void appendServiceResourceChunk(ServiceResource.ServiceFileResource resource,
            ServiceResource.ServiceResourceChunk chunk) throws IOException {
        File file = resource.getFile();
        mkdirs(file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(file, !chunk.isFirst())) {
            out.write(chunk.getData());
        }
    }

    /**
     * Forgets the resource, and deletes its file if asked.
     */
    public synchronized void deleteServiceResource(ServiceResource.ServiceFileResource resource, boolean deleteFile) {
        serviceResources.remove(resource.getSignature());
        if (deleteFile && resource.getFile() != null && resource.getFile().exists() && !resource.getFile().delete()) {
            LOG.warn("Failed to delete service resource file %s", resource.getFile());
        }
    }

    /**
     * Forgets all service resources.
     */
    public synchronized void shutdown() {
        serviceResources.clear();
    }
}
