/*
 * Expression node for dateadd(value, part, date): it adds value units of a DateUtil.DatePart to a
 * date. It takes part in visitor dispatch and reports whether it can be evaluated in memory.
 */
package com.albenex.pss.manager.incident;

import com.albenex.pss.util.DateUtil;

public class DateAddExpression extends Expression {

	private Expression valueExpr;
	private DateUtil.DatePart datePart;
	private Expression dateExpr;

	public DateAddExpression(Expression valueExpr, DateUtil.DatePart datePart, Expression dateExpr, ExpressionSourcePosition position) {
		super(position);
		this.valueExpr = valueExpr;
		this.datePart = datePart;
		this.dateExpr = dateExpr;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		// Double dispatch picks the visitor overload for DateAddExpression.
		visitor.visit(this);
	}

	public DateUtil.DatePart getDatePart() {
		return datePart;
	}

	public Expression getValueExpression() {
		return valueExpr;
	}

	public Expression getDateExpression() {
		return dateExpr;
	}

	@Override
	public String toString() {
		return "dateadd(" + valueExpr + ", " + datePart + ", " + dateExpr + ")";
	}

	@Override
	public boolean canEvaluateInMemory() {
		// The node can run in memory only when both its value and its date sub-expressions can.
		return dateExpr.canEvaluateInMemory() && valueExpr.canEvaluateInMemory();
	}

}
