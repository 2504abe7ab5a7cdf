/*
 * Turns expression text into Expression nodes in two passes. The constructor tokenizes the whole
 * text into a list ending in an END token. Recursive-descent methods then consume that list
 * through index, from parseOr down to parsePrimary. Binding goes from loosest to tightest: or,
 * and, not, one comparison, + and -, unary minus, primaries. Bracketed fields are resolved against
 * the field set and filtered by the predicate, and function names are checked against the process
 * type. Each node carries a source position so errors point into the text. An instance is used
 * once: parse creates it, and index only moves forward.
 */
package com.albenex.pss.manager.incident;

import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Parses the text of a search filter or computed field into Expression nodes.
 * <p>
 * The syntax is that of the expressions the server itself builds (IncidentAutoDeleteUtil,
 * AutoDeleteIncidentsByCategory*): custom fields in square brackets ("[Type]"), text in single or
 * double quotes, whole numbers, the operators and/or/not, = == != &lt;&gt; &lt; &lt;= &gt; &gt;=
 * like + -, brackets, dateadd(value, part, date), contains(text, "part") (taken as a LIKE on
 * "%part%") and the built-in functions of BuiltInFunctionExpression written as name(). Anything
 * beyond that is not accepted.
 */
public class ExpressionParser {
    /**
     * What the text will be used for. isMedia lets call reject functions whose scope belongs to
     * the other kind.
     */
    public enum ProcessType {
        COMPUTED_AUTO_DELETE_DATE, INCIDENT_COMPUTED_FIELD, INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT, INCIDENT_SEARCH, MEDIA_COMPUTED_FIELD, MEDIA_COMPUTED_FIELD_DISPLAY_TEXT, MEDIA_SEARCH;

        /** Whether the text is about media (video files) rather than incidents. */
        public boolean isMedia() {
            return this == MEDIA_COMPUTED_FIELD || this == MEDIA_COMPUTED_FIELD_DISPLAY_TEXT || this == MEDIA_SEARCH;
        }
    }

    /** A syntax error, an unknown field or function, or a field the reader may not use. */
    public static class ExpressionParseException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public ExpressionParseException(String message, ExpressionSourcePosition... positions) {
            super(message, positions);
        }
    }

    private enum TokenType {
        IDENT, FIELD, STRING, NUMBER, OPERATOR, LPAREN, RPAREN, COMMA, END
    }

    /**
     * start is inclusive and end exclusive. For FIELD and STRING tokens, text holds the content
     * without brackets or quotes.
     */
    private record Token(TokenType type, String text, int start, int end) {
    }

    private final String source;
    private final CustomFieldSet fieldSet;
    private final Predicate<CustomField> fieldPredicate;
    private final ProcessType processType;
    private final List<Token> tokens;
    /**
     * Position of the next token. next never moves it past the END token.
     */
    private int index;

    private ExpressionParser(String source, CustomFieldSet fieldSet, Predicate<CustomField> fieldPredicate, ProcessType processType) throws ExpressionParseException {
        this.source = source;
        this.fieldSet = fieldSet;
        this.fieldPredicate = fieldPredicate;
        this.processType = processType;
        // Tokenizing in the constructor means any lexical error is thrown before parsing starts.
        this.tokens = tokenize();
    }

    /**
     * @param fieldPredicate fields the caller may read; null for all
     * @param locale the locale of field names; not needed for the bracketed names
     */
    public static Expression parse(String text, CustomFieldSet fieldSet, Predicate<CustomField> fieldPredicate, ProcessType processType, CFLocale locale) throws ExpressionException {
        // Null becomes empty text. That yields only the END token, so parsePrimary throws
        // "Unexpected end of expression".
        String source = text == null ? "" : text;
        ExpressionParser parser = new ExpressionParser(source, fieldSet, fieldPredicate, processType);
        Expression e = parser.parseOr();
        Token t = parser.peek();
        // Leftover tokens mean trailing text the grammar did not use: "1 2" fails with Unexpected
        // '2'.
        if (t.type != TokenType.END) {
            throw parser.error("Unexpected '" + t.text + "'", t);
        }
        return e;
    }

    private ExpressionSourcePosition pos(int start, int end) {
        // Zero-width ranges, such as the END token at the end of the text, are widened to one
        // character.
        return new ExpressionSourcePosition(source, start, Math.max(end, start + 1));
    }

    private ExpressionParseException error(String message, Token t) {
        return new ExpressionParseException(message, pos(t.start, t.end));
    }

    private List<Token> tokenize() throws ExpressionParseException {
        List<Token> result = new ArrayList<>();
        int len = source.length();
        int i = 0;
        while (i < len) {
            char c = source.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            if (c == '[') {
                // A field name runs to the first ']' with no escape, so a name cannot contain ']'.
                // "[ Type ]" is trimmed to "Type".
                int close = source.indexOf(']', i + 1);
                if (close < 0) {
                    throw new ExpressionParseException("Missing ']'", pos(start, len));
                }
                result.add(new Token(TokenType.FIELD, source.substring(i + 1, close).trim(), start, close + 1));
                i = close + 1;
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < len) {
                    char d = source.charAt(i);
                    if (d == c) {
                        // a doubled quote stands for the quote itself
                        if (i + 1 < len && source.charAt(i + 1) == c) {
                            sb.append(c);
                            i += 2;
                            continue;
                        }
                        closed = true;
                        i++;
                        break;
                    }
                    sb.append(d);
                    i++;
                }
                if (!closed) {
                    throw new ExpressionParseException("Missing closing quote", pos(start, len));
                }
                result.add(new Token(TokenType.STRING, sb.toString(), start, i));
            } else if (Character.isDigit(c)) {
                while (i < len && Character.isDigit(source.charAt(i))) i++;
                result.add(new Token(TokenType.NUMBER, source.substring(start, i), start, i));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < len && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_')) i++;
                result.add(new Token(TokenType.IDENT, source.substring(start, i), start, i));
            } else if (c == '(') {
                result.add(new Token(TokenType.LPAREN, "(", start, ++i));
            } else if (c == ')') {
                result.add(new Token(TokenType.RPAREN, ")", start, ++i));
            } else if (c == ',') {
                result.add(new Token(TokenType.COMMA, ",", start, ++i));
            } else {
                // Two-character operators are tried first so that "<=" is not split into "<" and
                // "=". A lone '&' or '|' is rejected.
                String two = i + 1 < len ? source.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")
                        || two.equals("&&") || two.equals("||")) {
                    i += 2;
                    result.add(new Token(TokenType.OPERATOR, two, start, i));
                } else if ("=<>+-!".indexOf(c) >= 0) {
                    i++;
                    result.add(new Token(TokenType.OPERATOR, String.valueOf(c), start, i));
                } else {
                    throw new ExpressionParseException("Unexpected character '" + c + "'", pos(start, start + 1));
                }
            }
        }
        // Sentinel at the end of the text: peek and next can never run past the list.
        result.add(new Token(TokenType.END, "end of text", len, len));
        return result;
    }

    private Token peek() {
        return tokens.get(index);
    }

    private Token next() {
        Token t = tokens.get(index);
        // Staying on END means repeated calls keep returning it rather than going out of range.
        if (t.type != TokenType.END) index++;
        return t;
    }

    private boolean isKeyword(Token t, String word) {
        // Keywords ignore case, so AND, and and And are all accepted.
        return t.type == TokenType.IDENT && t.text.equalsIgnoreCase(word);
    }

    private boolean isOperator(Token t, String... ops) {
        if (t.type != TokenType.OPERATOR) return false;
        for (String op : ops) {
            if (t.text.equals(op)) return true;
        }
        return false;
    }

    private Token expect(TokenType type, String what) throws ExpressionParseException {
        // The token is consumed even when it does not match; the exception ends the parse anyway.
        Token t = next();
        if (t.type != type) {
            throw error("Expected " + what, t);
        }
        return t;
    }

    private Expression parseOr() throws ExpressionParseException {
        Expression left = parseAnd();
        // The loop makes operators left-associative: a or b or c becomes (a or b) or c.
        while (isKeyword(peek(), "or") || isOperator(peek(), "||")) {
            next();
            Expression right = parseAnd();
            left = new BinaryExpression(BinaryExpression.Operator.OR, left, right, span(left, right));
        }
        return left;
    }

    private Expression parseAnd() throws ExpressionParseException {
        Expression left = parseNot();
        while (isKeyword(peek(), "and") || isOperator(peek(), "&&")) {
            next();
            Expression right = parseNot();
            left = new BinaryExpression(BinaryExpression.Operator.AND, left, right, span(left, right));
        }
        return left;
    }

    private Expression parseNot() throws ExpressionParseException {
        Token t = peek();
        if (isKeyword(t, "not") || isOperator(t, "!")) {
            next();
            // The recursion allows "not not x". Because not binds looser than comparison, not [A]
            // = "x" means not ([A] = "x").
            Expression operand = parseNot();
            return new UnaryExpression(UnaryExpression.Operator.NOT, operand, pos(t.start, operand.getPosition().endPos));
        }
        return parseComparison();
    }

    private Expression parseComparison() throws ExpressionParseException {
        Expression left = parseAdditive();
        Token t = peek();
        BinaryExpression.Operator op = null;
        if (isOperator(t, "=", "==")) op = BinaryExpression.Operator.EQUAL;
        else if (isOperator(t, "!=", "<>")) op = BinaryExpression.Operator.NOT_EQUAL;
        else if (isOperator(t, "<")) op = BinaryExpression.Operator.LESS;
        else if (isOperator(t, "<=")) op = BinaryExpression.Operator.LESS_OR_EQUAL;
        else if (isOperator(t, ">")) op = BinaryExpression.Operator.GREATER;
        else if (isOperator(t, ">=")) op = BinaryExpression.Operator.GREATER_OR_EQUAL;
        else if (isKeyword(t, "like")) op = BinaryExpression.Operator.LIKE;
        // At most one comparison is taken, so "1 < 2 < 3" fails at the second '<'.
        if (op == null) {
            return left;
        }
        next();
        Expression right = parseAdditive();
        return new BinaryExpression(op, left, right, span(left, right));
    }

    private Expression parseAdditive() throws ExpressionParseException {
        Expression left = parseUnary();
        while (isOperator(peek(), "+", "-")) {
            // Left-associative, so 10 - 3 - 2 gives (10 - 3) - 2 = 5.
            BinaryExpression.Operator op = next().text.equals("+") ? BinaryExpression.Operator.PLUS : BinaryExpression.Operator.MINUS;
            Expression right = parseUnary();
            left = new BinaryExpression(op, left, right, span(left, right));
        }
        return left;
    }

    private Expression parseUnary() throws ExpressionParseException {
        Token t = peek();
        if (isOperator(t, "-")) {
            next();
            Expression operand = parseUnary();
            // Minus on a literal is folded into the literal, so "-5" becomes
            // LiteralNumberExpression(-5) and "- -5" becomes 5. Other operands are wrapped in
            // NEGATE.
            if (operand instanceof LiteralNumberExpression n) {
                return new LiteralNumberExpression(-n.getValue(), pos(t.start, operand.getPosition().endPos));
            }
            return new UnaryExpression(UnaryExpression.Operator.NEGATE, operand, pos(t.start, operand.getPosition().endPos));
        }
        return parsePrimary();
    }

    private Expression parsePrimary() throws ExpressionParseException {
        Token t = next();
        switch (t.type) {
            case LPAREN: {
                // The inner node keeps its own position, which excludes the brackets.
                Expression e = parseOr();
                expect(TokenType.RPAREN, "')'");
                return e;
            }
            case STRING:
                return new LiteralStringExpression(t.text, pos(t.start, t.end));
            case NUMBER:
                try {
                    return new LiteralNumberExpression(Long.parseLong(t.text), pos(t.start, t.end));
                } catch (NumberFormatException e) {
                    // Anything above Long.MAX_VALUE fails here, before any minus is applied.
                    throw error("Number too large", t);
                }
            case FIELD:
                return field(t);
            case IDENT:
                return call(t);
            default:
                throw error(t.type == TokenType.END ? "Unexpected end of expression" : "Unexpected '" + t.text + "'", t);
        }
    }

    private Expression field(Token t) throws ExpressionParseException {
        // The name is looked up with the flag true first, then false. With no field set, every
        // field is unknown.
        CustomField field = fieldSet == null ? null : fieldSet.findField(t.text, true);
        if (field == null && fieldSet != null) {
            field = fieldSet.findField(t.text, false);
        }
        // A field the predicate rejects gets the same message as a missing one.
        if (field == null || (fieldPredicate != null && !fieldPredicate.test(field))) {
            throw error("Unknown field '" + t.text + "'", t);
        }
        return new IdentifierExpression(field, fieldSet, pos(t.start, t.end));
    }

    private Expression call(Token name) throws ExpressionParseException {
        String lower = name.text.toLowerCase(Locale.ROOT);
        boolean hasArgs = peek().type == TokenType.LPAREN;
        // dateadd and contains are special only when followed by '(' and ignore case. The
        // arguments are value, part, date.
        if (lower.equals("dateadd") && hasArgs) {
            next();
            Expression value = parseOr();
            expect(TokenType.COMMA, "','");
            // The date part must be a bare word matching a DatePart constant, ignoring case.
            Token partToken = expect(TokenType.IDENT, "a date part");
            DateUtil.DatePart part;
            try {
                part = DateUtil.DatePart.valueOf(partToken.text.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw error("Unknown date part '" + partToken.text + "'", partToken);
            }
            expect(TokenType.COMMA, "','");
            Expression date = parseOr();
            Token close = expect(TokenType.RPAREN, "')'");
            return new DateAddExpression(value, part, date, pos(name.start, close.end));
        }
        if (lower.equals("contains") && hasArgs) {
            next();
            Expression text = parseOr();
            expect(TokenType.COMMA, "','");
            Token partToken = expect(TokenType.STRING, "a quoted text");
            Token close = expect(TokenType.RPAREN, "')'");
            // Backslash is escaped first, so the escapes added for % and _ are not doubled.
            // contains([N], "50%") gives the pattern %50\%%. The second argument must be a quoted
            // literal.
            String like = "%" + partToken.text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            return new BinaryExpression(BinaryExpression.Operator.LIKE, text,
                    new LiteralStringExpression(like, pos(partToken.start, partToken.end)), pos(name.start, close.end));
        }
        BuiltInFunctionExpression.Function function = BuiltInFunctionExpression.Function.fromName(name.text);
        if (function == null) {
            throw error("Unknown function '" + name.text + "'", name);
        }
        BuiltInFunctionExpression.Scope scope = function.getScope();
        // The check is skipped when processType is null. COMMON functions fit everywhere; MEDIA
        // functions fit only media types, and other scopes only non-media ones.
        if (processType != null && scope != BuiltInFunctionExpression.Scope.COMMON
                && (scope == BuiltInFunctionExpression.Scope.MEDIA) != processType.isMedia()) {
            throw error("Function '" + name.text + "' cannot be used here", name);
        }
        int end = name.end;
        // Brackets are optional, so "now" and "now()" are the same, but "now(1)" fails with
        // Expected ')'.
        if (hasArgs) {
            next();
            end = expect(TokenType.RPAREN, "')'").end;
        }
        return new BuiltInFunctionExpression(function, pos(name.start, end));
    }

    private ExpressionSourcePosition span(Expression left, Expression right) {
        return pos(left.getPosition().startPos, right.getPosition().endPos);
    }
}
