/*
 * Reads a vehicle device image stored as a gzip-compressed tar archive and takes the image's id
 * and version from its manifest. The constructor lets the base class set up the file and marks the
 * type as m500. It then calls parseZip, which scans the tar entries for the manifest, parses it
 * with Gson into ImageManifest and passes it to processVersionMetadata to fill id and version. Any
 * failure while parsing the manifest comes out of the constructor as InvalidImageException. The
 * image has no sub-images: only the whole file is served, under the id "file".
 */
package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class VehicleDeviceImageFile extends DeviceImageFile {
    /**
     * Tar entry names must equal this exactly, so an entry stored as plain manifest.json, without
     * the leading ./, is not found.
     */
    private static final String JSON_PATH = "./manifest.json";

    /**
     * Gson target for the manifest JSON; fields absent from the JSON stay null.
     */
    public static class ImageManifest {
        public static class PackageInfo {
            public String version;
            public String date;
            public String buildNumber;
        }

        public static class ArtifactInfo {
            public String filename;
            public String checksum;
            public String signature;
            public String version;
        }

        /**
         * Mapped from the "package" key for both Jackson and the Gson reader in parseZip.
         */
        @JsonProperty("package")
        @SerializedName("package")
        public PackageInfo packageInfo;

        /**
         * Keyed by artifact name; processVersionMetadata looks up only the main-processor entry.
         */
        public Map<String, ArtifactInfo> artifacts;
    }

    public VehicleDeviceImageFile(LockedFileStoreFile file, String fileName, DeviceImageFileLoadMode loadMode)
            throws IOException, InvalidImageException {
        super(file, fileName, loadMode);
        fileType = DeviceImage.DeviceImageType.m500;
        // Runs after super and the type assignment, and sets id and version; if it throws,
        // construction fails.
        parseZip(file);
    }

    @Override
    public DeviceImageFileSlice getFile(String subimgId, String subimgTag) {
        // The sub-image tag is ignored, and any id other than file yields null.
        if (StringUtil.areEqual("file", subimgId))
            return wholeFile;
        return null;
    }

    @Override
    public Set<ImageType> getSubimgTypes() {
        return Collections.emptySet();
    }

    private void parseZip(LockedFileStoreFile file)
            throws FileStoreUnavailableException, IOException, InvalidImageException {
        try (TarArchiveInputStream tarInput = new TarArchiveInputStream(new GzipCompressorInputStream(file.read()))) {
            TarArchiveEntry currentEntry = tarInput.getNextTarEntry();
            TarArchiveEntry versionEntry = null;

            // Find the version metadata file
            while (currentEntry != null) {
                if (!currentEntry.isDirectory() && currentEntry.getName().equals(JSON_PATH)) {
                    versionEntry = currentEntry;
                    break;
                }
                currentEntry = tarInput.getNextTarEntry();
            }

            if (versionEntry == null) {
                throw new InvalidImageException("Zip file does not contain file " + JSON_PATH);
            }

            // The reader consumes the tar stream while it is positioned at the manifest entry, so
            // Gson sees only that entry's bytes.
            try (InputStreamReader reader = new InputStreamReader(tarInput, StandardCharsets.UTF_8)) {
                Gson gson = MetadataGsonBuilder.createSimpleGson();
                ImageManifest metadata = gson.fromJson(reader, ImageManifest.class);
                if (metadata == null) {
                    throw new InvalidImageException("Zip version is empty");
                }
                processVersionMetadata(metadata);
            } catch (Throwable t) {
                throw new InvalidImageException("Error parsing version information: " + t.getMessage(), t);
            }
        }
    }

    private void processVersionMetadata(ImageManifest metadata) throws IOException {
        // Looked up before the branch but used only when the package block has no version.
        ImageManifest.ArtifactInfo artifactInfo = metadata.artifacts.get("main-processor");

        ImageManifest.PackageInfo packageInfo = metadata.packageInfo;

        // Different processing depending on the format of the manifest.json
        if (packageInfo != null && packageInfo.version != null) {
            // Use the package info
            id = UUID.nameUUIDFromBytes((packageInfo.version + "." + packageInfo.buildNumber).getBytes(StandardCharsets.UTF_8)).toString();
            // Example: package version 2.1 and buildNumber 37 give version 2.1.37, and id is the
            // name-based UUID of the UTF-8 bytes of that same string, so equal version strings
            // always give the same id.
            version = packageInfo.version + "." + packageInfo.buildNumber;
        } else if (artifactInfo != null) {
            // Fallback for manifests without a package version: the main-processor artifact's
            // version becomes both the version and the UUID source.
            if (artifactInfo.version == null) {
                throw new IOException("Could not find version_name");
            }

            // Use the main-processor artifact
            id = UUID.nameUUIDFromBytes(artifactInfo.version.getBytes(StandardCharsets.UTF_8)).toString();
            version = artifactInfo.version;
        } else {
            throw new IOException("Could not find version");
        }
    }
}
