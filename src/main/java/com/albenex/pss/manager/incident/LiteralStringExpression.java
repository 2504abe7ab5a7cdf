/*
 * Leaf holding the text of a quoted literal with doubled quotes already undone. toString wraps the
 * value in double quotes as it is.
 */
package com.albenex.pss.manager.incident;

/** A quoted text literal. */
public class LiteralStringExpression extends Expression {

	private final String value;

	public LiteralStringExpression(String value, ExpressionSourcePosition position) {
		super(position);
		this.value = value;
	}

	public String getValue() {
		return value;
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
		return "\"" + value + "\"";
	}
}
