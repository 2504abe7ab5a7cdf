package com.albenex.pss.i18n;

import java.util.Arrays;
import java.util.Locale;

public class LocaleUtil {

    /**
     * Parses a locale name in Locale.toString() form, eg. "xx_YY_variant_code" (the variant may contain
     * underscores), or an IETF language tag such as "xx-YY".<br>
     * Returns null for empty or malformed names.
     */
    public static Locale valueOf(String name) {
        if (isEmpty(name)) {
            return null;
        }

        int firstSep = name.indexOf('_');
        if (firstSep == -1) {
            // Names without underscores but with a hyphen are taken as IETF tags, e.g. "en-GB".
            if (name.indexOf('-') >= 0) {
                return Locale.forLanguageTag(name);
            }

            return Locale.of(name);
        }
        // Rejects a leading or trailing first underscore, e.g. "_GB" or "en_".
        if (firstSep == 0 || firstSep + 1 == name.length()) {
            return null;
        }
        // Everything after the second underscore is the variant, so "en_GB_a_b" gives variant
        // "a_b".
        int secondSep = name.indexOf('_', firstSep + 1);
        if (secondSep == -1) {
            return Locale.of(name.substring(0, firstSep), name.substring(firstSep + 1));
        }
        // Rejects an empty country ("en__x") or an empty variant ("en_GB_").
        if (secondSep == firstSep + 1 || secondSep + 1 == name.length()) {
            return null;
        }

        return Locale.of(name.substring(0, firstSep), name.substring(firstSep + 1, secondSep),
                name.substring(secondSep + 1));
    }

    private static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    private static final String[] NTSC_COUNTRY_CODES = { "AS", // American Samoa
            "AG", // Antigua and Barbuda
            "AW", // Aruba
            "BS", // Bahamas
            "BB", // Barbados
            "BZ", // Belize
            "BM", // Bermuda
            "BO", // Bolivia
            "CA", // Canada
            "CL", // Chile
            "CO", // Colombia
            "CR", // Costa Rica
            "CU", // Cuba
            "CW", // Curaçao
            "DM", // Dominica
            "DO", // Dominican Republic
            "EC", // Ecuador
            "SV", // El Salvador
            "FJ", // Fiji
            "GD", // Grenada
            "GU", // Guam
            "GT", // Guatemala
            "GY", // Guyana
            "HT", // Haiti
            "HN", // Honduras
            "JM", // Jamaica
            "JP", // Japan
            "KR", // Korea
            "MH", // Marshall Islands
            "MX", // Mexico
            "FM", // Micronesia
            "MS", // Montserrat
            "MM", // Myanmar
            "NI", // Nicaragua
            "PW", // Palau
            "PA", // Panama
            "PE", // Peru
            "PH", // Philippines
            "PR", // Puerto Rico
            "WS", // Samoa
            "KN", // St Kitts and Nevis
            "LC", // St Lucia
            "VC", // St Vincent and the Grenadines
            "SR", // Suriname
            "TW", // Taiwan
            "TT", // Trinidad and Tobago
            "US", // United States
            "VE", // Venezuela
            "VN", // Vietnam
            "VI", // US Virgin Islands
    };

    /**
     * Only the country part is checked; a locale without a country, such as "en", is never NTSC.
     */
    public static boolean isNtscLocale(Locale locale) {
        if (locale == null) {
            return false;
        }

        String countryCode = locale.getCountry();

        return Arrays.asList(NTSC_COUNTRY_CODES).contains(countryCode);
    }

    /**
     * True for every NTSC country plus SA and BR.
     */
    public static boolean is60HzMainsFrequencyLocale(Locale locale) {
        if (locale == null) {
            return false;
        }

        boolean is60Hz = isNtscLocale(locale);
        is60Hz = is60Hz || locale.getCountry().equals("SA"); // Saudi Arabia
        is60Hz = is60Hz || locale.getCountry().equals("BR"); // Brazil

        return is60Hz;
    }
}
