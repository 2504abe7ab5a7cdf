/*
 * Parses a SQL WHERE condition and prints it back in a canonical form, so that clauses which
 * differ only in spacing, redundant brackets or the spelling of "not equal" yield the same string.
 * A TokenStream supplies tokens to a precedence-climbing parser, which builds a tree of expression
 * nodes. Each node then prints itself and decides from operator precedence alone where brackets
 * are needed. Brackets in the input are never stored as nodes: they only steer parsing and are
 * rebuilt on output.
 */
package com.albenex.pss.manager.schema.parser;

import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;

public class WhereClauseNormalizer {
    /**
     * A smaller number binds tighter. HIGHEST_PRECEDENCE (0) is the precedence of columns and
     * literals, and in parse it also means "not a binary operator".
     */
    private static final int HIGHEST_PRECEDENCE = 0;
    private static final int BINARY_NOT_PRECEDENCE = 1;
    private static final int MULT_PRECEDENCE = 2;
    private static final int ADD_PRECEDENCE = 3;
    private static final int IS_NULL_PRECEDENCE = 4;
    private static final int COMPARE_PRECEDENCE = 5;
    private static final int NOT_PRECEDENCE = 6;
    private static final int AND_PRECEDENCE = 7;
    private static final int OR_PRECEDENCE = 8;
    /**
     * This sits above OR (8), so a top-level parse accepts every binary operator and IS [NOT]
     * NULL.
     */
    private static final int LOWEST_PRECENDENCE = 10;

    /**
     * Returns null for an empty clause or one with no tokens; otherwise the clause must parse
     * completely.
     */
    public static String normalizeWhereClause(String whereClause) throws SQLException {
        if (StringUtil.isEmpty(whereClause)) return null;
        try {
            var tokens = new TokenStream(whereClause);
            tokens.startStatement(false);
            if (tokens.peekType() == SqlTokenType.Eof) return null;
            var expr = new ConditionalExpressionParser(tokens).parse();
            // A clause that parses but leaves tokens is rejected. For "a = 1 b" the identifier b
            // cannot continue the expression, so the loop in parse stops and b is left here.
            if (tokens.peekType() != SqlTokenType.Eof) throw tokens.unexpectedToken(tokens.read());
            return expr.toCanonicalString();
        } catch (Exception e) {
            // Every failure is wrapped with the clause text, including the unexpected-token error
            // thrown just above.
            throw new SQLException("Cannot parse where clause '" + whereClause + "'", e);
        }
    }

    /**
     * Reads from a stream the caller owns and stops at the first token that cannot continue the
     * expression, leaving that token unread; there is no end-of-input check here. IOException
     * passes through unchanged and any other exception is wrapped.
     */
    public static String parseWhereClause(TokenStream tokens) throws IOException {
        try {
            return new ConditionalExpressionParser(tokens).parse().toCanonicalString();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Error parsing where clause", e);
        }
    }

    /**
     * Recursive-descent parser that handles binary operators by precedence climbing over the
     * shared token stream.
     */
    private static class ConditionalExpressionParser {
        TokenStream tokens;

        public ConditionalExpressionParser(TokenStream tokens) {
            this.tokens = tokens;
        }

        public ConditionalExpression parse() throws Exception {
            return parse(LOWEST_PRECENDENCE);
        }

        /**
         * Parses a term, then keeps folding in operators that bind tighter than
         * leftOperatorPrecendence. For a - b - c at level 10: a is read, the first "-" (3) calls
         * parse(3), which returns just b because the second "-" is not below 3, giving (a - b);
         * the loop then folds in the second "-", giving ((a - b) - c).
         */
        public ConditionalExpression parse(int leftOperatorPrecendence) throws Exception {
            var expr = parseTerm();
            while (true) {
                int binaryOperatorPrecedence = 0;
                var oldExpr = expr;
                switch (tokens.peekType()) {
                    case ReservedWord:
                        switch (tokens.peekNaked()) {
                            case "IS":
                                // IS binds only when the enclosing operator is no tighter than IS
                                // NULL. So a = b IS NULL becomes a = (b IS NULL), while for a + b
                                // IS NULL the parse(3) call leaves IS to the outer loop, giving (a
                                // + b) IS NULL.
                                if (leftOperatorPrecendence >= IS_NULL_PRECEDENCE) {
                                    tokens.advance();
                                    var not = false;
                                    if (tokens.peekNaked().equals("NOT")) {
                                        not = true;
                                        tokens.advance();
                                    }
                                    tokens.expect("NULL");
                                    expr = new NullCheckExpression(not, expr);
                                }
                                break;
                        }
                        break;
                    case Operator:
                        switch (tokens.peekNaked()) {
                            case "*":
                            case "/":
                            case "%":
                                binaryOperatorPrecedence = MULT_PRECEDENCE;
                                break;
                            case "+":
                            case "-":
                            case "|":
                            case "&":
                            case "^":
                                binaryOperatorPrecedence = ADD_PRECEDENCE;
                                break;
                            case "=":
                            case ">":
                            case "<":
                            case ">=":
                            case "<=":
                            case "<>":
                            case "!=":
                                binaryOperatorPrecedence = COMPARE_PRECEDENCE;
                                break;
                            case "AND":
                                binaryOperatorPrecedence = AND_PRECEDENCE;
                                break;
                            case "OR":
                                binaryOperatorPrecedence = OR_PRECEDENCE;
                                break;
                        }
                        // The strict "<" makes operators of equal precedence associate to the
                        // left. An unlisted operator such as ")" leaves the precedence at 0, so it
                        // is not consumed.
                        if (binaryOperatorPrecedence != 0 && binaryOperatorPrecedence < leftOperatorPrecendence) {
                            expr = new BinaryExpression(expr, tokens.readOperator(), binaryOperatorPrecedence, parse(binaryOperatorPrecedence));
                        }
                }
                // If no token was consumed the expression is complete, and the next token is left
                // for the caller.
                if (oldExpr == expr) break;
            }
            return expr;
        }

        /**
         * Reads one operand: a column, a literal, a bracketed subexpression or a unary operator
         * with its operand.
         */
        private ConditionalExpression parseTerm() throws Exception {
            switch (tokens.peekType()) {
                case Identifier:
                    return new ColumnNameExpression(tokens.readIdentifier());
                case BinaryLiteral:
                case NumericLiteral:
                case StringLiteral:
                    return new LiteralExpression(tokens.readVerbatim());
                case Operator:
                    switch (tokens.peekNaked()) {
                        case "(": {
                            tokens.advance();
                            // The bracketed expression is returned bare. Whether it needs brackets
                            // in the output is decided later from precedence.
                            var result = parse();
                            tokens.expect(")");
                            return result;
                        }
                        case "NOT":
                            tokens.advance();
                            // NOT's operand takes in comparisons and IS NULL but stops before AND
                            // and OR, so NOT a = 1 AND b = 2 parses as (NOT a = 1) AND b = 2.
                            return new UnaryExpression("NOT", NOT_PRECEDENCE, parse(NOT_PRECEDENCE));
                        case "~":
                            tokens.advance();
                            // At level 1 no binary operator or IS can attach, so ~ takes a single
                            // term: ~a + b is (~a) + b.
                            return new UnaryExpression("~", BINARY_NOT_PRECEDENCE, parse(BINARY_NOT_PRECEDENCE));
                    }
                // Any other operator falls through from the Operator case to here and is rejected,
                // as is any other token type.
                default:
                    throw tokens.unexpectedToken(tokens.peek());
            }

        }

    }

    /**
     * Parse-tree node. Its precedence lets a parent decide whether to bracket it.
     */
    private interface ConditionalExpression {
        String toCanonicalString();

        /**
         * Columns and literals report 0, so no parent ever brackets them.
         */
        default int getInternalPrecedence() {
            return HIGHEST_PRECEDENCE;
        }
    }

    private static class BinaryExpression implements ConditionalExpression {
        ConditionalExpression lhs;
        ConditionalExpression rhs;
        int precedence;
        String operator;

        public BinaryExpression(ConditionalExpression lhs, String operator, int precedence, ConditionalExpression rhs) {
            this.lhs = lhs;
            this.rhs = rhs;
            // "!=" is stored as "<>" so that both spellings print the same way.
            this.operator = operator.equals("!=") ? "<>" : operator;
            this.precedence = precedence;
        }

        @Override
        public String toCanonicalString() {
            var sb = new StringBuilder();
            // A left operand of equal precedence is not bracketed because the parser nests to the
            // left: (a - b) - c prints as a - b - c.
            if (wantBrackets(lhs.getInternalPrecedence())) {
                sb.append("(").append(lhs.toCanonicalString()).append(")");
            } else
                sb.append(lhs.toCanonicalString());
            sb.append(" ").append(operator).append(" ");
            // An equal-precedence rhs keeps its brackets, as in a - (b - c); AND and OR are
            // associative, so their brackets are dropped.
            if (wantBrackets(rhs.getInternalPrecedence())
                    || (rhs.getInternalPrecedence() == precedence && precedence != AND_PRECEDENCE && precedence != OR_PRECEDENCE)) {
                sb.append("(").append(rhs.toCanonicalString()).append(")");
            } else
                sb.append(rhs.toCanonicalString());
            return sb.toString();
        }

        /**
         * True when the subexpression binds more loosely than this operator, or when it is an AND
         * under an OR.
         */
        private boolean wantBrackets(int subExpressionPrecedence) {
            if (precedence < subExpressionPrecedence) return true;
            // an AND inside an OR is always bracketed, e.g. (A AND B) OR (C AND D)
            if (precedence == OR_PRECEDENCE && subExpressionPrecedence == AND_PRECEDENCE) return true;
            return false;
        }

        @Override
        public int getInternalPrecedence() {
            return precedence;
        }
    }

    /**
     * Prefix NOT or ~ applied to one operand.
     */
    private static class UnaryExpression implements ConditionalExpression {
        String operator;
        int precedence;
        ConditionalExpression rhs;

        public UnaryExpression(String operator, int precedence, ConditionalExpression rhs) {
            this.rhs = rhs;
            this.operator = operator;
            this.precedence = precedence;
        }

        @Override
        public String toCanonicalString() {
            var sb = new StringBuilder();
            sb.append(operator);
            // Only NOT gets a trailing space, so ~ is printed directly against its operand, as in
            // ~a.
            if (operator.equals("NOT")) sb.append(" ");
            // Input NOT (a AND b) keeps its brackets because AND (7) is looser than NOT (6); ~(a +
            // b) keeps them because 3 > 1.
            if (precedence < rhs.getInternalPrecedence()) {
                sb.append("(").append(rhs.toCanonicalString()).append(")");
            } else
                sb.append(rhs.toCanonicalString());
            return sb.toString();
        }

        @Override
        public int getInternalPrecedence() {
            return precedence;
        }
    }

    /**
     * Postfix IS NULL or IS NOT NULL test, where notNull selects the form printed.
     */
    private static class NullCheckExpression implements ConditionalExpression {
        boolean notNull;
        ConditionalExpression rhs;

        public NullCheckExpression(boolean notNull, ConditionalExpression rhs) {
            this.notNull = notNull;
            this.rhs = rhs;
        }

        @Override
        public String toCanonicalString() {
            var sb = new StringBuilder();
            // Input (a = b) IS NULL keeps its brackets because comparison (5) is looser than IS
            // (4). a + b IS NULL needs none because addition is 3.
            if (rhs.getInternalPrecedence() > IS_NULL_PRECEDENCE) {
                sb.append("(").append(rhs.toCanonicalString()).append(")");
            } else
                sb.append(rhs.toCanonicalString());
            if (notNull) sb.append(" IS NOT NULL");
            else
                sb.append(" IS NULL");
            return sb.toString();
        }

        @Override
        public int getInternalPrecedence() {

            return IS_NULL_PRECEDENCE;
        }
    }

    private static class ColumnNameExpression implements ConditionalExpression {
        String columnName;

        public ColumnNameExpression(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public String toCanonicalString() {
            // The output spelling of a column comes from StringUtil.sqlIdentifier, not from the
            // raw input text.
            return StringUtil.sqlIdentifier(columnName);
        }
    }

    private static class LiteralExpression implements ConditionalExpression {
        String literal;

        public LiteralExpression(String literal) {
            this.literal = literal;
        }

        @Override
        public String toCanonicalString() {
            // Literals are printed exactly as the stream's readVerbatim returned them, without
            // normalisation.
            return literal;
        }
    }
}
