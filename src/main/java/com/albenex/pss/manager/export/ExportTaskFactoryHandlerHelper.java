package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import freemarker.template.Template;

import java.io.IOException;

/**
 * The tasks an evidence export adds for each piece of footage of an incident: the footage copied
 * to the export under the namer's name (in the incident's folder, unless the profile names files
 * from its template without a metadata file), its digest, and, when the profile has a content
 * template for that kind of footage, the footage's metadata file beside it.
 */
public class ExportTaskFactoryHandlerHelper {

    private final ExportTaskFactory factory;
    private final ExportTaskHelper helper;
    private final ExportTaskCollection result;
    private final Incident incident;
    private final EvidenceExportFileNamer fileNamer;
    private final ExportProfile profile;

    public ExportTaskFactoryHandlerHelper(ExportTaskFactory factory, ExportTaskHelper helper, ExportTaskCollection result,
            Incident incident, EvidenceExportFileNamer fileNamer, ExportProfile profile) {
        this.factory = factory;
        this.helper = helper;
        this.result = result;
        this.incident = incident;
        this.fileNamer = fileNamer;
        this.profile = profile;
    }

    private String convertedPath(String name) throws IOException {
        return factory.shouldUseNonRelativePath(profile.getConvertedFootageTemplate()) ? name : fileNamer.getIncidentFolderName() + name;
    }

    private String originalPath(String name) throws IOException {
        return factory.shouldUseNonRelativePath(profile.getOriginalFootageTemplate()) ? name : fileNamer.getIncidentFolderName() + name;
    }

    private void addMetadata(Template template, IncidentVideoClip clip, VideoFile video, String filename) {
        if (template != null) {
            ExportTempFile metadata = new CreateCustomMetadataTask(helper, incident, clip, video, template, fileNamer, filename).getOutput();
            result.addTask(new CopyArtefactToExportDirTask(helper, metadata, filename, ExportFileType.TEXT));
        }
    }

    private void addConverted(ExportTempFile segment, String path, IncidentVideoClip clip) {
        result.addTask(new DigestArtefactTask(helper, segment, path));
        result.addTask(new CopyArtefactToExportDirTask(helper, segment, path, ExportFileType.MEDIA, ExportArtefactMetadata.fromClip(clip)));
    }

    /** A converted file of a clip, exported on its own when the job does not ask for one file per clip. */
    public void getConvertedVideoHandler(Template template, IncidentVideoClip clip, VideoFile video, ExportTempFile segment)
            throws IOException {
        if (helper.getJob().getEvidenceExportSingleFilePerClip()) {
            return;
        }
        addConverted(segment, convertedPath(fileNamer.addExportConvertedFileName(clip, video)), clip);
        addMetadata(template, clip, video, convertedPath(fileNamer.getExportConvertedMetadataFileName(clip, video)));
    }

    /** A clip converted into one file, exported when the job asks for one file per clip. */
    public void getConvertedClipHandler(Template template, IncidentVideoClip clip, ExportTempFile segment) throws IOException {
        if (!helper.getJob().getEvidenceExportSingleFilePerClip()) {
            return;
        }
        addConverted(segment, convertedPath(fileNamer.addExportConvertedClipName(clip)), clip);
        addMetadata(template, clip, null, convertedPath(fileNamer.getExportConvertedMetadataFileName(clip)));
    }

    /** The original footage of a video, as recorded (or the stored video when there is no original). */
    public void getOriginalVideoFileHandler(Template template, VideoFile videoFile, OriginalFile originalFile, IncidentVideoClip clip)
            throws IOException {
        DeviceFile source = originalFile != null ? originalFile : videoFile;
        String path = originalPath(fileNamer.addExportOriginalFileName(videoFile, originalFile, clip));
        result.addTask(new CopyFileSpaceObjectToExportDirTask(helper, source, path, ExportArtefactMetadata.fromVideo(videoFile, originalFile)));
        addMetadata(template, clip, videoFile, originalPath(fileNamer.getExportOriginalMetadataFileName(videoFile, originalFile)));
    }

    /** A clip that is not media (a document, an image ...) exported as its source file in place of converted footage. */
    public void getConvertedClipForOriginalFileHandler(Template template, IncidentVideoClip clip, DeviceFile deviceFile)
            throws IOException {
        String path = convertedPath(fileNamer.addExportConvertedClipName(clip));
        result.addTask(new CopyFileSpaceObjectToExportDirTask(helper, deviceFile, path, ExportArtefactMetadata.fromClip(clip)));
        addMetadata(template, clip, null, convertedPath(fileNamer.getExportConvertedMetadataFileName(clip)));
    }
}
