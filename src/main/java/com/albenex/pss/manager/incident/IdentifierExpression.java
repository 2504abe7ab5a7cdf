package com.albenex.pss.manager.incident;

import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CustomField;

/**
 * A custom field named in the expression ("[Field name]"). The field set it was found in is kept
 * so that computed fields can be evaluated through it.
 */
public class IdentifierExpression extends Expression {

	private final CustomField identifier;
	private final CustomFieldSet fieldSet;

	public IdentifierExpression(CustomField identifier, CustomFieldSet fieldSet, ExpressionSourcePosition position) {
		super(position);
		this.identifier = identifier;
		this.fieldSet = fieldSet;
	}

	public CustomField getIdentifier() {
		return identifier;
	}

	public CustomFieldSet getFieldSet() {
		return fieldSet;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean canEvaluateInMemory() {
		return true;
	}

	@Override
	public String toString() {
		return "[" + identifier.getName() + "]";
	}
}
