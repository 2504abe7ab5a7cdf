package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.videos.VideoFilePatchPropertiesHelper.TagPatchFieldValue;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldValueAdto;
import com.albenex.pss.manager.webserver.api.dto.VariantAdto;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Turns the custom field values of items into web API JSON and back, for every resource that
 * shows or edits custom fields (incidents, clips, video files, dock controllers, recordings,
 * recording reviews), and checks the custom field conditions of searches.
 */
public final class CustomFieldResourceUtil {

    /**
     * Query parameter prefix for a custom field search condition given in the URL:
     * {@code cf.NAME=VALUE} matches the value exactly, or is the lower end of a range when
     * {@code cf2.NAME=VALUE} gives the upper end.
     */
    public static final String QUERY_PARAM_PREFIX = "cf.";
    public static final String QUERY_PARAM_RANGE_END_PREFIX = "cf2.";

    /** No process type is defined for expressions over the field set's family. */
    public static class FamilyNotSupportedByProcessType extends Exception {
        private static final long serialVersionUID = 1L;

        public FamilyNotSupportedByProcessType(CustomFieldFamily family) {
            super("Expressions are not supported for custom field family " + family);
        }
    }

    /** The expression is empty and an empty expression is not allowed. */
    public static class EmptyExpressionNotAllowed extends Exception {
        private static final long serialVersionUID = 1L;

        public EmptyExpressionNotAllowed() {
            super("An expression is required");
        }
    }

    private CustomFieldResourceUtil() {
    }

    /**
     * The full JSON of the holder's custom fields, see
     * {@link #createAdtos(CustomFieldHolder, CustomFieldSet, CustomFieldHolderAllowedActions, UiBundle.Accessor, boolean, CFLocale)}.
     */
    public static ArrayList<CustomFieldAdto> createAdtos(CustomFieldHolder holder, CustomFieldSet fieldSet,
            CustomFieldHolderAllowedActions actions, UiBundle.Accessor bundle, CFLocale locale) {
        return createAdtos(holder, fieldSet, actions, bundle, false, locale);
    }

    /**
     * The JSON of the holder's custom fields, in field set order. Fields the caller may not see
     * are left out; fields with no value are left out unless the caller may view empty fields.
     * Values are evaluated through the field set, so derived and computed fields get their
     * current values.
     *
     * @param summaryOnly leave out each field's permission group, list values and layout hints
     */
    public static ArrayList<CustomFieldAdto> createAdtos(CustomFieldHolder holder, CustomFieldSet fieldSet,
            CustomFieldHolderAllowedActions actions, UiBundle.Accessor bundle, boolean summaryOnly, CFLocale locale) {
        ArrayList<CustomFieldAdto> result = new ArrayList<>();
        for (CustomField field : fieldSet.getVisibleFields()) {
            if (!actions.isVisibleCustomField(field)) {
                continue;
            }
            Variant value = fieldSet.evaluate(holder, field, bundle);
            if (field.isEmpty(value) && !actions.canViewEmptyCustomFields()) {
                continue;
            }
            result.add(CustomFieldAdto.create(field, value, locale, true, summaryOnly));
        }
        return result;
    }

    /**
     * The JSON of a dock controller's offload defaults: the media field values it gives the
     * footage it offloads.
     */
    public static ArrayList<CustomFieldAdto> createAdtos(DockController dockController, CustomFieldSet fieldSet,
            CustomFieldHolderAllowedActions actions, UiBundle.Accessor bundle, CFLocale locale) {
        return createAdtos(offloadDefaultsHolder(dockController), fieldSet, actions, bundle, false, locale);
    }

    /**
     * A dock controller's offload defaults with the changes sent by a client applied, as for
     * {@link #parseUpdatedCustomFieldsFromDto(CustomFieldSet, CustomFieldHolder, List, UserPermissionProvider, boolean)}.
     */
    public static Map<CustomField, Variant> parseUpdatedCustomFieldsFromDto(CustomFieldSet fieldSet,
            DockController dockController, List<CustomFieldAdto> dtos, UserPermissionProvider visit, boolean skipValidation) {
        return parseUpdatedCustomFieldsFromDto(fieldSet, offloadDefaultsHolder(dockController), dtos, visit, skipValidation);
    }

    /**
     * A dock controller's offload defaults seen as custom field values: no derived values, never
     * deleted or restricted, and no owner.
     */
    private static CustomFieldHolder offloadDefaultsHolder(DockController dockController) {
        return new CustomFieldHolder() {
            @Override
            public Map<CustomField, Variant> getProperties() {
                return dockController == null ? null : dockController.getOffloadDefaults();
            }

            @Override
            public Variant getDerivedValue(CustomField f) {
                return null;
            }

            @Override
            public Date getCfDeletionTimeStamp() {
                return null;
            }

            @Override
            public boolean isRestricted() {
                return false;
            }

            @Override
            public PssUserOrGroup getOwner() {
                return null;
            }
        };
    }

    /**
     * Turns the custom field conditions of a search into the form the filters use. Conditions
     * on unknown or deleted fields, on fields the caller may not read, and with no value at all
     * are dropped, so a search cannot reveal values the caller could not see. Text given for a
     * date, timestamp or yes/no field is converted to that type; text that cannot be converted
     * is a bad request.
     *
     * @return the conditions by field, in the order given; empty if none remain
     */
    public static HashMap<CustomField, Variant.Pair> sanitizeCustomFieldValues(UserPermissionProvider visit,
            CustomFieldSet fieldSet, List<CustomFieldValueAdto> values) {
        HashMap<CustomField, Variant.Pair> result = new LinkedHashMap<>();
        if (values == null) {
            return result;
        }
        for (CustomFieldValueAdto v : values) {
            if (v == null || StringUtil.isEmpty(v.name)) {
                continue;
            }
            CustomField field = fieldSet.findField(v.name, true);
            if (field == null || field.isDeleted() || !CustomFields.canRead(field, visit)) {
                continue;
            }
            Variant v1 = toFieldType(field, v.value);
            Variant v2 = toFieldType(field, v.value2);
            if (v1 == null && v2 == null) {
                continue;
            }
            result.put(field, new Variant.Pair(v1, v2));
        }
        return result;
    }

    /**
     * The custom field search conditions given as query parameters of the current request (see
     * {@link #QUERY_PARAM_PREFIX}). Values arrive as text and are converted when sanitised.
     */
    public static List<CustomFieldValueAdto> getCustomFieldQueryParams(PssResource resource) {
        HttpServletRequest request = resource.getResourceContext().getHttpRequest();
        Map<String, CustomFieldValueAdto> byName = new LinkedHashMap<>();
        if (request == null) {
            return new ArrayList<>();
        }
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            String param = e.getKey();
            String[] texts = e.getValue();
            if (texts == null || texts.length == 0 || StringUtil.isEmpty(texts[0])) {
                continue;
            }
            boolean rangeEnd = param.startsWith(QUERY_PARAM_RANGE_END_PREFIX);
            if (!rangeEnd && !param.startsWith(QUERY_PARAM_PREFIX)) {
                continue;
            }
            String name = param.substring(rangeEnd ? QUERY_PARAM_RANGE_END_PREFIX.length() : QUERY_PARAM_PREFIX.length());
            if (name.isEmpty()) {
                continue;
            }
            CustomFieldValueAdto v = byName.computeIfAbsent(name, n -> new CustomFieldValueAdto(n, null, null));
            VariantAdto value = new VariantAdto(Variant.text(texts[0]));
            if (rangeEnd) {
                v.value2 = value;
            } else {
                v.value = value;
            }
        }
        return new ArrayList<>(byName.values());
    }

    /**
     * The value if it is acceptable for the field, otherwise null. An empty value is returned
     * as it is. A value fails if it does not match the field's validator or, for a list field,
     * is not one of the field's list values.
     */
    public static Variant validateCustomFieldValue(CustomField field, Variant value) {
        if (value == null || field.isEmpty(value)) {
            return value;
        }
        CustomFieldValidator validator = field.getValidator();
        if (validator != null && CustomFields.validate(field, value, validator) != null) {
            return null;
        }
        if (field.isEnumeration()) {
            List<String> allowed = field.getListValues();
            if (allowed != null && !allowed.contains(value.getText())) {
                return null;
            }
        }
        return value;
    }

    /**
     * The holder's custom field values with the changes sent by a client applied. Fields not
     * sent, derived fields and fields the caller may not read keep their stored values; a field
     * sent with no value is cleared.
     *
     * @param holder the item being edited; null for a new item, which starts with no values
     * @param skipValidation accept values without checking mandatory fields and validators (for
     *     values that do not come from a user)
     * @throws PssWebApplicationException for an unknown field ("errorCustomFieldUnknown"), a
     *     mandatory field left empty ("errorCustomFieldMandatory") or a value that fails
     *     validation ("errorCustomFieldInvalid"), each with the field name
     */
    public static Map<CustomField, Variant> parseUpdatedCustomFieldsFromDto(CustomFieldSet fieldSet,
            CustomFieldHolder holder, List<CustomFieldAdto> dtos, UserPermissionProvider visit, boolean skipValidation) {
        Map<CustomField, Variant> result = new LinkedHashMap<>();
        if (holder != null && holder.getProperties() != null) {
            result.putAll(holder.getProperties());
        }
        if (dtos == null) {
            return result;
        }
        for (CustomFieldAdto dto : dtos) {
            if (dto == null) {
                continue;
            }
            CustomField field = null;
            if (dto.id != null) {
                field = fieldSet.getById(dto.id);
            }
            if (field == null && StringUtil.isNotEmpty(dto.name)) {
                field = fieldSet.findField(dto.name, true);
            }
            if (field == null || field.isDeleted()) {
                throw new PssWebApplicationException("errorCustomFieldUnknown", dto.name != null ? dto.name : String.valueOf(dto.id));
            }
            if (field.isDerived() || !CustomFields.canRead(field, visit)) {
                continue;
            }
            Variant value = dto.value == null ? null : dto.value.getVariant();
            if (field.isEmpty(value)) {
                if (!skipValidation && field.isMandatory()) {
                    throw new PssWebApplicationException("errorCustomFieldMandatory", field.getName());
                }
                result.remove(field);
                continue;
            }
            if (!skipValidation && validateCustomFieldValue(field, value) == null) {
                throw new PssWebApplicationException("errorCustomFieldInvalid", field.getName());
            }
            result.put(field, value);
        }
        return result;
    }

    /**
     * The video file's custom field values with a tag patch applied: removals first, then
     * additions, so a field both removed and added in one patch ends up with the added value.
     */
    public static Map<CustomField, Variant> applyPropertiesPatch(VideoFile videoFile,
            List<TagPatchFieldValue> additions, List<CustomField> removals) {
        Map<CustomField, Variant> result = new LinkedHashMap<>();
        if (videoFile.getProperties() != null) {
            result.putAll(videoFile.getProperties());
        }
        if (removals != null) {
            for (CustomField field : removals) {
                result.remove(field);
            }
        }
        if (additions != null) {
            for (TagPatchFieldValue addition : additions) {
                result.put(addition.field(), addition.value());
            }
        }
        return result;
    }

    /**
     * Checks that an expression over the field set parses, and returns it trimmed.
     *
     * @param allowEmpty if true an empty expression gives null; otherwise it is refused
     * @param processTypeForFamily the kind of expression wanted for the field set's family; null
     *     if that family has none
     */
    public static String cleanExpression(String expression, boolean allowEmpty, CustomFieldSet fieldSet,
            Function<CustomFieldFamily, ExpressionParser.ProcessType> processTypeForFamily, CFLocale locale)
            throws FamilyNotSupportedByProcessType, ExpressionException, EmptyExpressionNotAllowed {
        String text = StringUtil.trimToNull(expression);
        if (text == null) {
            if (allowEmpty) {
                return null;
            }
            throw new EmptyExpressionNotAllowed();
        }
        ExpressionParser.ProcessType processType = processTypeForFamily.apply(fieldSet.getFamily());
        if (processType == null) {
            throw new FamilyNotSupportedByProcessType(fieldSet.getFamily());
        }
        ExpressionParser.parse(text, fieldSet, cf -> true, processType, locale);
        return text;
    }

    /**
     * cleanExpression for a web request: an expression that is refused answers 400 with the error
     * key, the reason (the parser's message, or why it was refused) as its argument.
     */
    public static String cleanExpression(String expression, boolean allowEmpty, CustomFieldSet fieldSet,
            Function<CustomFieldFamily, ExpressionParser.ProcessType> processTypeForFamily, String errorKey, CFLocale locale) {
        try {
            return cleanExpression(expression, allowEmpty, fieldSet, processTypeForFamily, locale);
        } catch (FamilyNotSupportedByProcessType | ExpressionException | EmptyExpressionNotAllowed e) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, errorKey, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Converts a search value to the field's value type. Values already of the right kind are
     * kept; text is parsed for date (ISO yyyy-mm-dd), timestamp (milliseconds since the epoch or
     * ISO instant) and yes/no fields.
     */
    private static Variant toFieldType(CustomField field, VariantAdto adto) {
        if (adto == null) {
            return null;
        }
        Variant v = adto.getVariant();
        if (v == null) {
            return null;
        }
        String text = StringUtil.trimToNull(v.getText());
        try {
            switch (field.getValueType()) {
                case DATE:
                    return v.getDate() != null || text == null ? v : Variant.date(LocalDate.parse(text));
                case TIMESTAMP:
                    if (v.getTimestamp() != null || text == null) {
                        return v;
                    }
                    return Variant.timestamp(text.chars().allMatch(Character::isDigit)
                            ? new Date(Long.parseLong(text))
                            : Date.from(Instant.parse(text)));
                case BOOL:
                    if (v.getBool() != null || text == null) {
                        return v;
                    }
                    if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                        throw new PssWebApplicationException("errorCustomFieldInvalid", field.getName());
                    }
                    return Variant.bool(Boolean.parseBoolean(text));
                default:
                    return v;
            }
        } catch (DateTimeParseException | NumberFormatException e) {
            throw new PssWebApplicationException("errorCustomFieldInvalid", field.getName());
        }
    }
}
