/*
 * Builds SQL fragments so that hand-written queries run on both SQL Server and Postgres. Each
 * method asks DatabaseType.get() for the current database on every call and returns the matching
 * text for a predicate, type name, clause or expression. Every argument is itself SQL text, such
 * as a column, alias or parameter placeholder, and is pasted in as it stands. Some methods come in
 * pairs that each emit text for only one database, such as top and limitWithoutOffset, or lock and
 * pgLock. A query must use both members of a pair, each at its own position. The time helpers
 * build on one another: adjustedTime composes addSeconds offsets into a CASE, and the cast helpers
 * wrap it.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.db.dao.DaoUtil;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimezoneDatabaseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseFactory;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;

public class DaoSqlDialect {

    /**
     * Appended after a boolean expression to form a test. Postgres needs nothing because a bool
     * column is already a condition, while a SQL Server bit column has to be compared with 1.
     */
    public String isTrue () {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> " = 1";
            case POSTGRES -> "";
        };
    }

    /**
     * Unlike isTrue, Postgres also gets an explicit comparison here, because the bare column
     * cannot express false.
     */
    public String isFalse() {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> " = 0 ";
            case POSTGRES -> " = false ";
        };
    }

    /**
     * Emits a Postgres row-lock clause for the end of a select, naming the alias whose rows are
     * locked. SQL Server gets nothing here and takes its lock from the table hint that lock
     * returns.
     */
    public String pgLock(String tableAlias) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "";
            case POSTGRES -> "for update of " + tableAlias;
        };
    }

    /**
     * SQL Server table hint that goes after the table name. Paired with pgLock, so each database
     * gets its locking from exactly one of the two calls.
     */
    public String lock() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "WITH (UPDLOCK)";
            case POSTGRES -> "";
        };
    }

    /**
     * A zero offset returns the expression unchanged, so a no-op shift adds no SQL. Example: ts
     * with 30 gives DATEADD(second,30,ts) on SQL Server and ts + interval '30' second on Postgres.
     */
    public String addSeconds(String timeStampName, int seconds) {
        if(seconds == 0) {
            return timeStampName;
        }
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "DATEADD(second," + seconds + "," + timeStampName + ")";
            case POSTGRES -> timeStampName + " + interval '" + seconds + "' second ";
        };
    }

    /**
     * Same as the int form, except that SQL Server amounts go through sqlServerAddLongSeconds,
     * which handles values outside the int range.
     */
    public String addSeconds(String timeStampName, long seconds) {
        if(seconds == 0) {
            return timeStampName;
        }
        return switch(DatabaseType.get()) {
            case SQLSERVER -> sqlServerAddLongSeconds(timeStampName, seconds);
            case POSTGRES -> timeStampName + " + interval '" + seconds + "' second ";
        };
    }

    /**
     * Produces exactly the same text as addSeconds(String, long).
     */
    public String addLongSeconds(String timeStampName, long seconds) {
        if(seconds == 0) {
            return timeStampName;
        }
        return switch(DatabaseType.get()) {
            case SQLSERVER -> sqlServerAddLongSeconds(timeStampName, seconds);
            case POSTGRES -> timeStampName + " + interval '" + seconds + "' second ";
        };
    }

    // DATEADD only accepts an int amount, so offsets outside the int range are split into day chunks plus remaining seconds
    private String sqlServerAddLongSeconds(String timeStampName, long seconds) {
        String result;
        // Example: 3_000_000_000 is above Integer.MAX_VALUE, so it splits into 34722 days and
        // 19200 seconds, giving DATEADD(second,19200,DATEADD(day,34722,ts)).
        if(seconds < Integer.MIN_VALUE || seconds > Integer.MAX_VALUE) {
            result = timeStampName;
            // floorDiv and floorMod keep the seconds remainder within 0 to 86399 even for negative
            // input. For example, -3_000_000_000 becomes -34723 days plus 67200 seconds.
            long days = Math.floorDiv(seconds,86_400);
            seconds = Math.floorMod(seconds, 86_400);
            // Each pass wraps the previous expression in another DATEADD and takes at most an
            // int's worth of days, until the remaining days fit.
            while(days != 0) {
                if(days > Integer.MAX_VALUE) {
                    result = "DATEADD(day," + Integer.MAX_VALUE + "," + result + ")";
                    days -= Integer.MAX_VALUE;
                } else if(days < Integer.MIN_VALUE) {
                    result = "DATEADD(day," + Integer.MIN_VALUE + "," + result + ")";
                    days -= Integer.MIN_VALUE;
                } else {
                    result = "DATEADD(day," + days + "," + result + ")";
                    days = 0;
                }
            }
            if(seconds != 0) {
                result = "DATEADD(second," + seconds + "," + result + ")";
            }
        } else {
            result = "DATEADD(second," + seconds + "," + timeStampName + ")";
        }
        return result;
    }

    /**
     * The amount and the date are SQL text, and datePart goes in through its string form, which
     * must be a unit name that both DATEADD and a Postgres interval literal accept. Postgres
     * multiplies a one-unit interval by the amount, so the amount can be a column or a parameter.
     */
    public String dateAdd(String date, DateUtil.DatePart datePart, String amount) {
        return switch (DatabaseType.get()) {
            case SQLSERVER ->  "DATEADD(" + datePart + "," + amount + "," + date + ")";
            case POSTGRES -> "((" + date + ") + (" + amount + ") * interval '1 " + datePart + "')";
        };
    }

    /**
     * Unlike the numeric addSeconds overloads, this takes the count as SQL text, such as a
     * parameter placeholder. Postgres scales a one-unit interval by it, and addSeconds(String,
     * String) and addYears work the same way.
     */
    public String addDays(String timeStampName, String val) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "DATEADD(day," + val + "," + timeStampName + ")";
            case POSTGRES -> timeStampName + "  + (" + val + " * interval '1 day')";
        };
    }

    public String addSeconds(String timeStampName, String val) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "DATEADD(second," + val + "," + timeStampName + ")";
            case POSTGRES -> timeStampName + "  + (" + val + " * interval '1 second')";
        };
    }

    public String addYears(String timeStampName, String val) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "DATEADD(year," + val + "," + timeStampName + ")";
            case POSTGRES -> timeStampName + "  + (" + val + " * interval '1 year')";
        };
    }

    /**
     * Adds a seconds offset as bound parameters registered through params, embedding the strings
     * that addParam returns. Postgres takes the whole value as one parameter. SQL Server splits an
     * offset beyond one day into a day parameter and a remainder seconds parameter.
     */
    public String addBasedOnUnitSize(String timestampName, long valSeconds, DaoUtil.ParamBuilder params) {
        if(DatabaseType.get() == DatabaseType.POSTGRES) {
            return addSeconds(timestampName, params.addParam(valSeconds));
        }
        String r;
        // Java division truncates toward zero, so the remainder keeps the sign of the input:
        // 90_000 gives 1 day and 3600 seconds, and -90_000 gives -1 day and -3600 seconds. Exactly
        // 86_400 is not above the bound, so it stays a single seconds parameter.
        if(valSeconds > 86_400 || valSeconds < -86_400) {
            long days = valSeconds / 86_400;
            long extraSeconds = valSeconds % 86_400;
            r = addDays(timestampName, params.addParam(days));
            // A whole number of days registers no seconds parameter.
            if(extraSeconds != 0) {
                r = addSeconds(r, params.addParam(extraSeconds));
            }
        } else  {
            r = addSeconds(timestampName, params.addParam(valSeconds));
        }
        return r;
    }

    /**
     * The offset is zero, so SQL Server still gets OFFSET ... FETCH, which it accepts only after
     * an ORDER BY.
     */
    public String limit(String count) {
        return limitWithOffset(count, "0");
    }

    public String limitWithOffset(String count, String offset) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "OFFSET " + offset + " ROWS FETCH NEXT (" + count + ") ROWS ONLY";
            case POSTGRES -> "limit "+ count + " offset " + offset;
        };
    }

    /**
     * Goes right after SELECT and applies to SQL Server only. limitWithoutOffset supplies the
     * Postgres counterpart at the end of the query, so a query that uses both caps its rows on
     * either database.
     */
    public String top(int count) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> " TOP " + count;
            case POSTGRES -> "";
        };
    }

    public String limitWithoutOffset(int count) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "";
            case POSTGRES -> "LIMIT "+ count;
        };
    }

    public String _true() {
        return switch(DatabaseType.get()) {
            case SQLSERVER ->  " 1";
            case POSTGRES -> "true";
        };
    }

    public String _false() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> " 0";
            case POSTGRES -> "false";
        };
    }

    /**
     * Picks between the two literals; on SQL Server they are the numbers 1 and 0 used for bit
     * columns.
     */
    public String boolValue(boolean value) {
        return value ? _true() : _false();
    }

    /**
     * SQL Server has no ilike, so both sides are lowered before a like. The Java escape yields
     * escape '\' in SQL, which is also the Postgres default escape character, so the same escaped
     * patterns work on both databases.
     */
    public String ilike(String val, String match) {
        return switch(DatabaseType.get()) {
            case SQLSERVER ->  "lower(" + val + ") like lower(" + match + ") escape '\\'";
            case POSTGRES -> val + " ilike " + match;
        };
    }

    public String like(String val, String match) {
        return switch(DatabaseType.get()) {
            case SQLSERVER ->  val + " like " + match + " escape '\\'";
            case POSTGRES -> val + " like " + match;
        };
    }

    /**
     * On SQL Server the values are compared by running max over a derived table built from them;
     * least does the same with min.
     */
    public String greatest(String... vals) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> evalAggregateFunctionOnScalarExpressions(vals, "max");
            case POSTGRES -> "greatest("+ StringUtil.cList(vals) +")";
        };
    }

    public String least(String... vals) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> evalAggregateFunctionOnScalarExpressions(vals, "min");
            case POSTGRES -> "least("+ StringUtil.cList(vals) +")";
        };
    }

    /**
     * Builds a table-value constructor with one row per expression and applies the aggregate to
     * its single column qq. Example: a and b with max give (select max(qq) from (values (a),(b))
     * as value(qq)). A single value is returned as it is, with no subquery. Because max and min
     * skip NULLs, a NULL expression is ignored rather than making the result NULL.
     */
    private String  evalAggregateFunctionOnScalarExpressions(String[] vals, String agFunc) {
        if(vals.length == 1) {
            return vals[0];
        }
        StringBuilder sb = new StringBuilder("(select ").append(agFunc).append("(qq) from (values ");
        for(int i=0;i<vals.length;i++) {
            if(i>0) {
                sb.append(',');
            }
            sb.append('(').append(vals[i]).append(')');
        }
        sb.append(") as value(qq))");
        return sb.toString();
    }

    /**
     * SQL Server spelling of null-safe equality: two NULLs count as equal. When only one side is
     * NULL, the = yields unknown, so the whole test fails as a condition.
     */
    public String notDistinct(String col1, String col2) {
        return switch(DatabaseType.get()) {
            case SQLSERVER ->  "( ( " + col1 + " is null and " + col2 + " is null) or " + col1 + " = " + col2 + ")";
            case POSTGRES -> col1 + " is not distinct from " + col2;
        };
    }

    /**
     * The negation of notDistinct, written out for SQL Server: true when exactly one side is NULL,
     * or when both are non-NULL and differ.
     */
    public String distinct(String col1, String col2) {
        return switch(DatabaseType.get()) {
            case SQLSERVER ->  "( ( " + col1 + " is null and " + col2 + " is not null) or " +
                    "( " + col2 + " is null and " + col1 + " is not null) or " + col1 + " <> " + col2 + ")";
            case POSTGRES -> col1 + " is distinct from " + col2;
        };
    }

    /**
     * This method and the ones after it return the column type names used in casts and column
     * declarations, chosen per database.
     */
    public String bigInt() {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "bigint" ;
            case POSTGRES -> "int8";
        };
    }

    public String _int() {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "int" ;
            case POSTGRES -> "int4";
        };
    }

    public String _smallInt () {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "smallint";
            case POSTGRES -> "int2";
        };
    }

    public String _float() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "float";
            case POSTGRES -> "float8";
        };
    }

    public String uuid() {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "uniqueidentifier";
            case POSTGRES -> "uuid";
        };
    }

    public String newUuid() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "NEWID()";
            case POSTGRES -> "gen_random_uuid()";
        };
    }

    /**
     * On SQL Server, datetime2(3) keeps milliseconds; timestampCast wraps an expression in this
     * type.
     */
    public String timestamp() {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "datetime2(3)";
            case POSTGRES -> "timestamp";
        };
    }

    public String bool() {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "bit";
            case POSTGRES -> "bool";
        };
    }

    public String smallInt () {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "smallint";
            case POSTGRES -> "int2";
        };
    }

    public String timestampCast(String date) {
        return "cast(" + date + " as " + timestamp() + ")";
    }

    public String dateCast(String date) {
        return switch(DatabaseType.get()) {
            case SQLSERVER ->  "cast(" + date + " as date)";
            case POSTGRES -> "date(" + date + ")";
        };
    }

    /**
     * Casts first, then shifts by the negated zone offset. rangeEnd is advanced to the next
     * midnight, so the last day of the range is covered in full.
     */
    public String adjustedTimestampCast(String date, LocalDate rangeStart, LocalDate rangeEnd) {
        if(rangeStart == null) throw new IllegalArgumentException("adjustedTimestampCast requires rangeStart");
        if(rangeEnd == null) throw new IllegalArgumentException("adjustedTimestampCast requires rangeEnd");
        return adjustedTime(timestampCast(date), rangeStart.atStartOfDay(), rangeEnd.plusDays(1).atStartOfDay(), -1);
    }

    /**
     * Shifts by the positive offset first and then truncates to a date, so the day taken is the
     * one on the shifted side. The range is widened past rangeEnd as in adjustedTimestampCast.
     */
    public String adjustedDateCast(String date, LocalDate rangeStart, LocalDate rangeEnd) {
        if(rangeStart == null) throw new IllegalArgumentException("adjustedDateCast requires rangeStart");
        if(rangeEnd == null) throw new IllegalArgumentException("adjustedDateCast requires rangeEnd");
        return dateCast(adjustedTime(date, rangeStart.atStartOfDay(), rangeEnd.plusDays(1).atStartOfDay(), 1));
    }

    // Shifts the time by the time zone offset in effect, with one case branch per offset period in the range
    public String adjustedTime(String date, LocalDateTime rangeStart, LocalDateTime rangeEnd, int direction) {
        if(rangeStart == null) throw new IllegalArgumentException("adjustedTime requires rangeStart");
        if(rangeEnd == null) throw new IllegalArgumentException("adjustedTime requires rangeEnd");

        // Each entry gives a period's offset, which addSeconds adds as seconds, and its end
        // instant, which is read in epoch milliseconds through new Date.
        SimpleTimezoneDatabaseAdto database = SimpleTimeZoneDatabaseFactory.create(rangeStart, rangeEnd);

        // With one period in the range no CASE is needed, and the expression is shifted once; a
        // zero offset then returns date unchanged.
        if(database.entries.size() == 1) {
            long offset = direction * database.entries.get(0).offset;
            return addSeconds(date, offset);
        }

        // SimpleDateFormat is not thread-safe, so a new one is made per call. It is set to UTC so
        // that the end instants become UTC timestamp literals.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuilder sb = new StringBuilder("case ");
        // Every entry but the last gets a WHEN bounded by its end. CASE takes the first WHEN that
        // matches, so the list order decides which period a time falls in, and the last entry
        // becomes the ELSE for everything after. Example on Postgres with offsets 0 and 3600 and
        // direction 1: case when (d < 'end') then d else d + interval '3600' second end.
        for(int i=0;i<database.entries.size()-1;i++) {
            SimpleTimezoneDatabaseAdto.Entry entry = database.entries.get(i);
            String formattedEndDate = dateFormat.format(new Date(entry.end));
            long offset = direction * entry.offset;
            String clause = String.format(" when (%s < '%s') then %s ", date, formattedEndDate, addSeconds(date,  offset));
            sb.append(clause);
        }
        sb.append(String.format(" else %s ", addSeconds(date, direction * database.entries.get(database.entries.size()-1).offset)));
        sb.append("end ");
        return sb.toString();
    }

    public String power() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> " power ";
            case POSTGRES -> " pow ";
        };
    }

    /**
     * Both forms give eight hex digits. SQL Server converts the int's four bytes with style 2,
     * which omits the 0x prefix, and Postgres left-pads the to_hex result with zeros.
     */
    public String intToPaddedHex(String column) {
        return switch(DatabaseType.get()) {
            case SQLSERVER ->  "convert( nvarchar(8), cast( " + column + " as varbinary(4) ), 2 )";
            case POSTGRES -> "lpad(to_hex(" + column + "),8,'0')";
        };
    }

    /**
     * Returns only the select head with its target table; the caller appends from and where. SQL
     * Server names local temp tables with #, so later references must go through tmpTable to
     * match.
     */
    public String selectIntoTemporaryTable(String tableName, String columns) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "select " + columns + " into #" + tableName + " ";
            case POSTGRES -> "create temporary table " + tableName + " as select " + columns + " ";
        };
    }

    public String tmpTable(String tableName) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "#" + tableName;
            case POSTGRES -> tableName;
        };
    }

    /**
     * Refreshes planner statistics on the filled temp table; the # prefix again matches the SQL
     * Server name.
     */
    public String updateTempTableStats(String tableName) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "update statistics #" + tableName;
            case POSTGRES -> "analyze " + tableName;
        };
    }

    /**
     * Gives a fresh value per row, so ordering by it puts rows in random order.
     */
    public String randomOrder() {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "newid()";
            case POSTGRES -> "random()";
        };
    }

    /**
     * Takes a value from the sequence, unlike getSequenceNextValue, which only reads it.
     */
    public String nextSequenceValue(String seqName) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "next value for " + seqName;
            case POSTGRES -> "nextval('" + seqName + "')";
        };
    }

    /**
     * SQL Server gets nvarchar(max) when no length is given. Postgres text has no length, so the
     * length passed to string(int) is ignored there.
     */
    public String string() {
        return switch(DatabaseType.get()) {
            case SQLSERVER ->  "nvarchar(max)";
            case POSTGRES -> "text";
        };
    }

    public String string(int len) {
        return switch(DatabaseType.get()) {
            case SQLSERVER ->  "nvarchar(" + len + ")";
            case POSTGRES -> "text";
        };
    }

    /**
     * Left lateral join: OUTER APPLY on SQL Server, LEFT JOIN LATERAL ... ON TRUE on Postgres.
     *
     * @param rhs the right hand side of the statement
     */
    public String joinLateral(String rhs) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "OUTER APPLY " + rhs;
            case POSTGRES -> "LEFT join lateral " + rhs + " on true";
        };
    }

    /**
     * Both return the current UTC time as a timestamp without a zone.
     */
    public String now() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "SYSUTCDATETIME()";
            case POSTGRES -> "(now() at time zone 'utc')";
        };
    }

    public boolean bitIsBool() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> false;
            case POSTGRES -> true;
        };
    }

    /**
     * On SQL Server the text after the last dot is found by reversing: for 'a.b.mp4', the reverse
     * '4pm.b.a' has its first dot at 4, so left 3 reversed gives 'mp4'. With no dot the result is
     * ''. Postgres captures the run of non-dots after the last dot.
     */
    public String filenameExt(String column) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "case when " + column + " like '%.%' then reverse(left(reverse(" + column + "), charindex('.', reverse(" + column + ")) - 1)) else '' end";
            case POSTGRES -> "substring(" + column + " from '\\.([^\\.]*)$')";
        };
    }

    /**
     * On SQL Server, len leaves trailing spaces out of the count.
     */
    public String strLen(String arg) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "len(" + arg + ")";
            case POSTGRES -> "length(" + arg + ")";
        };
    }

    /**
     * Gives a Postgres USING clause that converts a boolean column to integer during a column type
     * change. SQL Server gets null, so callers must leave the clause out there.
     */
    public String boolToEnum(String column) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> null;
            case POSTGRES -> "USING " + column + "::integer";
        };
    }

    /**
     * SQL Server bit columns take no NOT, so the bitwise complement ~ flips 0 and 1.
     */
    public String invertBool(String column) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "~" + column;
            case POSTGRES -> "NOT " + column;
        };
    }

    /**
     * Reads the value the next draw should give, current plus increment, without consuming it. SQL
     * Server takes both from sys.sequences; Postgres joins the sequence relation's last_value with
     * the increment from information_schema.sequences.
     */
    public String getSequenceNextValue(String sequenceName) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "(select (cast(current_value as bigint) + cast(increment as bigint)) from sys.sequences where name = '" + sequenceName + "')";
            case POSTGRES ->
                    "(select (r.last_value + cast (s.increment as int8)) from information_schema.sequences s, " + sequenceName + " r where s.sequence_name='" + sequenceName + "')";
        };
    }

    /**
     * value is SQL text. On SQL Server the sequence name is qualified with the dbo schema.
     */
    public String setSequenceNextValue(String sequenceName, String value) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "alter sequence dbo." + sequenceName + " restart with " + value;
            case POSTGRES -> "select setval('" + sequenceName + "', " + value + ", false)";
        };
    }

    public boolean useIndicesForUniqueNullableColumns() {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> true;
            case POSTGRES -> false;
        };
    }

    // Expands a JSON array column into one row per element; a non-array value becomes a single row
    public String jsonArrayIntoElements(String arraySourceColumn, String resultAlias) {
        return switch (DatabaseType.get()) {
            // OPENJSON reads the CASE result. A well-formed JSON array passes through, any other
            // non-empty text is escaped and wrapped as a one-string array, and NULL or empty
            // becomes [] and yields no rows. The column text appears several times, once for each
            // %1$s.
            case SQLSERVER -> """
                    SELECT tags.value AS %2$s
                    FROM OPENJSON(
                        CASE
                            WHEN %1$s IS NOT NULL
                             AND %1$s <> ''
                             AND ISJSON(%1$s) = 1
                             AND LEFT(LTRIM(%1$s),1) = '['
                            THEN %1$s
                            WHEN %1$s IS NOT NULL AND %1$s <> ''
                            THEN CONCAT('["', STRING_ESCAPE(%1$s, 'json'), '"]')
                            ELSE '[]'
                        END
                    ) AS tags
                    """.formatted(arraySourceColumn, resultAlias);
            // Two branches joined by UNION ALL: text that starts with [ after left trimming is
            // expanded through jsonb, and other non-empty text passes through as one row. NULL or
            // empty input matches neither branch and gives no rows.
            case POSTGRES -> """
                    SELECT jsonb_array_elements_text(%1$s::jsonb) AS %2$s
                    WHERE %1$s IS NOT NULL AND %1$s <> '' AND LEFT(LTRIM(%1$s),1) = '['
                    UNION ALL
                    SELECT %1$s AS %2$s
                    WHERE %1$s IS NOT NULL AND %1$s <> '' AND LEFT(LTRIM(%1$s),1) <> '['
                    """.formatted(arraySourceColumn, resultAlias);
        };
    }


    /**
     * The select and from of the rows of the JSON array held in the column of the source row (the
     * row aliased sourceAlias), one element each named resultAlias, for a caller that adds its own
     * where clause and other branches. A value that is not a JSON array gives no rows.
     */
    public String jsonArrayIntoElements(String arraySourceColumn, String sourceAlias, String resultAlias) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "SELECT %2$s_elements.value AS %3$s FROM OPENJSON(CASE WHEN ISJSON(%1$s) = 1 AND LEFT(LTRIM(%1$s),1) = '[' THEN %1$s ELSE '[]' END) AS %2$s_elements"
                    .formatted(arraySourceColumn, sourceAlias, resultAlias);
            case POSTGRES -> "SELECT jsonb_array_elements_text(CASE WHEN LEFT(LTRIM(%1$s),1) = '[' THEN %1$s::jsonb ELSE '[]'::jsonb END) AS %3$s"
                    .formatted(arraySourceColumn, sourceAlias, resultAlias);
        };
    }
}
