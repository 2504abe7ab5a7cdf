package com.albenex.pss.manager.logic.locale;

import com.albenex.pss.i18n.UiBundle;

/**
 * Turns the text of a failure to import a locale file (typically a YAML parser message) into a
 * short text for the user.
 */
public final class LocaleErrorParser {

    private LocaleErrorParser() {
    }

    /**
     * Keeps the parser's own explanation: the text after the exception class name, up to the first
     * line break. The bundle is taken for the caller's locale; the parser text is not translated.
     */
    public static String parseError(String error, UiBundle.Accessor bundle) {
        if (error == null) {
            return "";
        }
        String text = error;
        int colon = text.indexOf(": ");
        if (colon > 0 && !text.substring(0, colon).contains(" ")) {
            text = text.substring(colon + 2);
        }
        int nl = text.indexOf('\n');
        if (nl >= 0) {
            text = text.substring(0, nl);
        }
        return text.trim();
    }
}
