package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.manifest.Device;
import com.albenex.pss.manager.logic.ccvault.manifest.Group;
import com.albenex.pss.manager.logic.ccvault.manifest.Hash;
import com.albenex.pss.manager.logic.ccvault.manifest.Incident;
import com.albenex.pss.manager.logic.ccvault.manifest.TimeData;
import com.albenex.pss.manager.logic.ccvault.manifest.UploadManifest;
import com.albenex.pss.manager.logic.ccvault.manifest.VideoFile;
import com.albenex.pss.manager.logic.ccvault.request.DeviceStatus;
import com.albenex.pss.manager.logic.ccvault.request.Manifest;
import com.albenex.pss.manager.logic.ccvault.request.UploadRequest;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.ccvault2.request.FileUploadRequest;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.time.Instant;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.jose4j.jws.JsonWebSignature;

/**
 * What the vault is told when an upload is requested: for version 1 the request with the signed
 * manifest of the files and the device status, for the version 2 modes the files with their sizes
 * and hashes; sent as the JSON body of the upload request.
 */
public class CCVaultUploadMetadata {
    public UploadRequest request;
    public FileUploadRequest filesRequest;

    public CCVaultUploadMetadata() {
    }

    /**
     * The request to upload one file: a manifest of the helper's device, the incident and group
     * (both spanning the file's times) and the file under its upload name, with its size and
     * SHA-256 hash as the file is now, signed with the device's signing key.
     */
    public static CCVaultUploadMetadata forFile(CCVaultHelper helper, String incidentId, String groupId, String videoId, File file,
            String name, Instant start, Instant end) throws Exception {
        com.albenex.pss.manager.logic.ccvault.manifest.File f = new com.albenex.pss.manager.logic.ccvault.manifest.File();
        f.name = name;
        f.size = file.length();
        f.hash = new Hash(Hex.encodeHexString(DigestUtils.digest(DigestUtils.getSha256Digest(), file)));

        VideoFile video = new VideoFile();
        video.id = videoId;
        video.file = f;
        video.startTimeData = new TimeData(start, "system");
        video.endTimeData = new TimeData(end, "system");

        Group group = new Group();
        group.id = groupId;
        group.startTimeData = video.startTimeData;
        group.endTimeData = video.endTimeData;
        group.addVideo(video);

        Incident incident = new Incident();
        incident.id = incidentId;
        incident.startTimeData = video.startTimeData;
        incident.endTimeData = video.endTimeData;
        incident.addGroup(group);

        UploadManifest uploadManifest = new UploadManifest();
        uploadManifest.device = new Device();
        uploadManifest.device.id = helper.getDeviceId();
        uploadManifest.incident = incident;

        JsonWebSignature jws = CCVaultUtil.createJws(helper, new GsonBuilder().create().toJson(uploadManifest));
        CCVaultUploadMetadata metadata = new CCVaultUploadMetadata();
        metadata.request = new UploadRequest();
        metadata.request.deviceStatus = new DeviceStatus();
        metadata.request.manifest = new Manifest();
        metadata.request.manifest._protected = jws.getHeaders().getEncodedHeader();
        metadata.request.manifest.payload = jws.getEncodedPayload();
        metadata.request.manifest.signature = jws.getEncodedSignature();
        return metadata;
    }

    /** The version 2 request to upload the files of the group (each with its name, size and SHA-256 hash). */
    public static CCVaultUploadMetadata forFiles(String groupId, List<FileData> files) {
        CCVaultUploadMetadata metadata = new CCVaultUploadMetadata();
        metadata.filesRequest = new FileUploadRequest();
        metadata.filesRequest.groupId = groupId;
        metadata.filesRequest.files = files;
        return metadata;
    }
}
