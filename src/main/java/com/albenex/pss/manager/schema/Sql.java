package com.albenex.pss.manager.schema;

import com.albenex.pss.util.Log;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A queue of SQL steps for a schema upgrade. Steps are added in order (statements, updates, queries
 * whose results go to a consumer, batched binding updates and prepared statements) and run together
 * by {@link #run()} on the connection given at construction. An Sql made without a connection is a
 * dry run: it only collects the statements, for printing or for DDL generation.
 */
public class Sql {
    private static final Log LOG = Log.makeLog();

    /** Receives the result set of a query step when the step runs. */
    @FunctionalInterface
    public interface ResultsConsumer {
        void consumeResults(ResultSet rs) throws SQLException;
    }

    /**
     * Supplies the parameters of a binding step: the statement runs once for each true result of
     * next(), after bind() has set its parameters.
     */
    public interface Binder {
        boolean next() throws SQLException;

        void bind(PreparedStatement st) throws SQLException;
    }

    /** A results consumer written as a class, for steps that read a query's rows in query(). */
    public abstract static class Querier implements ResultsConsumer {
        public abstract void query(ResultSet rs) throws SQLException;

        @Override
        public void consumeResults(ResultSet rs) throws SQLException {
            query(rs);
        }
    }

    /** A binder that supplies a single set of parameters, so its statement runs once. */
    public abstract static class OneShotBinder implements Binder {
        private boolean done;

        @Override
        public boolean next() {
            if (done)
                return false;
            done = true;
            return true;
        }
    }

    private interface Step {
        void run(Connection connection) throws SQLException;
    }

    private final Connection connection;
    private final Log log;
    private final boolean dryRun;
    private final List<Step> steps = new ArrayList<>();
    private final List<String> statements = new ArrayList<>();

    /** A dry run that only collects statements. */
    public Sql(Log log) {
        this(null, log, true);
    }

    /** Steps that {@link #run()} executes on the connection. */
    public Sql(Connection connection, Log log) {
        this(connection, log, connection == null);
    }

    public Sql(Connection connection, Log log, boolean dryRun) {
        this.connection = connection;
        this.log = log == null ? LOG : log;
        this.dryRun = dryRun || connection == null;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    /** The statements queued so far, in order. */
    public List<String> getStatements() {
        return statements;
    }

    public void addExecute(String sql) {
        statements.add(sql);
        steps.add(c -> {
            log.info("%s", sql);
            try (Statement st = c.createStatement()) {
                st.execute(sql);
            }
        });
    }

    /** Like addExecute, but logs the number of rows changed. */
    public void addUpdate(String sql) {
        statements.add(sql);
        steps.add(c -> {
            try (Statement st = c.createStatement()) {
                int rows = st.executeUpdate(sql);
                log.info("%d rows updated by: %s", rows, sql);
            }
        });
    }

    /** Runs the query when the steps run and hands its results to the consumer. */
    public void addQuery(String sql, ResultsConsumer consumer) {
        statements.add(sql);
        steps.add(c -> {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                consumer.consumeResults(rs);
            }
        });
    }

    /** Runs the query and writes its rows to the trace log, as an aid to debugging an upgrade. */
    public void addDebugDump(String sql) {
        steps.add(c -> {
            if (!log.doTrace())
                return;
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                ResultSetMetaData md = rs.getMetaData();
                log.trace("%s", sql);
                while (rs.next()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        if (i > 1)
                            sb.append(", ");
                        sb.append(md.getColumnLabel(i)).append('=').append(rs.getObject(i));
                    }
                    log.trace("  %s", sb);
                }
            }
        });
    }

    /** Runs the update once for each row the binder supplies, as one batch. */
    public void addBindingUpdate(String sql, Binder binder) {
        addBindingUpdate(null, sql, binder);
    }

    /** Like addBindingUpdate(sql, binder), logging the description when the step runs. */
    public void addBindingUpdate(String description, String sql, Binder binder) {
        statements.add(sql);
        if (description != null)
            steps.add(c -> log.info("%s", description));
        steps.add(c -> {
            try (PreparedStatement st = c.prepareStatement(sql)) {
                int count = 0;
                while (binder.next()) {
                    binder.bind(st);
                    st.addBatch();
                    count++;
                }
                if (count > 0)
                    st.executeBatch();
                log.info("%d bound statements run for: %s", count, sql);
            }
        });
    }

    /** Runs the statement once for each row the binder supplies. */
    public void addBindingExecute(String sql, Binder binder) {
        statements.add(sql);
        steps.add(c -> {
            try (PreparedStatement st = c.prepareStatement(sql)) {
                while (binder.next()) {
                    binder.bind(st);
                    st.execute();
                }
            }
        });
    }

    /**
     * Prepares the statement now, so the caller can set its parameters, and runs it when the steps
     * run. In a dry run the returned statement ignores every call.
     */
    public PreparedStatement addPreparedExecute(String sql) throws SQLException {
        statements.add(sql);
        if (dryRun) {
            return (PreparedStatement) Proxy.newProxyInstance(Sql.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                    (proxy, method, args) -> {
                        Class<?> r = method.getReturnType();
                        if (r == boolean.class)
                            return false;
                        if (r == int.class || r == long.class)
                            return 0;
                        return null;
                    });
        }
        PreparedStatement st = connection.prepareStatement(sql);
        steps.add(c -> {
            try {
                st.execute();
            } finally {
                st.close();
            }
        });
        return st;
    }

    /**
     * Runs the queued steps in order and empties the queue. Does nothing but clear the queue in a
     * dry run.
     */
    public void run() throws SQLException {
        List<Step> toRun = new ArrayList<>(steps);
        steps.clear();
        if (dryRun)
            return;
        for (Step step : toRun)
            step.run(connection);
    }

    /** Writes the queued statements to the log. */
    public void print() {
        for (String s : statements)
            log.info("%s;", s);
    }

    @Override
    public String toString() {
        return String.join(";\n", statements);
    }
}
