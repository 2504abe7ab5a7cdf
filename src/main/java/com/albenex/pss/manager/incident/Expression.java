package com.albenex.pss.manager.incident;

/**
 * A node of a parsed search or computed field expression (see ExpressionParser). Nodes are
 * evaluated in memory by ExpressionEvaluator or turned into SQL by an ExpressionVisitor.
 */
public abstract class Expression {

	private final ExpressionSourcePosition position;

	protected Expression(ExpressionSourcePosition position) {
		this.position = position;
	}

	/** Where the node lies in the source text; its source is the whole expression text. */
	public ExpressionSourcePosition getPosition() {
		return position;
	}

	public abstract void accept(ExpressionVisitor visitor);

	/** Whether ExpressionEvaluator can work the node out without the database. */
	public abstract boolean canEvaluateInMemory();
}
