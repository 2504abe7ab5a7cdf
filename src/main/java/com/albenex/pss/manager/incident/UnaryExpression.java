/*
 * Applies not or negation to one operand. The evaluator gives null when the operand is not a
 * Boolean or a Number respectively.
 */
package com.albenex.pss.manager.incident;

/** "not x" or "-x". */
public class UnaryExpression extends Expression {

	public enum Operator {
		NOT, NEGATE
	}

	private final Operator operator;
	private final Expression operand;

	public UnaryExpression(Operator operator, Expression operand, ExpressionSourcePosition position) {
		super(position);
		this.operator = operator;
		this.operand = operand;
	}

	public Operator getOperator() {
		return operator;
	}

	public Expression getOperand() {
		return operand;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean canEvaluateInMemory() {
		// Whether the node can be evaluated in memory depends only on its operand.
		return operand.canEvaluateInMemory();
	}

	@Override
	public String toString() {
		// The operand is always bracketed, so nesting stays unambiguous.
		return (operator == Operator.NOT ? "not(" : "-(") + operand + ")";
	}
}
