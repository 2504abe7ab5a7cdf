package com.albenex.pss.manager.schema.parser;

/**
 * The kinds of token a {@link TokenStream} reads from SQL text.
 */
public enum SqlTokenType {
    /** A plain or quoted name. */
    Identifier,
    /** A keyword of the statements the parsers read, such as CREATE, TABLE or IS. */
    ReservedWord,
    /** Punctuation, arithmetic and comparison operators, and AND, OR and NOT. */
    Operator,
    StringLiteral,
    NumericLiteral,
    /** A binary literal such as X'0a' or 0x0A. */
    BinaryLiteral,
    /** The end of the text. */
    Eof
}
