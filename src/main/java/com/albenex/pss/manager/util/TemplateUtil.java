/*
 * Builds FreeMarker templates from in-memory text, renders them to strings and checks template
 * text for syntax. createMetadataTemplate puts the text into a StringTemplateLoader, passes it to
 * a fresh UTF-8 Configuration, and then calls the Configuration overload, which loads the template
 * and applies the class resolver setting. Each builder rethrows IOException unchanged and wraps
 * any other Throwable in an IOException, so callers deal with only one checked type.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.StringUtil;

import freemarker.cache.StringTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TemplateUtil {
    public static Template createMetadataTemplate(String name, String template) throws IOException {
        // A null text is rejected before the loader is created.
        if (template == null) {
            throw new IOException("Template text is null");
        }
        try {
            StringTemplateLoader loader = new StringTemplateLoader();
            loader.putTemplate(name, template);
            return createTemplate(loader, name);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public static Template createTemplate(TemplateLoader loader, String name) throws IOException {
        try {
            Configuration config = new Configuration(FmLayout.FREEMARKER_VERSION);
            config.setDefaultEncoding(StandardCharsets.UTF_8.displayName());
            config.setTemplateLoader(loader);
            return createTemplate(config, name);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public static Template createTemplate(Configuration config, String name) throws IOException {
        try {
            Template template = config.getTemplate(name);
            // The setting is applied to the loaded template, so it holds whichever Configuration
            // was passed in; "safer" limits which classes the ?new built-in may instantiate.
            template.setSetting("new_builtin_class_resolver", "safer");
            return template;
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public static String renderTemplate(Map<String, Object> data, Template template) throws TemplateException, IOException {
        // Output is collected in memory and returned as a whole; closing a StringWriter has no
        // effect.
        try (StringWriter out = new StringWriter()) {
            template.process(data, out);
            return out.toString();
        }
    }

    /**
     * Text that StringUtil.isEmpty accepts is skipped without parsing, so no error is raised for
     * it.
     */
    public static void validateTemplate(String name, String templateText, String errorKey) {
        try {
            if (StringUtil.isEmpty(templateText)) {
                return;
            }
            // The Template is built only to parse the text and is then discarded; FreeMarker parse
            // errors are IOExceptions, so they become a PssWebApplicationException carrying
            // errorKey and the parser message.
            new Template(name, templateText, null);
        } catch (IOException e) {
            throw new PssWebApplicationException(errorKey, e.getMessage());
        }
    }
}
