/*
 * Holds one binary operator node of the expression tree with its two operand subtrees. The node
 * can be worked out in memory only when both sides can, and it prints fully bracketed in source
 * syntax.
 */
package com.albenex.pss.manager.incident;

/** Two operands joined by a logical, comparison or arithmetic operator. */
public class BinaryExpression extends Expression {

	public enum Operator {
		/**
		 * Each constant keeps the source text it prints as.
		 */
		AND("and"), OR("or"), EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_OR_EQUAL("<="), GREATER(">"),
		GREATER_OR_EQUAL(">="), LIKE("like"), PLUS("+"), MINUS("-");

		private final String text;

		Operator(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private final Operator operator;
	private final Expression left;
	private final Expression right;

	public BinaryExpression(Operator operator, Expression left, Expression right, ExpressionSourcePosition position) {
		super(position);
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public Operator getOperator() {
		return operator;
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean canEvaluateInMemory() {
		return left.canEvaluateInMemory() && right.canEvaluateInMemory();
	}

	@Override
	public String toString() {
		// Every node gets brackets, so nesting shows in the text: AND over a and an EQUAL node of
		// b and c prints as (a and (b = c)).
		return "(" + left + " " + operator + " " + right + ")";
	}
}
