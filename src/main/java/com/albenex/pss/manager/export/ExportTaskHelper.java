package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.export.OffsiteExportService;
import com.albenex.pss.manager.model.CCVaultUploadRecord;
import com.albenex.pss.manager.model.ExportJobExportFile;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.util.Log;

import com.google.gson.JsonObject;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * What the tasks of one export share: the job and its incident or video, the server logic and
 * settings, the export's temp directory, progress reporting, cancellation and errors to report.
 * <p>
 * The content of the export confirmation file ({@link #createMetadataContentForTask}) is a small
 * JSON object naming the export and the incident, which the receiving system sends back to confirm.
 */
public class ExportTaskHelper {

    private static final Log LOG = Log.makeLog();

    /**
     * Receives the progress of an export's tasks.
     */
    public interface ProgressListener {
        void taskProgress(ExportTask task, String stepName, int unitsDone, int totalUnits);
    }

    private final Logic logic;
    private final ExportJob job;
    private final File tempDir;
    private final boolean simulatedRun;
    private final List<TimecodeTrackElementType> timecodeTrackElementsOverride;
    private final ProgressListener progressListener;
    private final List<InterruptibleTask> interruptibleTasks = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private volatile boolean cancelled;
    private volatile Dimension targetResolution;
    private File blankFrame;
    private ExclusiveFileStoreDir outputDir;
    private Callable<ExclusiveFileStoreDir> outputDirReserver;
    private OffsiteExportService offsiteService;

    /**
     * @param tempDir - the export's temp directory (made when missing)
     * @param simulatedRun - true for a dry run that only estimates (no media is made)
     * @param timecodeTrackElementsOverride - the burn-in elements the export asks for instead of the
     *                                        clips' own, null for none
     * @param progressListener - told of the tasks' progress (may be null)
     */
    public ExportTaskHelper(Logic logic, ExportJob job, File tempDir, boolean simulatedRun,
            List<TimecodeTrackElementType> timecodeTrackElementsOverride, ProgressListener progressListener) {
        this.logic = logic;
        this.job = job;
        this.tempDir = tempDir;
        this.simulatedRun = simulatedRun;
        this.timecodeTrackElementsOverride = timecodeTrackElementsOverride;
        this.progressListener = progressListener;
    }

    public Logic getLogic() {
        return logic;
    }

    public ExportJob getJob() {
        return job;
    }

    public Incident getIncident() {
        return job.getIncident();
    }

    /** The video of a single video export, null for incident exports. */
    public VideoFile getVideo() {
        return job.getVideoFile();
    }

    public InitSettings getInitSettings() {
        return logic.getInitSettings();
    }

    public UiBundle.Accessor getUiBundle() {
        return logic.getServerBundle();
    }

    public com.albenex.pss.util.DependencyResolver dependencyResolver() {
        return logic.dependencyResolver();
    }

    /** The original (as recorded) file of a converted video, or null when there is none. */
    public OriginalFile getOriginalFile(VideoFile video) {
        if (video == null || video.getDevice() == null) {
            return null;
        }
        String name = video.getOriginalName() != null ? video.getOriginalName() : video.getName();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.originalFiles.find(video.getDevice(), name, false);
        }
    }

    /** The device a clip was recorded by: the clip's own, else its first video's. */
    public com.albenex.pss.manager.model.Device getSourceDeviceForClip(IncidentVideoClip clip) {
        if (clip.getDevice() != null || clip.getVideoFiles().isEmpty()) {
            return clip.getDevice();
        }
        return clip.getVideoFiles().get(0).getDevice();
    }

    public List<CustomField> getIncidentCustomFields() {
        return logic.customFieldsLogic().getCustomFields(CustomFieldFamily.INCIDENT_ALL, false);
    }

    public boolean shouldUseHardwareAcceleration() {
        return logic.exportLogic().isUsingExportHardwareAccelerate();
    }

    /** False in a simulated run, where tasks only estimate. */
    public boolean shouldRunTaskEvenForSimulatedRun() {
        return !simulatedRun;
    }

    public boolean isSimulatedRun() {
        return simulatedRun;
    }

    public void recordTargetResolution(Dimension resolution) {
        this.targetResolution = resolution;
    }

    public Dimension getTargetResolution() {
        return targetResolution;
    }

    public AnnotationConfigIterator.TrackElementOverrides getTimecodeTrackElementsForOverride() {
        final List<TimecodeTrackElementType> override = timecodeTrackElementsOverride;
        return new AnnotationConfigIterator.TrackElementOverrides() {
            @Override
            public boolean hasOverrides() {
                return override != null;
            }

            @Override
            public List<TimecodeTrackElementType> apply(List<TimecodeTrackElementType> elements) {
                return override != null ? override : elements;
            }
        };
    }

    /**
     * The incident's clips without those whose original was redacted into a rendered clip (the
     * rendered clip is exported instead).
     */
    public List<IncidentVideoClip> filterOutClipsThatHaveRedactions(Incident incident) {
        Set<Long> redactedOriginals = new HashSet<>();
        for (CalipsaRedactionLogic.ClipToRenderMapping m : redactionMappings(incident)) {
            if (m.rendered() != null && m.original() != null) {
                redactedOriginals.add(m.original().getId());
            }
        }
        List<IncidentVideoClip> result = new ArrayList<>();
        for (IncidentVideoClip clip : incident.getClips()) {
            if (clip.getId() == null || !redactedOriginals.contains(clip.getId())) {
                result.add(clip);
            }
        }
        return result;
    }

    /**
     * The clips without the rendered (redacted) ones, whose originals are exported instead.
     */
    public List<IncidentVideoClip> filterOutRenderedRedactions(Long incidentId, List<IncidentVideoClip> clips) {
        Incident incident = getIncident();
        Set<Long> rendered = new HashSet<>();
        if (incident != null && Objects.equals(incident.getId(), incidentId)) {
            for (CalipsaRedactionLogic.ClipToRenderMapping m : redactionMappings(incident)) {
                if (m.rendered() != null) {
                    rendered.add(m.rendered().getId());
                }
            }
        }
        List<IncidentVideoClip> result = new ArrayList<>();
        for (IncidentVideoClip clip : clips) {
            if (clip.getId() == null || !rendered.contains(clip.getId())) {
                result.add(clip);
            }
        }
        return result;
    }

    private List<CalipsaRedactionLogic.ClipToRenderMapping> redactionMappings(Incident incident) {
        CalipsaRedactionLogic calipsa = logic.calipsaRedactionLogic();
        return calipsa == null || incident == null ? List.of() : calipsa.mapClipToClipRelationship(incident);
    }

    /** The template of an automatic file export's output directory (from the settings). */
    public String getAutoExportOutputPathTemplate() {
        return logic.getSettings().getAutoFileExportPath();
    }

    /** The template of an automatic file export's output file name (from the settings). */
    public String getAutoExportOutputNameTemplate() {
        return logic.getSettings().getAutoFileExportName();
    }

    private ExportOverlay overlay;
    private File overlayFile;

    /**
     * The overlay to lay over the exported video: the theme's export overlay, when the job asks
     * for an overlay and one is set.
     */
    public synchronized ExportOverlay getOverlay() {
        if (overlay == null) {
            ThemeResource resource = job.getIncludeOverlay()
                    ? logic.themeResourceLogic().getResourceByType(ThemeResource.ThemeResourceType.EXPORT_OVERLAY) : null;
            overlay = resource == null || resource.getImageFile() == null ? ExportOverlay.none()
                    : new ExportOverlay(true,
                            ExportOverlay.Format.forMimeType(logic.themeResourceLogic().getResourceMimeType(ThemeResource.ThemeResourceType.EXPORT_OVERLAY)),
                            resource);
        }
        return overlay;
    }

    /** A local copy of the overlay image (made once), for ffmpeg to read. */
    public synchronized ExportVideoFileAccessorLocalFile getOverlayTempAccess() throws IOException {
        if (overlayFile == null) {
            ExportOverlay o = getOverlay();
            if (!o.isEnabled()) {
                throw new IOException("Export has no overlay");
            }
            File file = createTempFile("overlay", o.getFormat() == ExportOverlay.Format.APNG ? ".apng" : ".png");
            try (LockedFileStoreFile stored = logic.fileStorageLogic().getLockedStoreFile(o.getResource().getImageFile(), false)) {
                stored.copyTo(file);
            }
            overlayFile = file;
        }
        return new ExportVideoFileAccessorLocalFile(overlayFile);
    }

    /** A local file given to ffmpeg. */
    public record ExportVideoFileAccessorLocalFile(File file) {
        public String getLocalPath() {
            return file.getPath();
        }
    }

    /** The font of the title pages. */
    public Font getTitlePageFont() {
        return new Font(Font.SANS_SERIF, Font.PLAIN, 22);
    }

    /** A black frame (JPEG at the target resolution) for clips without video; made once. */
    public synchronized File copyBlankFrameFile() throws IOException {
        if (blankFrame == null || !blankFrame.exists()) {
            Dimension size = targetResolution != null ? targetResolution : new Dimension(640, 480);
            BufferedImage image = new BufferedImage(Math.max(2, size.width), Math.max(2, size.height), BufferedImage.TYPE_INT_RGB);
            File file = createTempFile("blank", ".jpg");
            ImageIO.write(image, "jpg", file);
            blankFrame = file;
        }
        return blankFrame;
    }

    /** The content of the export confirmation file. */
    public byte[] createMetadataContentForTask(Incident incident) {
        JsonObject o = new JsonObject();
        o.addProperty("exportSignature", job.getSignature());
        o.addProperty("exportDescription", job.getDescription());
        if (incident != null) {
            o.addProperty("incidentId", incident.getId());
            o.addProperty("incidentSignature", incident.getSignature());
        }
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A new empty file in the export's temp directory. */
    public File createTempFile(String prefix, String extension) throws IOException {
        Files.createDirectories(tempDir.toPath());
        String safePrefix = prefix == null || prefix.length() < 3 ? "exp" + (prefix == null ? "" : prefix) : prefix;
        return File.createTempFile(safePrefix.replaceAll("[^A-Za-z0-9_-]", "_"), extension, tempDir);
    }

    public File getTempDir() {
        return tempDir;
    }

    /**
     * Where the export's files are written: its output directory, or its file space directory,
     * reserved when the export writes its first file.
     */
    public synchronized ExclusiveFileStoreDir getOutputDir() throws Exception {
        if (outputDir == null && outputDirReserver != null) {
            outputDir = outputDirReserver.call();
        }
        if (outputDir == null) {
            throw new IllegalStateException("Export " + job.getSignature() + " has no output directory");
        }
        return outputDir;
    }

    public synchronized void setOutputDir(ExclusiveFileStoreDir outputDir) {
        this.outputDir = outputDir;
    }

    /** Reserves the job's file space directory when {@link #getOutputDir} is first asked for it. */
    public synchronized void setOutputDirReserver(Callable<ExclusiveFileStoreDir> outputDirReserver) {
        this.outputDirReserver = outputDirReserver;
    }

    /** The offsite service the export's files go to instead of the output directory; null for none. */
    public synchronized OffsiteExportService getOffsiteService() {
        return offsiteService;
    }

    public synchronized void setOffsiteService(OffsiteExportService offsiteService) {
        this.offsiteService = offsiteService;
    }

    /** Stores the bytes as a text file of the export in the offsite service (see the file form). */
    public void storeOffsite(byte[] content, String relativePath) throws IOException, InterruptedException {
        File file = createTempFile("offsite", ".txt");
        Files.write(file.toPath(), content);
        storeOffsite(file, relativePath, ExportFileType.TEXT, null);
    }

    /**
     * Stores a file of the export under its relative path in the offsite service and records it
     * on the job as uploaded, so that a rerun of the job skips it (as the vault uploads do).
     */
    public void storeOffsite(File source, String relativePath, ExportFileType fileType, ExportArtefactMetadata metadata)
            throws IOException, InterruptedException {
        CCVaultUploadRecord record;
        synchronized (job) {
            record = job.getCcVaultIncidentUploadRecord();
            if (record == null) {
                record = new CCVaultUploadRecord();
                job.setCcVaultIncidentUploadRecord(record);
            }
            if (record.isCompleted(relativePath)) {
                LOG.info("Export %s: %s was uploaded by an earlier run", job.getSignature(), relativePath);
                return;
            }
        }
        // the service works through the server's logic as any caller does, outside the run's context
        try (HibernateContext.SuspendedHibernateContext outside = HibernateContext.suspendEnclosingContext()) {
            getOffsiteService().copyFileToExportDir(job, source, relativePath, metadata);
        }
        synchronized (job) {
            record.setCompleted(relativePath);
            job.getExportFiles().add(new ExportJobExportFile(relativePath, fileType, source.length()));
        }
    }

    // ------------------------------------------------------------------ progress, cancel, errors

    void taskProgress(ExportTask task) {
        if (progressListener != null) {
            ExportTask.ProgressStep step = task.getCurrentProgressStep();
            progressListener.taskProgress(task, step == null ? null : step.name, task.getUnitsDone(), task.getTotalUnits());
        }
    }

    public void registerInterruptibleTask(InterruptibleTask task) {
        interruptibleTasks.add(task);
    }

    /** Stops the export: running tasks are interrupted and later ones do not start. */
    public void cancel() {
        cancelled = true;
        for (InterruptibleTask task : interruptibleTasks) {
            try {
                task.interrupt();
            } catch (RuntimeException e) {
                LOG.warn("Interrupting export task %s: %s", task, e.getMessage());
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void checkCancelled() throws InterruptedException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Export " + job.getSignature() + " cancelled");
        }
    }

    public void logError(String message) {
        LOG.error("Export %s: %s", job.getSignature(), message);
        errors.add(message);
    }

    public void logTemplateError(String message) {
        logError("template error: " + message);
    }

    public void logFilenameTemplateError(String message) {
        logError("file name template error: " + message);
    }

    /** The errors reported by the tasks so far. */
    public List<String> getErrors() {
        return List.copyOf(errors);
    }
}
