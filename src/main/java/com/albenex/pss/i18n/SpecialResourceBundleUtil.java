package com.albenex.pss.i18n;

import java.util.List;
import java.util.ResourceBundle;

/**
 * The pseudo-locales used to test strings: "key" shows each key's name as its string, "q" shows
 * "Q" for every string and "xl" shows every default string twice, to check that the layout
 * takes longer text.
 */
public class SpecialResourceBundleUtil {

    public static final String KEY_LOCALE = "key";
    public static final String Q_LOCALE = "q";
    public static final String XL_LOCALE = "xl";

    public static final List<String> SPECIAL_LOCALE_NAMES = List.of(KEY_LOCALE, Q_LOCALE, XL_LOCALE);

    public static boolean isSpecialLocaleName(String localeName) {
        return localeName != null && SPECIAL_LOCALE_NAMES.contains(localeName);
    }

    /** Builds the bundle of a special locale from the factory's keys and default strings. */
    public static ResourceBundle createSpecialBundle(ResourceBundleFactory<?> factory, String localeName) {
        MapResourceBundle<?> bundle = factory.createBundle();
        for (String key : factory.getKeyNames()) {
            String value;
            switch (localeName) {
                case KEY_LOCALE -> value = key;
                case Q_LOCALE -> value = "Q";
                case XL_LOCALE -> {
                    String s = factory.getDefaultString(key);
                    value = s == null ? key + key : s + s;
                }
                default -> throw new IllegalArgumentException("Not a special locale: " + localeName);
            }
            bundle.set(key, value);
        }
        return bundle;
    }
}
