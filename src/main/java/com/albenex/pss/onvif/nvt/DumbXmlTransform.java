package com.albenex.pss.onvif.nvt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain text rewrite of an outgoing SOAP message, for clients that expect other namespace
 * prefixes than the ones the XML binding writes. apply returns the changed text, or null when the
 * rewrite changed nothing.
 */
public abstract class DumbXmlTransform {

    public abstract String apply(String xml);

    /** Replaces every occurrence of the text. */
    public static DumbXmlTransform replace(String from, String to) {
        return new DumbXmlTransform() {
            @Override
            public String apply(String xml) {
                if (xml == null || !xml.contains(from)) {
                    return null;
                }
                return xml.replace(from, to);
            }
        };
    }

    /**
     * Replaces the regular expression only inside the elements named element (from its start tag
     * to its end tag).
     */
    public static DumbXmlTransform replacePattern(String element, String regex, String replacement) {
        Pattern scope = Pattern.compile("<" + Pattern.quote(element) + "[\\s>/].*?</" + Pattern.quote(element) + ">", Pattern.DOTALL);
        Pattern pattern = Pattern.compile(regex);
        return new DumbXmlTransform() {
            @Override
            public String apply(String xml) {
                if (xml == null || !xml.contains("<" + element)) {
                    return null;
                }
                Matcher m = scope.matcher(xml);
                StringBuilder out = new StringBuilder();
                boolean changed = false;
                while (m.find()) {
                    String section = m.group();
                    String replaced = pattern.matcher(section).replaceAll(replacement);
                    changed |= !replaced.equals(section);
                    m.appendReplacement(out, Matcher.quoteReplacement(replaced));
                }
                m.appendTail(out);
                return changed ? out.toString() : null;
            }
        };
    }
}
