/*
 * Splits a GPIO expression string into tokens, keeping one token of lookahead. The constructor
 * reads the first character and the first token. Each read method checks the current token's type,
 * returns its text or converted value, and then scans the next token. Callers use peek,
 * peekOperator and tokenPos to decide what to read, and mkError to build messages that quote the
 * source with a caret. Tokens are bare or double-quoted identifiers, the words true, false and
 * never, runs of digits and dots, and one- or two-character operators.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

public class GpioExpressionTokenizer {
    public enum TokenType {
        EOF,
        LITERAL_BOOL,
        LITERAL_EVENT,
        LITERAL_NUMBER,
        IDENTIFIER,
        OPERATOR
    }

    public enum Operator {
        COMMA(","),
        OPEN_BRACKET("("),
        CLOSE_BRACKET(")"),
        OR("|"),
        AND("&"),
        NOT("!"),
        LESS_THAN("<"),
        LESS_THAN_OR_EQUAL_TO("<="),
        GREATER_THAN(">"),
        GREATER_THAN_OR_EQUAL_TO(">=");

        private String op;

        Operator(String op) {
            this.op = op;
        }

        /**
         * Only OR and AND count as binary; NOT and the comparisons return false here.
         */
        public boolean isBinary() {
            return (this == OR || this == AND);
        }

        public boolean isComparison() {
            return (this == LESS_THAN || this == GREATER_THAN || this == LESS_THAN_OR_EQUAL_TO || this == GREATER_THAN_OR_EQUAL_TO);
        }

        public String toString() {
            return op;
        }
    }

    private String src;
    private Reader reader;
    private String token;
    private TokenType type;
    /**
     * The current character as returned by Reader.read, or -1 at end of input; it is one character
     * ahead of the last consumed one.
     */
    private int c;
    private int tokenPos;
    /**
     * Counts read calls made so far, so pos - 1 is the zero-based index of c in src.
     */
    private int pos = 0;

    public GpioExpressionTokenizer(String src) throws InvalidGpioExpressionException {
        this.src = src;
        this.reader = new StringReader(src);
        // advance must run before parseNextToken, because the scanner always works from the
        // character already held in c.
        advance();
        parseNextToken();
    }

    public TokenType peek() {
        return type;
    }

    public int tokenPos() {
        return tokenPos;
    }

    public String readIdentifier() throws InvalidGpioExpressionException {
        return readToken(TokenType.IDENTIFIER);
    }

    public Operator readOperator() throws InvalidGpioExpressionException {
        return toOperator(readToken(TokenType.OPERATOR));
    }

    public Operator peekOperator() throws InvalidGpioExpressionException {
        return toOperator(peekToken(TokenType.OPERATOR));
    }

    public boolean readLiteralBool() throws InvalidGpioExpressionException {
        return toBooleanLiteral(readToken(TokenType.LITERAL_BOOL));
    }

    public boolean readLiteralEvent() throws InvalidGpioExpressionException {
        return toEventLiteral(readToken(TokenType.LITERAL_EVENT));
    }

    public double readLiteralNumber() throws InvalidGpioExpressionException {
        // Peeking first keeps tokenPos on the number, so the error for a malformed run such as
        // "1.2.3" points at it; the token is consumed only after parsing succeeds.
        String token = peekToken(TokenType.LITERAL_NUMBER);
        try {
            double value = Double.parseDouble(token);
            readToken(TokenType.LITERAL_NUMBER);
            return value;
        } catch (NumberFormatException e) {
            throw mkError("Invalid number: '" + token + "'");
        }
    }

    private void parseNextToken() throws InvalidGpioExpressionException {
        while (Character.isWhitespace(c)) {
            advance();
        }

        // Trace for " a": reading the space leaves pos at 1, and skipping it reads 'a' with pos at
        // 2, so tokenPos becomes 1, the index of 'a'.
        this.tokenPos = pos - 1;

        if (c == -1) {
            this.type = TokenType.EOF;
            this.token = null;
        } else if (c == '"') {
            advance();
            StringBuilder sb = new StringBuilder();
            boolean quote = false;
            // A backslash sets quote, so the next character is taken literally, even a double
            // quote or another backslash: the source "a\"b" yields the identifier a"b. Reaching -1
            // before the closing quote throws.
            while ((quote || c != '"') && c != -1) {
                if (!quote && c == '\\') {
                    quote = true;
                } else {
                    quote = false;
                    sb.append((char)c);
                }
                advance();
            }
            if (c == -1) {
                throw mkError("Missing end to quoted identifier");
            } else {
                // Skips the closing quote. A quoted name is always an IDENTIFIER, so "true" in
                // quotes is not a boolean literal.
                advance();
                this.token = sb.toString();
                this.type = TokenType.IDENTIFIER;
            }
        } else if (Character.isJavaIdentifierStart(c)) {
            StringBuilder sb = new StringBuilder();
            do {
                sb.append((char)c);
                advance();
            } while (Character.isJavaIdentifierPart(c));
            this.token = sb.toString();

            // Keywords are matched only after the whole identifier is read, so truex stays an
            // identifier.
            if (toBooleanLiteral(token) != null) {
                this.type = TokenType.LITERAL_BOOL;
            } else if (toEventLiteral(token) != null) {
                this.type = TokenType.LITERAL_EVENT;
            } else {
                this.type = TokenType.IDENTIFIER;
            }
        } else if (isOperatorStartChar(c)) {
            this.type = TokenType.OPERATOR;
            this.token = Character.toString((char)c);
            advance();
            // The two-character form is tried first, so "<=" becomes one token, while "<x" yields
            // "<" and leaves x for the next scan.
            if (toOperator(token + (char)c) != null) {
                token = token + (char)c;
                advance();
            }
            if (toOperator(token) == null) {
                throw mkError("Invalid operator in expression: '" + token + "'");
            }
        } else if (Character.isDigit(c) || c == '.') {
            this.type = TokenType.LITERAL_NUMBER;
            StringBuilder sb = new StringBuilder();
            // Digits and dots are gathered without checking their order; readLiteralNumber rejects
            // malformed runs.
            do {
                sb.append((char)c);
                advance();
            } while (Character.isDigit(c) || c == '.');

            this.token = sb.toString();
        } else {
            // A minus sign ends up here, because it is not an operator, digit or identifier
            // character, so negative numbers are rejected by the scanner.
            throw mkError("Invalid character in expression: '" + (char)c + "'");
        }
    }

    private void advance() throws InvalidGpioExpressionException {
        try {
            pos++;
            // At end of input read returns -1 and keeps returning it, so advance can safely be
            // called past the end.
            c = reader.read();
        } catch (IOException e) {
            throw new InvalidGpioExpressionException("Error reading expression", e);
        }
    }

    private boolean isOperatorStartChar(int c) {
        // True for the first character of any operator, namely , ( ) | & ! < or >.
        return Arrays.stream(Operator.values()).anyMatch(op -> op.toString().charAt(0) == c);
    }

    private Operator toOperator(String op) {
        try {
            for (Operator o: Operator.values()) {
                if (o.toString().equals(op)) {
                    return o;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private Boolean toBooleanLiteral(String literal) {
        if (StringUtil.areEqual("true", literal)) {
            return true;
        }

        if (StringUtil.areEqual("false", literal)) {
            return false;
        }

        return null;
    }

    /**
     * never is the only event literal, and it maps to false.
     */
    private Boolean toEventLiteral(String literal) {
        if (StringUtil.areEqual("never", literal)) {
            return false;
        }

        return null;
    }

    private String readToken(TokenType expectedType) throws InvalidGpioExpressionException {
        if (this.type != expectedType) {
            // Example message: "Expected identifier, found OPERATOR".
            throw mkError("Expected " + expectedType.name().toLowerCase() + ", found " + this.type);
        } else {
            String result = this.token;
            // The next token is scanned here, so a lexical error just after a valid token is
            // thrown from this read call.
            parseNextToken();
            return result;
        }

    }

    private String peekToken(TokenType expectedType) throws InvalidGpioExpressionException {
        if (this.type != expectedType) {
            throw mkError("Expected " + expectedType.name().toLowerCase() + ", found " + this.type);
        } else {
            return this.token;
        }

    }

    public InvalidGpioExpressionException mkError(String message) {
        return mkError(message, tokenPos);
    }

    public InvalidGpioExpressionException mkError(String message, int pos) {
        // The message holds the text, then the whole source on its own line, then a line padded by
        // pos that ends in a caret.
        return new InvalidGpioExpressionException(message + "\n" + src + "\n" + StringUtil.pad("", pos) + "^");
    }

}
