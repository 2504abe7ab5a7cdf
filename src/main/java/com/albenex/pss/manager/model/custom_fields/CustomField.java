package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * A field of extra information on incidents, media and other records: user-defined fields that
 * users fill in, and built-in (derived) fields whose values are worked out from the record. Each
 * kind of value is a subclass, stored in the one custom_field table with the value type ordinal in
 * its "type" column.
 */
@Entity
@Table(name = "custom_field")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.INTEGER)
public abstract class CustomField extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Whether a field is user-defined or which built-in value it shows. Stored by ordinal.
     */
    public enum CustomFieldFieldType {
        USER_DEFINED,
        CREATION_TIME,
        UPDATE_TIME,
        CLIP_COUNT,
        OWNER,
        SIGNATURE,
        CLIP_DEVICE,
        CLIP_DURATION,
        CLIP_NOTES,
        CLIP_OPERATOR,
        MEDIA_START_TIME,
        MEDIA_DURATION,
        MEDIA_OPERATOR,
        MEDIA_ORIGIN,
        MEDIA_RECORDING_ID,
        MEDIA_VIDEO_ID
    }

    /**
     * What kind of record a field belongs to. Stored by ordinal.
     */
    public enum CustomFieldPurpose {
        INCIDENT,
        MEDIA,
        INCIDENT_DELETE,
        INCIDENT_CLIP,
        CC_VAULT,
        PLAYBACK_REASON,
        SHARE_REASON,
        ACCESS_REASON,
        RECORDING_REVIEW
    }

    /**
     * The kind of value a field holds; also the discriminator of the subclasses. Stored by
     * ordinal.
     */
    public enum CustomFieldValueType {
        TEXT,
        NUMBER,
        BOOL,
        DATE,
        TIMESTAMP,
        ENUMERATION,
        URL,
        TEXT_LIST,
        COMPUTED,
        COMPUTED_AUTO_DELETE,
        TAG_LIST
    }

    /**
     * The width of a field's column in tables. Stored by ordinal.
     */
    public enum FieldColumnWidth {
        NARROW,
        MEDIUM,
        WIDE
    }

    /**
     * Fields of which there is only one per purpose, found by their field type.
     */
    public enum CustomFieldCardinality {
        SINGLETON
    }

    /**
     * Who may see a field: the permission needed to view it (none for PUBLIC). Stored by ordinal.
     */
    public enum FieldPermGroup {
        PUBLIC(null, SpecificActionPermission.ActionType.VIEW);

        /** The permission needed to see fields of the group; null when everyone may. */
        public final PssPermission viewPermission;
        /** The action granted on an incident to see fields of the group through an access link. */
        public final SpecificActionPermission.ActionType viewAction;

        FieldPermGroup(PssPermission viewPermission, SpecificActionPermission.ActionType viewAction) {
            this.viewPermission = viewPermission;
            this.viewAction = viewAction;
        }

        /**
         * The group with the ordinal; PUBLIC for an unknown one.
         */
        public static FieldPermGroup fromOrdinal(int ordinal) {
            FieldPermGroup[] values = values();
            return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : PUBLIC;
        }
    }

    /**
     * A set of permission groups held as bits by ordinal; -1 holds them all.
     */
    public static class CustomFieldGroupPermissionSet implements Serializable {
        private static final long serialVersionUID = 1L;

        private int bits;

        public CustomFieldGroupPermissionSet() {
            this(0);
        }

        public CustomFieldGroupPermissionSet(int bits) {
            this.bits = bits;
        }

        public int getBits() {
            return bits;
        }

        /** The bits as they are stored. */
        public int getMask() {
            return bits;
        }

        public boolean contains(FieldPermGroup group) {
            return (bits & (1 << group.ordinal())) != 0;
        }

        /** Makes the set hold exactly the given groups; null holds none. */
        public void setPermGroups(Collection<FieldPermGroup> groups) {
            int newBits = 0;
            if (groups != null) {
                for (FieldPermGroup g : groups) {
                    if (g != null) {
                        newBits |= 1 << g.ordinal();
                    }
                }
            }
            bits = newBits;
        }

        public Set<FieldPermGroup> getPermGroups() {
            Set<FieldPermGroup> ret = EnumSet.noneOf(FieldPermGroup.class);
            for (FieldPermGroup g : FieldPermGroup.values()) {
                if (contains(g)) {
                    ret.add(g);
                }
            }
            return ret;
        }
    }

    /**
     * A field whose value is computed by an expression.
     */
    public interface ComputedExpressionField {
        String getComputeExpression();
    }

    private String name;
    private String displayName;
    private CustomFieldFieldType fieldType = CustomFieldFieldType.USER_DEFINED;
    private CustomFieldPurpose purpose;
    private FieldPermGroup permissionGroup = FieldPermGroup.PUBLIC;
    private boolean deleted;
    private boolean mandatory;
    private int index;
    private Integer timeout;
    private int orderIndexSmall;
    private int orderIndexMedium;
    private int orderIndexWide;
    private int orderIndexCompanionApp;
    private FieldColumnWidth columnWidth = FieldColumnWidth.MEDIUM;
    private boolean genericSearchable;
    private boolean showSearchField;
    private boolean showInSummary = true;
    private boolean showInIncidentEditor = true;
    private boolean showInTranscriptEditor;
    private boolean alwaysShow;
    private boolean isEventCategory;
    private Variant defaultValue;
    private CustomFieldConfig config;
    private CustomFieldValidator validator;
    private List<CustomFieldCondition> conditions = new ArrayList<>();

    protected CustomField() {
    }

    protected CustomField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
            boolean mandatory, Integer timeout, Variant defaultValue, int orderIndexSmall, int orderIndexMedium,
            int orderIndexWide, FieldColumnWidth columnWidth) {
        this.fieldType = fieldType;
        this.purpose = purpose;
        this.name = name;
        this.displayName = name;
        this.index = index;
        this.mandatory = mandatory;
        this.timeout = timeout;
        this.defaultValue = defaultValue;
        this.orderIndexSmall = orderIndexSmall;
        this.orderIndexMedium = orderIndexMedium;
        this.orderIndexWide = orderIndexWide;
        this.columnWidth = (columnWidth == null) ? FieldColumnWidth.MEDIUM : columnWidth;
    }

    /**
     * The kind of value the field holds.
     */
    @Transient
    public abstract CustomFieldValueType getValueType();

    /**
     * Calls the visitor's method for the field's kind.
     */
    public abstract void access(CustomFieldVisitor visitor);

    /**
     * The search values given for fields, as audit arguments: the field label mapped to the value
     * (ranges as "from-to"), in the order of the given map.
     */
    public static Map<String, String> customFieldsToString(Map<CustomField, Variant.Pair> values, UiBundle.Accessor accessor) {
        Map<String, String> items = new LinkedHashMap<>();
        for (Map.Entry<CustomField, Variant.Pair> e : values.entrySet()) {
            Variant.Pair p = e.getValue();
            String v1 = (p == null || p.v1 == null) ? "" : CustomFields.toString(e.getKey(), p.v1);
            String v2 = (p == null || p.v2 == null) ? null : CustomFields.toString(e.getKey(), p.v2);
            items.put(e.getKey().getDisplayName(), v1 + (v2 == null ? "" : "-" + v2));
        }
        return items;
    }

    /**
     * True when the two values are the same as far as this field is concerned; a null value and
     * an empty one are the same.
     */
    public boolean areEqual(Variant a, Variant b) {
        boolean aEmpty = isEmpty(a);
        boolean bEmpty = isEmpty(b);
        if (aEmpty || bEmpty) {
            return aEmpty == bEmpty;
        }
        return Objects.equals(a, b);
    }

    /**
     * True when the value holds nothing for this field.
     */
    public boolean isEmpty(Variant value) {
        return value == null || (isBlank(value.getText()) && value.getDate() == null && value.getTimestamp() == null
                && value.getBool() == null);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Copies the definition (not the identity) of another field of the same kind.
     */
    public void copyFrom(CustomField other) {
        this.name = other.name;
        this.displayName = other.displayName;
        this.fieldType = other.fieldType;
        this.purpose = other.purpose;
        this.permissionGroup = other.permissionGroup;
        this.deleted = other.deleted;
        this.mandatory = other.mandatory;
        this.index = other.index;
        this.timeout = other.timeout;
        this.orderIndexSmall = other.orderIndexSmall;
        this.orderIndexMedium = other.orderIndexMedium;
        this.orderIndexWide = other.orderIndexWide;
        this.orderIndexCompanionApp = other.orderIndexCompanionApp;
        this.columnWidth = other.columnWidth;
        this.genericSearchable = other.genericSearchable;
        this.showSearchField = other.showSearchField;
        this.showInSummary = other.showInSummary;
        this.showInIncidentEditor = other.showInIncidentEditor;
        this.showInTranscriptEditor = other.showInTranscriptEditor;
        this.alwaysShow = other.alwaysShow;
        this.isEventCategory = other.isEventCategory;
        this.defaultValue = (other.defaultValue == null) ? null : new Variant(other.defaultValue);
        this.config = new CustomFieldConfig.CustomFieldConfigUserType().deepCopy(other.config);
        this.validator = other.validator;
        this.conditions = new ArrayList<>(other.conditions);
    }

    @JdbcTypeCode(Types.CLOB)
    @Column(nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets the label for the locale (and the display name).
     */
    public void setDisplayName(String displayName, CFLocale locale) {
        this.displayName = displayName;
        if (config != null && locale != null) {
            if (config.labels == null) {
                config.labels = new java.util.HashMap<>();
            } else {
                config.labels = new java.util.HashMap<>(config.labels);
            }
            config.labels.put(locale.getRequestedLocale(), displayName);
        }
    }

    /**
     * The label in the locale from the configuration, or else the display name.
     */
    @Transient
    public String getLabel(CFLocale locale) {
        String ret = (config == null) ? null : CustomFieldConfig.label(config.labels, locale);
        return ret != null ? ret : displayName;
    }

    @Column(name = "field_type", nullable = false)
    public CustomFieldFieldType getFieldType() {
        return fieldType;
    }

    protected void setFieldType(CustomFieldFieldType fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * True for the built-in fields whose values are worked out from the record.
     */
    @Transient
    public boolean isDerived() {
        return fieldType != CustomFieldFieldType.USER_DEFINED;
    }

    /**
     * SINGLETON for the built-in fields, of which there is one per purpose; null for user-defined
     * fields.
     */
    @Transient
    public CustomFieldCardinality getFieldCardinality() {
        return isDerived() ? CustomFieldCardinality.SINGLETON : null;
    }

    /**
     * True for the fields shown even where the fields of their family are not licensed: the
     * built-in ones.
     */
    @Transient
    public boolean isProtected() {
        return isDerived();
    }

    @Column(nullable = false)
    public CustomFieldPurpose getPurpose() {
        return purpose;
    }

    protected void setPurpose(CustomFieldPurpose purpose) {
        this.purpose = purpose;
    }

    @Transient
    public boolean isIncidentDeletionField() {
        return purpose == CustomFieldPurpose.INCIDENT_DELETE;
    }

    @Column(name = "permission_group", nullable = false)
    public FieldPermGroup getPermissionGroup() {
        return permissionGroup;
    }

    public void setPermissionGroup(FieldPermGroup permissionGroup) {
        this.permissionGroup = permissionGroup;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Column(name = "\"index\"", nullable = false)
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * The timeout, or 0 when there is none.
     */
    @Transient
    public int getTimeoutSafe() {
        return timeout == null ? 0 : timeout;
    }

    public int getOrderIndexSmall() {
        return orderIndexSmall;
    }

    public void setOrderIndexSmall(int orderIndexSmall) {
        this.orderIndexSmall = orderIndexSmall;
    }

    public int getOrderIndexMedium() {
        return orderIndexMedium;
    }

    public void setOrderIndexMedium(int orderIndexMedium) {
        this.orderIndexMedium = orderIndexMedium;
    }

    public int getOrderIndexWide() {
        return orderIndexWide;
    }

    public void setOrderIndexWide(int orderIndexWide) {
        this.orderIndexWide = orderIndexWide;
    }

    public int getOrderIndexCompanionApp() {
        return orderIndexCompanionApp;
    }

    public void setOrderIndexCompanionApp(int orderIndexCompanionApp) {
        this.orderIndexCompanionApp = orderIndexCompanionApp;
    }

    /**
     * True when the field has a column in tables of records (a place in any table layout).
     */
    public boolean showInTables() {
        return orderIndexSmall >= 0 || orderIndexMedium >= 0 || orderIndexWide >= 0;
    }

    public FieldColumnWidth getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(FieldColumnWidth columnWidth) {
        this.columnWidth = columnWidth;
    }

    public boolean getGenericSearchable() {
        return genericSearchable;
    }

    public void setGenericSearchable(boolean genericSearchable) {
        this.genericSearchable = genericSearchable;
    }

    public boolean getShowSearchField() {
        return showSearchField;
    }

    public void setShowSearchField(boolean showSearchField) {
        this.showSearchField = showSearchField;
    }

    public boolean getShowInSummary() {
        return showInSummary;
    }

    public void setShowInSummary(boolean showInSummary) {
        this.showInSummary = showInSummary;
    }

    public boolean getShowInIncidentEditor() {
        return showInIncidentEditor;
    }

    public void setShowInIncidentEditor(boolean showInIncidentEditor) {
        this.showInIncidentEditor = showInIncidentEditor;
    }

    public boolean getShowInTranscriptEditor() {
        return showInTranscriptEditor;
    }

    public void setShowInTranscriptEditor(boolean showInTranscriptEditor) {
        this.showInTranscriptEditor = showInTranscriptEditor;
    }

    public boolean getAlwaysShow() {
        return alwaysShow;
    }

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    /**
     * True for the media field whose values are the event categories.
     */
    @Column(name = "is_event_category", nullable = false)
    public boolean getIsEventCategory() {
        return isEventCategory;
    }

    public void setIsEventCategory(boolean isEventCategory) {
        this.isEventCategory = isEventCategory;
    }

    /**
     * The value a new record starts with; null for none.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "text", column = @Column(name = "default_text")),
            @AttributeOverride(name = "date", column = @Column(name = "default_date")),
            @AttributeOverride(name = "timestamp", column = @Column(name = "default_timestamp")),
            @AttributeOverride(name = "bool", column = @Column(name = "default_bool"))
    })
    public Variant getDefaultValue() {
        return isEmpty(defaultValue) ? null : defaultValue;
    }

    public void setDefaultValue(Variant defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Type(CustomFieldConfig.CustomFieldConfigUserType.class)
    @Column(name = "config")
    public CustomFieldConfig getConfig() {
        return config;
    }

    public void setConfig(CustomFieldConfig config) {
        this.config = config;
    }

    /**
     * The ids of the values that can be chosen, from the configuration; null when the field has
     * no list of values.
     */
    @Transient
    public List<String> getListValues() {
        if (config == null || config.values == null) {
            return null;
        }
        return config.values.stream().filter(v -> !v.deleted).map(v -> v.id).toList();
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "validator_id")
    public CustomFieldValidator getValidator() {
        return validator;
    }

    public void setValidator(CustomFieldValidator validator) {
        this.validator = validator;
    }

    /**
     * The conditions under which the field is shown; it is always shown when there are none.
     */
    @ElementCollection
    @CollectionTable(name = "custom_field_condition", joinColumns = @JoinColumn(name = "custom_field_id", nullable = false))
    @OrderColumn(name = "idx", nullable = false)
    public List<CustomFieldCondition> getConditions() {
        return conditions;
    }

    protected void setConditions(List<CustomFieldCondition> conditions) {
        this.conditions = conditions;
    }

    @Transient
    public int getConditionCount() {
        return conditions == null ? 0 : conditions.size();
    }

    @Transient
    public boolean isText() {
        return getValueType() == CustomFieldValueType.TEXT;
    }

    @Transient
    public boolean isTextList() {
        return getValueType() == CustomFieldValueType.TEXT_LIST;
    }

    @Transient
    public boolean isTagList() {
        return getValueType() == CustomFieldValueType.TAG_LIST;
    }

    @Transient
    public boolean isEnumeration() {
        return getValueType() == CustomFieldValueType.ENUMERATION;
    }

    @Transient
    public boolean isComputedAutoDelete() {
        return getValueType() == CustomFieldValueType.COMPUTED_AUTO_DELETE;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + ", " + name + ", " + purpose + "]";
    }
}
