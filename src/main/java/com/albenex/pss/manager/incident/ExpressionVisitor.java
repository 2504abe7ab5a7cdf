package com.albenex.pss.manager.incident;

/**
 * Double dispatch over the expression nodes: each node's accept calls the matching visit.
 */
public interface ExpressionVisitor {

	void visit(IdentifierExpression e);

	void visit(LiteralStringExpression e);

	void visit(LiteralNumberExpression e);

	void visit(DateAddExpression e);

	void visit(UnaryExpression e);

	void visit(BinaryExpression e);

	void visit(BuiltInFunctionExpression e);
}
