/*
 * Splits the whole SQL text into a token list as soon as the stream is built, then serves those
 * tokens through a cursor that parsers move with peek, read, accept and expect. Spaces, line
 * breaks and comments never become tokens, but a line break sets the newlineBefore flag on the
 * token that follows it. The list always ends with an Eof token and the cursor never moves past
 * it, so peeking at or beyond the end is always possible. An unterminated string or quoted
 * identifier throws IOException from the constructor, and no tokens can be read.
 */
package com.albenex.pss.manager.schema.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Splits SQL text into tokens and lets a parser read them one at a time. Keywords and operators are
 * seen "naked" in upper case, identifiers without their quotes (double quotes or SQL Server
 * brackets), and literals as written. Each token knows whether a line break came before it, so a
 * parser can find where an unterminated statement ends.
 */
public class TokenStream {

    /** Words read as {@link SqlTokenType#ReservedWord}. */
    private static final Set<String> RESERVED_WORDS = Set.of(
            "ADD", "ALTER", "AS", "ASC", "BETWEEN", "BY", "CASCADE", "CHECK", "CLUSTERED", "COLLATE", "COLUMN", "COMMENT",
            "CONSTRAINT", "CREATE", "CYCLE", "DEFAULT", "DELETE", "DESC", "DROP", "EXISTS", "FOREIGN", "GRANT", "IF",
            "IN", "INCREMENT", "INDEX", "IS", "KEY", "LIKE", "MAXVALUE", "MINVALUE", "NO", "NONCLUSTERED", "NULL",
            "ON", "ONLY", "PRIMARY", "REFERENCES", "SEQUENCE", "SET", "START", "TABLE", "TO", "UNIQUE", "UPDATE",
            "VIEW", "WHERE", "WITH", "GO", "INSERT", "REVOKE", "INCLUDE", "CACHE");

    /** Words read as {@link SqlTokenType#Operator}. */
    private static final Set<String> WORD_OPERATORS = Set.of("AND", "OR", "NOT");

    /**
     * Tried in list order at the current offset before falling back to one character, so "<=" is
     * one token rather than "<" then "=". Any other character, such as ";", "(" or ",", becomes a
     * one-character operator.
     */
    private static final List<String> MULTI_CHAR_OPERATORS = List.of("<=", ">=", "<>", "!=", "::", "||");

    /** One token of the text. */
    public static class Token {
        public final SqlTokenType type;
        /** The text as written. */
        public final String text;
        /** Upper case for keywords and operators, unquoted for identifiers, as written otherwise. */
        public final String naked;
        /**
         * Offsets into the source, with end exclusive; textBetween and the error messages use
         * them.
         */
        public final int start;
        public final int end;
        public final boolean newlineBefore;

        Token(SqlTokenType type, String text, String naked, int start, int end, boolean newlineBefore) {
            this.type = type;
            this.text = text;
            this.naked = naked;
            this.start = start;
            this.end = end;
            this.newlineBefore = newlineBefore;
        }

        @Override
        public String toString() {
            // Eof prints as "end of text", so an error reads, for example, "found end of text".
            return type == SqlTokenType.Eof ? "end of text" : type + " '" + text + "'";
        }
    }

    private final String source;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * Index of the next token to read. It stays at or below the index of the final Eof token,
     * because read and accept only move past non-Eof tokens.
     */
    private int position;

    /**
     * All tokenizing happens here, so every IOException about unterminated text comes from the
     * constructor.
     */
    public TokenStream(String source) throws IOException {
        this.source = source;
        tokenize();
    }

    private void tokenize() throws IOException {
        int i = 0;
        int n = source.length();
        // Starts true so the first token counts as beginning a line.
        boolean newline = true;
        while (i < n) {
            char c = source.charAt(i);
            if (c == '\n' || c == '\r') {
                newline = true;
                i++;
                continue;
            }
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // Stops at the "\n" without consuming it, so the next pass sets the newline flag.
            if (c == '-' && i + 1 < n && source.charAt(i + 1) == '-') {
                while (i < n && source.charAt(i) != '\n')
                    i++;
                continue;
            }
            // An unterminated block comment runs to the end of the text without error.
            if (c == '/' && i + 1 < n && source.charAt(i + 1) == '*') {
                int close = source.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
                continue;
            }
            int start = i;
            if ((c == 'x' || c == 'X') && i + 1 < n && source.charAt(i + 1) == '\'') {
                i = endOfString(i + 1);
                add(SqlTokenType.BinaryLiteral, start, i, source.substring(start, i), newline);
            } else if (c == '0' && i + 1 < n && (source.charAt(i + 1) == 'x' || source.charAt(i + 1) == 'X')) {
                i += 2;
                while (i < n && Character.digit(source.charAt(i), 16) >= 0)
                    i++;
                add(SqlTokenType.BinaryLiteral, start, i, source.substring(start, i), newline);
            } else if ((c == 'N' || c == 'n' || c == 'E' || c == 'e') && i + 1 < n && source.charAt(i + 1) == '\'') {
                i = endOfString(i + 1);
                add(SqlTokenType.StringLiteral, start, i, source.substring(start, i), newline);
            } else if (c == '\'') {
                i = endOfString(i);
                add(SqlTokenType.StringLiteral, start, i, source.substring(start, i), newline);
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(source.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.'))
                    i++;
                if (i < n && (source.charAt(i) == 'e' || source.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (source.charAt(j) == '+' || source.charAt(j) == '-'))
                        j++;
                    if (j < n && Character.isDigit(source.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(source.charAt(i)))
                            i++;
                    }
                }
                add(SqlTokenType.NumericLiteral, start, i, source.substring(start, i), newline);
            } else if (c == '"' || c == '[') {
                char close = c == '"' ? '"' : ']';
                StringBuilder name = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n)
                        throw new IOException("Unterminated identifier at " + start);
                    char d = source.charAt(i);
                    if (d == close) {
                        if (close == '"' && i + 1 < n && source.charAt(i + 1) == '"') {
                            name.append('"');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    name.append(d);
                    i++;
                }
                tokens.add(new Token(SqlTokenType.Identifier, source.substring(start, i), name.toString(), start, i, newline));
            } else if (Character.isLetter(c) || c == '_' || c == '#' || c == '@') {
                while (i < n && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_' || source.charAt(i) == '$'
                        || source.charAt(i) == '#' || source.charAt(i) == '@'))
                    i++;
                String word = source.substring(start, i);
                String upper = word.toUpperCase(Locale.ROOT);
                if (WORD_OPERATORS.contains(upper))
                    tokens.add(new Token(SqlTokenType.Operator, word, upper, start, i, newline));
                else if (RESERVED_WORDS.contains(upper))
                    tokens.add(new Token(SqlTokenType.ReservedWord, word, upper, start, i, newline));
                else
                    tokens.add(new Token(SqlTokenType.Identifier, word, word, start, i, newline));
            } else {
                String op = null;
                for (String m : MULTI_CHAR_OPERATORS) {
                    if (source.startsWith(m, i)) {
                        op = m;
                        break;
                    }
                }
                if (op == null)
                    op = String.valueOf(c);
                i += op.length();
                tokens.add(new Token(SqlTokenType.Operator, op, op, start, i, newline));
            }
            // Cleared after each token, so only a token that follows a line break carries the
            // flag.
            newline = false;
        }
        // The Eof sentinel sits at offset n with newlineBefore true, so a parser looking for a
        // line break also stops at the end of the text.
        tokens.add(new Token(SqlTokenType.Eof, "", "", n, n, true));
    }

    /**
     * quote is the index of the opening quote. A doubled quote is an escape, so 'it''s' ends after
     * the last quote. The return value is the index just past the closing quote.
     */
    private int endOfString(int quote) throws IOException {
        int i = quote + 1;
        int n = source.length();
        while (i < n) {
            if (source.charAt(i) == '\'') {
                if (i + 1 < n && source.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        throw new IOException("Unterminated string at " + quote);
    }

    /**
     * For literals, naked is the same as text.
     */
    private void add(SqlTokenType type, int start, int end, String text, boolean newline) {
        tokens.add(new Token(type, text, text, start, end, newline));
    }

    /**
     * Moves to the start of the next statement. When skipSeparators is set, any ";" before it is
     * passed over.
     */
    public void startStatement(boolean skipSeparators) {
        // Without skipSeparators this does nothing. The loop stops at Eof, because Eof is not an
        // Operator.
        if (skipSeparators) {
            while (peek().type == SqlTokenType.Operator && peek().naked.equals(";"))
                position++;
        }
    }

    public Token peek() {
        // Always valid, because position never passes the final Eof token.
        return tokens.get(position);
    }

    /** The token after the next one. */
    public Token peekAhead(int offset) {
        // Offset 0 is the next token. A larger offset that would run past the list returns Eof
        // instead.
        return tokens.get(Math.min(position + offset, tokens.size() - 1));
    }

    public SqlTokenType peekType() {
        return peek().type;
    }

    public String peekNaked() {
        return peek().naked;
    }

    /** True if the next token is the keyword or operator, in any case. */
    public boolean peekIs(String naked) {
        Token t = peek();
        // Matches keywords, operators and plain identifiers, ignoring case. It never matches Eof,
        // string literals or quoted identifiers, whose text keeps the quotes and so differs from
        // naked. So "TABLE" in double quotes is not taken as the keyword TABLE.
        return t.type != SqlTokenType.Eof && t.type != SqlTokenType.StringLiteral
                && !(t.type == SqlTokenType.Identifier && !t.text.equals(t.naked)) && t.naked.equalsIgnoreCase(naked);
    }

    public Token read() {
        Token t = peek();
        // At Eof the cursor stays put, so repeated reads keep returning Eof.
        if (t.type != SqlTokenType.Eof)
            position++;
        return t;
    }

    public void advance() {
        read();
    }

    /** Reads the next token if it is the keyword or operator; returns whether it did. */
    public boolean accept(String naked) {
        // Uses the same matching rules as peekIs, so a quoted identifier or a string literal is
        // never consumed here.
        if (peekIs(naked)) {
            position++;
            return true;
        }
        return false;
    }

    public void expect(String naked) throws IOException {
        // The message names the expected text, the token found and its start offset.
        if (!accept(naked))
            throw new IOException("Expected " + naked + " but found " + peek() + " at " + peek().start);
    }

    public String readIdentifier() throws IOException {
        Token t = peek();
        // Reserved words are refused here. The name is returned without quotes or brackets.
        if (t.type != SqlTokenType.Identifier)
            throw unexpectedToken(t);
        position++;
        return t.naked;
    }

    /** Reads a name, allowing keywords used as names; a keyword name comes back in lower case. */
    public String readName() throws IOException {
        Token t = peek();
        // A reserved word is accepted as a name and lower-cased, so KEY gives "key". AND, OR and
        // NOT are operators, so they are not accepted here.
        if (t.type == SqlTokenType.ReservedWord) {
            position++;
            return t.text.toLowerCase(Locale.ROOT);
        }
        return readIdentifier();
    }

    /** Reads a name that may be qualified ("schema.table"), returning the last part. */
    public String readQualifiedName() throws IOException {
        // Each "." replaces the name read so far, so "db.dbo.orders" returns "orders".
        String name = readName();
        while (peekIs(".")) {
            position++;
            name = readName();
        }
        return name;
    }

    public String readOperator() throws IOException {
        Token t = peek();
        if (t.type != SqlTokenType.Operator)
            throw unexpectedToken(t);
        position++;
        return t.naked;
    }

    public String readVerbatim() {
        // Returns the token as written, and "" at Eof.
        return read().text;
    }

    /** The source text from the start of one token to the end of another. */
    public String textBetween(Token first, Token last) {
        // Includes any whitespace and comments lying between the two tokens.
        return source.substring(first.start, last.end);
    }

    public boolean atEof() {
        return peek().type == SqlTokenType.Eof;
    }

    public IOException unexpectedToken(Token token) {
        // Only builds the exception, so callers must throw it themselves.
        return new IOException("Unexpected " + token + " at " + token.start);
    }
}
