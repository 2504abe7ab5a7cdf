package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;

import java.util.Collection;
import java.util.List;

/**
 * The custom fields of one family (for example incident or media fields) as the server uses them:
 * lookups, and evaluation of computed fields against a holder. CustomFieldSetImpl is the
 * implementation.
 */
public interface CustomFieldSet {

    CustomFieldFamily getFamily();

    /** The fields not deleted (and, for an unlicensed family, not protected). */
    List<CustomField> getVisibleFields();

    Collection<CustomField> getVisibleUserDefinedFields();

    List<CustomField> getFieldsIncludingDeleted();

    Collection<CustomField> getUserDefinedFieldsIncludingDeleted();

    Expression getExpression(CustomField.ComputedExpressionField field);

    ExpressionParser.ProcessType getComputedFieldProcessType(CustomField field);

    ExpressionParser.ProcessType getComputedFieldDisplayTextProcessType(CustomField field);

    Variant evaluate(CustomFieldHolder fieldHolder, CustomField f, UiBundle.Accessor uiBundle);

    String evaluateUrlDisplayText(CustomFieldHolder fieldHolder, CustomField f, UiBundle.Accessor uiBundle);

    boolean matches(CustomFieldHolder holder, CustomField field, Variant.Pair match, UiBundle.Accessor uiBundle);

    CustomField findField(String name, boolean exact);

    CustomField findEventCategoryField();

    CustomField findCompatibleField(String name, CustomField.CustomFieldValueType type);

    CustomComputedAutoDeleteField findComputedAutoDeleteField();

    boolean isCentralManager();

    CustomField getById(long id);

    /** The visible fields the user behind the provider may see. */
    List<CustomField> getVisibleFields(UserPermissionProvider provider);

    /** The visible fields the user may see whose values are text, for a free text search. */
    List<CustomField> getTextSearchFields(UserPermissionProvider provider);

    CustomField findSingletonField(CustomField.CustomFieldFieldType type);
}
