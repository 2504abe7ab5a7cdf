/*
 * Renders an incident video clip's transcript as a PDF. The constructor picks the incident custom
 * fields to show as metadata and the CAPTION annotations from the clip's annotation config.
 * Running the task fills a FreeMarker template with escaped metadata rows, timed cue rows,
 * localised headers and an inlined stylesheet. The resulting HTML is then rendered to PDF with
 * openhtmltopdf, into an export temp file named by the caller. hasTranscription and hasMetadata
 * report whether either list ended up empty.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.vtt.WebVttGenerator;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.vtt.WebVttCue;
import com.google.common.base.Strings;
import com.openhtmltopdf.outputdevice.helper.ExternalResourceControlPriority;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

public class CreateVideoTranscriptTask extends ExportTask {

    /**
     * Size estimate handed to the ExportTempFile created in the constructor.
     */
    static public final long ESTIMATED_TRANSCRIPT_FILE_SIZE = 20000;

    private static final Log LOG = Log.makeLog();

    private final Incident incident;

    private final IncidentVideoClip incidentClip;

    private final ExportTempFile transcriptFile;

    private final String filename;

    private final List<CustomField> transcriptionMetadata;

    private final AnnotationConfig.Annotation[] transcriptionCaptions;

    /**
     * Returned when the stylesheet resource is missing, so the template still gets a value and
     * rendering goes on unstyled.
     */
    private static final String BLANK_CSS = "";

    /**
     * Package name with dots turned into slashes and a trailing slash, e.g.
     * com/albenex/pss/manager/export/. This form has no leading slash and is used for classloader
     * lookups; RESOURCE_PREFIX adds the slash for template names and the base URI.
     */
    private static final String PACKAGE_DERIVED_PATH =
            CreateVideoTranscriptTask.class.getPackage().getName().replace('.', '/') + "/";
    private static final String RESOURCE_PREFIX = "/" + PACKAGE_DERIVED_PATH;

    /**
     * Shared by every instance. The loader is rooted at the classpath root, so template names must
     * be full paths from RESOURCE_PREFIX. Square-bracket syntax means templates use [#...]
     * directives instead of <#...>.
     */
    private static final Configuration cfg = new Configuration(FmLayout.FREEMARKER_VERSION);

    static {
        cfg.setTemplateLoader(new ClassTemplateLoader(CreateVideoTranscriptTask.class, "/"));
        cfg.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
        cfg.setURLEscapingCharset("UTF-8");
    }

    public CreateVideoTranscriptTask(ExportTaskHelper helper, Incident incident, IncidentVideoClip incidentClip,
            String filename) {
        super(helper);
        this.incident = incident;
        this.incidentClip = incidentClip;
        // The output file is created at construction, so getOutput is valid before the task runs.
        transcriptFile = new ExportTempFile(this, false, "Video transcription", ESTIMATED_TRANSCRIPT_FILE_SIZE, false);
        this.filename = filename;
        // Both lists are fixed here and read by later methods. This needs the helper's job,
        // settings and custom fields, and the clip's annotation config, to be available when the
        // task is built.
        this.transcriptionMetadata = initTranscriptionMetadata();
        this.transcriptionCaptions = initTranscriptionCaptions();
    }

    public ExportTempFile getOutput() {
        return transcriptFile;
    }

    @Override
    protected void doRun() throws Throwable {
        generatePdf();
    }

    private void generatePdf() throws IOException, TemplateException {
        // The stream is closed even when rendering fails. IO and template errors are reported
        // through the helper and then rethrown so the task still fails.
        try (OutputStream os = new FileOutputStream(transcriptFile.getNamedTargetFile(filename, false))) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // Deny access to every external resource while rendering
            builder.useExternalResourceAccessControl((s, type) -> false,
                    ExternalResourceControlPriority.RUN_BEFORE_RESOLVING_URI);
            // Code source location ends with a slash, which is dropped before appending the resource prefix
            String path = CreateVideoTranscriptTask.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // The code source path ends in a slash, which is dropped, e.g. .../classes/ becomes
            // .../classes + /com/albenex/pss/manager/export/pdfGenerator/root.htm. Relative
            // references in the HTML resolve against this URI, even though the access control
            // above refuses every external resource.
            String baseDocumentUri = "file:" + path.substring(0, path.length() - 1) + RESOURCE_PREFIX
                    + "pdfGenerator/root.htm";
            // The whole HTML document is built in memory before the renderer sees it.
            builder.withHtmlContent(generatePdfTemplate(transcriptionCaptions), baseDocumentUri);

            builder.toStream(os);
            builder.run();
        } catch (IOException e) {
            helper.logError("There was a problem rendering the template file");
            throw e;
        } catch (TemplateException e) {
            helper.logTemplateError(e.getMessage());
            throw e;
        }
    }

    /**
     * Merges three parameter maps into one model. Their keys do not overlap, so putAll never
     * overwrites an entry.
     */
    private String generatePdfTemplate(AnnotationConfig.Annotation[] captions) throws IOException, TemplateException {
        UiBundle.Accessor uiBundle = helper.getUiBundle();
        Template pdfTemplate = getTemplate("transcriptionPdfTemplate");
        Map<String, Object> pdfTemplateParams = new HashMap<>();

        pdfTemplateParams.put("stylesheet",
                loadStyleSheetFromCssFile(PACKAGE_DERIVED_PATH + "pdfGenerator/transcription-pdf.css"));
        pdfTemplateParams.putAll(getMetadataTemplateParams(uiBundle));
        pdfTemplateParams.putAll(getTranscriptionTemplateParams(uiBundle, captions));

        Writer writer = new StringWriter();
        pdfTemplate.process(pdfTemplateParams, writer);
        return writer.toString();
    }

    private String loadStyleSheetFromCssFile(String cssFilename) throws IOException {
        try (InputStream resource = CreateVideoTranscriptTask.class.getClassLoader().getResourceAsStream(cssFilename)) {
            if (resource == null) {
                LOG.warn("Unable to load CSS stylesheet for PDF export from " + cssFilename);
                return BLANK_CSS;
            }
            // Bytes are decoded with the platform default charset.
            return new String(resource.readAllBytes());
        }
    }

    /**
     * Builds one row per selected field. Each value is converted to text according to the field's
     * type. A field with no property or an empty converted value gets no row at all. The label
     * comes from the server locale and falls back to the field name. Both label and value are
     * HTML-escaped here.
     */
    private Map<String, Object> getMetadataTemplateParams(UiBundle.Accessor uiBundle) {
        CFLocale locale = CFLocale.fromServerLocale(helper.getLogic().getSettings().getServerLocale());
        List<Map<String, String>> tableParams = new ArrayList<>();
        for (CustomField field : transcriptionMetadata) {
            String value = "";
            Variant v = incident.getProperty(field);
            if (v != null) {
                switch (field.getValueType()) {
                case TEXT:
                case ENUMERATION:
                case URL:
                    value = v.getText();
                    break;

                case TAG_LIST:
                    String[] tags = CustomTagListField.getTagValues(v);
                    value = StringUtil.cList(tags);
                    break;

                case TIMESTAMP:
                    value = helper.getUiBundle().formatLongDateTimeSecs(v.getTimestamp());
                    break;

                case DATE:
                    value = helper.getUiBundle().formatDate(v.getDate());
                    break;

                case BOOL:
                    // Boolean.toString gives "true" or "false"; a null boolean yields an empty
                    // value, so the row is skipped.
                    value = v.getBool() != null ? v.getBool().toString() : "";
                    break;

                // Any other value type leaves the value empty, so the field is omitted.
                default:
                    break;
                }
            }
            if (StringUtil.isEmpty(value)) {
                continue;
            }

            String fieldName = StringUtil.defaultIfEmpty(field.getLabel(locale), field.getName());
            Map<String, String> params = new HashMap<>();
            params.put("fieldName", StringEscapeUtils.escapeHtml4(fieldName));
            params.put("value", StringEscapeUtils.escapeHtml4(value));
            tableParams.add(params);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("metadataTableHeaderMain",
                StringEscapeUtils.escapeHtml4(uiBundle.getString(UiBundle.Key.VideoTranscriptHeaderMetadata)));
        params.put("metadataContents", tableParams);
        return params;
    }

    private Map<String, Object> getTranscriptionTemplateParams(UiBundle.Accessor uiBundle,
            AnnotationConfig.Annotation[] captions) {
        List<Map<String, String>> tableParams = new ArrayList<>();
        // Cues come from the caption annotations, bounded by the clip duration.
        WebVttGenerator generator = new WebVttGenerator(captions, incidentClip.getDurationInSeconds());
        for (WebVttCue cue : generator.getCues()) {
            // The speaker and the spoken text are split from the cue text so they fill separate
            // columns.
            WebVttCue.VoiceTag vt = WebVttCue.VoiceTag.from(cue.getText());
            // Splits the start time into parts. For example, 3723456 ms gives 3723.456 s, hours 1,
            // leaving 123.456, minutes 2, leaving 3.456, milliseconds 456, which prints
            // "01:02:03.456".
            double seconds = cue.getStartMs() / 1000.0;
            int hours = (int) Math.floor(seconds / 3600.0);
            seconds -= (hours * 60 * 60);
            int minutes = (int) Math.floor(seconds / 60.0);
            seconds -= (minutes * 60);
            // The modulo keeps milliseconds within 0..999 after rounding.
            int milliseconds = ((int) Math.round(seconds * 1000.0)) % 1000;
            // Padding only widens values, so a clip of 100 hours or more shows three hour digits.
            String time = String.format("%s:%s:%s.%s", Strings.padStart("" + hours, 2, '0'),
                    Strings.padStart("" + minutes, 2, '0'), Strings.padStart("" + (int) seconds, 2, '0'),
                    Strings.padStart("" + milliseconds, 3, '0'));

            Map<String, String> params = new HashMap<>();
            params.put("time", StringEscapeUtils.escapeHtml4(time));
            params.put("speaker", StringEscapeUtils.escapeHtml4(vt.speaker));
            params.put("text", StringEscapeUtils.escapeHtml4(vt.text));
            tableParams.add(params);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("transcriptionHeaderMain",
                StringEscapeUtils.escapeHtml4(uiBundle.getString(UiBundle.Key.VideoTranscriptHeaderTranscript)));
        params.put("transcriptionHeaderTime",
                StringEscapeUtils.escapeHtml4(uiBundle.getString(UiBundle.Key.VideoTranscriptTableHeaderTime)));
        params.put("transcriptionHeaderSpeaker",
                StringEscapeUtils.escapeHtml4(uiBundle.getString(UiBundle.Key.VideoTranscriptTableHeaderSpeaker)));
        params.put("transcriptionHeaderText",
                StringEscapeUtils.escapeHtml4(uiBundle.getString(UiBundle.Key.VideoTranscriptTableHeaderText)));
        params.put("transcriptionContents", tableParams);
        return params;
    }

    /**
     * Returns an empty array when the clip has no annotation config or parsing yields null.
     * Otherwise it keeps only CAPTION annotations, in their original order.
     */
    private AnnotationConfig.Annotation[] initTranscriptionCaptions() {
        String annotationConfig = incidentClip.getAnnotationConfig();
        AnnotationConfig annoConfig = null;
        if (StringUtil.isNotEmpty(annotationConfig)) {
            annoConfig = AnnotationConfig.parse(annotationConfig);
        }
        return annoConfig != null
                ? Arrays.stream(annoConfig.annotations)
                        .filter(a -> a.type == AnnotationConfig.AnnotationType.CAPTION)
                        .toArray(AnnotationConfig.Annotation[]::new)
                : new AnnotationConfig.Annotation[0];
    }

    /**
     * A field is kept only if it is flagged for the transcript editor and its permission group is
     * allowed. The allowed set depends on whether the job includes confidential metadata.
     */
    private List<CustomField> initTranscriptionMetadata() {
        boolean includeConfidentialMetadata = helper.getJob().getIncludeConfidentialMetadata();
        Set<CustomField.FieldPermGroup> permGroups =
                helper.getLogic().getInitSettings().getEvidentExportIncidentFieldPermGroups(includeConfidentialMetadata);
        return helper.getIncidentCustomFields().stream()
                .filter(cf -> cf.getShowInTranscriptEditor() && permGroups.contains(cf.getPermissionGroup()))
                .collect(Collectors.toList());
    }

    public boolean hasTranscription() {
        return transcriptionCaptions.length > 0;
    }

    public boolean hasMetadata() {
        return transcriptionMetadata.size() > 0;
    }

    /**
     * Builds a full template path, e.g. "transcriptionPdfTemplate" becomes
     * /com/albenex/pss/manager/export/transcriptionPdfTemplate.ftl. A load failure is logged with
     * that name and rethrown.
     */
    protected Template getTemplate(String name) throws IOException {
        String templateName = RESOURCE_PREFIX + name + ".ftl";
        try {
            return TemplateUtil.createTemplate(cfg, templateName);
        } catch (IOException iox) {
            LOG.error("Cannot load template '%s': %s", templateName, iox.getMessage());
            throw iox;
        }
    }
}
