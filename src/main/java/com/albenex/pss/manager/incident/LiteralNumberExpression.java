/*
 * Leaf holding a whole number as a long. The parser also stores folded negative literals here, and
 * the evaluator returns the value as a Long.
 */
package com.albenex.pss.manager.incident;

/** A whole number literal. */
public class LiteralNumberExpression extends Expression {

	private final long value;

	public LiteralNumberExpression(long value, ExpressionSourcePosition position) {
		super(position);
		this.value = value;
	}

	public long getValue() {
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
		return Long.toString(value);
	}
}
