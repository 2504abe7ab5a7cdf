package com.albenex.pss.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Loads a resource bundle from YAML. The file holds one document: a map with a single entry
 * whose key is the locale name and whose value is the map of key names to strings.
 */
public class YamlResourceBundleUtil {

    /** The YAML text could not be parsed; the cause is the parser's error. */
    public static class ParseException extends IOException {
        private static final long serialVersionUID = 1L;

        public ParseException(String sourceName, Throwable cause) {
            super("Can't parse " + sourceName + ": " + cause.getMessage(), cause);
        }
    }

    /** A loaded bundle and the locale name that its file declares. */
    public static class ResourceBundleInfo {
        public final MapResourceBundle<?> resourceBundle;
        public final String localeName;

        public ResourceBundleInfo(MapResourceBundle<?> resourceBundle, String localeName) {
            this.resourceBundle = resourceBundle;
            this.localeName = localeName;
        }
    }

    /**
     * Loads a bundle from the YAML that the source gives.
     * @param expectedLocaleName the locale name the file must declare (compared ignoring case), or null for any
     * @param sourceName names the source in error messages
     * @return the bundle, or null if the source gives no stream
     */
    public static ResourceBundleInfo load(ResourceBundleFactory<?> factory, String expectedLocaleName, String sourceName,
            Supplier<InputStream> source) throws IOException {
        try (InputStream is = source.get()) {
            if (is == null) {
                return null;
            }
            Object data;
            try {
                Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
                Iterator<Object> documents = yaml.loadAll(is).iterator();
                if (!documents.hasNext()) {
                    throw new IOException(sourceName + ": empty document");
                }
                data = documents.next();
                if (documents.hasNext()) {
                    throw new IOException(sourceName + ": multiple documents");
                }
            } catch (YAMLException e) {
                throw new ParseException(sourceName, e);
            }
            if (!(data instanceof Map<?, ?> document) || document.size() != 1) {
                throw new IOException(sourceName + ": expected a map with a single locale entry");
            }
            Map.Entry<?, ?> langEntry = document.entrySet().iterator().next();
            if (!(langEntry.getKey() instanceof String localeName)) {
                throw new IOException(sourceName + ": expected the locale name as a string key");
            }
            if (expectedLocaleName != null && !expectedLocaleName.equalsIgnoreCase(localeName)) {
                throw new IOException(sourceName + ": expected locale " + expectedLocaleName + ", got " + localeName);
            }
            if (!(langEntry.getValue() instanceof Map<?, ?> strings)) {
                throw new IOException(sourceName + ": expected a map of strings for locale " + localeName);
            }
            MapResourceBundle<?> bundle = factory.createBundle();
            for (Map.Entry<?, ?> e : strings.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    bundle.set(e.getKey().toString(), e.getValue().toString());
                }
            }
            return new ResourceBundleInfo(bundle, localeName);
        }
    }
}
