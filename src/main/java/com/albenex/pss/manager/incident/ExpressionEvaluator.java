/*
 * Works out the value of a parsed expression tree for one item, read through the
 * CustomFieldHolder. evaluate dispatches on the node type and recurses. Identifiers turn field
 * Variants into Boolean, Date or text. Functions read the owner, deletion and restriction state.
 * Binary operators short-circuit and/or, add numbers or join text, and compare through compare,
 * which puts nulls first and otherwise falls back to text without case. evaluteAsVariant wraps the
 * result back into a Variant. The accessor only formats dates as text and may be null.
 */
package com.albenex.pss.manager.incident;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.DateUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Works out an expression for one item (incident, clip or video file) in memory. Values are
 * String, Long, Boolean or Date; a missing value is null. Functions that need the database
 * (see BuiltInFunctionExpression.Function.canEvaluateInMemory) give null.
 */
public class ExpressionEvaluator {

	private final CustomFieldHolder holder;
	/**
	 * Formats Dates whenever they are joined, matched or compared as text. When it is null,
	 * String.valueOf is used instead.
	 */
	private final UiBundle.Accessor accessor;

	public ExpressionEvaluator(CustomFieldHolder holder, UiBundle.Accessor accessor) {
		this.holder = holder;
		this.accessor = accessor;
	}

	/** The value of the expression as a Variant (text for numbers). */
	public Variant evaluteAsVariant(Expression e) {
		// A Long result becomes text, so 3 + 4 gives Variant.text("7").
		Object o = evaluate(e);
		if (o == null) return null;
		if (o instanceof Boolean b) return Variant.bool(b);
		if (o instanceof Date d) return Variant.timestamp(d);
		if (o instanceof LocalDate d) return Variant.date(d);
		return Variant.text(o.toString());
	}

	public Object evaluate(Expression e) {
		if (e instanceof LiteralStringExpression s) return s.getValue();
		if (e instanceof LiteralNumberExpression n) return n.getValue();
		if (e instanceof IdentifierExpression i) return identifier(i);
		if (e instanceof BuiltInFunctionExpression f) return function(f);
		if (e instanceof DateAddExpression d) return dateAdd(d);
		if (e instanceof UnaryExpression u) return unary(u);
		if (e instanceof BinaryExpression b) return binary(b);
		throw new IllegalArgumentException("Unknown expression " + e);
	}

	private Object identifier(IdentifierExpression e) {
		CustomField field = e.getIdentifier();
		Variant v;
		// Fields that are not user defined come from the holder's derived values. User-defined
		// fields go through the attached field set when there is one, so computed fields are
		// worked out, and otherwise come from the stored property map.
		if (field.getFieldType() != CustomField.CustomFieldFieldType.USER_DEFINED) {
			v = holder.getDerivedValue(field);
		} else if (e.getFieldSet() != null) {
			v = e.getFieldSet().evaluate(holder, field, accessor);
		} else {
			v = holder.getProperties().get(field);
		}
		return fromVariant(v);
	}

	/**
	 * Checks bool, then timestamp, then date, then text. A date-only value becomes a Date at
	 * midnight in the system zone, so it compares with timestamps. Numbers come back as text,
	 * never as Number.
	 */
	private static Object fromVariant(Variant v) {
		if (v == null) return null;
		if (v.getBool() != null) return v.getBool();
		if (v.getTimestamp() != null) return v.getTimestamp();
		if (v.getDate() != null) return Date.from(v.getDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
		return v.getText();
	}

	private Object function(BuiltInFunctionExpression e) {
		switch (e.getFunction()) {
			// OWNER gives "" when there is no owner, so it equals an empty literal. Functions not
			// listed give null.
			case NOW:
				return DateUtil.getNow();
			case OWNER:
				return holder.getOwner() == null ? "" : holder.getOwner().getUsername();
			case IS_DELETED:
				return holder.getCfDeletionTimeStamp() != null;
			case IS_RESTRICTED:
				return holder.isRestricted();
			default:
				return null;
		}
	}

	/**
	 * Both operands are evaluated before the check. The result is null unless the date is a Date
	 * and the value is a Number. The value is cut to int, and the local Calendar does the
	 * arithmetic: for dateadd(-7, day, now()), -7 is added to DAY_OF_MONTH.
	 */
	private Object dateAdd(DateAddExpression e) {
		Date date = toDate(evaluate(e.getDateExpression()));
		Object value = evaluate(e.getValueExpression());
		if (date == null || !(value instanceof Number n)) return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(calendarField(e.getDatePart()), n.intValue());
		return cal.getTime();
	}

	/**
	 * Matches the enum by name. Any part name not listed here adds days.
	 */
	private static int calendarField(DateUtil.DatePart part) {
		switch (part.name()) {
			case "SECOND": return Calendar.SECOND;
			case "MINUTE": return Calendar.MINUTE;
			case "HOUR": return Calendar.HOUR_OF_DAY;
			case "WEEK": return Calendar.WEEK_OF_YEAR;
			case "MONTH": return Calendar.MONTH;
			case "YEAR": return Calendar.YEAR;
			default: return Calendar.DAY_OF_MONTH;
		}
	}

	private Object unary(UnaryExpression e) {
		Object o = evaluate(e.getOperand());
		if (e.getOperator() == UnaryExpression.Operator.NOT) {
			return o instanceof Boolean b ? !b : null;
		}
		// Field values arrive as text, so -[Field] gives null. Negated number literals are already
		// folded by the parser.
		return o instanceof Number n ? -n.longValue() : null;
	}

	private Object binary(BinaryExpression e) {
		switch (e.getOperator()) {
			// A false left side skips the right side. null counts as not true, so the result is
			// always a Boolean.
			case AND: {
				Object l = evaluate(e.getLeft());
				if (Boolean.FALSE.equals(l)) return false;
				Object r = evaluate(e.getRight());
				return Boolean.TRUE.equals(l) && Boolean.TRUE.equals(r);
			}
			case OR: {
				Object l = evaluate(e.getLeft());
				if (Boolean.TRUE.equals(l)) return true;
				return Boolean.TRUE.equals(evaluate(e.getRight()));
			}
			default:
				break;
		}
		Object l = evaluate(e.getLeft());
		Object r = evaluate(e.getRight());
		switch (e.getOperator()) {
			case PLUS:
				// Two numbers add as long. Anything else joins as text, with null as empty: a
				// field holding "5" plus 1 gives "51".
				if (l instanceof Number a && r instanceof Number b) return a.longValue() + b.longValue();
				return (l == null ? "" : text(l)) + (r == null ? "" : text(r));
			case MINUS:
				return l instanceof Number a && r instanceof Number b ? a.longValue() - b.longValue() : null;
			case LIKE:
				return l != null && r != null && SqlUtil.sqlIlike(text(l), text(r));
			case EQUAL:
				// Because this goes through compare, null equals null, null never equals a value,
				// and "abc" equals "ABC".
				return compare(l, r) == 0;
			case NOT_EQUAL:
				return compare(l, r) != 0;
			default:
				break;
		}
		// Ordering comparisons with a missing value are false, as in SQL.
		if (l == null || r == null) return false;
		// Only the four ordering operators get this far.
		int c = compare(l, r);
		return switch (e.getOperator()) {
			case LESS -> c < 0;
			case LESS_OR_EQUAL -> c <= 0;
			case GREATER -> c > 0;
			case GREATER_OR_EQUAL -> c >= 0;
			default -> null;
		};
	}

	private String text(Object o) {
		if (o instanceof Date d && accessor != null) return accessor.formatLongDateTimeSecs(d);
		return String.valueOf(o);
	}

	/**
	 * Only a Date is accepted; text is not parsed as a date.
	 */
	private static Date toDate(Object o) {
		if (o instanceof Date d) return d;
		return null;
	}

	/** Numbers, dates and booleans by value; everything else as text without case. */
	private int compare(Object l, Object r) {
		if (l == null || r == null) {
			return l == r ? 0 : (l == null ? -1 : 1);
		}
		if (l instanceof Number a && r instanceof Number b) return Long.compare(a.longValue(), b.longValue());
		// A number against text parses the text as a decimal, so "007" equals 7. If parsing fails
		// (for example "abc", or a Date), it falls through to the text comparison.
		if (l instanceof Number || r instanceof Number) {
			BigDecimal da = toDecimal(l);
			BigDecimal db = toDecimal(r);
			if (da != null && db != null) return da.compareTo(db);
		}
		if (l instanceof Date a && r instanceof Date b) return a.compareTo(b);
		if (l instanceof Boolean a && r instanceof Boolean b) return Boolean.compare(a, b);
		// Text compares character by character, so "10" sorts before "9".
		return text(l).toLowerCase(Locale.ROOT).compareTo(text(r).toLowerCase(Locale.ROOT));
	}

	/**
	 * Text is trimmed first, so " 12 " gives 12. BigDecimal also accepts forms such as "1e3".
	 */
	private static BigDecimal toDecimal(Object o) {
		if (o instanceof Number n) return BigDecimal.valueOf(n.longValue());
		if (!(o instanceof String s)) return null;
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
