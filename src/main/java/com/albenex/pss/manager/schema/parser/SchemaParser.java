/*
 * Builds a Schema from DDL text by reading one statement at a time from a TokenStream and choosing
 * a handler from its leading keywords. Each handler takes what it understands, and
 * skipToStatementEnd then drops the rest, up to ";" or the next line that begins with a statement
 * keyword. Indexes and alter table constraints naming a table not yet read are queued in
 * pendingConstraints and run after the last statement, so they may appear before their create
 * table. Column types go through canonicalType, which branches on DatabaseType.get(), so the
 * result depends on the database type current while parsing.
 */
package com.albenex.pss.manager.schema.parser;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.ForeignKey;
import com.albenex.pss.manager.schema.Grant;
import com.albenex.pss.manager.schema.Index;
import com.albenex.pss.manager.schema.PrimaryKey;
import com.albenex.pss.manager.schema.Privilege;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.Sequence;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.schema.Unique;
import com.albenex.pss.manager.schema.View;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds a {@link Schema} from DDL text, such as the create script Hibernate writes or the DDL of
 * an upgrade snapshot. It reads create table, create sequence, create index, create view,
 * alter table ... add constraint and grant ... on schema statements; other statements are skipped.
 * Column types are written in the canonical form of the current database type, so that a parsed
 * schema compares with one read from the database.
 */
public class SchemaParser {

    /** Keywords that begin a statement when they start a line. */
    private static final Set<String> STATEMENT_STARTS = Set.of("CREATE", "ALTER", "GRANT", "REVOKE", "COMMENT", "DROP", "INSERT", "SET", "GO");

    /**
     * The single cursor every method reads from, so each method starts where the previous one
     * stopped and the order of calls decides what is read.
     */
    private final TokenStream tokens;
    private final Schema schema;
    /** Constraints met before the table they belong to; added once all tables are read. */
    private final List<Runnable> pendingConstraints = new ArrayList<>();

    private SchemaParser(String ddl, String schemaName) throws IOException {
        this.tokens = new TokenStream(ddl);
        this.schema = new Schema(schemaName);
    }

    /** Parses the DDL into a schema with the given name. */
    public static Schema createSchema(String ddl, String schemaName) throws IOException {
        // Each call makes a fresh parser, so the cursor and pendingConstraints start empty for
        // every DDL text.
        SchemaParser parser = new SchemaParser(ddl, schemaName);
        parser.parse();
        return parser.schema;
    }

    private void parse() throws IOException {
        while (true) {
            tokens.startStatement(true);
            if (tokens.atEof())
                break;
            parseStatement();
        }
        // Runs only after every statement is read, so a table created anywhere in the text is
        // found; a table that is never created throws an Error at this point.
        for (Runnable r : pendingConstraints)
            r.run();
    }

    private void parseStatement() throws IOException {
        if (tokens.accept("CREATE")) {
            // UNIQUE, CLUSTERED and NONCLUSTERED are optional prefixes; CLUSTERED is tried before
            // NONCLUSTERED, so at most one of each is consumed in that order.
            boolean unique = tokens.accept("UNIQUE");
            tokens.accept("CLUSTERED");
            tokens.accept("NONCLUSTERED");
            // With UNIQUE read, only INDEX is handled; "create unique table t" matches no branch
            // and the whole statement is skipped below.
            if (!unique && tokens.accept("TABLE")) {
                parseCreateTable();
            } else if (!unique && tokens.accept("SEQUENCE")) {
                parseCreateSequence();
            } else if (tokens.accept("INDEX")) {
                parseCreateIndex(unique);
            } else if (!unique && tokens.accept("VIEW")) {
                parseCreateView();
            }
        } else if (tokens.accept("ALTER")) {
            if (tokens.accept("TABLE"))
                parseAlterTable();
        } else if (tokens.accept("GRANT")) {
            parseGrant();
        }
        // Every statement ends here, whether handled or not, so a handler may stop early (an alter
        // table that is not ADD) and its leftover tokens are discarded.
        skipToStatementEnd();
    }

    /** Skips what is left of the statement: up to ";" or a statement keyword starting a line. */
    private void skipToStatementEnd() {
        // Bracket depth keeps a ";" or keyword inside brackets from ending the statement; clamping
        // at zero stops a stray ")" from driving depth negative.
        int depth = 0;
        while (!tokens.atEof()) {
            TokenStream.Token t = tokens.peek();
            if (depth == 0 && t.type == SqlTokenType.Operator && t.naked.equals(";")) {
                tokens.advance();
                return;
            }
            // A statement keyword that starts a line ends the statement without being consumed, so
            // the next pass of parse reads it; this handles scripts whose statements lack ";",
            // such as ones separated by GO lines.
            if (depth == 0 && t.newlineBefore && t.type == SqlTokenType.ReservedWord && STATEMENT_STARTS.contains(t.naked))
                return;
            if (t.type == SqlTokenType.Operator && t.naked.equals("("))
                depth++;
            else if (t.type == SqlTokenType.Operator && t.naked.equals(")"))
                depth = Math.max(0, depth - 1);
            tokens.advance();
        }
    }

    /**
     * Once IF is accepted, NOT and EXISTS are required through expect.
     */
    private void skipIfNotExists() throws IOException {
        if (tokens.accept("IF")) {
            tokens.expect("NOT");
            tokens.expect("EXISTS");
        }
    }

    private void skipIfExists() throws IOException {
        if (tokens.accept("IF"))
            tokens.expect("EXISTS");
    }

    /**
     * Lowercasing with Locale.ROOT makes name keys independent of the default locale, so a lookup
     * such as addToTable matches the key a table was stored under.
     */
    private String name() throws IOException {
        return tokens.readQualifiedName().toLowerCase(Locale.ROOT);
    }

    /**
     * Sort order words are read and dropped: "(a desc, b)" gives [a, b].
     */
    private List<String> nameList() throws IOException {
        List<String> names = new ArrayList<>();
        tokens.expect("(");
        do {
            names.add(name());
            if (tokens.accept("ASC") || tokens.accept("DESC")) {
                // The order of an index column is not kept.
            }
        } while (tokens.accept(","));
        tokens.expect(")");
        return names;
    }

    /** Skips a bracketed list, such as a check condition. */
    private void skipBrackets() throws IOException {
        // Depth starts at 1 for the opening bracket and the loop ends once the matching ")" is
        // consumed or the text runs out; "(x > (1))" is read in full.
        tokens.expect("(");
        int depth = 1;
        while (depth > 0 && !tokens.atEof()) {
            TokenStream.Token t = tokens.read();
            if (t.type == SqlTokenType.Operator && t.naked.equals("("))
                depth++;
            else if (t.type == SqlTokenType.Operator && t.naked.equals(")"))
                depth--;
        }
    }

    /**
     * Elements are read comma by comma up to the closing bracket; anything after it, such as table
     * options, is left to skipToStatementEnd.
     */
    private void parseCreateTable() throws IOException {
        skipIfNotExists();
        Table table = new Table(schema, name());
        tokens.expect("(");
        do {
            parseTableElement(table);
        } while (tokens.accept(","));
        tokens.expect(")");
        schema.addDdlTable(table);
    }

    /**
     * An optional CONSTRAINT name applies to the table constraint that follows; any element not
     * starting with PRIMARY, UNIQUE, FOREIGN or CHECK is read as a column.
     */
    private void parseTableElement(Table table) throws IOException {
        String constraintName = null;
        if (tokens.accept("CONSTRAINT"))
            constraintName = name();
        if (tokens.accept("PRIMARY")) {
            tokens.expect("KEY");
            tokens.accept("CLUSTERED");
            tokens.accept("NONCLUSTERED");
            table.setDdlPrimaryKey(new PrimaryKey(constraintName, nameList()));
        } else if (tokens.accept("UNIQUE")) {
            tokens.accept("CLUSTERED");
            tokens.accept("NONCLUSTERED");
            List<String> cols = nameList();
            // An unnamed unique constraint gets a generated name, so it compares with the
            // constraint read from the database.
            table.addDdlUnique(new Unique(constraintName != null ? constraintName : uniqueName(table, cols), cols));
        } else if (tokens.accept("FOREIGN")) {
            table.addDdlForeignKey(parseForeignKey(table, constraintName));
        } else if (tokens.accept("CHECK")) {
            skipBrackets();
        } else {
            parseColumn(table);
        }
    }

    /** The name PostgreSQL gives an unnamed unique constraint. */
    private static String uniqueName(Table table, List<String> cols) {
        // For table "orders" and columns [a, b] this gives "orders_a_b_key".
        return table.getName() + "_" + String.join("_", cols) + "_key";
    }

    private ForeignKey parseForeignKey(Table table, String constraintName) throws IOException {
        tokens.expect("KEY");
        List<String> cols = nameList();
        tokens.expect("REFERENCES");
        String refTable = name();
        // A references clause without a column list yields an empty list of referenced columns.
        List<String> refCols = tokens.peekIs("(") ? nameList() : List.of();
        String onDelete = parseReferentialActions();
        // An unnamed key on table "orders", column "customer_id" becomes
        // "orders_customer_id_fkey".
        String name = constraintName != null ? constraintName : table.getName() + "_" + String.join("_", cols) + "_fkey";
        return new ForeignKey(name, cols, refTable, refCols, onDelete);
    }

    /** Reads the on delete and on update actions after a references clause; returns the on delete one. */
    private String parseReferentialActions() throws IOException {
        // Loops so ON DELETE and ON UPDATE can come in either order or alone; only the delete
        // action is returned, and null means none was given or it was NO ACTION.
        String onDelete = null;
        while (tokens.accept("ON")) {
            boolean delete = tokens.accept("DELETE");
            if (!delete)
                tokens.expect("UPDATE");
            String action;
            if (tokens.accept("CASCADE"))
                action = "cascade";
            else if (tokens.accept("SET")) {
                // SET NULL gives "set null"; otherwise DEFAULT is accepted and "set default" is
                // used.
                action = tokens.accept("NULL") ? "set null" : "set default";
                tokens.accept("DEFAULT");
            } else if (tokens.accept("NO")) {
                // NO ACTION: the second word is read and the action stays null, the same as no
                // clause.
                tokens.readName();
                action = null;
            } else {
                // Any other single word, such as RESTRICT, is read and recorded as "restrict".
                tokens.readName();
                action = "restrict";
            }
            if (delete)
                onDelete = action;
        }
        return onDelete;
    }

    private void parseColumn(Table table) throws IOException {
        // The type comes first; column options follow in any order until a token that starts none
        // of them.
        String columnName = name();
        String[] type = parseType();
        boolean nullable = true;
        String defaultValue = null;
        // Options can repeat; a later NULL or NOT NULL overrides an earlier one.
        while (true) {
            if (tokens.accept("NOT")) {
                tokens.expect("NULL");
                nullable = false;
            } else if (tokens.accept("NULL")) {
                nullable = true;
            } else if (tokens.accept("DEFAULT")) {
                defaultValue = parseDefault();
            } else if (tokens.accept("PRIMARY")) {
                tokens.expect("KEY");
                // An inline primary key has no constraint name and makes the column not null,
                // whatever options came before.
                table.setDdlPrimaryKey(new PrimaryKey(null, List.of(columnName)));
                nullable = false;
            } else if (tokens.accept("UNIQUE")) {
                table.addDdlUnique(new Unique(uniqueName(table, List.of(columnName)), List.of(columnName)));
            } else if (tokens.accept("CHECK")) {
                skipBrackets();
            } else if (tokens.accept("CONSTRAINT")) {
                // The constraint name is read and dropped, so the inline constraint that follows
                // still gets a generated name.
                name();
            } else if (tokens.accept("REFERENCES")) {
                String refTable = name();
                List<String> refCols = tokens.peekIs("(") ? nameList() : List.of();
                String onDelete = parseReferentialActions();
                // An inline reference is named table_column_fkey, matching the default in
                // parseForeignKey for a one-column key.
                table.addDdlForeignKey(new ForeignKey(table.getName() + "_" + columnName + "_fkey", List.of(columnName), refTable, refCols, onDelete));
            } else if (tokens.accept("COLLATE")) {
                // The collation is read and not kept.
                tokens.readVerbatim();
            } else if (tokens.peekIs("generated") || tokens.peekIs("identity")) {
                // Identity columns are created by the database; the definition is skipped.
                tokens.advance();
                // Skips the identity definition up to the next "," or ")" at this level, jumping
                // over bracketed sequence options; NOT and PRIMARY stop the skip so the option
                // loop still handles them.
                while (!tokens.atEof() && !tokens.peekIs(",") && !tokens.peekIs(")")) {
                    if (tokens.peekIs("("))
                        skipBrackets();
                    else if (tokens.peekIs("NOT") || tokens.peekIs("PRIMARY"))
                        break;
                    else
                        tokens.advance();
                }
            } else {
                break;
            }
        }
        // type() stores the JDBC code as a decimal string, and it is parsed back here; the column
        // is added only after all its options are read.
        table.addDdlColumn(new Column(columnName, type[0], Integer.parseInt(type[1]), nullable, defaultValue));
    }

    /** Reads a default value up to the next column option, "," or ")". */
    private String parseDefault() {
        // Stops at a top-level "," or ")" or at an option keyword that is not a string literal,
        // but never at the first token: "default 0 not null" gives "0" and "default null" gives
        // "null".
        return readVerbatimUntil(t -> t.naked.equals(",") || t.naked.equals(")"),
                t -> t.type != SqlTokenType.StringLiteral && Set.of("NOT", "NULL", "PRIMARY", "UNIQUE", "CHECK", "CONSTRAINT", "REFERENCES").contains(t.naked));
    }

    /**
     * Reads tokens up to (not including) one at bracket depth 0 that ends the text, and returns
     * the source text read. A token matching stopAfterFirst ends the text only after the first
     * token.
     */
    private String readVerbatimUntil(java.util.function.Predicate<TokenStream.Token> stopOperator,
                                     java.util.function.Predicate<TokenStream.Token> stopAfterFirst) {
        // first and last mark the span of source text returned; last moves only when a token is
        // consumed.
        TokenStream.Token first = tokens.peek();
        TokenStream.Token last = first;
        int depth = 0;
        while (!tokens.atEof()) {
            TokenStream.Token t = tokens.peek();
            boolean operator = t.type == SqlTokenType.Operator;
            // Stops are checked only at depth 0, so a comma inside a call such as coalesce(a, b)
            // stays in the text.
            if (depth == 0 && ((operator && stopOperator.test(t)) || (t != first && stopAfterFirst.test(t))))
                break;
            if (operator && t.naked.equals("("))
                depth++;
            else if (operator && t.naked.equals(")"))
                depth--;
            last = tokens.read();
        }
        // Returns the source text from first to last as written rather than rebuilt from tokens.
        return tokens.textBetween(first, last);
    }

    /** Reads a column type; returns its canonical name and JDBC type code. */
    private String[] parseType() throws IOException {
        // Multi-word type names are merged: "double precision", "character varying" to varchar,
        // "bit varying" to varbit, and "national character [varying]" to nchar or nvarchar.
        String word = tokens.readName().toLowerCase(Locale.ROOT);
        if (word.equals("double") && tokens.peekIs("precision")) {
            tokens.advance();
            word = "double precision";
        } else if ((word.equals("character") || word.equals("bit")) && tokens.peekIs("varying")) {
            tokens.advance();
            word = word.equals("character") ? "varchar" : "varbit";
        } else if (word.equals("national") && tokens.peekIs("character")) {
            tokens.advance();
            word = "nchar";
            if (tokens.accept("varying"))
                word = "nvarchar";
        }
        String args = null;
        // The arguments are taken as text with spaces removed, lowercased, and the outer brackets
        // stripped: "numeric( 10, 2 )" gives "10,2".
        if (tokens.peekIs("(")) {
            TokenStream.Token open = tokens.read();
            TokenStream.Token close = open;
            while (!tokens.atEof() && !tokens.peekIs(")"))
                tokens.advance();
            close = tokens.read();
            args = tokens.textBetween(open, close).replace(" ", "").toLowerCase(Locale.ROOT);
            args = args.substring(1, args.length() - 1);
        }
        boolean withTimeZone = false;
        // WITH or WITHOUT TIME ZONE is read only after timestamp or time, and only WITH sets the
        // flag.
        if ((word.equals("timestamp") || word.equals("time")) && (tokens.peekIs("WITH") || tokens.peekIs("without"))) {
            withTimeZone = tokens.read().naked.equals("WITH");
            tokens.expect("time");
            tokens.expect("zone");
        }
        // "text[]" becomes the word "text[]", which no case in canonicalType matches, so it is
        // kept as is with Types.OTHER.
        if (tokens.peekIs("[")) {
            // Array types keep their brackets.
            tokens.advance();
            tokens.expect("]");
            word = word + "[]";
        }
        return canonicalType(word, args, withTimeZone);
    }

    /**
     * Index 0 holds the type name and index 1 the JDBC code as text.
     */
    private static String[] type(String name, int sqlType) {
        return new String[] {name, Integer.toString(sqlType)};
    }

    /** The type as the current database type names it in its catalog. */
    static String[] canonicalType(String word, String args, boolean withTimeZone) {
        // Precision is set only for a single number; "10,2" leaves it at -1. It decides float
        // width: float(24) is single precision, float(53) or plain float is double.
        int precision = -1;
        if (args != null && args.matches("\\d+"))
            precision = Integer.parseInt(args);
        // The PostgreSQL branch uses the short catalog names such as int8 and bool, and serial
        // types map to their integer type; varchar with no length stays "varchar" and char with no
        // length becomes "char(1)".
        if (DatabaseType.get() == DatabaseType.POSTGRES) {
            return switch (word) {
                case "bigint", "int8", "bigserial", "serial8" -> type("int8", Types.BIGINT);
                case "integer", "int", "int4", "serial", "serial4" -> type("int4", Types.INTEGER);
                case "smallint", "int2", "tinyint", "smallserial" -> type("int2", Types.SMALLINT);
                case "boolean", "bool" -> type("bool", Types.BIT);
                case "double precision", "float8" -> type("float8", Types.DOUBLE);
                case "real", "float4" -> type("float4", Types.REAL);
                case "float" -> precision > 0 && precision <= 24 ? type("float4", Types.REAL) : type("float8", Types.DOUBLE);
                case "varchar", "nvarchar" -> type(args == null ? "varchar" : "varchar(" + args + ")", Types.VARCHAR);
                case "char", "character", "nchar", "bpchar" -> type("char(" + (args == null ? "1" : args) + ")", Types.CHAR);
                case "text" -> type("text", Types.VARCHAR);
                case "timestamp" -> withTimeZone ? type("timestamptz", Types.TIMESTAMP) : type("timestamp", Types.TIMESTAMP);
                case "timestamptz" -> type("timestamptz", Types.TIMESTAMP);
                case "time" -> withTimeZone ? type("timetz", Types.TIME) : type("time", Types.TIME);
                case "date" -> type("date", Types.DATE);
                case "uuid" -> type("uuid", Types.OTHER);
                case "bytea" -> type("bytea", Types.BINARY);
                case "oid" -> type("oid", Types.BIGINT);
                case "numeric", "decimal" -> type(args == null ? "numeric" : "numeric(" + args + ")", Types.NUMERIC);
                default -> type(args == null ? word : word + "(" + args + ")", Types.OTHER);
            };
        }
        // Reached for any database type other than POSTGRES, with SQL Server type names.
        return switch (word) {
            case "bigint" -> type("bigint", Types.BIGINT);
            case "int", "integer" -> type("int", Types.INTEGER);
            case "smallint" -> type("smallint", Types.SMALLINT);
            case "tinyint" -> type("tinyint", Types.TINYINT);
            case "bit", "boolean" -> type("bit", Types.BIT);
            case "float", "double precision" -> precision > 0 && precision <= 24 ? type("real", Types.REAL) : type("float", Types.DOUBLE);
            case "real" -> type("real", Types.REAL);
            // With no arguments, char and nchar get length 1 and the var and binary types get max:
            // "nvarchar" gives "nvarchar(max)" with NVARCHAR and "char" gives "char(1)" with
            // VARCHAR.
            case "nvarchar", "varchar", "nchar", "char", "varbinary", "binary" ->
                    type(word + "(" + (args == null ? (word.endsWith("char") && !word.contains("var") ? "1" : "max") : args) + ")",
                         word.contains("binary") ? Types.VARBINARY : word.startsWith("n") ? Types.NVARCHAR : Types.VARCHAR);
            // datetime2 with no precision is written as datetime2(7).
            case "datetime2" -> type("datetime2(" + (args == null ? "7" : args) + ")", Types.TIMESTAMP);
            // The inner switch picks the JDBC code; uniqueidentifier, text, ntext and xml fall to
            // Types.OTHER.
            case "datetime", "date", "time", "uniqueidentifier", "image", "text", "ntext", "xml" ->
                    type(word, switch (word) {
                        case "date" -> Types.DATE;
                        case "time" -> Types.TIME;
                        case "datetime" -> Types.TIMESTAMP;
                        case "image" -> Types.LONGVARBINARY;
                        default -> Types.OTHER;
                    });
            case "numeric", "decimal" -> type(args == null ? "numeric" : "numeric(" + args + ")", Types.NUMERIC);
            default -> type(args == null ? word : word + "(" + args + ")", Types.OTHER);
        };
    }

    /**
     * Defaults when an option is absent: start 1, increment 1, cache 1, no cycle, min 1, max
     * Long.MAX_VALUE.
     */
    private void parseCreateSequence() throws IOException {
        skipIfNotExists();
        String name = name();
        long start = 1;
        long increment = 1;
        int cache = 1;
        boolean cycle = false;
        long min = 1;
        long max = Long.MAX_VALUE;
        boolean startGiven = false;
        while (true) {
            // The AS data type is read and not kept.
            if (tokens.accept("AS")) {
                tokens.readName();
            } else if (tokens.accept("START")) {
                tokens.accept("WITH");
                start = readLong();
                startGiven = true;
            } else if (tokens.accept("INCREMENT")) {
                tokens.accept("BY");
                increment = readLong();
            } else if (tokens.accept("MINVALUE")) {
                min = readLong();
            } else if (tokens.accept("MAXVALUE")) {
                max = readLong();
            } else if (tokens.accept("CACHE")) {
                cache = (int) readLong();
            } else if (tokens.accept("CYCLE")) {
                cycle = true;
            } else if (tokens.accept("NO")) {
                // NO MINVALUE, NO MAXVALUE, NO CYCLE and the like read one word and keep the
                // defaults.
                tokens.readName();
            } else {
                break;
            }
        }
        // Without START, an ascending sequence starts at its minimum and a descending one at its
        // maximum; "increment by -1" with no maxvalue starts at Long.MAX_VALUE.
        if (!startGiven)
            start = increment > 0 ? min : max;
        schema.addDdlSequence(new Sequence(name, start, increment, cache, cycle, min, max));
    }

    /**
     * A leading minus is a separate token, so it is accepted first and applied to the parsed
     * value.
     */
    private long readLong() throws IOException {
        boolean negative = tokens.accept("-");
        TokenStream.Token t = tokens.read();
        // A number is required; any other token ends the parse with the error from
        // unexpectedToken.
        if (t.type != SqlTokenType.NumericLiteral)
            throw tokens.unexpectedToken(t);
        // Long.parseLong throws NumberFormatException for text that is not a whole number within
        // long range, such as "1.5".
        long v = Long.parseLong(t.text);
        return negative ? -v : v;
    }

    /**
     * Reads ON [ONLY] table, an optional USING method whose name is dropped, the element list, an
     * optional INCLUDE list that is skipped, and an optional WHERE clause.
     */
    private void parseCreateIndex(boolean unique) throws IOException {
        skipIfNotExists();
        String indexName = name();
        tokens.expect("ON");
        tokens.accept("ONLY");
        String tableName = name();
        // The access method is read and not kept.
        if (tokens.peekIs("using")) {
            tokens.advance();
            tokens.readName();
        }
        List<String> columns = new ArrayList<>();
        tokens.expect("(");
        do {
            columns.add(indexElement());
        } while (tokens.accept(","));
        tokens.expect(")");
        // Included columns are not kept.
        if (tokens.accept("INCLUDE"))
            skipBrackets();
        String where = null;
        // The predicate is read through WhereClauseNormalizer rather than kept as raw text.
        if (tokens.accept("WHERE"))
            where = WhereClauseNormalizer.parseWhereClause(tokens);
        Index index = new Index(indexName, unique, columns, where);
        // The table may not be read yet, so the index is attached now or queued.
        addToTable(tableName, t -> t.addDdlIndex(index));
    }

    /** A column name, or an expression as written, of an index. */
    private String indexElement() throws IOException {
        // A single name directly followed by ",", ")", ASC or DESC is a plain column and is
        // lowercased; anything else, such as lower(email), is an expression kept as written.
        TokenStream.Token first = tokens.peek();
        if ((first.type == SqlTokenType.Identifier || first.type == SqlTokenType.ReservedWord)
                && (tokens.peekAhead(1).naked.equals(",") || tokens.peekAhead(1).naked.equals(")")
                    || tokens.peekAhead(1).naked.equals("ASC") || tokens.peekAhead(1).naked.equals("DESC"))) {
            String name = tokens.readName();
            if (!tokens.accept("ASC"))
                tokens.accept("DESC");
            return name.toLowerCase(Locale.ROOT);
        }
        // Expressions stop only at a top-level "," or ")", and nothing stops on the first token.
        return readVerbatimUntil(t -> t.naked.equals(",") || t.naked.equals(")"), t -> false);
    }

    /**
     * Applies the action at once if the table is known; otherwise queues it and looks the table up
     * again after all statements, throwing an Error if it is still missing.
     */
    private void addToTable(String tableName, java.util.function.Consumer<Table> action) throws IOException {
        Table t = schema.getTables().get(tableName);
        if (t != null) {
            action.accept(t);
            return;
        }
        // The lambda captures tableName and action, so the deferred call does the same work as the
        // immediate one.
        pendingConstraints.add(() -> {
            Table later = schema.getTables().get(tableName);
            if (later == null)
                throw new Error("DDL names unknown table " + tableName);
            action.accept(later);
        });
    }

    /**
     * The definition is the source text after AS, kept so it can be replayed by View.create;
     * addDdlView throws an Error for a second view of the same name.
     */
    private void parseCreateView() throws IOException {
        String viewName = name();
        tokens.expect("AS");
        // The text ends at a top-level ";" or at a statement keyword starting a line, though never
        // on its first token.
        String definition = readVerbatimUntil(t -> t.naked.equals(";"),
                t -> t.newlineBefore && t.type == SqlTokenType.ReservedWord && STATEMENT_STARTS.contains(t.naked));
        View view = new View(viewName, definition);
        View.addDdlView(schema, view);
    }

    /**
     * Handles only ADD constraint forms; IF EXISTS and ONLY are optional.
     */
    private void parseAlterTable() throws IOException {
        skipIfExists();
        tokens.accept("ONLY");
        String tableName = name();
        // Any other alter, such as dropping a column, returns here and its tokens are skipped by
        // skipToStatementEnd.
        if (!tokens.accept("ADD"))
            return;
        String constraintName = null;
        if (tokens.accept("CONSTRAINT"))
            constraintName = name();
        if (tokens.accept("PRIMARY")) {
            tokens.expect("KEY");
            tokens.accept("CLUSTERED");
            tokens.accept("NONCLUSTERED");
            PrimaryKey pk = new PrimaryKey(constraintName, nameList());
            addToTable(tableName, t -> t.setDdlPrimaryKey(pk));
        } else if (tokens.accept("UNIQUE")) {
            tokens.accept("CLUSTERED");
            tokens.accept("NONCLUSTERED");
            List<String> cols = nameList();
            // Uses the same generated form as uniqueName, built from the name in the statement.
            String n = constraintName != null ? constraintName : tableName + "_" + String.join("_", cols) + "_key";
            addToTable(tableName, t -> t.addDdlUnique(new Unique(n, cols)));
        } else if (tokens.accept("FOREIGN")) {
            // parseForeignKey needs a Table only for its name in the default constraint name; the
            // key itself is attached to the real table through addToTable.
            Table placeholder = new Table(schema, tableName);
            ForeignKey fk = parseForeignKey(placeholder, constraintName);
            addToTable(tableName, t -> t.addDdlForeignKey(fk));
        }
    }

    /**
     * Reads the privilege list before knowing the target, then keeps only grants on a schema;
     * privileges are upper-cased before lookup.
     */
    private void parseGrant() throws IOException {
        List<Privilege> privileges = new ArrayList<>();
        List<String> names = new ArrayList<>();
        do {
            String p = tokens.readName().toUpperCase(Locale.ROOT);
            if (p.equals("ALL"))
                tokens.accept("privileges");
            names.add(p);
        } while (tokens.accept(","));
        // Returns before any Privilege lookup, so grants on tables with privileges like SELECT are
        // skipped whole.
        if (!tokens.accept("ON") || !tokens.peekIs("schema"))
            return;
        // ALL becomes CREATE and USAGE; each other name is looked up with Privilege.valueOf, so it
        // must match a constant's spelling in upper case.
        for (String p : names) {
            if (p.equals("ALL")) {
                privileges.add(Privilege.CREATE);
                privileges.add(Privilege.USAGE);
            } else {
                privileges.add(Privilege.valueOf(p));
            }
        }
        // The SCHEMA keyword is passed and the schema name read and dropped; grants go to the
        // parsed schema whatever name the DDL gives.
        tokens.advance();
        name();
        tokens.expect("TO");
        String grantee;
        // PUBLIC maps to Grant.PUBLIC; other grantees keep the spelling read, and one grant is
        // added for each privilege.
        if (tokens.peekIs("public")) {
            tokens.advance();
            grantee = Grant.PUBLIC;
        } else {
            grantee = tokens.readName();
        }
        for (Privilege p : privileges)
            schema.addDdlSchemaGrant(Grant.schemaGrant(schema, p, grantee));
    }
}
