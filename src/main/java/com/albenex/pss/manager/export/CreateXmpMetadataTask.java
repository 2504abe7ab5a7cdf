package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.xmp.XMPDataModel;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.DateUtil;

import freemarker.template.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The XMP sidecar of an exported clip, made from the XMP template of the export template
 * directory. The template gets "model" (the clip as {@link XMPDataModel}), "time" (XMP date),
 * "documentID" and "instanceID".
 */
public class CreateXmpMetadataTask extends CreateTextFileTask {

    private final IncidentVideoClip clip;
    private final Template template;

    public CreateXmpMetadataTask(ExportTaskHelper helper, IncidentVideoClip clip, Template template) {
        super(helper, "Creating XMP metadata", ".xmp");
        this.clip = clip;
        this.template = template;
    }

    @Override
    protected String createContent() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("model", new XMPDataModel(helper, helper.getIncident(), clip));
        data.put("time", XMPDataModel.xmpDate(DateUtil.getNow()));
        data.put("documentID", "xmp.did:" + UUID.randomUUID());
        data.put("instanceID", "xmp.iid:" + UUID.randomUUID());
        try {
            return TemplateUtil.renderTemplate(data, template);
        } catch (Exception e) {
            helper.logTemplateError(e.getMessage());
            throw e;
        }
    }
}
