package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The configuration of a custom field kept as JSON: its labels by locale code and, for list
 * fields, the values the user can choose, each with an id and labels by locale.
 */
public class CustomFieldConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Binds this class to a JSON column.
     */
    public static class CustomFieldConfigUserType extends JsonUserType<CustomFieldConfig> {
        public CustomFieldConfigUserType() {
            super(CustomFieldConfig.class);
        }
    }

    /**
     * One value of a list field: its id (the stored value), its labels by locale code, and
     * whether it is no longer offered.
     */
    public static class CustomFieldValueConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        public String id;
        public Map<String, String> labels;
        public boolean deleted;

        public CustomFieldValueConfig() {
        }

        public CustomFieldValueConfig(String id, Map<String, String> labels, boolean deleted) {
            this.id = id;
            this.labels = labels;
            this.deleted = deleted;
        }

        /**
         * A value whose English label is the given one.
         */
        public CustomFieldValueConfig(String id, String label, boolean deleted) {
            this(id, label == null ? new HashMap<>() : new HashMap<>(Map.of("en", label)), deleted);
        }

        /**
         * A value with the given labels; the name is used as the English label when the labels
         * have none.
         */
        public CustomFieldValueConfig(String id, String name, Map<String, String> labels, boolean deleted) {
            this(id, labels == null ? new HashMap<>() : new HashMap<>(labels), deleted);
            if (name != null) {
                this.labels.putIfAbsent("en", name);
            }
        }

        /**
         * The label in the locale, or else in the server's locale, or else the id.
         */
        public String getValueLabel(CFLocale locale) {
            String ret = CustomFieldConfig.label(labels, locale);
            return ret != null ? ret : id;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CustomFieldValueConfig that && Objects.equals(id, that.id)
                    && Objects.equals(labels, that.labels) && deleted == that.deleted;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, labels, deleted);
        }
    }

    public Map<String, String> labels;
    public List<CustomFieldValueConfig> values;

    public CustomFieldConfig() {
    }

    /**
     * The label for the locale from the map: the requested locale, then the server's, then
     * English; null if none is there.
     */
    static String label(Map<String, String> labels, CFLocale locale) {
        if (labels == null || labels.isEmpty()) {
            return null;
        }
        if (locale != null) {
            String ret = labels.get(locale.getRequestedLocale());
            if (ret == null && locale.getServerLocale() != null) {
                ret = labels.get(locale.getServerLocale());
            }
            if (ret != null) {
                return ret;
            }
        }
        return labels.get("en");
    }

    /**
     * The label of the value with the id in the locale; the id itself when there is no such
     * value or label.
     */
    public String getValueLabel(String id, CFLocale locale) {
        if (values != null) {
            for (CustomFieldValueConfig v : values) {
                if (Objects.equals(v.id, id)) {
                    return v.getValueLabel(locale);
                }
            }
        }
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CustomFieldConfig that && Objects.equals(labels, that.labels) && Objects.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(labels, values);
    }
}
