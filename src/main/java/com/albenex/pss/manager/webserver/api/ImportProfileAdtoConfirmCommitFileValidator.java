package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto;
import com.albenex.pss.util.StringUtil;

/**
 * Checks the templates of the files an automatic import writes beside its source: the path of
 * the commit file, the path of the confirmation file and the confirmation file's content. Each
 * one given must be a valid template (TemplateUtil); empty ones are not written and not checked.
 */
final class ImportProfileAdtoConfirmCommitFileValidator {

    private ImportProfileAdtoConfirmCommitFileValidator() {
    }

    static void validateConfirmCommitFiles(ImportProfileAdto importProfileAdto) {
        validate("commitFilePathTemplate", importProfileAdto.commitFilePathTemplate);
        validate("confirmFilePathTemplate", importProfileAdto.confirmFilePathTemplate);
        validate("confirmFileTemplate", importProfileAdto.confirmFileTemplate);
    }

    private static void validate(String fieldName, String template) {
        if (StringUtil.isNotEmpty(template)) {
            TemplateUtil.validateTemplate(fieldName, template, "importProfileTemplateSyntaxError");
        }
    }
}
