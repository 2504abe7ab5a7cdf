/*
 * Turns the enumerated and textual tag sections of an asset patch into a list of field values to
 * add and a list of fields to clear, checking each referenced category before use. Both kinds go
 * through resolveUpdatableField, which rejects categories that are missing, derived or not
 * readable by the visit. Additions are also serialized to JSON text and coerced from a temporary
 * list field into the target field's type. Every rejection becomes a formatted message in the
 * single NoPatchReasons held by the helper, so messages from all calls on one instance build up
 * there and are read through getNoPatchReasons.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.logic.customFields.CustomFieldCoercer;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercerOptions;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.evidence.dto.EnumeratedTagPatchAdto;
import com.albenex.pss.manager.logic.evidence.dto.PatchAssetAdto;
import com.albenex.pss.manager.logic.evidence.dto.PatchCollectionAdto;
import com.albenex.pss.manager.logic.evidence.dto.TextualTagPatchAdto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class VideoFilePatchPropertiesHelper
{
    /**
     * Collects explanations for skipped patch entries; add formats each message with String.format
     * before storing it, so a pattern with more placeholders than arguments throws at that point.
     */
    public static class NoPatchReasons
    {
        private final List<String> reasons = new ArrayList<>();

        public void add(String reason, Object... args)
        {
            reasons.add(String.format(reason, args));
        }

        public boolean isEmpty()
        {
            return reasons.isEmpty();
        }

        @Override
        public String toString()
        {
            // Joins the reasons in insertion order with a semicolon and space, e.g. two reasons A
            // and B give 'A; B'; with no reasons the result is an empty string.
            return String.join("; ", reasons);
        }
    }

    /**
     * One pending addition: the resolved target field and the value already coerced into that
     * field's type.
     */
    public static record TagPatchFieldValue(CustomField field, Variant value){}
    /**
     * Outcome of buildTagPatch; isEmpty is true only when no addition and no removal survived
     * resolution and coercion.
     */
    public static record TagPatchResult(List<TagPatchFieldValue> additions, List<CustomField> removals)
    {
        public boolean isEmpty()
        {
            return additions.isEmpty() && removals.isEmpty();
        }
    }

    /**
     * Gson used by toJsonVariant to serialize the incoming tag value lists.
     */
    private final Gson gson = MetadataGsonBuilder.createSimpleGson();
    /**
     * Shared by every process method, so reasons from all calls on this instance accumulate here.
     */
    private final NoPatchReasons reasons = new NoPatchReasons();

    /**
     * Fills fresh addition and removal lists with enumerated tags first and textual tags second,
     * so additions keep that order. A null section is skipped, and entries that fail resolution or
     * coercion are left out and noted in the reasons instead of aborting, so the result may be
     * partial or empty.
     */
    public TagPatchResult buildTagPatch(PatchAssetAdto properties, CustomFieldSet fields,
                                        PssVisit visit)
    {
        List<TagPatchFieldValue> fieldsForAddition = new ArrayList<>();
        List<CustomField> fieldsForRemoval = new ArrayList<>();

        PatchCollectionAdto<EnumeratedTagPatchAdto> enumeratedTags = properties.enumeratedTags;
        PatchCollectionAdto<TextualTagPatchAdto> textualTags = properties.textualTags;

        // Enumerated tag patching
        if (enumeratedTags != null)
        {
            processEnumeratedTagAdditions(enumeratedTags, fields, visit, fieldsForAddition);
            processEnumeratedTagRemovals(enumeratedTags, fields, visit, fieldsForRemoval);
        }

        if (textualTags != null)
        {
            processTextualTagAdditions(textualTags, fields, visit, fieldsForAddition);
            processTextualTagRemovals(textualTags, fields, visit, fieldsForRemoval);
        }
        return new TagPatchResult(fieldsForAddition, fieldsForRemoval);
    }

    public void processTextualTagAdditions(PatchCollectionAdto<TextualTagPatchAdto> textualTags,
        CustomFieldSet fields, PssVisit visit, List<TagPatchFieldValue> additions)
    {
        // Returns before creating a coercer when there is nothing to add; a null add list and an
        // empty one are treated alike.
        if (textualTags.add == null || textualTags.add.isEmpty())
        {
            return;
        }
        // One coercer serves every entry in the loop.
        CustomFieldCoercer coercer = createCoercer();

        for (TextualTagPatchAdto textTag : textualTags.add)
        {
            CustomField field = resolveUpdatableField("Add textTag", fields, textTag.tagCategoryId, visit);
            if (field == null)
            {
                continue;
            }

            // Coerce the text values of the tag to add into the target field's type
            CustomField textListField = new CustomTextListField(CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.MEDIA, "", 100, 0,
                0, false, 0, null, 0, 0, 0, CustomField.FieldColumnWidth.MEDIUM);
            // Serializes textValues with Gson, e.g. a list holding red and blue becomes the text
            // ["red","blue"].
            Variant value = toJsonVariant(textTag.textValues);
            Variant coerced = coercer.coerce(textListField, value, field, null);
            // A null from the coercer counts as failure: the reason names the category and the
            // target value type, and only this entry is skipped.
            if (coerced == null)
            {
                reasons.add("'%s' coercion to %s failed.", textTag.tagCategoryId, field.getValueType());
                continue;
            }
            additions.add(new TagPatchFieldValue(field, coerced));
        }
    }

    public void processTextualTagRemovals(PatchCollectionAdto<TextualTagPatchAdto> textualTags,
        CustomFieldSet fields, PssVisit visit, List<CustomField> removals)
    {
        // Removals need no coercion: only the resolved field is collected, and the entry's
        // textValues are not read.
        if (textualTags.remove == null || textualTags.remove.isEmpty())
        {
            return;
        }
        for (TextualTagPatchAdto textTag : textualTags.remove)
        {
            CustomField field = resolveUpdatableField("Remove textTag", fields, textTag.tagCategoryId,
                visit);
            if (field != null)
            {
                removals.add(field);
            }
        }
    }


    public void processEnumeratedTagAdditions(PatchCollectionAdto<EnumeratedTagPatchAdto> enumeratedTags,
        CustomFieldSet fields, PssVisit visit, List<TagPatchFieldValue> additions)
    {
        if (enumeratedTags.add == null || enumeratedTags.add.isEmpty())
        {
            return;
        }

        CustomFieldCoercer coercer = createCoercer();

        for (EnumeratedTagPatchAdto enumTag : enumeratedTags.add)
        {
            CustomField field = resolveUpdatableField("Add enumTag", fields, enumTag.tagCategoryId,
                visit);
            if (field == null)
            {
                continue;
            }

            // The temporary tag list field stands for the type of the incoming value, so the
            // coercer knows what it converts from; it is only passed to the coercer.
            CustomField tagListField = new CustomTagListField(CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.MEDIA, "", 0, 0, 0, 0, 0, CustomField.FieldColumnWidth.MEDIUM, null);
            // Tag value ids are serialized to JSON text the same way as textual values.
            Variant value = toJsonVariant(enumTag.tagValueIds);
            Variant coerced = coercer.coerce(tagListField, value, field, null);
            if (coerced == null)
            {
                reasons.add("'%s' coercion to %s failed.", enumTag.tagCategoryId, field.getValueType());
                continue;
            }

            additions.add(new TagPatchFieldValue(field, coerced));
        }
    }

    public void processEnumeratedTagRemovals(PatchCollectionAdto<EnumeratedTagPatchAdto> enumeratedTags,
        CustomFieldSet fields, PssVisit visit, List<CustomField> removals)
    {
        if (enumeratedTags.remove == null || enumeratedTags.remove.isEmpty())
        {
            return;
        }

        // As with textual removals, only the field is collected and tagValueIds are not read.
        for (EnumeratedTagPatchAdto enumTag : enumeratedTags.remove)
        {
            CustomField field = resolveUpdatableField("Remove enumTag", fields, enumTag.tagCategoryId,
                visit);
            if (field != null)
            {
                removals.add(field);
            }
        }
    }

    /**
     * Applies three checks in order and stops at the first failure: missing, derived, then not
     * readable by the visit. The type label prefixes the reason, e.g. an unknown id x in an
     * enumerated removal records Remove enumTag: 'x' does not exist. and returns null, which every
     * caller treats as skip.
     */
    CustomField resolveUpdatableField(String type, CustomFieldSet fields, String tagCategoryId, PssVisit visit)
    {
        CustomField field = fields.findField(tagCategoryId, true);
        if (field == null)
        {
            reasons.add("%s: '%s' does not exist.", type, tagCategoryId);
            return null;
        }
        else if (field.isDerived())
        {
            reasons.add("%s: '%s' is derived.", type, tagCategoryId);
            return null;
        }
        else if (!canReadField(field, visit))
        {
            reasons.add("%s: '%s' permissions.", type, tagCategoryId);
            return null;
        }
        return field;
    }

    /**
     * Permission test used by resolveUpdatableField; delegates to CustomFields.canRead.
     */
    boolean canReadField(CustomField field, PssVisit visit)
    {
        return CustomFields.canRead(field, visit);
    }

    /**
     * Each call builds a new coercer with vault value format enabled; each addition method calls
     * it once per non-empty batch.
     */
    CustomFieldCoercer createCoercer()
    {
        CustomFieldCoercerOptions options = new CustomFieldCoercerOptions().setVaultValueFormat(true);
        return new CustomFieldCoercer(options);
    }

    /**
     * Wraps the Gson JSON text of the value in a text Variant; a null value becomes the text null.
     */
    Variant toJsonVariant(Object value)
    {
        return Variant.text(gson.toJson(value));
    }

    /**
     * Returns the live accumulator, so later calls on this helper keep adding to what the caller
     * holds.
     */
    public NoPatchReasons getNoPatchReasons()
    {
        return reasons;
    }
}
