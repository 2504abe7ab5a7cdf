package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.xmp.ExportDataModel;
import com.albenex.pss.manager.export.xmp.IncidentTemplateModel;
import com.albenex.pss.manager.export.xmp.XMPDataModel;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.DateUtil;

import freemarker.template.Template;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A metadata file made from a profile's content template, for the incident, or for a clip or
 * video of it. The template gets "incident", "model" (the XMP view), "export" (the export and the
 * file names), "filename", "time", "documentID" and "instanceID".
 */
public class CreateCustomMetadataTask extends CreateTextFileTask {

    private final Incident incident;
    private final IncidentVideoClip clip;
    private final VideoFile video;
    private final Template template;
    private final EvidenceExportFileNamer fileNamer;
    private final String filename;

    /**
     * @param clip - the clip the file is for, null for the incident
     * @param video - the video the file is for, null for none
     * @param filename - the name the file is exported under
     */
    public CreateCustomMetadataTask(ExportTaskHelper helper, Incident incident, IncidentVideoClip clip, VideoFile video,
            Template template, EvidenceExportFileNamer fileNamer, String filename) {
        super(helper, "Creating metadata " + filename, ".txt");
        this.incident = incident;
        this.clip = clip;
        this.video = video;
        this.template = template;
        this.fileNamer = fileNamer;
        this.filename = filename;
    }

    @Override
    protected String createContent() throws Exception {
        Map<String, Object> data = new HashMap<>();
        int index = clip == null ? 0 : incident.getClips().indexOf(clip);
        data.put("incident", new IncidentTemplateModel(incident, clip, video, index, fileNamer));
        data.put("model", new XMPDataModel(helper, incident, clip));
        data.put("export", new ExportDataModel(helper, incident, clip, video, fileNamer,
                video == null ? null : helper.getOriginalFile(video), filename));
        data.put("filename", filename);
        data.put("index", index);
        data.put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(DateUtil.getNow()));
        data.put("documentID", UUID.randomUUID().toString());
        data.put("instanceID", UUID.randomUUID().toString());
        try {
            return TemplateUtil.renderTemplate(data, template);
        } catch (Exception e) {
            helper.logTemplateError(e.getMessage());
            throw e;
        }
    }
}
