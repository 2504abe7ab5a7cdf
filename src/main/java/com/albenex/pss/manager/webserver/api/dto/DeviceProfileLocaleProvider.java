package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceProfileFamily;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides per-family device profile locale membership.
 * <p>
 * Use this class to query which {@link DeviceProfileLocale} values are permitted for a given
 * {@link DeviceProfileFamily}.
 * <p>
 * <strong>Extending to new families:</strong> add an entry to {@link #FAMILY_LOCALES} for the new
 * {@link DeviceProfileFamily} value. The provider returns an empty set for any unlisted family.
 *
 * @see DeviceProfileLocale
 */
public final class DeviceProfileLocaleProvider {

    /**
     * Accepted for every family, including families with no listed locales.
     */
    private static final String LOCALE_AUTO = "auto";

    private DeviceProfileLocaleProvider() {}

    // -------------------------------------------------------------------------
    // Family locale membership table
    // -------------------------------------------------------------------------

    /**
     * Per-family locale membership.
     * <p>
     * To add a new device family, insert an entry here. Families not listed return an empty set.
     */
    private static final Map<DeviceProfileFamily, Set<DeviceProfileLocale>> FAMILY_LOCALES = createFamilyLocalesMap();

    /**
     * EnumMap keyed by family; the outer map and each set are unmodifiable, so callers cannot
     * alter membership.
     */
    private static Map<DeviceProfileFamily, Set<DeviceProfileLocale>> createFamilyLocalesMap() {
        EnumMap<DeviceProfileFamily, Set<DeviceProfileLocale>> map = new EnumMap<>(DeviceProfileFamily.class);
        map.put(DeviceProfileFamily.M500, linkedHashSetOf(
                DeviceProfileLocale.EN_GB, DeviceProfileLocale.EN_US,
                DeviceProfileLocale.FR_FR, DeviceProfileLocale.LT_LT));
        map.put(DeviceProfileFamily.M500E, linkedHashSetOf(
                DeviceProfileLocale.EN_GB, DeviceProfileLocale.EN_US,
                DeviceProfileLocale.FR_FR, DeviceProfileLocale.LT_LT));
        map.put(DeviceProfileFamily.V700, linkedHashSetOf(
                DeviceProfileLocale.EN_GB, DeviceProfileLocale.EN_US,
                DeviceProfileLocale.FR_FR, DeviceProfileLocale.FR_CA));
        // Order here is the order reported to clients, so EN_US leads for SVX while EN_GB leads
        // for the others.
        map.put(DeviceProfileFamily.SVX, linkedHashSetOf(
                DeviceProfileLocale.EN_US, DeviceProfileLocale.EN_GB,
                DeviceProfileLocale.EN_AU, DeviceProfileLocale.EN_CA,
                DeviceProfileLocale.FR_FR, DeviceProfileLocale.FR_CA,
                DeviceProfileLocale.ES_CL, DeviceProfileLocale.PT_BR,
                DeviceProfileLocale.ES_MX, DeviceProfileLocale.ES_CO,
                DeviceProfileLocale.ZH_TW));
        return Collections.unmodifiableMap(map);
    }

    /**
     * LinkedHashSet keeps the listed order, which toCodes and getLocaleCodesForFamily carry
     * through.
     */
    private static Set<DeviceProfileLocale> linkedHashSetOf(DeviceProfileLocale... locales) {
        LinkedHashSet<DeviceProfileLocale> set = new LinkedHashSet<>();
        Collections.addAll(set, locales);
        return Collections.unmodifiableSet(set);
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Returns the ordered set of locales supported for the given family.
     * <p>
     * Returns an empty set if the family is {@code null} or not present in {@link #FAMILY_LOCALES}.
     *
     * @param family the device profile family, may be {@code null}
     * @return ordered, unmodifiable set of supported locales; never {@code null}
     */
    public static Set<DeviceProfileLocale> getLocalesForFamily(DeviceProfileFamily family) {
        if (family == null) {
            return Collections.emptySet();
        }
        // Unlisted families get an empty set, so only "auto" validates for them.
        return FAMILY_LOCALES.getOrDefault(family, Collections.emptySet());
    }

    /**
     * Checks whether the given locale string is valid for the given family. The "auto" locale is
     * always valid.
     *
     * @param locale a locale string (e.g. "en_GB", "auto")
     * @param family the device profile family
     * @return {@code true} if the locale is valid for the family; {@code false} otherwise
     */
    public static boolean isValidLocale(String locale, DeviceProfileFamily family) {
        // Checked first so "auto" passes even when family is null; a null locale falls through and
        // returns false.
        if (LOCALE_AUTO.equals(locale)) {
            return true;
        }
        return toCodes(getLocalesForFamily(family)).contains(locale);
    }

    /**
     * Converts a set of {@link DeviceProfileLocale} values to their string codes.
     *
     * @param locales the locales to convert
     * @return ordered set of string codes (same order as input)
     */
    public static Set<String> toCodes(Set<DeviceProfileLocale> locales) {
        // Collects into a LinkedHashSet to keep input order; the result is modifiable, unlike the
        // source set, and a null argument throws.
        return locales.stream()
                .map(DeviceProfileLocale::getCode)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Returns the locale codes for a family in the order listed for that family, as plain strings.
     *
     * @param family the device profile family
     * @return ordered set of locale code strings; never {@code null}
     */
    public static Set<String> getLocaleCodesForFamily(DeviceProfileFamily family) {
        return toCodes(getLocalesForFamily(family));
    }
}
