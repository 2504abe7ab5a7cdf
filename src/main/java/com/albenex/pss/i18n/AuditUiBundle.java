package com.albenex.pss.i18n;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLanguagePack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Translations of the audit log: per locale, a map from audit event type names (and other audit
 * keys) to their translated text. They come from the YAML of the audit language packs
 * (AuditLogBundle_&lt;locale&gt;.yaml, in the same form as a UiBundle file); English, the
 * built-in locale, uses the event type names themselves unless a file is bundled.
 */
public class AuditUiBundle {

    public static final String DEFAULT_LOCALE_NAME = "en";
    private static final String DEFAULT_RESOURCE = "AuditLogBundle_" + DEFAULT_LOCALE_NAME + ".yaml";
    private static final List<String> BUILT_IN_LOCALE_NAMES = List.of(DEFAULT_LOCALE_NAME);

    /** Locale name to translations; replaced as a whole, never changed. */
    private static volatile Map<String, Map<String, String>> TRANSLATIONS = Collections.emptyMap();

    public static List<String> getBuiltInLocaleNames() {
        return BUILT_IN_LOCALE_NAMES;
    }

    public static boolean isBuiltIn(String localeName) {
        return BUILT_IN_LOCALE_NAMES.contains(localeName);
    }

    public static void setLanguagePacks(List<AuditLanguagePack> packs) {
        refreshAuditTranslations(packs);
    }

    /** Reads the translations of every enabled audit language pack that holds YAML. */
    public static void refreshAuditTranslations(List<AuditLanguagePack> packs) {
        Map<String, Map<String, String>> translations = new HashMap<>();
        for (AuditLanguagePack pack : packs) {
            if (!pack.isEnabled() || pack.getYaml() == null || pack.getLanguagePack() == null) {
                continue;
            }
            String localeName = pack.getLanguagePack().getLocaleCode();
            try {
                YamlResourceBundleUtil.ResourceBundleInfo info = YamlResourceBundleUtil.load(FACTORY, localeName,
                        "audit language pack " + localeName, () -> new ByteArrayInputStream(pack.getYaml()));
                if (info != null) {
                    Map<String, String> map = new LinkedHashMap<>();
                    for (String k : Collections.list(info.resourceBundle.getKeys())) {
                        map.put(k, info.resourceBundle.getString(k));
                    }
                    translations.put(localeName, Collections.unmodifiableMap(map));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Can't read audit translations for " + localeName, e);
            }
        }
        TRANSLATIONS = Collections.unmodifiableMap(translations);
    }

    /** The locales that have audit translations. */
    public static Set<String> getAuditLocaleNames() {
        return TRANSLATIONS.keySet();
    }

    /** The translations of the locale, or null if it has none. */
    public static Map<String, String> getTranslations(String localeName) {
        return TRANSLATIONS.get(localeName);
    }

    /** The translated names of the event types that the locale translates. */
    public static List<String> getEventTypeTranslations(String localeName) {
        List<String> names = new ArrayList<>();
        Map<String, String> map = TRANSLATIONS.get(localeName);
        if (map != null) {
            for (AuditEntry.EventType eventType : AuditEntry.EventType.values()) {
                String t = map.get(eventType.name());
                if (t != null) {
                    names.add(t);
                }
            }
        }
        return names;
    }

    /**
     * The English audit translations as a YAML file: the bundled file if there is one, otherwise
     * each event type name mapped to itself.
     */
    public static InputStream getAuditTranslationYamlForDefaultLocale() {
        InputStream bundled = AuditUiBundle.class.getResourceAsStream(DEFAULT_RESOURCE);
        if (bundled != null) {
            return bundled;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (AuditEntry.EventType eventType : AuditEntry.EventType.values()) {
            map.put(eventType.name(), eventType.name());
        }
        return new ByteArrayInputStream(UiBundle.mapToYaml(map, DEFAULT_LOCALE_NAME).getBytes(StandardCharsets.UTF_8));
    }

    /** A bundle to load an audit translation file into. */
    private static class AuditBundle extends MapResourceBundle<String> {
        @Override
        protected String getKey(String key) {
            return key;
        }
    }

    private static final ResourceBundleFactory<AuditBundle> FACTORY = new ResourceBundleFactory<>() {
        @Override
        public AuditBundle createBundle() {
            return new AuditBundle();
        }

        @Override
        public List<String> getKeyNames() {
            List<String> names = new ArrayList<>();
            for (AuditEntry.EventType eventType : AuditEntry.EventType.values()) {
                names.add(eventType.name());
            }
            return names;
        }

        @Override
        public String getDefaultString(String keyName) {
            return keyName;
        }
    };
}
