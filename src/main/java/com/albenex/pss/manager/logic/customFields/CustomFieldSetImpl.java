/*
 * Holds the custom fields of one family and answers lookups, value evaluation and search matching
 * over them. The constructor keeps every given field, picks the visible ones and indexes them by
 * id. It then runs initField on non-computed fields before computed ones to fill the name,
 * stripped-name and singleton maps and parse computed expressions. It prunes conditions that point
 * outside the visible set, which changes the field objects themselves, and finally sets ready. The
 * parsed expressions are cached in two maps that evaluate and evaluateUrlDisplayText read; once
 * ready is set, getExpression no longer parses anything and only reads that cache.
 */
package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.incident.ExpressionSourcePosition;
import com.albenex.pss.manager.incident.LiteralStringExpression;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.hibernate.Hibernate;

public class CustomFieldSetImpl implements CustomFieldSet {
	/** The value types whose values are stored as text, so a text search can look in them. */
	private static final java.util.Set<CustomField.CustomFieldValueType> TEXT_SEARCH_TYPES = java.util.EnumSet.of(
			CustomField.CustomFieldValueType.TEXT, CustomField.CustomFieldValueType.TEXT_LIST,
			CustomField.CustomFieldValueType.URL, CustomField.CustomFieldValueType.ENUMERATION);
	/**
	 * The family decides whether initField indexes and parses a field, and which process type the
	 * expression parser is given.
	 */
	private CustomFieldFamily family;
	private boolean isCvm;
	/**
	 * Fields that are not deleted, further limited to protected fields when the family is
	 * unlicensed; built with Stream.toList, so the list cannot be modified.
	 */
	private List<CustomField> fields;
	/**
	 * A copy of the constructor's list in the given order, deleted fields included;
	 * findCompatibleField and findEventCategoryField search this list rather than the visible one.
	 */
	private List<CustomField> allFields;
	/**
	 * Visible, non-transient fields keyed by id; getById reads only this map.
	 */
	private Map<Long, CustomField> visibleFieldsById = new HashMap<>();
	/**
	 * Parsed compute expressions, filled by the outermost calls to computeValueExpression while
	 * the constructor runs.
	 */
	private Map<CustomField.ComputedExpressionField, Expression> valueExpressions = new HashMap<>();
	private Map<CustomComputedField, Expression> urlDisplayTextExpressions = new HashMap<>();
	private Map<String, CustomField> fieldsByName = new HashMap<>();
	/**
	 * Keys are names reduced by stripName, used by findField as a loose fallback; when two names
	 * strip alike, the field initialised later replaces the earlier one.
	 */
	private Map<String, CustomField> fieldsByStrippedName = new HashMap<>();
	/**
	 * Non-user-defined singleton fields keyed by their field type; fields stored here are absent
	 * from both name maps.
	 */
	private Map<CustomField.CustomFieldFieldType, CustomField> singletonFieldsByCustomFieldFieldType = new HashMap<>();

	/**
	 * False while the constructor runs; once true, getExpression stops parsing on demand.
	 */
	private boolean ready;
	/**
	 * Stack of computed fields whose expressions are being parsed, used to detect reference
	 * cycles.
	 */
	private List<CustomField> buildingExpression = new ArrayList<>();
	private CFLocale locale;

	public CustomFieldSetImpl(CustomFieldFamily family, boolean isCvm, List<CustomField> fields, boolean isFamilyLicensed, CFLocale locale) {
		this.family = family;
		this.isCvm = isCvm;

		allFields = new ArrayList<>(fields);

		if (isFamilyLicensed) {
			this.fields = allFields.stream()
				.filter(cf -> !cf.isDeleted())
				.toList();
		} else {
			this.fields = allFields.stream()
					.filter(cf -> !cf.isDeleted() && cf.isProtected())
					.toList();
		}

		// Collectors.toMap throws IllegalStateException if two visible non-transient fields share
		// an id.
		visibleFieldsById = this.fields.stream()
				.filter(cf -> !cf.isTransient())
				.collect(Collectors.toMap(cf -> cf.getId(), cf -> cf));

		this.locale = locale;

		// initialise computed fields after all other fields so that the other fields' names
		// are already registered when the computed expressions are parsed
		this.fields.stream()
			.filter(f -> !(f instanceof CustomField.ComputedExpressionField))
			.forEach(this::initField);

		this.fields.stream()
			.filter(f -> f instanceof CustomField.ComputedExpressionField)
			.forEach(this::initField);

		//remove conditions that refer to fields which are not in the visible set (e.g. deleted fields)
		for (CustomField cf : this.fields) {
			List<CustomFieldCondition> conditionsRemove = new ArrayList<CustomFieldCondition>();
			List<CustomFieldCondition> conditions = cf.getConditions();

			if (conditions != null) {
				for (CustomFieldCondition condition : conditions) {
					if (!this.fields.contains(condition.getField())) {
						conditionsRemove.add(condition);
					}
				}

				// Removal happens after the scan because removing while iterating the same list
				// with for-each would throw ConcurrentModificationException.
				cf.getConditions().removeAll(conditionsRemove);
			}
		}

		ready = true;
	}

	/**
	 * Performs additional processing for certain custom fields, only for the Incident, Media, CC Vault,
	 * Incident Clip and Recording Review families:
	 * 	- Compute expressions for computed fields (Incident and Media only, the families that have a
	 * 	  process type)
	 * 	- Stores the custom fields per singleton type, or otherwise by name
	 *
	 * @param cf The custom field to initialise.
	 */
	private void initField(CustomField cf) {
		//make sure the validator is initialised, avoiding lazy loading later
		Hibernate.initialize(cf.getValidator());

		// Fields of any other family are neither parsed nor indexed, so findField and
		// findSingletonField return null for them.
		if (family == CustomFieldFamily.INCIDENT_ALL || family == CustomFieldFamily.MEDIA || family == CustomFieldFamily.CC_VAULT || family == CustomFieldFamily.INCIDENT_CLIP || family == CustomFieldFamily.RECORDING_REVIEW) {
			if (cf instanceof CustomField.ComputedExpressionField && (family == CustomFieldFamily.INCIDENT_ALL || family == CustomFieldFamily.MEDIA)) {
				// Called for its side effect: the outermost computeValueExpression call stores the
				// parsed expression in valueExpressions.
				getExpression((CustomField.ComputedExpressionField) cf);

				if (cf instanceof CustomComputedField && ((CustomComputedField) cf).getAsUrl()) {
					computeUrlDisplayTextExpression((CustomComputedField) cf);
				}
			}

			if (cf.getFieldCardinality() == CustomField.CustomFieldCardinality.SINGLETON && cf.getFieldType() != CustomField.CustomFieldFieldType.USER_DEFINED) {
				singletonFieldsByCustomFieldFieldType.put(cf.getFieldType(), cf);
			} else {
				// A later field with the same name replaces an earlier one in both maps.
				fieldsByName.put(cf.getName(), cf);
				fieldsByStrippedName.put(stripName(cf.getName()), cf);
			}
		}
	}

	@Override
	public CustomFieldFamily getFamily() {
		return family;
	}

	@Override
	public List<CustomField> getVisibleFields() {
		return fields;
	}

	/**
	 * Collections2.filter returns a live filtered view of fields, not a copy.
	 */
	@Override
	public Collection<CustomField> getVisibleUserDefinedFields() {
		return Collections2.filter(fields, cf -> !cf.isDerived());
	}

	@Override
	public List<CustomField> getFieldsIncludingDeleted() {
		return allFields;
	}

	@Override
	public Collection<CustomField> getUserDefinedFieldsIncludingDeleted() {
		return Collections2.filter(allFields, cf -> !cf.isDerived());
	}

	@Override
	public Expression getExpression(CustomField.ComputedExpressionField field) {
		Expression e = valueExpressions.get(field);

		// Before ready, a missing expression is parsed on the spot, so a computed field can be
		// resolved while another one is being parsed; after ready a missing entry yields null.
		if (e == null && !ready)
			e = computeValueExpression(field);

		return e;
	}

	Expression computeValueExpression(CustomField.ComputedExpressionField field) {
		Expression e;
		// The position is looked up before pushing, so a field is only flagged when it is already
		// further down the stack.
		int i = buildingExpression.indexOf((CustomField) field);
		buildingExpression.add((CustomField) field);

		try {
			// Example: if parsing A leads back here for B, and B's parse leads back here for A,
			// the stack is [A, B, A] and i is 0. The log then shows the names joined by "refers
			// to", and the #circular literal stops the recursion.
			if (i != -1) {
				CustomFieldsLogic.LOG.info("circular computed field reference: %s", StringUtil.join(buildingExpression.subList(i, buildingExpression.size()).stream().map(cr -> cr.getName()).collect(Collectors.toList()), " refers to "));
				e = new LiteralStringExpression("#circular", null);
			} else {
				try {
					e = ExpressionParser.parse(field.getComputeExpression(), this, null, getComputedFieldProcessType((CustomField) field), locale);
				} catch (ExpressionException e1) {
					// A parse failure becomes the #error literal, so the field still evaluates to
					// text instead of failing.
					e = new LiteralStringExpression("#error", new ExpressionSourcePosition("", 0, 0));
				}
			}
		} finally {
			// Popping in finally keeps the stack balanced even when parsing throws something other
			// than ExpressionException.
			buildingExpression.remove(buildingExpression.size() - 1);
		}

		// Only the outermost call caches its result, since a nested result depends on the chain
		// that led to it; nested fields are parsed again when their own turn in initField comes.
		if (buildingExpression.isEmpty())
			valueExpressions.put(field, e);

		return e;
	}

	@Override
	public ExpressionParser.ProcessType getComputedFieldProcessType(CustomField field) {
		// Only MEDIA and INCIDENT_ALL are supported; other families throw Error, so initField
		// parses computed fields of these two families alone.
		switch (family) {
		case MEDIA:
			return ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD;
		case INCIDENT_ALL:
			if (field instanceof CustomComputedAutoDeleteField)
				return ExpressionParser.ProcessType.COMPUTED_AUTO_DELETE_DATE;
			else
				return ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD;
		default:
			throw new Error("Computed fields not supported for family " + this);
		}
	}

	@Override
	public ExpressionParser.ProcessType getComputedFieldDisplayTextProcessType(CustomField field) {
		switch (family) {
		case MEDIA:
			return ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD_DISPLAY_TEXT;
		case INCIDENT_ALL:
			if (field instanceof CustomComputedAutoDeleteField)
				return ExpressionParser.ProcessType.COMPUTED_AUTO_DELETE_DATE;
			else
				return ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT;
		default:
			throw new Error("Computed fields not supported for family " + this);
		}
	}

	/**
	 * A blank display-text expression leaves no map entry, and evaluateUrlDisplayText then returns
	 * null.
	 */
	private void computeUrlDisplayTextExpression(CustomComputedField field) {
		if (StringUtil.isEmpty(field.getUrlDisplayTextExpression()))
			return;

		Expression e;
		try {
			e = ExpressionParser.parse(field.getUrlDisplayTextExpression(), this, null, getComputedFieldDisplayTextProcessType(field), locale);
		} catch (ExpressionException e1) {
			e = new LiteralStringExpression("#error", null);
		}

		urlDisplayTextExpressions.put(field, e);
	}

	@Override
	public Variant evaluate(CustomFieldHolder fieldHolder, CustomField f, UiBundle.Accessor uiBundle) {
		if (f.isDerived()) {
			return fieldHolder.getDerivedValue(f);
		} else if (f instanceof CustomField.ComputedExpressionField) {
			CustomField.ComputedExpressionField cef = (CustomField.ComputedExpressionField) f;
			Expression e = valueExpressions.get(cef);

			// Null when the field was never parsed, for example when it belongs to a family whose
			// computed fields initField does not parse.
			if (e == null)
				return null;

			ExpressionEvaluator evaluator = new ExpressionEvaluator(fieldHolder, uiBundle);
			return evaluator.evaluteAsVariant(e);
		} else {
			return fieldHolder.getProperties().get(f);
		}
	}

	@Override
	public String evaluateUrlDisplayText(CustomFieldHolder fieldHolder, CustomField f, UiBundle.Accessor uiBundle) {
		if (f instanceof CustomComputedField) {
			Expression e = urlDisplayTextExpressions.get((CustomComputedField) f);

			if (e == null)
				return null;

			ExpressionEvaluator evaluator = new ExpressionEvaluator(fieldHolder, uiBundle);
			Variant v = evaluator.evaluteAsVariant(e);
			return v == null ? null : v.getText();
		} else {
			return null;
		}
	}

	@Override
	public boolean matches(CustomFieldHolder holder, CustomField field, Variant.Pair match, UiBundle.Accessor uiBundle) {
		if (match == null)
			return true;

		Variant value = evaluate(holder, field, uiBundle);
		Variant first = match.v1;
		Variant second = match.v2;
		final MutableBoolean result = new MutableBoolean();

		field.access(new CustomFieldVisitor() {

			@Override
			public void visitCustomTextField(CustomTextField customTextField) {
				visitStringField();
			}

			@Override
			public void visitCustomTextListField(CustomTextListField customTextListField) {
				visitStringField();
			}

			@Override
			public void visitCustomUrlField(CustomUrlField customUrlField) {
				visitStringField();
			}

			@Override
			public void visitCustomTagListField(CustomTagListField field) {
				visitStringField();
			}

			// The field's text goes first and the search text second into SqlUtil.sqlIlike, and a
			// missing field value never matches non-empty search text.
			private void visitStringField() {
				//if the user hasn't specified any text in this field, consider it a match
				if (first == null || StringUtil.isEmpty(first.getText()))
					result.setTrue();
				else
					result.setValue(value != null && value.getText() != null && SqlUtil.sqlIlike(value.getText(), first.getText()));
			}

			@Override
			public void visitCustomDateField(CustomDateField customDateField) {
				// Range bounds are inclusive because isBefore and isAfter are strict, so a value
				// equal to a bound matches. A missing value fails whenever a bound is set, and
				// with no bounds everything matches.
				if (((CustomDateField) field).isSearchedByRange()) {
					if (first != null && first.getDate() != null && (value == null || value.getDate() == null || value.getDate().isBefore(first.getDate())))
						result.setFalse();
					else if (second != null && second.getDate() != null && (value == null || value.getDate() == null || value.getDate().isAfter(second.getDate())))
						result.setFalse();
					else
						result.setTrue();
				} else {
					if (first != null && first.getDate() != null) {
						//search for an exact match
						result.setValue(value != null && value.getDate() != null && value.getDate().equals(first.getDate()));
					} else
						result.setTrue();
				}
			}

			@Override
			public void visitCustomTimestampField(CustomTimestampField customTimestampField) {
				// Same inclusive-range rule as dates, compared through DateUtil; a missing
				// timestamp fails whenever either bound is given.
				if (first != null && first.getTimestamp() != null && (value == null || value.getTimestamp() == null || DateUtil.isBefore(value.getTimestamp(), first.getTimestamp())))
					result.setFalse();
				else if (second != null && second.getTimestamp() != null && (value == null || value.getTimestamp() == null || DateUtil.isAfter(value.getTimestamp(), second.getTimestamp())))
					result.setFalse();
				else
					result.setTrue();
			}

			@Override
			public void visitCustomBoolField(CustomBoolField customBoolField) {
				// Null counts as false on both sides, so searching for false also matches holders
				// with no value.
				Boolean mb = CustomBoolField.value(first);
				Boolean vb = CustomBoolField.value(value);
				result.setValue((mb != null && mb) == (vb != null && vb));
			}

			@Override
			public void visitCustomEnumerationField(CustomEnumerationField customEnumerationField) {
				//if the user hasn't specified any text in this field, consider it a match
				if (first == null || first.getText() == null)
					result.setTrue();
				else
					result.setValue(value != null && StringUtil.areEqual(first.getText(), value.getText()));
			}

			@Override
			public void visitCustomComputedField(CustomComputedField customComputedField) {
				throw new UnsupportedOperationException("Query on " + field.getClass().getName() + " unsupported");
			}

			@Override
			public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {
				throw new UnsupportedOperationException("Query on " + field.getClass().getName() + " unsupported");
			}
		});

		return result.booleanValue();
	}

	@Override
	public CustomField findField(String name, boolean exact) {
		CustomField f = fieldsByName.get(name);

		if (f == null && !exact)
			f = fieldsByStrippedName.get(stripName(name));

		return f;
	}

	@Override
	public CustomField findEventCategoryField() {
		//deleted fields are included in the lookup
		return allFields.stream()
				.filter(CustomField::getIsEventCategory)
				.findFirst()
				.orElse(null);
	}

	@Override
	public CustomField findCompatibleField(String name, CustomField.CustomFieldValueType type) {
		CustomField bestMatch = null;

		for (CustomField customField : allFields) {
			if (StringUtil.areEqual(customField.getName(), name) && isFieldCompatible(customField, type)) {
				if (bestMatch == null) {
					bestMatch = customField;
				} else if (bestMatch.getValueType() != type && customField.getValueType() == type) {
					bestMatch = customField;
				} else if (bestMatch.isDeleted() && customField.isDeleted() && bestMatch.getId() < customField.getId()) {
					bestMatch = customField;
				}

				if (!bestMatch.isDeleted())
					return bestMatch;
			}
		}

		return bestMatch;
	}

	/**
	 * TEXT, URL, NUMBER and ENUMERATION accept each other; list, date, timestamp and bool types
	 * need an exact match, and any other requested type matches nothing.
	 */
	private static boolean isFieldCompatible(CustomField customField, CustomField.CustomFieldValueType type) {
		CustomField.CustomFieldValueType customFieldType = customField.getValueType();

		switch (type) {
			case TEXT:
			case URL:
			case NUMBER:
			case ENUMERATION:
				return customFieldType == CustomField.CustomFieldValueType.TEXT || customFieldType == CustomField.CustomFieldValueType.URL || customFieldType == CustomField.CustomFieldValueType.NUMBER || customFieldType == CustomField.CustomFieldValueType.ENUMERATION;
			case TEXT_LIST:
			case TAG_LIST:
			case DATE:
			case TIMESTAMP:
			case BOOL:
				return customFieldType == type;
			default:
				return false;
		}
	}

	@Override
	public CustomComputedAutoDeleteField findComputedAutoDeleteField() {
		return (CustomComputedAutoDeleteField) fields.stream().filter(cf -> cf instanceof CustomComputedAutoDeleteField).findFirst().orElse(null);
	}

	/**
	 * Keeps letters, lower-cased, and digits, dropping everything else: "Ref-No 2" becomes
	 * "refno2".
	 */
	private String stripName(String name) {
		StringBuffer sb = new StringBuffer(name.length());

		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);

			if (Character.isAlphabetic(c)) {
				sb.append(Character.toLowerCase(c));
			} else if (Character.isDigit(c)) {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	@Override
	public boolean isCentralManager() {
		return isCvm;
	}

	@Override
	public CustomField getById(long id) {
		return visibleFieldsById.get(id);
	}

	@Override
	public List<CustomField> getVisibleFields(UserPermissionProvider provider) {
		return fields.stream().filter(f -> CustomFields.canRead(f, provider)).collect(Collectors.toList());
	}

	@Override
	public List<CustomField> getTextSearchFields(UserPermissionProvider provider) {
		return getVisibleFields(provider).stream().filter(f -> TEXT_SEARCH_TYPES.contains(f.getValueType())).collect(Collectors.toList());
	}

	@Override
	public CustomField findSingletonField(CustomField.CustomFieldFieldType type) {
		return singletonFieldsByCustomFieldFieldType.get(type);
	}
}
