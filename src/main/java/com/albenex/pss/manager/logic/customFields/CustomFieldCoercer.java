package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldValueType;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Turns the value of one custom field into text, or into a value of another field of another
 * kind: text and URLs take any value's text, numbers, dates, timestamps and booleans take values
 * that parse as such, enumerations take one of their own values (by id, or by label in the vault
 * format), and text and tag lists take lists or single texts. Dates and timestamps are written in
 * ISO-8601 form.
 */
public class CustomFieldCoercer {
    private static final String LIST_SEPARATOR = ", ";

    private final CustomFieldCoercerOptions options;

    public CustomFieldCoercer() {
        this(new CustomFieldCoercerOptions());
    }

    public CustomFieldCoercer(CustomFieldCoercerOptions options) {
        this.options = options;
    }

    /**
     * The value of the field as text (an enumeration value as its label in the locale, lists
     * joined by ", "); null for no value.
     */
    public String coerceToText(CustomField field, Variant value, CFLocale locale) {
        if (value == null) {
            return null;
        }
        switch (field.getValueType()) {
            case BOOL:
                return value.getBool() == null ? value.getText() : value.getBool().toString();
            case DATE:
                if (value.getDate() != null) {
                    return value.getDate().toString();
                }
                return value.getTimestamp() != null ? value.getTimestamp().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString() : value.getText();
            case TIMESTAMP:
                Date d = value.coerceToDate();
                return d != null ? d.toInstant().toString() : value.getText();
            case ENUMERATION:
                CustomFieldConfig config = field.getConfig();
                return (config == null || value.getText() == null) ? value.getText() : config.getValueLabel(value.getText(), locale);
            case TEXT_LIST:
                return String.join(LIST_SEPARATOR, CustomTextListField.getTextListValues(value));
            case TAG_LIST:
                return String.join(LIST_SEPARATOR, CustomTagListField.getTagValues(value));
            default:
                return value.getText();
        }
    }

    /**
     * The source field's value as a value of the target field, or null when it cannot be one.
     */
    public Variant coerce(CustomField source, Variant value, CustomField target, CFLocale locale) {
        if (value == null || source.isEmpty(value)) {
            return null;
        }
        CustomFieldValueType from = source.getValueType();
        switch (target.getValueType()) {
            case TEXT:
            case URL:
                String text = coerceToText(source, value, locale);
                return StringUtil.isEmpty(text) ? null : Variant.text(text);
            case NUMBER:
                return toNumber(value.getText());
            case BOOL:
                return toBool(value);
            case DATE:
                return toDate(value);
            case TIMESTAMP:
                return toTimestamp(value);
            case ENUMERATION:
                return toEnumeration(source, value, target, locale);
            case TEXT_LIST:
            case TAG_LIST:
                List<String> items = toList(source, value, locale);
                return items.isEmpty() ? null : Variant.text(new Gson().toJson(items.toArray(new String[0])));
            default:
                // Computed fields work out their own values
                return from == target.getValueType() ? new Variant(value) : null;
        }
    }

    private static Variant toNumber(String text) {
        if (StringUtil.isEmpty(text)) {
            return null;
        }
        try {
            new BigDecimal(text.trim());
            return Variant.text(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Variant toBool(Variant value) {
        if (value.getBool() != null) {
            return Variant.bool(value.getBool());
        }
        String text = value.getText() == null ? "" : value.getText().trim();
        if (text.equalsIgnoreCase("true")) {
            return Variant.bool(true);
        }
        if (text.equalsIgnoreCase("false")) {
            return Variant.bool(false);
        }
        return null;
    }

    private static Variant toDate(Variant value) {
        if (value.getDate() != null) {
            return Variant.date(value.getDate());
        }
        if (value.getTimestamp() != null) {
            return Variant.date(value.getTimestamp().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        }
        if (StringUtil.isEmpty(value.getText())) {
            return null;
        }
        try {
            return Variant.date(LocalDate.parse(value.getText().trim()));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Variant toTimestamp(Variant value) {
        Date d = value.coerceToDate();
        if (d != null) {
            return Variant.timestamp(d);
        }
        if (StringUtil.isEmpty(value.getText())) {
            return null;
        }
        try {
            return Variant.timestamp(Date.from(Instant.parse(value.getText().trim())));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * The target value whose id is the source's text (or, for an enumeration source, whose label
     * is the source's label), ignoring deleted values; in the vault format also the value whose
     * label in any language is the text.
     */
    private Variant toEnumeration(CustomField source, Variant value, CustomField target, CFLocale locale) {
        CustomFieldConfig config = target.getConfig();
        String text = value.getText();
        if (config == null || config.values == null || StringUtil.isEmpty(text)) {
            return null;
        }
        String sourceLabel = source.getValueType() == CustomFieldValueType.ENUMERATION && source.getConfig() != null
                ? source.getConfig().getValueLabel(text, locale) : null;
        for (CustomFieldConfig.CustomFieldValueConfig v : config.values) {
            if (!v.deleted && Objects.equals(v.id, text)) {
                return Variant.text(v.id);
            }
        }
        for (CustomFieldConfig.CustomFieldValueConfig v : config.values) {
            if (v.deleted) {
                continue;
            }
            if (sourceLabel != null && Objects.equals(v.getValueLabel(locale), sourceLabel)) {
                return Variant.text(v.id);
            }
            if (options.isVaultValueFormat() && v.labels != null) {
                for (Map.Entry<String, String> label : v.labels.entrySet()) {
                    if (Objects.equals(label.getValue(), text)) {
                        return Variant.text(v.id);
                    }
                }
            }
        }
        return null;
    }

    private List<String> toList(CustomField source, Variant value, CFLocale locale) {
        List<String> items = new ArrayList<>();
        String[] values;
        switch (source.getValueType()) {
            case TEXT_LIST:
                values = CustomTextListField.getTextListValues(value);
                break;
            case TAG_LIST:
                values = CustomTagListField.getTagValues(value);
                break;
            default:
                String text = coerceToText(source, value, locale);
                values = StringUtil.isEmpty(text) ? new String[0] : new String[] { text };
        }
        for (String v : values) {
            if (StringUtil.isNotEmpty(v)) {
                items.add(v);
            }
        }
        return items;
    }
}
