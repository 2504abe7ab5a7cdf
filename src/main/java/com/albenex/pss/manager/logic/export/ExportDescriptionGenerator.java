/*
 * Renders the default description text of an export from a FreeMarker template fed with the
 * incident and the export profile. The constructor picks the template once: a named file in the
 * configured export template directory when init settings give a name, otherwise the bundled
 * exportDescription.ftl resource stored in a string loader. If the resource can't be read, the
 * template is the literal text "export". Any rendering failure yields "incident " plus the
 * incident signature instead.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.export.xmp.IncidentTemplateModel;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import freemarker.cache.FileTemplateLoader;
import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.output.StringBuilderWriter;

public class ExportDescriptionGenerator{
    private Log LOG = Log.makeLog();

    private Configuration fmConfig = new Configuration(FmLayout.FREEMARKER_VERSION);
    private String templateName;

    public ExportDescriptionGenerator(InitSettings initSettings) {
        try {
            String name = initSettings.getExportDescriptionTemplateFileName();
            // An empty name leaves the loader unset, which triggers the bundled fallback below.
            if (!StringUtil.isEmpty(name)) {
                File templateDir = new File(initSettings.getExportTemplateDirectory());
                this.templateName = name;
                // Once this loader is set, the fallback is skipped, so a named file absent from
                // the directory surfaces only at rendering time, as the signature fallback.
                fmConfig.setTemplateLoader(new FileTemplateLoader(templateDir));
            }
        } catch (Throwable t) {
            // Settings errors are logged rather than thrown, so construction always finishes with
            // some template.
            LOG.error(t, "Failed to setup export description template from initsettings");
        }

        // Fall back to the template bundled alongside this class
        if (!fmConfig.isTemplateLoaderExplicitlySet()) {
            StringTemplateLoader templateLoader = new StringTemplateLoader();
            fmConfig.setTemplateLoader(templateLoader);

            templateName = "exportName";
            // The resource path mirrors the package, e.g. com.albenex.pss.manager.logic.export
            // becomes /com/albenex/pss/manager/logic/export.
            String path = "/" + ExportDescriptionGenerator.class.getPackage().getName().replace('.', '/');
            String templateSource;
            try {
                templateSource = IoUtil.readUtf8InputStream(ExportDescriptionGenerator.class.getResourceAsStream(path + "/exportDescription.ftl"));
            } catch (Throwable e) {
                LOG.error(e, "Failed to setup export description template from resource");
                templateSource = "export";
            }
            templateLoader.putTemplate(templateName, templateSource);
        }
    }

    public String getDefaultExportDescription(Incident incident, ExportProfile profile) {
        try {
            final Template template = TemplateUtil.createTemplate(fmConfig, templateName);

            final Map<String, Object> data = new HashMap<>();
            // Only the incident is wrapped in a template model; its other constructor arguments
            // are null or 0.
            data.put("incident",    new  IncidentTemplateModel(incident, null, null, 0, null));
            data.put("profile", profile);

            StringBuilderWriter exportDescription = new StringBuilderWriter();
            template.process(data, exportDescription);

            // Whitespace at either end of the rendered text is removed.
            return exportDescription.toString().trim();
        } catch (Throwable t) {
            LOG.error(t, "Failed to create default export description");

            return "incident " + incident.getSignature();
        }
    }
}
