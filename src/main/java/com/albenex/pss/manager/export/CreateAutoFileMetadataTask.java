package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.util.TemplateUtil;

import freemarker.template.Template;

import java.util.Map;

/**
 * The metadata file written beside an automatically exported video, from the settings' metadata
 * template; the template gets what the path and name templates get, and "fileName" and "path".
 */
public class CreateAutoFileMetadataTask extends CreateTextFileTask {

    private final VideoFile video;
    private final Template template;
    private final String fileName;
    private final String path;

    public CreateAutoFileMetadataTask(ExportTaskHelper helper, VideoFile video, Template template, String fileName, String path) {
        super(helper, "Creating metadata " + fileName, ".txt");
        this.video = video;
        this.template = template;
        this.fileName = fileName;
        this.path = path;
    }

    @Override
    protected String createContent() throws Exception {
        Map<String, Object> data = ExportTemplateHelper.dataFor(helper, video, fileName);
        data.put("fileName", fileName);
        data.put("path", path);
        try {
            return TemplateUtil.renderTemplate(data, template);
        } catch (Exception e) {
            helper.logTemplateError(e.getMessage());
            throw e;
        }
    }
}
