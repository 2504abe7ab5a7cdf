package com.albenex.pss.manager.webserver.api.dto;

/**
 * Enum of all supported device locales.
 * <p>
 * Each entry holds the locale code string (e.g. "en_GB", "fr_CA").
 * <p>
 * Use {@link DeviceProfileLocaleProvider} to query which locales are supported for a given device family.
 */
public enum DeviceProfileLocale {

    // English locales
    EN_GB("en_GB"),
    EN_US("en_US"),
    EN_AU("en_AU"),
    EN_CA("en_CA"),

    // French locales
    FR_FR("fr_FR"),
    FR_CA("fr_CA"),

    // Other European locales
    LT_LT("lt_LT"),

    // Latin American Spanish locales
    ES_CL("es_CL"),
    ES_MX("es_MX"),
    ES_CO("es_CO"),

    // Brazilian Portuguese
    PT_BR("pt_BR"),

    // Asian locales
    ZH_TW("zh_TW");

    /**
     * Code string as sent to and validated from clients, for example "en_GB"; it must match
     * entries checked in DeviceProfileLocaleProvider.isValidLocale.
     */
    private final String code;

    DeviceProfileLocale(String code) {
        this.code = code;
    }

    /**
     * Returns the locale code string for this locale (e.g. "en_GB").
     */
    public String getCode() {
        return code;
    }
}
