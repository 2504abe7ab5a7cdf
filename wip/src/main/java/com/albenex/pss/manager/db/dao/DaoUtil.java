/*
 * Helpers for the DAOs that build native SQL: positional and named query parameters, a builder for
 * search queries (select text, custom field joins and where conditions), and the SQL conditions that
 * decide whether a user owns, supervises or shares an owned item. A user's principals are the user
 * and the groups the user belongs to (pss_user_principals).
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.criteria.AbstractQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.query.BindableType;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;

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

        /** Adds a value (a collection becomes a list parameter) and returns its placeholder. */
        public String addParam(Object value) {
            String name = "p" + (values.size() + 1);
            values.put(name, value);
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
}
