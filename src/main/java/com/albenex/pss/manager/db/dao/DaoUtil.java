/*
 * Helpers for the DAOs that build native SQL: positional and named query parameters, a builder for
 * search queries (select text, custom field joins and where conditions), and the SQL conditions that
 * decide whether a user owns, supervises or shares an owned item. A user's principals are the user
 * and the groups the user belongs to (pss_user_principals).
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.hibernate.IHibernateEntity;
import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.incident.BinaryExpression;
import com.albenex.pss.manager.incident.BuiltInFunctionExpression;
import com.albenex.pss.manager.incident.DateAddExpression;
import com.albenex.pss.manager.incident.ExpressionVisitor;
import com.albenex.pss.manager.incident.IdentifierExpression;
import com.albenex.pss.manager.incident.LiteralNumberExpression;
import com.albenex.pss.manager.incident.LiteralStringExpression;
import com.albenex.pss.manager.incident.UnaryExpression;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.AbstractQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.query.BindableType;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.type.StandardBasicTypes;

public class DaoUtil {

    private DaoUtil() {
    }

    /** A positional parameter of a native query, with its Hibernate type if one is given. */
    public static class QueryParameter<P> {
        private final int position;
        private final P value;
        private final BindableType<P> type;

        public QueryParameter(int position, P value) {
            this(position, value, null);
        }

        public QueryParameter(int position, P value, BindableType<P> type) {
            this.position = position;
            this.value = value;
            this.type = type;
        }

        public void apply(SQLQuery<?> query) {
            if (type == null)
                query.setParameter(position, value);
            else
                query.setParameter(position, value, type);
        }
    }

    /**
     * Collects the named parameters of a native query as it is built: each addParam returns the
     * placeholder to write into the SQL, and applyParams binds them all. The visibility gives the
     * user whose relationships the query filters by.
     */
    public static class ParamBuilder {
        private final OwnedItemVisibility visibility;
        private final Map<String, Object> values = new LinkedHashMap<>();
        private final Map<String, BindableType<?>> types = new LinkedHashMap<>();
        private String userIdParam;
        private String nowParam;

        public ParamBuilder(OwnedItemVisibility visibility) {
            this.visibility = visibility;
        }

        /**
         * Adds a value (a collection becomes a list parameter; entities are bound by their ids) and returns its
         * placeholder.
         */
        public String addParam(Object value) {
            String name = "p" + (values.size() + 1);
            if (value instanceof Collection<?> c)
                value = c.stream().map(v -> v instanceof IHibernateEntity e ? e.getId() : v).toList();
            values.put(name, value instanceof IHibernateEntity e ? e.getId() : value);
            return ":" + name;
        }

        /** Adds a value of the given type and returns its placeholder. */
        public <P> String addParam(Object value, BindableType<P> type) {
            String placeholder = addParam(value);
            types.put(placeholder.substring(1), type);
            return placeholder;
        }

        /** The placeholder of the visibility's user id (null if there is no user). */
        public String userId() {
            if (userIdParam == null)
                userIdParam = addParam(visibility == null || visibility.user == null ? null : visibility.user.getId(),
                                       org.hibernate.type.StandardBasicTypes.LONG);
            return userIdParam;
        }

        /** The placeholder of the current time, taken once per query. */
        public String getNowParam() {
            if (nowParam == null)
                nowParam = addParam(DateUtil.getNow(), org.hibernate.type.StandardBasicTypes.TIMESTAMP);
            return nowParam;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public void applyParams(SQLQuery<?> query) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                BindableType type = types.get(e.getKey());
                Object value = e.getValue();
                if (value instanceof Collection<?> c) {
                    if (type == null)
                        query.setParameterList(e.getKey(), c);
                    else
                        query.setParameterList(e.getKey(), c, type);
                } else if (type == null) {
                    query.setParameter(e.getKey(), value);
                } else {
                    query.setParameter(e.getKey(), value, type);
                }
            }
        }
    }

    /**
     * Builds a search query: the select and from text in query, a left join of the custom field
     * property table for each custom field a condition names, and the where conditions.
     */
    public static class QueryBuilder {
        /** The alias of the searched table. */
        public final String alias;
        /** The table of custom field values of the searched objects, or null. */
        public final String propertyTable;
        /** The column of the property table that refers to the searched object. */
        public final String propertyObjectColumn;
        public final ParamBuilder params;
        /** The select and from text. */
        public final StringBuilder query = new StringBuilder();
        /** The where conditions, and anything written after them. */
        public final StringBuilder queryConditions = new StringBuilder();
        private final Map<Long, String> customFieldAliases = new LinkedHashMap<>();

        public QueryBuilder(String alias, String propertyTable, String propertyObjectColumn, ParamBuilder params) {
            this.alias = alias;
            this.propertyTable = propertyTable;
            this.propertyObjectColumn = propertyObjectColumn;
            this.params = params;
        }

        /** The column of the searched table. */
        public String column(String name) {
            return alias + "." + name;
        }

        /** Adds a where condition, joined to the earlier ones with "and". */
        public QueryBuilder and(String condition) {
            queryConditions.append(queryConditions.length() == 0 ? "where " : " and ").append(condition).append(' ');
            return this;
        }

        /** The alias of the joined property row that holds the custom field's value. */
        public String getCustomFieldTableAlias(CustomField field) {
            return customFieldAliases.computeIfAbsent(field.getId(), id -> "cf" + id);
        }

        public String buildSql() {
            StringBuilder sb = new StringBuilder(query);
            if (!customFieldAliases.isEmpty() && propertyTable != null) {
                for (Map.Entry<Long, String> e : customFieldAliases.entrySet()) {
                    String a = e.getValue();
                    sb.append(" left outer join ").append(propertyTable).append(' ').append(a)
                      .append(" on ").append(a).append('.').append(propertyObjectColumn).append(" = ").append(column("id"))
                      .append(" and ").append(a).append(".custom_field_id = ").append(e.getKey()).append(' ');
                }
            }
            sb.append(' ').append(queryConditions);
            return sb.toString();
        }
    }

    /** SQL for the principals (the user and the user's groups) of the user whose id is given. */
    private static String principalsOf(String userIdSql) {
        return "(select principal_id from pss_user_principals where user_id = " + userIdSql + ")";
    }

    /** True where the owner column names the user or one of the user's groups. */
    public static String userOwnsObjectPredicate(String userIdSql, String ownerColumn) {
        return "(" + ownerColumn + " in " + principalsOf(userIdSql) + ")";
    }

    /** True where one of the user's principals supervises one of the owner's principals. */
    public static String userSupervisesObjectPredicate(String userIdSql, String ownerColumn) {
        return "exists (select 1 from user_supervised_user sus where sus.user_id in " + principalsOf(userIdSql)
                + " and sus.supervised_user_id in (select op.principal_id from pss_user_principals op where op.user_id = " + ownerColumn + "))";
    }

    /**
     * The criteria form: true where one of the user's principals supervises one of the owner's
     * principals.
     */
    public static Predicate userSupervisesObjectPredicate(HibernateCriteriaBuilder builder, AbstractQuery<?> query,
                                                          Expression<PssUserOrGroup> user, Expression<PssUserOrGroup> owner) {
        Subquery<Long> supervision = query.subquery(Long.class);
        Root<PssUserOrGroup> supervisor = supervision.from(PssUserOrGroup.class);
        Join<PssUserOrGroup, PssUserOrGroup> supervised = supervisor.join("supervisedUsers");
        supervision.select(supervisor.<Long>get("id")).where(
                supervisor.<Long>get("id").in(principalsOf(builder, supervision, user)),
                supervised.<Long>get("id").in(principalsOf(builder, supervision, owner)));
        return builder.exists(supervision);
    }

    /** The ids of the principals (the user and the user's groups) of the user. */
    private static Subquery<Long> principalsOf(HibernateCriteriaBuilder builder, Subquery<?> query, Expression<PssUserOrGroup> user) {
        Subquery<Long> principals = query.subquery(Long.class);
        Root<PssUserPrincipal> principal = principals.from(PssUserPrincipal.class);
        principals.select(principal.<Long>get("principalId")).where(builder.equal(principal.get("user"), user));
        return principals;
    }

    /** True where the owner automatically shares new items with one of the user's principals. */
    public static String userIsAutoShareeFromObjectPredicate(String userIdSql, String ownerColumn) {
        return "exists (select 1 from user_auto_share_user aus where aus.user_id = " + ownerColumn
                + " and aus.share_with_user_id in " + principalsOf(userIdSql) + ")";
    }

    /**
     * True where a row of the share table that meets the object condition shares the item with one
     * of the user's principals.
     */
    public static String userIsExplicitShareeFromObjectPredicate(String userIdSql, String shareTable, String shareUserColumn, String objectCondition) {
        return "exists (select 1 from " + shareTable + " es where " + objectCondition + " and es." + shareUserColumn
                + " in " + principalsOf(userIdSql) + ")";
    }

    private static final DaoSqlDialect D = new DaoSqlDialect();

    /**
     * Adds the condition that a column of the searched table (or of the table with the given alias)
     * matches the search value of a built-in field, compared as the field's value type.
     */
    public static void appendColumnFilterSql(QueryBuilder qb, CustomField field, String column, String tableAlias, Variant.Pair value) {
        String condition = valueCondition(qb.params, field, tableAlias == null ? qb.column(column) : tableAlias + "." + column, value);
        if (condition != null)
            qb.and(condition);
    }

    /**
     * Adds the condition that the searched object has a stored value of the user-defined field that
     * matches the search value. The property rows refer to the searched table's id, or to its
     * objectKeyColumn when one is given (e.g. the incident_id of a row that belongs to an incident).
     */
    public static void appendUserDefinedFieldFilterSql(QueryBuilder qb, CustomField field, Variant.Pair value, String objectKeyColumn) {
        String condition = valueCondition(qb.params, field, null, value);
        if (condition == null)
            return;
        qb.and("exists (select 1 from " + qb.propertyTable + " cfp where cfp." + qb.propertyObjectColumn + " = "
               + qb.column(objectKeyColumn == null ? "id" : objectKeyColumn)
               + " and cfp.custom_field_id = " + qb.params.addParam(field.getId(), StandardBasicTypes.LONG)
               + " and " + condition + ")");
    }

    /**
     * The test of one value against the search pair: a text pattern (glob, case-insensitive), a
     * yes/no, or a range of dates or timestamps whose ends are inclusive and either may be missing.
     * A stored property is read from the cfp row; a fixed column is given as sql. Null when the pair
     * sets nothing to compare.
     */
    private static String valueCondition(ParamBuilder params, CustomField field, String sql, Variant.Pair value) {
        Variant v1 = value.v1, v2 = value.v2;
        switch (field.getValueType()) {
            case BOOL: {
                Boolean b = v1 != null && v1.getBool() != null ? v1.getBool() : v2 == null ? null : v2.getBool();
                if (b == null)
                    return null;
                String col = sql == null ? "cfp.\"bool\"" : sql;
                return b ? "(" + col + D.isTrue() + ")" : "(" + col + " is null or " + col + D.isFalse() + ")";
            }
            case DATE: {
                String col = sql == null ? "cfp.\"date\"" : sql;
                LocalDate from = v1 == null ? null : v1.getDate(), to = v2 == null ? null : v2.getDate();
                if (from == null && to == null)
                    return null;
                StringUtil.Joiner and = new StringUtil.Joiner("(", " and ", ")");
                StringBuilder sb = new StringBuilder();
                if (from != null)
                    sb.append(and).append(col).append(" >= ").append(params.addParam(from, StandardBasicTypes.LOCAL_DATE));
                if (to != null)
                    sb.append(and).append(col).append(" <= ").append(params.addParam(to, StandardBasicTypes.LOCAL_DATE));
                return sb.append(and.close()).toString();
            }
            case TIMESTAMP: {
                String col = sql == null ? "cfp.\"timestamp\"" : sql;
                Date from = v1 == null ? null : v1.coerceToDate();
                Date to = v2 == null ? null : v2.getTimestamp();
                // A date as the end of a range includes that whole day.
                boolean toExclusive = false;
                if (to == null && v2 != null && v2.getDate() != null) {
                    to = Date.from(v2.getDate().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
                    toExclusive = true;
                }
                if (from == null && to == null)
                    return null;
                StringUtil.Joiner and = new StringUtil.Joiner("(", " and ", ")");
                StringBuilder sb = new StringBuilder();
                if (from != null)
                    sb.append(and).append(col).append(" >= ").append(params.addParam(from, StandardBasicTypes.TIMESTAMP));
                if (to != null)
                    sb.append(and).append(col).append(toExclusive ? " < " : " <= ").append(params.addParam(to, StandardBasicTypes.TIMESTAMP));
                return sb.append(and.close()).toString();
            }
            default: {
                String text = v1 != null && v1.getText() != null ? v1.getText() : v2 == null ? null : v2.getText();
                String pattern = SqlUtil.globToLike(text);
                if (pattern == null)
                    return null;
                return "(" + D.ilike(sql == null ? "cfp.\"text\"" : sql, params.addParam(pattern, StandardBasicTypes.STRING)) + ")";
            }
        }
    }

    /**
     * Writes an expression of the incident and media search language as an SQL condition into the
     * where conditions of a query builder. Construction adds the joining "where"/"and"; each node
     * then writes itself, composite nodes inside parentheses, so the whole expression forms one
     * condition. Custom fields are read from the joined property rows of the builder; values
     * become parameters. Subclasses name the columns of the searched table and write the built-in
     * functions that only their table has.
     */
    public abstract static class SqlQueryExpressionVisitor implements ExpressionVisitor {
        protected final QueryBuilder builder;
        protected final ParamBuilder params;
        /** Where the nodes write; while a node's operand is written elsewhere it is swapped for a scratch buffer. */
        protected StringBuilder queryConditions;

        protected SqlQueryExpressionVisitor(QueryBuilder qb) {
            this.builder = qb;
            this.params = qb.params;
            this.queryConditions = qb.queryConditions;
            queryConditions.append(queryConditions.length() == 0 ? "where " : " and ");
        }

        /** The column of the searched table with the owner (a pss_user id). */
        protected abstract String getOwnerColumnName();

        /** The column of the searched table that is set when the object is deleted. */
        protected abstract String getDeletedColumnName();

        /** The boolean column of the searched table marking restricted objects. */
        protected abstract String getRestrictedColumnName();

        /** The table of explicit shares of the searched objects (with a user_id column). */
        protected abstract String getSharedTableName();

        /** The column of the share table that refers to the searched object. */
        protected abstract String getSharedFkColumnName();

        /** The SQL the node writes, without writing it to the conditions. */
        protected String render(com.albenex.pss.manager.incident.Expression e) {
            StringBuilder saved = queryConditions;
            queryConditions = new StringBuilder();
            try {
                e.accept(this);
                return queryConditions.toString();
            } finally {
                queryConditions = saved;
            }
        }

        /** A user-defined custom field: the value column of its joined property row. */
        @Override
        public void visit(IdentifierExpression e) {
            CustomField field = e.getIdentifier();
            if (field.getFieldType() != CustomField.CustomFieldFieldType.USER_DEFINED) {
                throw new UnsupportedOperationException("Query on Derived FieldType " + field.getFieldType() + " unsupported");
            }
            String column = switch (field.getValueType()) {
                case BOOL -> "\"bool\"";
                case DATE -> "\"date\"";
                case TIMESTAMP -> "\"timestamp\"";
                default -> "\"text\"";
            };
            queryConditions.append(builder.getCustomFieldTableAlias(field)).append('.').append(column);
        }

        @Override
        public void visit(LiteralStringExpression e) {
            queryConditions.append(params.addParam(e.getValue(), StandardBasicTypes.STRING));
        }

        @Override
        public void visit(LiteralNumberExpression e) {
            queryConditions.append(params.addParam(e.getValue(), StandardBasicTypes.LONG));
        }

        @Override
        public void visit(DateAddExpression e) {
            queryConditions.append(D.dateAdd(render(e.getDateExpression()), e.getDatePart(), render(e.getValueExpression())));
        }

        @Override
        public void visit(UnaryExpression e) {
            String operand = render(e.getOperand());
            switch (e.getOperator()) {
                case NOT -> queryConditions.append("(not ").append(operand).append(')');
                case NEGATE -> queryConditions.append("(-").append(operand).append(')');
            }
        }

        @Override
        public void visit(BinaryExpression e) {
            String left = render(e.getLeft());
            String right = render(e.getRight());
            String sql = switch (e.getOperator()) {
                case AND -> left + " and " + right;
                case OR -> left + " or " + right;
                case EQUAL -> left + " = " + right;
                case NOT_EQUAL -> left + " <> " + right;
                case LESS -> left + " < " + right;
                case LESS_OR_EQUAL -> left + " <= " + right;
                case GREATER -> left + " > " + right;
                case GREATER_OR_EQUAL -> left + " >= " + right;
                case LIKE -> D.ilike(left, right);
                case PLUS -> left + " + " + right;
                case MINUS -> left + " - " + right;
            };
            queryConditions.append('(').append(sql).append(')');
        }

        /**
         * The functions every searched table has: the current time, and the owner, deletion,
         * restriction and sharing of the object as seen by the searching user.
         */
        @Override
        public void visit(BuiltInFunctionExpression e) {
            String owner = builder.column(getOwnerColumnName());
            switch (e.getFunction()) {
                case NOW -> queryConditions.append(params.getNowParam());
                case OWNER -> queryConditions.append("coalesce((select ou.username from pss_user ou where ou.id = ").append(owner).append("), '')");
                case IS_DELETED -> queryConditions.append('(').append(builder.column(getDeletedColumnName())).append(" is not null)");
                case IS_RESTRICTED -> queryConditions.append('(').append(builder.column(getRestrictedColumnName())).append(D.isTrue()).append(')');
                case IS_SHARED -> queryConditions.append("exists (select * from ").append(getSharedTableName()).append(" sh where sh.")
                        .append(getSharedFkColumnName()).append(" = ").append(builder.column("id")).append(')');
                case IS_MINE -> queryConditions.append(userOwnsObjectPredicate(params.userId(), owner));
                case IS_SHARED_WITH_ME -> queryConditions.append('(').append(userIsExplicitShareeFromObjectPredicate(params.userId(), getSharedTableName(),
                        "user_id", "es." + getSharedFkColumnName() + " = " + builder.column("id")))
                        .append(" or ").append(userIsAutoShareeFromObjectPredicate(params.userId(), owner)).append(')');
                case IS_SUPERVISED_BY_ME -> queryConditions.append(userSupervisesObjectPredicate(params.userId(), owner));
                default -> throw new UnsupportedOperationException("Function " + e.getFunction() + " cannot be searched here");
            }
        }
    }
}
