package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.i18n.UiBundle;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the texts of the audit log PDF in the UI strings of the report's locale (Angular
 * strings first, then web strings), falling back to each field's English text.
 */
class PdfTranslator {

    private final UiBundle.Accessor uiBundle;
    private final Map<String, String> strings = new HashMap<>();

    PdfTranslator(UiBundle.Accessor uiBundle) {
        this.uiBundle = uiBundle;
        if (uiBundle != null) {
            strings.putAll(uiBundle.getWebKeys());
            strings.putAll(uiBundle.getNgKeys());
        }
    }

    String translate(PdfTranslationField field) {
        String text = strings.get(field.getKey());
        return text != null ? text : field.getDefaultText();
    }

    /** The text with {0}, {1}... replaced by the parameters. */
    String translateAndAddParams(PdfTranslationField field, String... params) {
        MessageFormat format = new MessageFormat(translate(field), uiBundle != null ? uiBundle.getLocale() : java.util.Locale.UK);
        return format.format(params);
    }
}
