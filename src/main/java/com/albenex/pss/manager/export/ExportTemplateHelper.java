package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.xmp.ExportDataModel;
import com.albenex.pss.manager.export.xmp.IncidentTemplateModel;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.DateUtil;

import freemarker.template.Template;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders the templates of an automatic file export (output path, file name, metadata content)
 * for a video. The templates get "video" (the video), "export" (the export and the video) and
 * "now".
 */
public class ExportTemplateHelper {

    private ExportTemplateHelper() {
    }

    static Map<String, Object> dataFor(ExportTaskHelper helper, VideoFile video, String filename) {
        Map<String, Object> data = new HashMap<>();
        data.put("video", new IncidentTemplateModel.VideoModel(video));
        data.put("export", new ExportDataModel(helper, null, null, video, null, helper.getOriginalFile(video), filename));
        data.put("now", DateUtil.getNow());
        return data;
    }

    /**
     * The rendered template, trimmed.
     * @param name - what the template is for (in errors)
     * @throws IOException when the template is not valid or fails
     */
    public static String parseTemplate(ExportTaskHelper helper, VideoFile video, String templateText, String name) throws IOException {
        try {
            Template template = TemplateUtil.createMetadataTemplate("template - " + name, templateText);
            return TemplateUtil.renderTemplate(dataFor(helper, video, null), template).trim();
        } catch (Exception e) {
            helper.logTemplateError(name + ": " + e.getMessage());
            throw e instanceof IOException io ? io : new IOException(name + ": " + e.getMessage(), e);
        }
    }
}
