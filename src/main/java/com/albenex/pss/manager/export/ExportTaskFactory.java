/*
 * Turns one export job into an ordered collection of tasks, choosing a path from the job's state
 * and profile type. createExportTasks dispatches to one create method, each of which appends tasks
 * to the shared result collection, then prepares and returns that collection. Video profiles
 * compute a target format, build title-page, clip and composite segment tasks, concatenate them,
 * and digest and copy the output. Evidence-style profiles go through createEvidenceExportFootage,
 * which walks an incident's clips and passes each converted or original artefact to handler
 * lambdas supplied by the caller. Because result is a single field, calling createExportTasks
 * twice on one instance adds to the same collection and prepares it again.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.AutoFileMetadataFile;
import com.albenex.pss.manager.model.CCVaultUploadRecord;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportTitlePageTemplate;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkContext;
import com.albenex.pss.mediaserver.watermark.WatermarkProviderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilder;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilderFactory;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.StringUtil;

import freemarker.cache.FileTemplateLoader;
import freemarker.template.Template;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

/** Creates and initialises Tasks to perform an ExportJob. */
public class ExportTaskFactory
{
    /**
     * Written into the folder of the export metadata file, holding COMMIT_FILE_CONTENT as UTF-8,
     * when the profile asks for a commit file; only for the top-level incident.
     */
    private static final String COMMIT_FILE_NAME = "Commit.txt";
    private static final String COMMIT_FILE_CONTENT = "commit";
    /**
     * Written beside the export metadata file when the profile awaits confirmation; its bytes come
     * from helper.createMetadataContentForTask. Only the top-level incident gets one.
     */
    private static final String EXPORT_CONFIRMATION_FILE_NAME = "export-metadata.exportconfirmation";

    /**
     * Source of the job, incident, settings, templates and database context, and passed into every
     * task this factory creates.
     */
    private final ExportTaskHelper helper;
    private final ExportJob job;
    /**
     * Every create method appends to this collection; createExportTasks prepares it and returns it
     * to the caller.
     */
    private final ExportTaskCollection result = new ExportTaskCollection();

    /**
     * The four callback interfaces let createEvidenceExportFootage walk clips the same way for
     * each export kind while the caller decides which tasks to add per artefact; passing null for
     * any of them skips that stage.
     */
    private interface ConvertedClipFileEvidenceTaskFactory
    {
        /**
         * Called once for each transcoded segment of a media clip, with the source video of that
         * segment.
         */
        void createTasksForConvertedClip(IncidentVideoClip incidentClip, VideoFile video, ExportTempFile segment)
                throws IOException;
    }

    /**
     * Called once for each media clip that produced at least one segment, with the concatenation
     * of all of that clip's segments.
     */
    private interface ConvertedClipEvidenceTaskFactory
    {
        void createTasksForConvertedClip(IncidentVideoClip incidentClip, ExportTempFile concat) throws IOException;
    }

    /**
     * Called once for each distinct single-file video when original footage is included;
     * fileToUpload is the OriginalFile when one exists, otherwise the VideoFile itself.
     */
    private interface OriginalFileEvidenceTaskFactory
    {
        void createTasksForExportOriginalFile(VideoFile videoFile, OriginalFile originalFile,
                                              DeviceFile fileToUpload, IncidentVideoClip clip) throws IOException;
    }

    /**
     * Called for video files of non-media clips, once for each distinct file, only when converted
     * footage is included and original footage is not.
     */
    private interface ConvertedClipforOriginalFileEvidenceTaskFactory
    {
        void createTasksForExportClipOrOriginalFile(IncidentVideoClip clip, VideoFile videoFile,
                                                    OriginalFile originalFile, DeviceFile deviceFile)
                throws IOException;
    }

    /**
     * The job is read from the helper once here and used by most methods; several methods still
     * read helper.getJob() directly.
     */
    public ExportTaskFactory(final ExportTaskHelper helper)
    {
        this.helper = helper;
        job = helper.getJob();
    }

    /**
     * A job already in the UPLOADING state that still needs an upload skips profile dispatch
     * entirely and only gets an upload task with a null artefact list.
     */
    public ExportTaskCollection createExportTasks() throws Exception
    {
        if (job.getState() == ExportJob.ExportJobState.UPLOADING && job.getRequiresUpload())
        {
            createUploadFilesTasks(null);
        }
        else
        {
            switch (job.getProfileType())
            {
                case VIDEO_DVD:
                    createDvdExportTasks();
                    break;
                case VIDEO_MP4:
                    createMp4ExportTasks();
                    break;
                case EVIDENCE_EXPORT:
                    createEvidenceExportTasks();
                    break;
                case XMP:
                    createXmpExportTasks();
                    break;
                case GENETEC_CLEARANCE:
                    createGenetecClearanceExportTasks();
                    break;
                case FILE:
                    createFileExportTasks();
                    break;
                case CLEARANCE_FILE:
                    createGenetecClearanceFileTasks();
                    break;
                case META_DATA_UPLOAD:
                    createMetadataUploadExportTasks();
                    break;
                case FOOTAGE_UPLOAD:
                    createFootageUploadExportTasks();
                    break;
                case CC_VAULT_FILE:
                case CC_EVIDENCE_FILE:
                    createCCVaultAutoFileTasks();
                    break;
                case CC_VAULT_INCIDENT:
                    createCCVaultIncidentExportTasks();
                    break;
                case CC_EVIDENCE_EVENT:
                    createCCEvidenceEventExportTasks();
                    break;
                case CC_EVIDENCE_METADATA_UPDATE:
                    createCCEvidenceMetadataUpdateExportTasks();
                    break;
                case CC_EVIDENCE_ANNOTATIONS_UPDATE:
                    createCCEvidenceAnnotationsUpdateExportTasks();
                    break;
                case REDACTION_COMPOSITION:
                    createRedactionCompositionExportTasks();
                    break;
                case TRANSCRIPTION_COMPOSITION:
                    createTranscriptionCompositionExportTasks();
                    break;
                default:
                    // Unknown profile types raise Error, which is not caught by handlers that
                    // catch only Exception.
                    throw new Error("Unsupported ExportProfileType " + job.getProfileType());
            }
        }

        // prepare runs once, after every task for the chosen path has been added.
        result.prepare();

        return result;
    }

    /**
     * Returns every segment task for the incident and its child incidents in the DVD or MP4 target
     * format, including title pages only when the job asks for them; any other profile type raises
     * Error.
     */
    public List<VideoSegmentProducerTask> getClipTitlePages() throws IOException
    {
        TargetVideoFormat format;
        switch (job.getProfileType())
        {
            case VIDEO_DVD:
                format = computeDvdTargetVideoFormat();
                break;
            case VIDEO_MP4:
                format = computeMp4TargetVideoFormat();
                break;
            default:
                throw new Error("Unsupported ExportProfileType for Title Pages "
                        + job.getProfileType());
        }

        // The target resolution is recorded before any segment task is built from this format.
        helper.recordTargetResolution(format.getResolution());

        return createIncidentVideoSegmentTasks(format);
    }

    /**
     * DVD path: segments become a DVD file structure, optionally extended with original footage,
     * then packed into an ISO image that is digested and copied under the job's output file name.
     */
    private void createDvdExportTasks() throws IOException
    {
        List<VideoSegmentProducerTask> segments = getClipTitlePages();

        ExportTempFile dvdStructure = new CreateDvdFileStructureTask(helper, segments).getFileStructure();

        if (helper.getJob().getIncludeOriginalFootage())
        {
            // Reassigned so the ISO is built from the structure that includes the original
            // footage.
            dvdStructure = new AddOriginalFootageToDvdStructureTask(helper, dvdStructure).getFileStructure();
        }

        ExportTempFile isoFile = new CreateIsoFileSystemTask(helper, dvdStructure).getOutput();

        digestAndCopyToOutput(isoFile, job.getOutputFilename());
    }

    /**
     * Snaps each media video's aspect ratio to the nearest supported ratio and picks one common
     * ratio for the whole disc; non-media files are ignored. The TV norm comes from the job.
     */
    private TargetVideoFormat computeDvdTargetVideoFormat()
    {
        TvNorm norm = job.getTvNorm();

        List<AspectRatio> aspectRatios = new ArrayList<>();
        for (VideoFile video : helper.getIncident().getAllVideoFiles(true))
        {
            if (video.getFileType().isMedia())
            {
                aspectRatios.add(AspectRatio.getNearest(video));
            }
        }

        AspectRatio displayAspectRatio = AspectRatio.getCommon(aspectRatios);

        return TargetVideoFormat.forDvd(norm, displayAspectRatio);
    }

    /**
     * The format computed here is used only for concatenation; getClipTitlePages evaluates its own
     * format for the segments and records that resolution.
     */
    private void createMp4ExportTasks() throws IOException
    {
        TargetVideoFormat format = computeMp4TargetVideoFormat();

        List<VideoSegmentProducerTask> segments = getClipTitlePages();

        digestAndCopyToOutput(createConcatTask(segments, format), job.getOutputFilename());
    }

    /**
     * A single segment is returned as is, so no concatenation task is added; two or more go
     * through ConcatenateVideosTask in the given format.
     */
    private ExportTempFile createConcatTask(List<VideoSegmentProducerTask> segments,
                                            TargetVideoFormat format)
    {
        if (segments.size() == 1)
        {
            return segments.get(0).getOutput();
        }
        return new ConcatenateVideosTask(helper, segments, format).getOutput();
    }

    /**
     * The evaluator is told whether the composite clip is exported, so the format can depend on
     * that choice.
     */
    private TargetVideoFormat computeMp4TargetVideoFormat()
    {
        Mp4TargetVideoFormatEvaluator formatEvaluator =
                new Mp4TargetVideoFormatEvaluator(helper, new ExportVideoFileAccessorProvider(helper),
                        job.shouldExportCompositeClip());
        return formatEvaluator.get();
    }

    /**
     * The templated namer is built for the top-level incident; child incidents later receive their
     * own namers from its namerMap.
     */
    private void createEvidenceExportTasks() throws IOException
    {
        EvidenceExportFileNamer fileNamer = new EvidenceExportTemplatedFileNamer(helper, helper.getIncident());

        createJsonEvidenceExportTasks(helper.getIncident(), fileNamer);
    }

    /**
     * Prefixes the name with "content template - " for the compiled template; any failure,
     * including Errors, is logged through the helper and rethrown as a RuntimeException, which
     * aborts task creation.
     */
    private Template createMetadataTemplate(String name, String template)
    {
        try
        {
            String templateName = "content template - " + name;

            return TemplateUtil.createMetadataTemplate(templateName, template);
        }
        catch (Throwable e)
        {
            helper.logTemplateError(e.getMessage());

            throw new RuntimeException(e);
        }
    }

    /**
     * Recursive over child incidents, all adding to the same result. The order of steps is
     * footage, NMEA files, children, metadata file, zip, confirmation file, then commit file.
     */
    private void createJsonEvidenceExportTasks(Incident incident, EvidenceExportFileNamer fileNamer) throws IOException
    {
        ExportProfile profile = helper.getJob().getProfile();

        // Footage templates are fetched as required, so an enabled template with empty content is
        // still compiled; the export metadata template is not required, so empty content yields
        // null and the built-in JSON metadata is used instead.
        Template originalFootageMetadataTemplate =
                getTemplateFromProfile("original footage", profile.getOriginalFootageTemplate(), true);
        Template convertedFootageMetadataTemplate =
                getTemplateFromProfile("converted footage", profile.getConvertedFootageTemplate(), true);
        Template exportMetadataTemplate =
                getTemplateFromProfile("export metadata", profile.getExportMetadataTemplate(), false);

        ExportTaskFactoryHandlerHelper exportTaskFactoryHandlerHelper =
                new ExportTaskFactoryHandlerHelper(this, helper, result, incident, fileNamer, profile);

        // With multi-clip-to-zip on, a composite configuration and the job exporting the composite
        // clip, a single composite.mp4 replaces per-clip footage and none of the footage handlers
        // run.
        if (profile.isMultiClipToZip() &&
                incident.hasCompositeVideoConfig() &&
                helper.getJob().shouldExportCompositeClip())
        {
            createCompositeFootage(fileNamer, profile, "composite.mp4");
        }
        else
        {
            // Each lambda forwards one artefact kind to the handler helper; the converted footage
            // template is shared by three of them and the original footage template by one.
            createEvidenceExportFootage(incident, fileNamer,
                    (clip, video, segment) -> exportTaskFactoryHandlerHelper
                            .getConvertedVideoHandler(convertedFootageMetadataTemplate, clip, video, segment),
                    (clip, segment) -> exportTaskFactoryHandlerHelper
                            .getConvertedClipHandler(convertedFootageMetadataTemplate, clip, segment),
                    (videoFile, originalFile, deviceFile, clip) -> exportTaskFactoryHandlerHelper
                            .getOriginalVideoFileHandler(originalFootageMetadataTemplate, videoFile, originalFile, clip),
                    (clip, videoFile, originalFile, deviceFile) -> exportTaskFactoryHandlerHelper
                            .getConvertedClipForOriginalFileHandler(convertedFootageMetadataTemplate, clip, deviceFile)
            );
        }

        // NMEA sidecar files are left out for the EVIDENCE_COM and AUROR offsite service types.
        if (profile.getOffsiteServiceType() != OffsiteServiceType.EVIDENCE_COM
                && profile.getOffsiteServiceType() != OffsiteServiceType.AUROR)
        {
            createNmeaFileTasks(incident, fileNamer);
        }

        // Each child incident is processed with the namer that the parent namer holds for it.
        for (Incident child : incident.getChildIncidents())
        {
            createJsonEvidenceExportTasks(child, fileNamer.namerMap.get(child));
        }

        // The metadata file is written when the template enables it, the metadata level is valid
        // for this incident's child status, and either no zip applies or the profile includes
        // metadata in the zip. Passing true ignores whether this incident is a child.
        if(profile.getExportMetadataTemplate().addMetadataFile && profile.getMetadataLevel().isValidFor(incident.isChildIncident()) &&
                (!shouldCreateMultiClipToZip(incident, profile, true) || (shouldCreateMultiClipToZip(incident, profile, true) && profile.isIncludeMetadataInMultiClipToZip())))
        {
            // A null template means the enabled metadata had empty content, so the built-in JSON
            // metadata task is used; otherwise the custom template renders the file under the same
            // name.
            if (exportMetadataTemplate == null)
            {
                ExportTempFile metadataFile =
                        new CreateJsonMetadataTask(helper, incident, fileNamer).getOutput();

                result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile,
                        fileNamer.getExportMetadataFilename(), ExportFileType.TEXT));
            }
            else
            {
                String filename = fileNamer.getExportMetadataFilename();
                ExportTempFile metadataFile =
                        new CreateCustomMetadataTask(helper, incident, null, null,
                                exportMetadataTemplate, fileNamer, filename).getOutput();
                result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile,
                        filename, ExportFileType.TEXT));
            }
        }

        // Passing false here means only the top-level incident gets the zip task.
        if (shouldCreateMultiClipToZip(incident, profile, false))
        {
            addMultiClipToZipTask(incident, fileNamer, profile);
        }

        // Both files go into the directory of the export metadata file via pathFor.
        if (profile.getAwaitConfirmation() && !incident.isChildIncident())
        {
            String exportMetadataFilePath = pathFor(EXPORT_CONFIRMATION_FILE_NAME, fileNamer);
            result.addTask(new CopyBytesToExportDirTask(helper, exportMetadataFilePath,
                    helper.createMetadataContentForTask(incident)));
        }
        if (profile.isIncludeCommitFile() && !incident.isChildIncident())
        {
            String commitFilePath = pathFor(COMMIT_FILE_NAME, fileNamer);
            result.addTask(new CopyBytesToExportDirTask(helper, commitFilePath,
                    COMMIT_FILE_CONTENT.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Requires the zip flag, a non-empty output directory and more than one exported clip. For
     * example, three selected clip ids give a count of 3 and true, while a rendered composite
     * gives 1 and false. The count is taken from the job's incident, so a child incident gets the
     * same count as its parent.
     */
    private boolean shouldCreateMultiClipToZip(Incident incident, ExportProfile profile,
                                               boolean includeChildIncident)
    {
        return profile.isMultiClipToZip() &&
                (includeChildIncident || !incident.isChildIncident()) &&
                StringUtil.isNotEmpty(profile.getOutputDirectory()) &&
                getExportedClipCount() > 1;
    }

    /**
     * Builds segments for the job's whole incident tree rather than only the namer's incident,
     * concatenates them, and copies the result as media.
     */
    private void createCompositeFootage(EvidenceExportFileNamer fileNamer
            , ExportProfile profile
            , String filename
    ) throws IOException
    {
        TargetVideoFormat format = computeMp4TargetVideoFormat();
        List<VideoSegmentProducerTask> segments = createIncidentVideoSegmentTasks(format);
        ExportTempFile artefact = createConcatTask(segments, format);

        String compositeFilename;

        // Without the incident folder prefix when the footage template names files and no export
        // metadata file is added; otherwise the file lands inside the incident folder.
        if (shouldUseNonRelativePath(profile.getConvertedFootageTemplate()))
        {
            compositeFilename = filename;
        }
        else
        {
            compositeFilename = fileNamer.getIncidentFolderName() + filename;
        }

        result.addTask(new CopyArtefactToExportDirTask(helper, artefact, compositeFilename, ExportFileType.MEDIA));
    }

    /**
     * Adds the zip task for the output directory, then a metadata file rendered from the profile's
     * zip template under the export metadata file name.
     */
    void addMultiClipToZipTask(Incident incident, EvidenceExportFileNamer fileNamer
            , ExportProfile profile
    ) throws IOException
    {
        // Default zip name uses the job signature; it is replaced when the metadata file has a
        // parent directory.
        String zipFilePath = String.format("export-%s.zip", job.getSignature());
        Path dir = Paths.get(fileNamer.getExportMetadataFilename()).getParent();
        if (dir != null)
        {
            // The zip is named after that directory and placed inside it; for example a metadata
            // name of "INC1/meta.json" gives "INC1/INC1.zip".
            zipFilePath = Paths.get(dir.toString(), dir.getFileName().toString() + ".zip").toString();
        }

        result.addTask(new CreateZipExportDirTask(helper,
                Paths.get(profile.getOutputDirectory()),
                Paths.get(profile.getOutputDirectory(), zipFilePath)));

        // A template object is built with addMetadataFile forced on, so the zip content template
        // is compiled whenever it has content, regardless of the export metadata setting; the
        // filename template is copied from the export metadata template.
        ExportProfileTemplate template = new ExportProfileTemplate();
        template.addMetadataFile = true;
        template.metadataFilenameTemplate = profile.getExportMetadataTemplate().metadataFilenameTemplate;
        template.metadataContentTemplate = profile.getMultiClipToZipTemplate();
        Template metadataTemplate = getTemplateFromProfile("zip metadata", template, false);

        String filename = fileNamer.getExportMetadataFilename();
        ExportTempFile metadataFile = new CreateCustomMetadataTask(helper, incident, null, null,
                metadataTemplate, fileNamer, filename).getOutput();

        result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile, filename, ExportFileType.TEXT));
    }

    /**
     * Places the file beside the export metadata file; for example "INC1/meta.json" and Commit.txt
     * give "INC1/Commit.txt", and a name with no parent gives the bare file name.
     */
    private static String pathFor(String filename, EvidenceExportFileNamer namer) throws IOException
    {
        Path dir = Paths.get(namer.getExportMetadataFilename()).getParent();
        return Objects.isNull(dir) ? filename : Paths.get(dir.toString(), filename).toString();
    }

    /**
     * True only when the converted footage template names the files and the profile adds no export
     * metadata file; callers then drop the incident folder prefix.
     */
    boolean shouldUseNonRelativePath(ExportProfileTemplate convertedFootageTemplate)
    {
        return convertedFootageTemplate.useTemplateForFilename &&
                !helper.getJob().getProfile().getExportMetadataTemplate().addMetadataFile;
    }

    /**
     * Returns null when the template is disabled. When it is enabled, it returns null only for a
     * non-required template with empty content; a required template is compiled even when empty.
     */
    private Template getTemplateFromProfile(String templateName, ExportProfileTemplate exportProfileTemplate, boolean required)
    {
        if (exportProfileTemplate.addMetadataFile)
        {
            return !required && StringUtil.isEmpty(exportProfileTemplate.metadataContentTemplate) ? null : createMetadataTemplate(templateName, exportProfileTemplate.metadataContentTemplate);
        }
        return null;
    }

    /**
     * A missing template or empty content returns null, and the title page tasks receive that
     * null.
     */
    private Template getTitlePageTemplateFromProfile(ExportTitlePageTemplate exportTitlePageTemplate)
    {
        if (exportTitlePageTemplate != null && !StringUtil.isEmpty(exportTitlePageTemplate.titlePageTemplate))
        {
            return createMetadataTemplate("title page", exportTitlePageTemplate.titlePageTemplate);
        }
        return null;
    }

    /**
     * XMP path: converted clips are copied as media with an .xmp sidecar rendered from a file
     * template in the export template directory, and originals are copied unchanged; neither
     * per-segment nor converted-for-original handlers are used.
     */
    private void createXmpExportTasks() throws IOException
    {
        XmpExportFileNamer fileNamer = new XmpExportFileNamer(helper);

        Template template = TemplateUtil.createTemplate(
                new FileTemplateLoader(new File(helper.getInitSettings().getExportTemplateDirectory())),
                helper.getInitSettings().getXmpExportClipMetadataTemplateFileName());

        createEvidenceExportFootage(helper.getIncident(), fileNamer, null,
                (clip, segments) ->
                {
                    String videoFileName = fileNamer.getExportConvertedClipName(clip);
                    result.addTask(new CopyArtefactToExportDirTask(helper, segments, videoFileName, ExportFileType.MEDIA,
                            ExportArtefactMetadata.fromClip(clip)));
                    // The sidecar name replaces the text after the last dot; for example
                    // "clip01.mp4" becomes "clip01.xmp".
                    String xmpFileName = videoFileName.substring(0, videoFileName.lastIndexOf('.')) + ".xmp";
                    ExportTempFile xmpFile = new CreateXmpMetadataTask(helper, clip, template).getOutput();
                    result.addTask(new CopyArtefactToExportDirTask(helper, xmpFile, xmpFileName, ExportFileType.TEXT));
                },
                (videoFile, originalFile, fileToUpload, clip) ->
                        result.addTask(new CopyFileSpaceObjectToExportDirTask(helper, fileToUpload,
                                fileNamer.addExportOriginalFileName(videoFile, originalFile, clip),
                                ExportArtefactMetadata.fromVideo(videoFile, originalFile))),
                null);
    }

    /**
     * Requires the clearance feature. Builds a map from device to target name to upload entry for
     * converted clips and original files, then adds one upload task for the whole map.
     */
    private void createGenetecClearanceExportTasks() throws IOException
    {
        if (!PssOptionalFeature.hasClearance())
        {
            throw new Error("Unlicensed ExportProfile " + job.getProfile());
        }

        EvidenceExportFileNamer fileNamer = new EvidenceExportFileNamer(helper.getIncident());
        final Map<Device, Map<String, GenetecClearanceUploadTask.ExportFile>> deviceVideos = new HashMap<>();

        createEvidenceExportFootage(helper.getIncident(), fileNamer, null,
                (clip, segments) ->
                {
                    String targetName = fileNamer.getExportConvertedClipName(clip);

                    Map<String, GenetecClearanceUploadTask.ExportFile> videos =
                            deviceVideos.computeIfAbsent(clip.getDevice(), m -> new HashMap<>());
                    // Converted entries carry the concatenated artefact and no VideoFile, plus a
                    // location file for the clip's time range; Map.put replaces an earlier entry
                    // with the same target name for the same device.
                    videos.put(targetName,
                            new GenetecClearanceUploadTask.ExportFile(null, segments, targetName, clip.getStartTimeStamp(), clip.getEndTimeStamp(),
                                    new CreateClipClearanceLocationFileTask(helper, clip.getStartTimeStamp(), clip).getOutput())
                    );
                },
                (videoFile, originalFile, fileToUpload, clip) ->
                {
                    // The original file name is derived with a null second argument, unlike the
                    // XMP and CC vault paths, which pass the OriginalFile.
                    String targetFileName = fileNamer.getExportOriginalFileName(videoFile, null);

                    Map<String, GenetecClearanceUploadTask.ExportFile> videos =
                            deviceVideos.computeIfAbsent(videoFile.getDevice(), m -> new HashMap<>());
                    // Original entries carry the VideoFile and no artefact, with the video's own
                    // time range and location file.
                    videos.put(targetFileName,
                            new GenetecClearanceUploadTask.ExportFile(videoFile, null, targetFileName, videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(),
                                    new CreateVideoClearanceLocationFileTask(helper, videoFile.getStartTimeStamp(), videoFile).getOutput())
                    );
                },
                null);

        result.addTask(new GenetecClearanceUploadTask(helper, deviceVideos));
    }

    /**
     * With no video on the helper nothing is added, and the returned collection is empty.
     */
    private void createFileExportTasks() throws Exception
    {
        if (helper.getVideo() != null)
        {
            addAutoExportFileTasks(helper.getVideo());
        }
    }

    /**
     * Either the clearance or the streaming feature is enough to proceed.
     */
    private void createGenetecClearanceFileTasks()
    {
        if (!PssOptionalFeature.hasClearance() && !PssOptionalFeature.hasStreaming())
        {
            throw new Error("Unlicensed ExportProfile " + job.getProfile());
        }

        boolean requiresAudioTranscode = false;
        boolean requiresVideoTranscode = false;

        VideoFile videoFile = helper.getVideo();

        // Transcode unless the audio codec is 1 and the video codec is one of 2, 11 or 19.
        if (videoFile.getAudioCodec() != 1)
            requiresAudioTranscode = true;

        // Because && binds tighter than ||, this reads as codec 0, or a codec other than 2, 11 and
        // 19.
        if (videoFile.getVideoCodec() == 0
                || videoFile.getVideoCodec() != 2
                && videoFile.getVideoCodec() != 11
                && videoFile.getVideoCodec() != 19)
            requiresVideoTranscode = true;

        ExportTempFile exportArtefact = null;
        VideoFile exportVideoFile = null;

        // The video is also re-containered when its name does not give an MP4 file type, even if
        // both codecs already match; the output is named "new.mp4". Exactly one of exportVideoFile
        // and exportArtefact ends up non-null.
        if (requiresAudioTranscode || requiresVideoTranscode
                || PssFileType.fromFileName(videoFile.getName()) != PssFileType.MP4) {
            RecontainVideoTask rvt = new RecontainVideoTask(helper, videoFile, "new.mp4", requiresAudioTranscode, requiresVideoTranscode);
            exportArtefact = rvt.getOutput();
        }
        else {
            exportVideoFile = videoFile;
        }

        // The upload keeps the source video's name and time range whether the file was
        // re-containered or not, with no location file.
        final GenetecClearanceUploadTask.ExportFile exportFile = new GenetecClearanceUploadTask.ExportFile(
                exportVideoFile
                , exportArtefact
                , videoFile.getName()
                , videoFile.getStartTimeStamp()
                , videoFile.getEndTimeStamp()
                , null
        );

        result.addTask(new GenetecClearanceUploadTask(helper, videoFile.getDevice(), videoFile.getUrn(), exportFile));
    }

    /**
     * Uploads a single artefact: the incremental replication metadata.
     */
    private void createMetadataUploadExportTasks()
    {
        CreateIncrementalReplicationMetadataTask t = new CreateIncrementalReplicationMetadataTask(helper);
        createUploadFilesTasks(CollectionUtil.list(t.getOutput()));
    }

    /**
     * Copies the video, and its original file when one exists, into a temp folder, adds
     * replication metadata that refers to both, and uploads all files together.
     */
    private void createFootageUploadExportTasks()
    {
        CopyVideoToTempFolderTask copyVideo = new CopyVideoToTempFolderTask(helper, helper.getVideo());
        // makeOutput runs before getOutputFiles and getSingleFile are read; the same order is kept
        // for the original-file copy.
        copyVideo.makeOutput();
        ArrayList<ExportTempFile> exportFiles = new ArrayList<>(copyVideo.getOutputFiles());

        CopyDeviceFileToTempFolderTask copyOriginal = null;
        OriginalFile originalFile = helper.getOriginalFile(helper.getVideo());
        if (originalFile != null)
        {
            copyOriginal =
                    new CopyDeviceFileToTempFolderTask(helper, originalFile);
            copyOriginal.makeOutput();
            exportFiles.addAll(copyOriginal.getOutputFiles());
        }

        // The metadata task receives the video's single copied file and asset-to-temp-file map,
        // and null for the original when none exists.
        CreateVideoFileReplicationMetadataTask t =
                new CreateVideoFileReplicationMetadataTask(helper, copyVideo.getSingleFile(),
                        copyVideo.getAssetFileToTmpFileMap(),
                        helper.getVideo(), copyOriginal == null ? null : copyOriginal.getSingleFile(),
                        originalFile);
        exportFiles.add(t.getOutput());

        createUploadFilesTasks(exportFiles);
    }

    /**
     * One upload task for all artefacts; the resumed-upload branch of createExportTasks passes
     * null here.
     */
    private void createUploadFilesTasks(ArrayList<ExportTempFile> uploadArtefacts)
    {
        result.addTask(new VdsUploadArtefactsTask(helper, uploadArtefacts));
    }

    /**
     * Three phases, each gated by job flags and by a non-null handler: converted segments for
     * media clips, originals for every distinct single-file video, then converted-for-original
     * files for non-media clips when originals are excluded.
     */
    private void createEvidenceExportFootage(Incident incident, EvidenceExportFileNamer fileNamer,
                                             ConvertedClipFileEvidenceTaskFactory convertedVideoHandler,
                                             ConvertedClipEvidenceTaskFactory convertedClipHandler,
                                             OriginalFileEvidenceTaskFactory originalVideoFileHandler,
                                             ConvertedClipforOriginalFileEvidenceTaskFactory convertedClipForOriginalFileHandler
    ) throws IOException
    {
        // Phase one uses filterOutClipsThatHaveRedactions, while phases two and three use
        // filterOutRenderedRedactions on the incident's clips, so the phases can see different
        // clip sets.
        List<IncidentVideoClip> clipsWithRedactedOriginalsRemoved =
                helper.filterOutClipsThatHaveRedactions(incident);

        for (IncidentVideoClip incidentClip : clipsWithRedactedOriginalsRemoved)
        {
            if (helper.getJob().getIncludeConvertedFootage())
            {
                switch (incidentClip.getCategory())
                {
                    case AV_STREAM:
                    case STILL_IMAGE:
                    {
                        VideoFileClipBuffer clip = new VideoFileClipBuffer(incidentClip);
                        List<VideoSegmentProducerTask> clipSegments = new ArrayList<>();
                        TargetVideoFormat format = null;

                        for (VideoFileClipBuffer.ClipBufferFile file : clip.getClipFiles())
                        {
                            VideoFile video = file.getVideoFile();

                            // Non-still files shorter than 0.1 s are skipped; for example a 0.05 s
                            // tail file of a clip produces no segment. The format is evaluated per
                            // file, so the last evaluated file sets the clip's extension.
                            if (video.isStill() || file.getDuration() >= 0.1)
                            {
                                EvidenceExportConvertedTargetVideoFormatEvaluator targetFormatEvaluator =
                                        new EvidenceExportConvertedTargetVideoFormatEvaluator(helper, new ExportVideoFileAccessorProvider(helper),
                                                incidentClip, video);

                                format = targetFormatEvaluator.get();
                                helper.recordTargetResolution(format.getResolution());
                                fileNamer.setIncidentClipExtension(incidentClip, format.getFileExtension());

                                // forceEmit is true, so any positive export duration still
                                // produces a segment here.
                                VideoSegmentProducerTask segment = transcodeVideoSegment(format, clip, file, true);
                                if (segment != null)
                                {
                                    if (convertedVideoHandler != null)
                                    {
                                        convertedVideoHandler.createTasksForConvertedClip(incidentClip, video,
                                                segment.getOutput());
                                    }
                                    clipSegments.add(segment);
                                }
                            }
                        }
                        // Concatenation uses the format of the last evaluated file and is skipped
                        // when no segment was produced.
                        if (convertedClipHandler != null && !clipSegments.isEmpty() && format != null)
                        {
                            ExportTempFile concat = createConcatTask(clipSegments, format);
                            convertedClipHandler.createTasksForConvertedClip(incidentClip, concat);
                        }

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }

        if (originalVideoFileHandler != null && helper.getJob().getIncludeOriginalFootage())
        {
            // The set ensures a VideoFile shared by several clips is handled once, with the first
            // clip it appears in; multi-file videos are left out of this phase.
            HashSet<VideoFile> vfs = new HashSet<>();
            List<IncidentVideoClip> clipsWithoutRenderedRedactions =
                    helper.filterOutRenderedRedactions(incident.getId(), incident.getClips());

            for (IncidentVideoClip incidentClip : clipsWithoutRenderedRedactions)
            {
                for (VideoFile vf : incidentClip.getVideoFiles())
                {
                    if (!vf.isMultiFile())
                    {
                        OriginalFile originalFile = helper.getOriginalFile(vf);

                        if (vfs.add(vf))
                        {
                            originalVideoFileHandler.createTasksForExportOriginalFile(vf, originalFile, originalFile == null ? vf : originalFile, incidentClip);
                        }
                    }
                }
            }
        }

        // Runs only when converted footage is included and original footage is not, so the two
        // original-file phases never both run.
        if (convertedClipForOriginalFileHandler != null
                && !helper.getJob().getIncludeOriginalFootage()
                && helper.getJob().getIncludeConvertedFootage())
        {
            HashSet<VideoFile> vfs = new HashSet<>();
            List<IncidentVideoClip> clipsWithoutRenderedRedactions =
                    helper.filterOutRenderedRedactions(incident.getId(), incident.getClips());

            for (IncidentVideoClip incidentClip : clipsWithoutRenderedRedactions)
            {
                if (!incidentClip.getCategory().isMedia())
                {
                    for (VideoFile vf : incidentClip.getVideoFiles())
                    {
                        // The clip's extension is taken from the original file name's suffix, and
                        // it is set for every file, including duplicates already handled.
                        fileNamer.setIncidentClipExtension(incidentClip, "." +
                                FileUtil.getSuffix(vf.getOriginalName(), '.'));

                        OriginalFile originalFile = helper.getOriginalFile(vf);

                        if (vfs.add(vf))
                        {
                            convertedClipForOriginalFileHandler.createTasksForExportClipOrOriginalFile
                                    (incidentClip, vf, originalFile, originalFile == null ? vf : originalFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers segments for the incident and each child; if none result, one placeholder title page
     * with the "contains no footage" text and no clip is added, so callers always get at least one
     * segment.
     */
    private List<VideoSegmentProducerTask> createIncidentVideoSegmentTasks(TargetVideoFormat format)
    {
        List<VideoSegmentProducerTask> segments =
                new ArrayList<>(createIncidentVideoSegmentTasks(format, helper.getIncident()));
        for (Incident child : helper.getIncident().getChildIncidents())
        {
            segments.addAll(createIncidentVideoSegmentTasks(format, child));
        }

        if (segments.isEmpty())
        {
            segments.add(new CreateExportClipTitlePageTask(helper, null, job.getCreatedBy(),
                    job.getJobCreationTimeStamp(), helper.getUiBundle().getString(UiBundle.Key.ExportContainsNoFootage),
                    null, format, false, getTitlePageTemplateFromProfile(helper.getJob().getProfile().getExportTitlePageTemplate())));
        }

        return segments;
    }

    /**
     * Regular clip segments are built unless the incident has a composite configuration and the
     * job excludes non-composite clips; composite segments follow when configured and requested,
     * so both kinds can appear together.
     */
    private List<VideoSegmentProducerTask> createIncidentVideoSegmentTasks(TargetVideoFormat format, Incident incident)
    {
        List<VideoSegmentProducerTask> segments = new ArrayList<>();

        if (!incident.hasCompositeVideoConfig() || job.shouldExportNonCompositeClipsIfCompositePresent())
        {
            List<IncidentVideoClip> clips =
                    helper.filterOutClipsThatHaveRedactions(incident);

            for (IncidentVideoClip incidentClip : clips)
            {
                // Only media clips contribute, each preceded by its title page when the job
                // includes title pages.
                if (incidentClip.getCategory().isMedia())
                {
                    if (job.includeTitlePages())
                    {
                        segments.add(createTitlePage(incidentClip, format));
                    }
                    segments.addAll(createClipVideoSegments(incidentClip, format));
                }
            }
        }

        if (incident.hasCompositeVideoConfig() && job.shouldExportCompositeClip())
        {
            // The layout receives the redaction filter and the device lookup as method references;
            // it is split into smaller pieces, each becoming one composite segment task that
            // shares a single watermark list and redaction builder.
            NupLayoutInfo nupLayout = new NupLayoutInfo(incident, format, helper.getInitSettings(),
                    helper::filterOutClipsThatHaveRedactions, helper::getSourceDeviceForClip);

            List<Watermark> watermarks = getWatermarksForExport();
            WatermarkRedactionBuilder redactionBuilder = getWatermarkRedactionBuilder();

            for (NupLayoutInfo nupBit : nupLayout.splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg(format))
            {
                segments.add(new CreateCompositeVideoSegmentTask(helper, nupBit, format, new ExportWatermarkSpec(watermarks, redactionBuilder)));
            }
        }

        return segments;
    }

    /**
     * The digest task is added before the copy task, both for the same artefact and file name.
     */
    private void digestAndCopyToOutput(ExportTempFile artefact, String fileName)
    {
        result.addTask(new DigestArtefactTask(helper, artefact, fileName));
        result.addTask(new CopyArtefactToExportDirTask(helper, artefact, fileName, ExportFileType.MEDIA));
    }

    /**
     * forceEmit is true only for single-file clips, so multi-file clips drop files with an export
     * duration of 0.1 s or less. The local list shadows the result field.
     */
    private List<VideoSegmentProducerTask> createClipVideoSegments(
            IncidentVideoClip incidentClip, TargetVideoFormat format)
    {
        List<VideoSegmentProducerTask> result = new ArrayList<>();

        VideoFileClipBuffer clip = new VideoFileClipBuffer(incidentClip);

        List<VideoFileClipBuffer.ClipBufferFile> clipFiles = clip.getClipFiles();
        for (VideoFileClipBuffer.ClipBufferFile file : clipFiles)
        {
            VideoSegmentProducerTask segment = transcodeVideoSegment(format, clip, file, clipFiles.size() == 1);
            if (segment != null)
            {
                result.add(segment);
            }
        }

        return result;
    }

    /**
     * A segment is emitted when its duration is over 0.1 s, when it is positive and forced, or
     * when the target is an image. For example 0.05 s gives a segment only when forced, and an
     * image target emits with duration 0.
     */
    private VideoSegmentProducerTask transcodeVideoSegment(TargetVideoFormat format,
                                                           VideoFileClipBuffer clip, VideoFileClipBuffer.ClipBufferFile file, boolean forceEmit)
    {
        VideoFile video = file.getVideoFile();

        double duration = getClipFileExportDuration(file, format);

        if (duration > 0.1 || (duration > 0 && forceEmit) || format.getMediaType() == VideoFileMediaType.IMAGE)
        {
            // A fresh watermark list and redaction builder are made for each segment, so each
            // segment gets its own date and time.
            List<Watermark> watermarks = getWatermarksForExport();
            WatermarkRedactionBuilder redactionBuilder = getWatermarkRedactionBuilder();
            return new TranscodeVideoSegmentTask(helper,
                    new ExportVideoFileSpec(video, helper.getOriginalFile(video),
                            file.getStartOffset(), duration, clip.getAnnotationIterator(file),
                            clip.getVideoStreamIndex(), clip.getAudioStreamIndex()), format,
                            new ExportWatermarkSpec(watermarks, redactionBuilder));
        }

        return null;
    }

    /**
     * Returns an empty list when the job does not use a watermark or the provider yields a null or
     * empty list; the settings are read before the check either way.
     */
    private List<Watermark> getWatermarksForExport(){

        final WatermarkSettings settings = job.getProfile().getWatermarkSettings();
        if(!job.useWatermark()){
            return Collections.emptyList();
        }

        WatermarkProviderFactory factory = new WatermarkProviderFactory();
        List<Watermark> watermarks = factory.create(settings).getWatermarks();

        if(watermarks==null || watermarks.isEmpty()){
            return Collections.emptyList();
        }

        return watermarks;
    }

    /**
     * The redaction context holds the job creator, the current date and time formatted by the
     * server bundle, and the job signature, taken when the builder is created.
     */
    private WatermarkRedactionBuilder getWatermarkRedactionBuilder(){

        final String username = job.getCreatedBy();

        final UiBundle.Accessor uiBundle = helper.getLogic().getServerBundle();
        final LocalDateTime now = LocalDateTime.now();
        final String date = uiBundle.formatDate(now.toLocalDate());
        final String time = uiBundle.formatTime(now.toLocalTime());
        final String signature = job.getSignature();

        final WatermarkContext context = new WatermarkContext(username
                ,date
                ,time
                ,signature
        );

        return new WatermarkRedactionBuilderFactory().create(context);
    }

    /**
     * The header lists the clip's video IDs, and the clip's notes are passed alongside it.
     */
    private VideoSegmentProducerTask createTitlePage(IncidentVideoClip incidentClip,
                                                     TargetVideoFormat format)
    {
        return new CreateExportClipTitlePageTask(helper, incidentClip, job.getCreatedBy(),
                job.getJobCreationTimeStamp(), getTitlePageHeaderForClip(incidentClip),
                incidentClip.getNotes(), format, false, getTitlePageTemplateFromProfile(helper.getJob().getProfile().getExportTitlePageTemplate())
        );
    }

    /**
     * One NMEA file per clip of the incident when converted footage is included, with no category
     * or redaction filtering, and one per video file when originals are included; all are named
     * under the incident folder with a .nmea extension.
     */
    private void createNmeaFileTasks(Incident incident, EvidenceExportFileNamer fileNamer) throws IOException
    {
        if (job.getIncludeConvertedFootage())
        {
            for (IncidentVideoClip clip : incident.getClips())
            {
                result.addTask(new CopyArtefactToExportDirTask(helper,
                        new CreateClipNmeaFileTask(helper, clip).getOutput(),
                        fileNamer.getIncidentFolderName() + fileNamer.getExportConvertedClipName(clip, ".nmea"),
                        true, ExportFileType.MEDIA));
            }
        }

        if (job.getIncludeOriginalFootage())
        {
            for (VideoFile vf : incident.getAllVideoFiles(false))
            {
                result.addTask(new CopyArtefactToExportDirTask(helper,
                        new CreateVideoNmeaFileTask(helper, vf).getOutput(),
                        fileNamer.getIncidentFolderName() + fileNamer.getExportOriginalFileName(vf, null, ".nmea"),
                        true, ExportFileType.MEDIA));
            }
        }
    }

    /**
     * Export duration in seconds: 0 for image targets, the configured still duration for stills
     * (for example 5000 ms gives 5.0), 0 for videos of zero duration, and otherwise the clip
     * file's own duration.
     */
    private double getClipFileExportDuration(VideoFileClipBuffer.ClipBufferFile file,
                                             TargetVideoFormat format)
    {
        if (format.getMediaType() == VideoFileMediaType.IMAGE)
        {
            // all images are zero duration
            return 0;
        }
        else
        {
            VideoFile video = file.getVideoFile();

            if (video.isStill())
            {
                // Stills use the configured export still duration
                return helper.getInitSettings().getExportStillDurationMs() / 1000.0;
            }
            else
            {
                return video.getDuration() == 0 ? 0 : file.getDuration();
            }
        }
    }

    /**
     * Lists the first two video IDs in index order, then the third only when there are exactly
     * three, or "..." when there are four or more; for example five files give two IDs and "...".
     * An empty clip gives an empty header.
     */
    private String getTitlePageHeaderForClip(IncidentVideoClip incidentClip)
    {
        ArrayList<VideoFile> videoFiles = new ArrayList<>(incidentClip.getVideoFiles());
        videoFiles.sort(VideoFile.indexComparator);

        List<String> notes = new ArrayList<>();
        if (videoFiles.size() > 0)
        {
            notes.add("Video ID : " + videoFiles.get(0).getUrn());
        }
        if (videoFiles.size() > 1)
        {
            notes.add("Video ID : " + videoFiles.get(1).getUrn());
        }
        if (videoFiles.size() > 3)
        {
            notes.add("...");
        }
        else if (videoFiles.size() > 2)
        {
            notes.add("Video ID : " + videoFiles.get(2).getUrn());
        }
        return StringUtil.join(notes, "\n");
    }

    /**
     * Rounds up by adding multiple minus one and dropping the remainder; for example 721 and 16
     * give 736, and 720 stays 720. The multiple must be positive.
     */
    static int roundUpToMultiple(int value, int multiple)
    {
        value += (multiple - 1);
        return value - (value % multiple);
    }

    /**
     * Applies the transform to the video's display size to get the output resolution.
     */
    static Dimension getSquarePixelVideoOutputResolution(VideoFile video, SimpleTransformMatrix transform)
    {
        Dimension videoResolution = video.getDisplaySize();

        return transform.apply(videoResolution);
    }

    /**
     * Builds the output path and name from templates and validates them, then copies or
     * re-containers the video, and optionally writes a metadata sidecar beside it.
     */
    private void addAutoExportFileTasks(VideoFile video) throws Exception
    {
        String path =
                ExportTemplateHelper.parseTemplate(helper, video, helper.getAutoExportOutputPathTemplate(), "auto export path");
        String name =
                ExportTemplateHelper.parseTemplate(helper, video, helper.getAutoExportOutputNameTemplate(), "auto export file name");

        // A validation error becomes an Exception with the server bundle message, formatted with
        // its arguments when there are any.
        FileExport.ValidationError error = FileExport.validatePath(path, name);
        if (error != null)
        {
            if (error.arguments != null && error.arguments.length > 0)
            {
                throw new Exception(helper.getLogic().getServerBundle().formatString(error.error, error.arguments));
            }
            else
            {
                throw new Exception(helper.getLogic().getServerBundle().getString(error.error));
            }
        }

        //
        // Work out if / how we need to transform the input video file.
        //

        FileExportType exportType = helper.getInitSettings().getExportOriginalType();

        String fileExtension = getFileExtension(exportType, video);

        // The extension is appended only when the name lacks it, ignoring case; for example "cam1"
        // becomes "cam1.mp4" while "cam1.MP4" is kept.
        if (!StringUtil.areEqualIgnoringCase(FilenameUtils.getExtension(name), fileExtension))
        {
            name += "." + fileExtension;
        }

        File outFile = new File(path, name);

        // Re-containering is needed whenever the source extension differs from the output
        // extension.
        boolean mustRecontain =
                !StringUtil.areEqualIgnoringCase(FilenameUtils.getExtension(video.getName()),
                        FilenameUtils.getExtension(name));

        // Audio is transcoded only for the MP4_AAC export type when the audio codec is not 1;
        // video is never transcoded on this path.
        boolean mustTranscodeAudio =
                exportType == FileExportType.MP4_AAC && video.getAudioCodec() != 1;

        if (!mustRecontain && !mustTranscodeAudio)
        {
            // Handle requested copy of the original video
            result.addTask(new CopyToArbitraryLocationTask(helper, video, outFile));
        }
        else
        {
            // Handle requested output format other than original input
            RecontainVideoTask rvt = new RecontainVideoTask(helper, video, name, mustTranscodeAudio, false);

            // The re-containered output is digested and then copied to the target file.
            result.addTask(new DigestArtefactTask(helper, rvt.getOutput(), name));
            result.addTask(new CopyToArbitraryLocationTask(helper, rvt.getOutput(), outFile));
        }

        AutoFileMetadataFile metadata = helper.getLogic().getSettings().autoFileMetadataFile();

        if (metadata.enableAutoFileMetadataFile)
        {
            // An "mp4" suffix is rejected because, for an .mp4 output, the sidecar name would
            // equal the video's name.
            if (StringUtil.areEqualIgnoringCase(metadata.metadataFileSuffix, "mp4"))
            {
                throw new Exception("Cannot have mp4 as a metadata suffix ");
            }

            String fileName = FilenameUtils.removeExtension(name);
            // A suffix that starts with a dot is appended as is; otherwise a dot is added. For
            // example "cam1.mp4" with "json" gives "cam1.json".
            fileName = StringUtil.startsWithOneOf(metadata.metadataFileSuffix, ".") ?
                    fileName + metadata.metadataFileSuffix :
                    fileName + "." + metadata.metadataFileSuffix;
            File metaOutFile = new File(path, fileName);

            Template autoFileMetadataTemplate =
                    createMetadataTemplate("auto file", metadata.fileMetadataTemplate);
            ExportTempFile exportTempFile =
                    new CreateAutoFileMetadataTask(helper, video, autoFileMetadataTemplate, fileName, path).getOutput();
            result.addTask(new CopyToArbitraryLocationTask(helper, exportTempFile, metaOutFile));
        }
    }

    /**
     * VERBATIM keeps the source file's extension; every other export type gives "mp4".
     */
    @SuppressWarnings("WeakerAccess")
    protected String getFileExtension(FileExportType exportType, VideoFile video)
    {
        switch (exportType)
        {
            case VERBATIM:
            {
                // Keep the original file's extension
                return FilenameUtils.getExtension(video.getName());
            }
        }

        // Default for all other export types
        return "mp4";
    }

    /**
     * Skips the upload when the upload record already marks this file name complete. Multi-file
     * videos use the multi-file upload task; others use a vault upload with the video's device and
     * URN.
     */
    void createCCVaultAutoFileTasks()
    {
        final VideoFile videoFile = helper.getVideo();

        CCVaultUploadRecord incidentUploadRecord = getUploadRecord();
        if (!incidentUploadRecord.isCompleted(videoFile.getName()))
        {
            final CCVaultUploadTask.ExportFile exportFile = new CCVaultUploadTask.ExportFile(
                    videoFile
                    , null
                    , videoFile.getName()
                    , videoFile.getStartTimeStamp()
                    , videoFile.getEndTimeStamp()
                    , null
            );

            if (videoFile.isMultiFile())
            {
                result.addTask(CCEvidenceMultiFileUploadTask.create(helper).initialise(videoFile));
            }
            else
            {
                result.addTask(
                        new CCVaultUploadTask(helper)
                                .initialise(videoFile.getDevice(), videoFile.getUrn(), exportFile, null)
                );
            }
        }
    }

    /**
     * Each child incident is reloaded with joins in a read-only context, closed before its tasks
     * are built, then processed like the parent.
     */
    void createCCVaultIncidentExportTasks() throws IOException
    {
        Incident incident = helper.getIncident();
        createCCVaultExportTasksForIncident(incident);

        for (Incident childIncident : incident.getChildIncidents())
        {
            try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext())
            {
                childIncident = ctxt.db.incidents.getWithJoins(childIncident.getId());
            }

            createCCVaultExportTasksForIncident(childIncident);
        }
    }

    /**
     * Upload names get "." plus the incident signature appended, and names the shared upload
     * record marks complete are skipped, so a later run adds only the uploads still outstanding.
     */
    void createCCVaultExportTasksForIncident(Incident incident) throws IOException
    {
        EvidenceExportFileNamer fileNamer = new EvidenceExportFileNamer(incident);
        CCVaultUploadRecord uploadRecord = getUploadRecord();

        createEvidenceExportFootage(incident, fileNamer, null,
                (clip, segment) ->
                {
                    // Converted clips are uploaded only when the job asks for a single file per
                    // clip; the upload uses the clip's first video file, or null, and an empty
                    // URN.
                    if (helper.getJob().getEvidenceExportSingleFilePerClip())
                    {
                        String filename = FileUtil.appendToFilename(fileNamer.addExportConvertedClipName(clip),
                                "." + incident.getSignature());

                        if (!uploadRecord.isCompleted(filename))
                        {
                            CCVaultUploadTask.ExportFile exportFile =
                                    new CCVaultUploadTask.ExportFile(
                                            clip.getVideoFiles() == null || clip.getVideoFiles().isEmpty() ? null : clip.getVideoFiles().get(0)
                                            , segment
                                            , filename
                                            , clip.getStartTimeStamp()
                                            , clip.getEndTimeStamp()
                                            , null);

                            result.addTask(new CCVaultUploadTask(helper).initialise(clip.getDevice(), ""
                                    , exportFile
                                    , null));
                        }
                    }
                },
                (vf, originalFile, fileToUpload, clip) ->
                {
                    String filename = FileUtil.appendToFilename(fileNamer.addExportOriginalFileName(vf, originalFile, clip)
                            , "." + incident.getSignature());
                    if (!uploadRecord.isCompleted(filename))
                    {
                        // Originals upload the VideoFile directly with no artefact, using its own
                        // device, URN and time range.
                        ExportTempFile exportArtefact = null;

                        final CCVaultUploadTask.ExportFile exportFile = new CCVaultUploadTask.ExportFile(
                                vf
                                , exportArtefact
                                , filename
                                , vf.getStartTimeStamp()
                                , vf.getEndTimeStamp()
                                , null
                        );

                        result.addTask(new CCVaultUploadTask(helper).initialise(vf.getDevice(), vf.getUrn(), exportFile, null));
                    }
                },
                null);
    }

    /**
     * Lazily creates the upload record and stores it on the job, so every later call in this run
     * returns the same object.
     */
    CCVaultUploadRecord getUploadRecord()
    {
        CCVaultUploadRecord uploadRecord = helper.getJob().getCcVaultIncidentUploadRecord();
        if (uploadRecord == null)
        {
            uploadRecord = new CCVaultUploadRecord();
            helper.getJob().setCcVaultIncidentUploadRecord(uploadRecord);
        }
        return uploadRecord;
    }

    void createCCEvidenceEventExportTasks()
    {
        // Each of these three profile types adds exactly one initialised task.
        result.addTask(new CCEvidenceEventUploadTask(helper).initialise());
    }

    void createCCEvidenceMetadataUpdateExportTasks()
    {
        result.addTask(new CCEvidenceMetadataUpdateTask(helper).initialise());
    }

    void createCCEvidenceAnnotationsUpdateExportTasks()
    {
        result.addTask(new CCEvidenceAnnotationsUpdateTask(helper).initialise());
    }

    /**
     * Looks up the redaction project linked to this export job and raises Error when there is
     * none.
     */
    void createRedactionCompositionExportTasks()
    {
        ExportJob exportJob = helper.getJob();

        RedactionProject project = null;
        try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext())
        {
            project = ctxt.db.redactionProjects.findByExportJobId(exportJob.getId());
        }

        if (project == null)
        {
            throw new Error("Redaction project not found for export job " + exportJob.getSignature());
        }

        result.addTask(new ConcatenateAndClipForRedactionTask(helper, project));
    }

    /**
     * Looks up the transcript job for this export job; if it is missing, raises Error naming the
     * job's id and signature.
     */
    void createTranscriptionCompositionExportTasks(){
        ExportJob exportJob = helper.getJob();

        TranscriptJob transcriptJob = null;
        try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext())
        {
            transcriptJob = ctxt.db.transcriptJobs.findByExportJobId(exportJob.getId());
        }

        if (transcriptJob == null)
        {
            throw new Error("Transcript job not found for export job " + exportJob.getId() + "( " + exportJob.getSignature() + " )");
        }

        // The concatenation task is added first, then a copy of its output under the task's own
        // output file name.
        final ConcatenateAudioForTranscriptionTask transcriptionTask = new ConcatenateAudioForTranscriptionTask(helper, transcriptJob);
        result.addTask(transcriptionTask);
        result.addTask(new CopyArtefactToExportDirTask(helper, transcriptionTask.getOutput(),transcriptionTask.outputFileName() , ExportFileType.MEDIA));
    }

    /**
     * Returns 0 without an incident and 1 for a rendered composite. Otherwise it uses the number
     * of selected clip ids, so an empty array gives 0.
     */
    int getExportedClipCount()
    {
        if(job.getIncident() == null)
        {
            return 0;
        }

        if (job.getIncident().hasCompositeVideoConfig() && job.shouldExportCompositeClip())
        {
            // if we are rendering a composite view, then this is always a 1 clip to zip
            return 1;
        }

        if (job.getSelectedClipIds() != null)
        {
            return job.getSelectedClipIds().length;
        }

        // The fallback count reloads the incident and counts its media clips, without child
        // incidents or redaction filtering.
        int count = 0;

        Incident incident;

        try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext())
        {
            incident = ctxt.db.incidents.getWithJoins(job.getIncident().getId());
        }

        for (IncidentVideoClip clip : incident.getClips())
        {
            if (clip.getCategory().isMedia())
            {
                count++;
            }
        }

        return count;
    }
}
