/*
 * Replaces the fixed naming scheme with names rendered from the export profile's FreeMarker
 * templates whenever the matching template is switched on, and falls back to the inherited names
 * otherwise. Clips removed by helper.filterOutClipsThatHaveRedactions are left out of the
 * inherited numbering. Every rendered name passes through generateFilenameFromTemplate, which
 * builds a data model for the incident, clip and video, renders the template and sanitises the
 * result. Converted, transcription and original names are cached per clip and video, so the first
 * rendering for a key is reused by later calls; each child incident gets its own namer, built
 * recursively, for folder names.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.xmp.ExportDataModel;
import com.albenex.pss.manager.export.xmp.XMPDataModel;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EvidenceExportTemplatedFileNamer extends EvidenceExportFileNamer {

    private static final Log LOG = Log.makeLog();

    /**
     * Cache key for export data models: the same clip and video rendered under a different
     * template name or text gets its own model.
     */
    public record DataModelKey(String name, String templateText, IncidentVideoClip jobSeg, VideoFile videoFile) {}

    /**
     * Key for cached rendered names; either member may be null, as (clip, null) for a whole clip
     * and (null, video) for originals.
     */
    public record ClipKey(IncidentVideoClip jobSeg, VideoFile videoFile) {}

    private final ExportTaskHelper helper;
    private final ExportProfileTemplate exportMetadataTemplate;
    private final ExportProfileTemplate convertedFootageTemplate;
    private final ExportProfileTemplate originalFootageTemplate;
    private final Map<DataModelKey, ExportDataModel> dataModelCache = new HashMap<>();
    /**
     * Shared by converted-footage and transcription names: both render the converted filename
     * template under the same key, so whichever call comes first fixes the base name the other
     * reuses.
     */
    private final Map<ClipKey, String> convertedFootageFilenames = new HashMap<>();
    private final Map<ClipKey, String> originalFootageFileNames = new HashMap<>();
    private final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public EvidenceExportTemplatedFileNamer(ExportTaskHelper helper, Incident incident)
    {
        // Inherited numbering counts only the clips the helper keeps after filtering out those
        // with redactions.
        super(incident, helper::filterOutClipsThatHaveRedactions);
        this.helper = helper;
        exportMetadataTemplate = helper.getJob().getProfile().getExportMetadataTemplate();
        originalFootageTemplate = helper.getJob().getProfile().getOriginalFootageTemplate();
        convertedFootageTemplate = helper.getJob().getProfile().getConvertedFootageTemplate();

        // Building a namer for each child also builds namers for that child's children, so the
        // whole incident tree below this one is covered.
        if (incident != null)
        {
            for (Incident inc : incident.getChildIncidents())
            {
                namerMap.put(inc, new EvidenceExportTemplatedFileNamer(helper, inc));
            }
        }
    }

    @Override
    public String getExportConvertedClipName(IncidentVideoClip jobSeg) throws IOException {
        return getExportConvertedClipName(jobSeg, null);
    }

    @Override
    public String getExportConvertedClipName(IncidentVideoClip jobSeg, String withExtension) throws IOException {
        if (convertedFootageTemplate.useTemplateForFilename)
        {
            ClipKey key = new ClipKey(jobSeg, null);
            String filename = convertedFootageFilenames.get(key);
            if (filename == null) {
                filename = generateFilenameFromTemplate("converted footage filename", convertedFootageTemplate.filenameTemplate, jobSeg, null);
                convertedFootageFilenames.put(key, filename);
            }
            // A rendered name takes the given extension, or else the extension stored for this
            // clip; a null rendering stays null instead of gaining an extension.
            return filename != null ? (filename + (withExtension != null ? withExtension : clipExtensions.get(jobSeg))) : null;
        }
        return super.getExportConvertedClipName(jobSeg, withExtension);
    }

    @Override
    public String getExportConvertedFileName(IncidentVideoClip jobSeg, VideoFile vf) throws IOException {
        if (convertedFootageTemplate.useTemplateForFilename)
        {
            ClipKey key = new ClipKey(jobSeg, vf);
            String filename = convertedFootageFilenames.get(key);
            if (filename == null)
            {
                filename = generateFilenameFromTemplate("converted footage filename", convertedFootageTemplate.filenameTemplate, jobSeg, vf);
                convertedFootageFilenames.put(key, filename);
            }
            // Unlike the clip form, no override extension is accepted here; the clip's stored
            // extension is always appended.
            return filename != null ? filename + clipExtensions.get(jobSeg) : null;
        }
        return super.getExportConvertedFileName(jobSeg, vf);
    }

    @Override
    public String getExportConvertedMetadataFileName(IncidentVideoClip jobSeg) throws IOException
    {
        // Metadata names are rendered only when metadata files are enabled and the metadata
        // template is non-empty; they are not cached, so each call renders again.
        if (convertedFootageTemplate.addMetadataFile && StringUtil.isNotEmpty(convertedFootageTemplate.metadataFilenameTemplate))
        {
            return generateFilenameFromTemplate("converted metadata filename", convertedFootageTemplate.metadataFilenameTemplate, jobSeg, null);
        }
        return super.getExportConvertedMetadataFileName(jobSeg);
    }

    @Override
    public String getExportConvertedMetadataFileName(IncidentVideoClip jobSeg, VideoFile vf) throws IOException
    {
        if (convertedFootageTemplate.addMetadataFile && StringUtil.isNotEmpty(convertedFootageTemplate.metadataFilenameTemplate))
        {
            return generateFilenameFromTemplate("converted metadata filename", convertedFootageTemplate.metadataFilenameTemplate, jobSeg, vf);
        }
        return super.getExportConvertedMetadataFileName(jobSeg, vf);
    }

    @Override
    public String getExportTranscriptionFilename(IncidentVideoClip jobSeg) throws IOException
    {
        if (convertedFootageTemplate.useTemplateForFilename)
        {
            ClipKey key = new ClipKey(jobSeg, null);
            String filename = convertedFootageFilenames.get(key);
            if (filename == null) {
                filename = generateFilenameFromTemplate("transcription pdf filename", convertedFootageTemplate.filenameTemplate, jobSeg, null);
                convertedFootageFilenames.put(key, filename);
            }
            // The cached converted base name is reused with .pdf appended, so a clip and its
            // transcription share a base name.
            return (filename != null) ? (filename + ".pdf") : null;

        }
        return super.getExportTranscriptionFilename(jobSeg);
    }

    @Override
    public String getExportTranscriptionFilename(IncidentVideoClip jobSeg, VideoFile vf) throws IOException
    {
        if (convertedFootageTemplate.useTemplateForFilename)
        {
            ClipKey key = new ClipKey(jobSeg, vf);
            String filename = convertedFootageFilenames.get(key);
            if (filename == null) {
                filename = generateFilenameFromTemplate("transcription pdf filename", convertedFootageTemplate.filenameTemplate, jobSeg, vf);
                convertedFootageFilenames.put(key, filename);
            }
            return (filename != null) ? (filename + ".pdf") : null;
        }
        return super.getExportTranscriptionFilename(jobSeg, vf);
    }

    @Override
    public String getExportOriginalFileName(VideoFile vf, OriginalFile of) throws IOException
    {
        return getExportOriginalFileName(vf, of, null, null);
    }

    @Override
    public String getExportOriginalFileName(VideoFile vf, OriginalFile of, String withExtension, IncidentVideoClip clip) throws IOException
    {
        if (originalFootageTemplate.useTemplateForFilename)
        {
            // Keyed on the video alone: the clip passed on the first call for a video shapes the
            // cached name, and later calls with another clip return that same name.
            ClipKey key = new ClipKey(null, vf);
            String filename = originalFootageFileNames.get(key);
            if (filename == null)
            {
                filename = generateFilenameFromTemplate("original footage filename", originalFootageTemplate.filenameTemplate, clip, vf);
                originalFootageFileNames.put(key, filename);
            }
            // Without an explicit extension, a dot and the suffix of the video's original name are
            // appended, matching the inherited rule.
            return filename != null ? (filename + (withExtension != null ? withExtension : ("." + FileUtil.getSuffix(vf.getOriginalName(), '.')))) : null;
        }
        return super.getExportOriginalFileName(vf, of, withExtension, null);
    }

    @Override
    public String getExportOriginalMetadataFileName(VideoFile vf, OriginalFile of) throws IOException
    {
        if (originalFootageTemplate.addMetadataFile && StringUtil.isNotEmpty(originalFootageTemplate.metadataFilenameTemplate))
        {
            return generateFilenameFromTemplate("original metadata filename", originalFootageTemplate.metadataFilenameTemplate, null, vf);
        }
        return super.getExportOriginalMetadataFileName(vf, of);
    }

    @Override
    public String getExportMetadataFilename() throws IOException {
        if (exportMetadataTemplate != null && exportMetadataTemplate.addMetadataFile && StringUtil.isNotEmpty(exportMetadataTemplate.metadataFilenameTemplate)) {
            return generateFilenameFromTemplate("export metadata filename", exportMetadataTemplate.metadataFilenameTemplate, null, null);
        } else {
            // Default layout: child incidents of a collection get their own "incidentN/" folder
            String pathTemplate = "<#if export.incident.isWithinIncidentCollection()>incident${export.incident.childIndex}/</#if>metadata.json";
            return generateFilenameFromTemplate("export metadata filename (metadata.json)", pathTemplate, null, null);
        }
    }

    @Override
    public String getChildIncidentFolderName(Incident child) throws IOException {
        // A child namer built in the constructor answers from its own side, using its own metadata
        // template or position under its parent; unknown children fall back to the numbered
        // incidentN form.
        EvidenceExportFileNamer fileNamer = namerMap.get(child);
        if (fileNamer != null)
        {
            return fileNamer.getIncidentFolderName();
        }
        return super.getChildIncidentFolderName(child);
    }

    @Override
    public String getIncidentFolderName() throws IOException {
        if (exportMetadataTemplate != null && exportMetadataTemplate.addMetadataFile && StringUtil.isNotEmpty(exportMetadataTemplate.metadataFilenameTemplate)) {
            String path = generateFilenameFromTemplate("export metadata filename (incident folder)", exportMetadataTemplate.metadataFilenameTemplate, null, null);
            // Only the directory part of the rendered metadata path is kept, with a trailing
            // slash: a rendering of case/42/meta.json gives case/42/, while a bare file name gives
            // the empty string.
            return (new File(path).getParentFile() != null) ? (new File(path).getParent() + "/") : "";
        } else {
            return super.getIncidentFolderName();
        }
    }

    String generateFilenameFromTemplate(String name, String templateText, IncidentVideoClip jobSeg, VideoFile videoFile) throws IOException
    {
        try
        {
            Map<String, Object> data = new HashMap<>();

            // model is rebuilt on every call, whereas export is cached per key in dataModelCache
            // and receives this namer.
            XMPDataModel model = new XMPDataModel(helper, incident, jobSeg);
            data.put("model", model);

            DataModelKey key = new DataModelKey(name, templateText, jobSeg, videoFile);
            ExportDataModel exportDataModel = dataModelCache.get(key);
            if (exportDataModel == null)
            {
                exportDataModel = new ExportDataModel(helper, incident, jobSeg, videoFile, this, null, null);
                dataModelCache.put(key, exportDataModel);
            }
            data.put("export", exportDataModel);

            // time, documentID and instanceID change between renderings; a cached name keeps the
            // values its first rendering saw, while uncached metadata names pick up new ones on
            // each call.
            data.put("time", isoFormat.format(DateUtil.getNow()));
            data.put("documentID", UUID.randomUUID().toString());
            data.put("instanceID", UUID.randomUUID().toString());
            // index counts positions in the incident's full clip list, not the filtered list
            // behind the inherited clip-N names, so the two numberings can differ once clips are
            // filtered out; videoIndex is supplied only when both clip and video are given.
            data.put("index", jobSeg != null ? incident.getClips().indexOf(jobSeg) : 0);
            if (jobSeg != null && videoFile != null)
            {
                data.put("videoIndex", jobSeg.getVideoFiles().indexOf(videoFile));
            }

            StringWriter writer = new StringWriter();
            String templateName = "template - " + name;
            Template template = TemplateUtil.createMetadataTemplate(templateName, templateText);
            template.process(data, writer);

            // Output is trimmed so leading or trailing whitespace and newlines from the template
            // do not enter the name, then sanitised as a path.
            return ExportFilenameSanitiser.sanitiseFilePath(writer.toString().trim());
        }
        catch (Exception e)
        {
            // Any failure, from building the data model through rendering and sanitising, is
            // reported to the helper, logged, and rethrown wrapped in IOException.
            helper.logFilenameTemplateError(e.getMessage());
            LOG.error(e, "Error processing filename template");
            throw new IOException(e);
        }
    }

    @Override
    public String getRelativePathToExportMetadata(String filePath) throws IOException
    {
        if (exportMetadataTemplate != null && exportMetadataTemplate.addMetadataFile && StringUtil.isNotEmpty(exportMetadataTemplate.metadataFilenameTemplate))
        {
            // Express the file's location relative to the folder holding the export metadata file
            Path templateParentPath = Paths.get(generateFilenameFromTemplate("export metadata filename", exportMetadataTemplate.metadataFilenameTemplate, null, null)).getParent();
            // A metadata file at the export root has no parent, so the empty path is used as its
            // folder and relativize still works.
            if (templateParentPath == null)
            {
                templateParentPath = Paths.get("");
            }
            Path file = Paths.get(filePath);
            Path fileParentPath = file.getParent();
            if (fileParentPath == null)
            {
                fileParentPath = Paths.get("");
            }

            // Example: with metadata rendered to a/meta.json, file a/b/clip.mp4 gives b/clip.mp4
            // and file c/x.mp4 gives ../c/x.mp4.
            return Paths.get(templateParentPath.relativize(fileParentPath).toString(), file.getFileName().toString()).toString();
        }
        return super.getRelativePathToExportMetadata(filePath);
    }
}
