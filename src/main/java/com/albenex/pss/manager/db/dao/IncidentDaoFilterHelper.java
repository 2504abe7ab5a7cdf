/*
 * Builds the native SQL text that lists incidents matching an IncidentFilter. buildSqlQueryString
 * produces an outer select of display columns and clip counts. It keeps only the ids returned by
 * an inner id query, which findGetFilterSql assembles step by step in a QueryBuilder. Filter
 * values are registered with the ParamBuilder, and only the placeholder text that addParam returns
 * is spliced into the SQL. Dialect fragments (the false test, case-insensitive matching, limit
 * with offset) come from the dependencies object. Both queries read the clip_stats CTE, so the
 * inner query only works when embedded in the outer statement that declares it.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.db.dao.DaoUtil.ParamBuilder;
import com.albenex.pss.manager.db.dao.DaoUtil.QueryBuilder;
import com.albenex.pss.database.hibernate.IHibernateEntity;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.Objects;

import static com.albenex.pss.manager.db.dao.DaoUtil.appendColumnFilterSql;
import static com.albenex.pss.manager.db.dao.DaoUtil.appendUserDefinedFieldFilterSql;
import static com.albenex.pss.manager.db.dao.IncidentDao.DEFAULT_ORDER;
import static com.albenex.pss.manager.util.SqlUtil.globToLike;
import static com.albenex.pss.util.StringUtil.isEmpty;
import static com.albenex.pss.util.StringUtil.isNotEmpty;
import static org.hibernate.type.StandardBasicTypes.LONG;

/**
 * Stateless apart from the injected dialect dependencies, so one instance can build any number of
 * queries.
 */
public final class IncidentDaoFilterHelper {

    /**
     * Supplies the isFalse, iLike and limitWithOffset fragments used wherever SQL differs between
     * databases.
     */
    private final IncidentDaoFilterDependencies dependencies;

    public IncidentDaoFilterHelper(final IncidentDaoFilterDependencies dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Returns SQL only; the caller must bind the values held in args.params(), since the inner
     * query registers its parameters there.
     */
    String buildSqlQueryString(IncidentDaoFilterHelperSqlQueryStringParams args) {
        final StringBuilder sql = new StringBuilder(
                getClipStatsSql() +
                // Common select columns
                "select inc.id, inc.signature, inc.creation_time_stamp as creationTimeStamp, inc.edit_time_stamp "
                        + "as editTimeStamp, inc.deletion_time_stamp as deletionTimeStamp, owner.username as "
                        + "ownerUsername, owner.display_name as ownerDisplayName, cast(clips.num_clips as int) as numClips, "
                        + "restricted, control_state, ");

        // Relationship of the user to each incident, as a bit mask
        if (args.includeUser()) {
            // Builds the user's relationship as a bit mask. Explicit share sets 6 (bits 2 and 4),
            // auto-share sets 2, supervising the owner sets 8 and owning sets 1. For example, an
            // owner who is also an explicit sharee gets 1 | 6 = 7.
            sql.append("( CASE WHEN " +
                    DaoUtil.userIsExplicitShareeFromObjectPredicate(args.params().userId(), "incident_share", "user_id",
                            "incident_id = inc.id") + " THEN 6 ELSE 0 END | " +
                    "  CASE WHEN " +
                    DaoUtil.userIsAutoShareeFromObjectPredicate(args.params().userId(), "inc.owner_id") +
                    " THEN 2 ELSE 0 END | " + " CASE WHEN " +
                    DaoUtil.userSupervisesObjectPredicate(args.params().userId(), "inc.owner_id") +
                    " THEN 8 ELSE 0 END | " + " CASE WHEN " +
                    DaoUtil.userOwnsObjectPredicate(args.params().userId(), "inc.owner_id") + " THEN 1 ELSE 0 END ) " +
                    "as user_relationship ");
        } else {
            // Without a user, every row reports relationship 0, so callers cannot tell owned from
            // shared rows.
            sql.append("0 as user_relationship ");
        }
        // From and where conditions
        sql.append("from   incident inc ")
                .append("left join pss_user owner on owner.id = inc.owner_id ")
                .append("left outer join clip_stats clips on inc.id = clips.incident_id ");
        // The same ParamBuilder is passed down, so the placeholders in the inner query line up
        // with the outer statement's parameters.
        final var idQuerySql = findGetFilterSql(
                args.params(),
                args.filter(),
                args.order(),
                args.limit(),
                args.offset(),
                args.customFieldColumns()
        );
        // The inner query yields parent-or-self ids, so a matching child incident brings its
        // parent row into the result. The outer order repeats the inner one because the IN list
        // carries no order.
        sql
                .append("where inc.id in (").append(idQuerySql).append(") ")
                .append(addOrder(args.order(), "inc"));
        return sql.toString();
    }

    /**
     * Per incident, counts distinct clips and takes the earliest and latest media start. Clips
     * recorded as rendered outputs of a redaction project of the same incident are left out. The
     * inner join drops clips with no files. An incident with no counted clips has no row here, so
     * the left joins give it a NULL numClips.
     */
    private static String getClipStatsSql() {
        return
                """
                WITH clip_stats AS (
                    select
                        clip.incident_id as incident_id,
                        count(distinct clip.id) as num_clips,
                        min(vf.start_time_stamp) as min_media_start_time,
                        max(vf.start_time_stamp) as max_media_start_time
                    from incident_video_clip clip
                    inner join incident_video_clip_file ivcf
                        on ivcf.incident_video_clip_id = clip.id
                    left join video_file vf
                        on ivcf.video_file_id = vf.id
                    where not exists (
                        select 1
                        from redaction_project rp
                        join redaction_project_render rpr
                          on rpr.redaction_project_id = rp.id
                        where rp.incident_id = clip.incident_id
                          and rpr.incident_redacted_clip_id = clip.id
                    )
                    group by clip.incident_id
                )
                """;
    }

    /**
     * @param customFieldColumns if certain custom fields are to be filtered or sorted, provide them
     */
    private String findGetFilterSql(
            final ParamBuilder par,
            final IncidentFilter filter,
            final IncidentDao.IncidentOrder order,
            final Integer limit,
            final Integer offset,
            List<CustomFieldColumn> customFieldColumns
    ) {
        // Joins must be written into qb.query before any condition that names their aliases.
        // Ordering, keyset and limit steps run last because they append to the end of the
        // conditions.
        QueryBuilder qb = initQueryBuilder(par);
        addJoinsRequiredForFilterParameters(par, filter, qb);
        addIdFilterIfRequired(par, filter, qb);
        addRecentlyDeletedLimitFilterIfRequired(par, filter, qb);
        addIncludePushedFilterIfRequired(filter, qb);
        addIncludeSiteFilterIfRequired(filter, qb);
        addCreationTimeFiltersIfRequired(par, filter, qb);
        addVideoFileIdFilterIfRequired(par, filter, qb);
        addOwnersFilterIfRequired(par, filter, qb);
        addDevicesFilterIfRequired(par, filter, qb);
        addOwnedAndSharedFiltersAsRequired(par, filter, qb);
        addOnlyExternalLinkFilterIfRequired(par, filter, qb);
        appendRelationshipFiltering(par, filter, qb);
        addSpecificCustomFieldFilters(customFieldColumns, qb);
        appendFreeTextFiltersIfRequired(par, filter, customFieldColumns, qb);
        appendFreeTimeFiltersIfRequired(par, filter, customFieldColumns, qb);
        appendClipNumberConditionIfRequired(filter, qb);
        appendTranscriptStringSearchIfRequired(par, filter, qb);
        appendAdvancedFilterIfRequired(filter, qb);
        // Must stay before appendLimitIfRequired, which appends the order by and limit that have
        // to follow every condition.
        findSetPageFetchConditions(qb, filter, order);
        appendLimitIfRequired(par, order, limit, offset, qb);
        return qb.buildSql();
    }
    /**
     * The alias "fi" is the one every later condition uses, so it must not change independently of
     * them.
     */
    private static QueryBuilder initQueryBuilder(ParamBuilder par) {
        QueryBuilder qb = new QueryBuilder("fi", "incident_property", "incident_id", par);
        // A child incident is reported as its parent's id, so filters match on children but return
        // parents.
        qb.query.append(
                "select coalesce( fi.parent_incident_id, fi.id ) from incident fi "
                        + "left outer join clip_stats clips on clips.incident_id = fi.id ");
        return qb;
    }

    /**
     * The clip and clipf aliases exist only when these joins are added. A new filter that reads
     * clip columns must also be listed in this condition, or its SQL names an unknown alias.
     */
    private static void addJoinsRequiredForFilterParameters(ParamBuilder par,
                                                            IncidentFilter filter,
                                                            QueryBuilder qb) {
        // Join to incident clips if required for some of the filter parameters
        if (filter.videoFileIds != null || filter.operators != null || filter.start != null || filter.end != null
                || !isEmpty(filter.freeText) || filter.devices != null) {
            // Outer join, so an incident without clips still matches when only its own columns
            // satisfy the filter, e.g. free text on the signature.
            qb.query.append("left outer join incident_video_clip clip on fi.id = clip.incident_id ");
            if (filter.videoFileIds != null || filter.operators != null) {
                // Inner join: once videoFileIds or operators is set, incidents with no clip files
                // drop out.
                qb.query.append("inner join incident_video_clip_file clipf on clipf.incident_video_clip_id = clip.id ");
                if (filter.operators != null) {
                    final List<Long> ids = getIdList(filter.operators);
                    final String param = par.addParam(ids, LONG);
                    // The operator restriction sits in the join condition, so only files recorded
                    // by one of the listed operators keep an incident in the result.
                    qb.query.append("inner join video_file vf on clipf.video_file_id = vf.id and vf.operator_id IN (" + param + ")");
                }
            }
        }
    }

    private static void addIdFilterIfRequired(ParamBuilder par, IncidentFilter filter, QueryBuilder qb) {
        if (filter.id != null) {
            // Matches the incident's own id, but the selected value is still its parent's id when
            // it has one.
            qb.and("fi.id = " + par.addParam(filter.id.longValue()));
        }
    }

    private static void addRecentlyDeletedLimitFilterIfRequired(ParamBuilder par,
                                                                IncidentFilter filter,
                                                                QueryBuilder qb) {
        // Live incidents only, unless a recent-deletion limit is given and some relationship may
        // see deleted incidents. With no live relationships, only incidents deleted at or after
        // the limit remain. Otherwise live incidents and recently deleted ones are both kept,
        // because a NULL timestamp never passes the >= test.
        if (filter.recentlyDeletedLimit == null || filter.visibility.deletedVisibleRelationships == 0) {
            qb.and("fi.deletion_time_stamp is null ");
        } else {
            if (filter.visibility.liveVisibleRelationships == 0) {
                qb.and("fi.deletion_time_stamp >= " + par.addParam(filter.recentlyDeletedLimit));
            } else {
                qb.and("(fi.deletion_time_stamp is null or fi.deletion_time_stamp >= "
                        + par.addParam(filter.recentlyDeletedLimit) + ") ");
            }
        }
    }

    private static void addIncludePushedFilterIfRequired(IncidentFilter filter, QueryBuilder qb) {
        if (!filter.includePushed) {
            // Control states are compared by enum ordinal, so reordering IncidentControlState
            // changes which stored values these literals match.
            qb.and("fi.control_state not in (" + IncidentControlState.GONE.ordinal() + ", "
                    + IncidentControlState.CENTRE.ordinal() + ") ");
        }
    }

    private static void addIncludeSiteFilterIfRequired(IncidentFilter filter, QueryBuilder qb) {
        if (!filter.includeSiteIncidents) {
            qb.and("fi.control_state <> " + IncidentControlState.SITE.ordinal());
        }
    }

    private static void addCreationTimeFiltersIfRequired(ParamBuilder par,
                                                         IncidentFilter filter,
                                                         QueryBuilder qb) {
        if (filter.creationStart != null) {
            // Both bounds are inclusive, and either may be set alone.
            qb.and("fi.creation_time_stamp >= " + par.addParam(filter.creationStart));
        }
        if (filter.creationEnd != null) {
            qb.and("fi.creation_time_stamp <= " + par.addParam(filter.creationEnd));
        }
    }

    private static void addVideoFileIdFilterIfRequired(ParamBuilder par,
                                                       IncidentFilter filter,
                                                       QueryBuilder qb) {
        if (filter.videoFileIds != null) {
            // Depends on the clipf join that addJoinsRequiredForFilterParameters adds whenever
            // videoFileIds is non-null.
            qb.and("clipf.video_file_id in (" + par.addParam(filter.videoFileIds, LONG) + ") ");
        }
    }

    private static void addOwnersFilterIfRequired(ParamBuilder par, IncidentFilter filter, QueryBuilder qb) {
        if (filter.owners != null) {
            final List<Long> ids = getIdList(filter.owners);
            final String param = par.addParam(ids, LONG);
            qb.and("fi.owner_id in (" + param + ") ");
        }
    }

    private static void addDevicesFilterIfRequired(ParamBuilder par, IncidentFilter filter, QueryBuilder qb) {
        if (filter.devices != null) {
            final List<Long> ids = getIdList(filter.devices);
            final String param = par.addParam(ids, LONG);
            // Reads the clip alias, which is joined because devices is one of the triggering
            // fields.
            qb.and("(clip.device_id IN (" + param + ")) ");
        }
    }

    private static <T extends IHibernateEntity> List<Long> getIdList(List<T> filter) {
        // Reduces entity lists to their ids for binding as a LONG list parameter.
        return filter.stream().map(IHibernateEntity::getId).toList();
    }

    private static void addOwnedAndSharedFiltersAsRequired(ParamBuilder par, IncidentFilter filter, QueryBuilder qb) {
        if (filter.onlySharedIncidents) {
            // Any share to any user qualifies; the current user is not checked.
            qb.and("exists (select * from incident_share ishare where ishare.incident_id = fi.id)");
        }
        if (filter.newlyShared) {
            // Only shares to the logged-in user created at or after their last share
            // acknowledgement count. loggedInUserStats must be set whenever newlyShared is true.
            qb.and("exists (select * from incident_share ishare where ishare.incident_id = fi.id AND "
                    + "ishare.user_id = " + par.addParam(filter.loggedInUserStats.getUser().getId().longValue()) + " "
                    + "AND ishare.creation_time >= " + par.addParam(filter.loggedInUserStats.getLastIncidentShareAckTime()) + ")");
        }
        if (filter.newlyOwned) {
            // The logged-in user must own the incident, and ownership must have changed at or
            // after their last acknowledged owner change.
            qb.and("fi.owner_id = " + par.addParam(filter.loggedInUserStats.getUser().getId().longValue()) + " "
                    + "AND fi.last_owner_change_time >= " + par.addParam(filter.loggedInUserStats.getLastIncidentOwnerChangeTime()) + " ");
        }
    }

    private static void addOnlyExternalLinkFilterIfRequired(ParamBuilder par, IncidentFilter filter, QueryBuilder qb) {
        if (filter.onlyExternalLink) {
            // The closing parenthesis goes straight onto queryConditions, so the exists clause
            // opened through qb.and stays open while the optional expiry check is added.
            qb.and("exists (select * from temporary_access_url ext where ext.incident_id = fi.id");
            if (filter.onlyActiveExternalLink) {
                // "Active" means the expiry is not before the current time supplied by the
                // ParamBuilder.
                qb.queryConditions.append(" and ext.expiry_date >= " + par.getNowParam());
            }
            qb.queryConditions.append(")");
        }
    }

    // Relationship masks other than none (0) or all (31) need per-relationship conditions
    private void appendRelationshipFiltering(ParamBuilder par, IncidentFilter filter, QueryBuilder qb) {
        // Deletion state only needs checking per relationship when both masks are non-zero and
        // differ. For example, live 3 and deleted 1 give true, while live 3 and deleted 3 give
        // false.
        boolean perRelationshipDeletedFiltering = filter.visibility.deletedVisibleRelationships
                != 0
                && filter.visibility.liveVisibleRelationships != 0
                && filter.visibility.deletedVisibleRelationships != filter.visibility.liveVisibleRelationships;

        // If one mask is zero, a single global deletion condition replaces per-relationship
        // checks.
        appendDeletedOrLiveVisibleRelationshipNullConditionIfRequired(filter, qb);
        // Masks of 0 or 31 need no relationship test. For example, live 31 with deleted 0 only
        // gets the restricted-incident guard.
        if ((filter.visibility.liveVisibleRelationships == 31
                || filter.visibility.liveVisibleRelationships == 0)
                && (filter.visibility.deletedVisibleRelationships == 31
                || filter.visibility.deletedVisibleRelationships == 0)) {
            // In this branch, restricted incidents stay hidden unless the user owns them or is an
            // explicit sharee.
            appendIncludeAllRestrictedIfRequired(par, filter, qb);
        } else {
            appendOuterJoinForSpecificVisibleRelationshipsFilter(par,
                    filter,
                    qb,
                    perRelationshipDeletedFiltering
            );
        }
    }

    private static void appendDeletedOrLiveVisibleRelationshipNullConditionIfRequired(
            IncidentFilter filter,
            QueryBuilder qb
    ) {
        if (filter.visibility.deletedVisibleRelationships == 0) {
            qb.and("fi.deletion_time_stamp is null");
        } else if (filter.visibility.liveVisibleRelationships == 0) {
            qb.and("fi.deletion_time_stamp is not null");
        }
    }

    private void appendOuterJoinForSpecificVisibleRelationshipsFilter(
            ParamBuilder par, IncidentFilter filter,
            QueryBuilder qb,
            boolean perRelationshipDeletedFiltering
    ) {
        // As used here, each appended outerJoiner writes " and (" the first time and " or " after
        // that. All relationship clauses therefore form one or-group, ended by
        // outerJoiner.close().
        final var outerJoiner = new StringUtil.Joiner(" and (", " or ", ") ");
        final var conditions = qb.queryConditions;
        // Owner
        if (((filter.visibility.liveVisibleRelationships & 1) != 0)
                || ((filter.visibility.deletedVisibleRelationships & 1) != 0)
        ) {
            // Bit 1 (owner) chooses this clause. Owners see restricted incidents, so no restricted
            // test follows.
            conditions.append(outerJoiner)
                    .append("(")
                    .append(DaoUtil.userOwnsObjectPredicate(par.userId(), "fi.owner_id"));
            // The deletion test is added only when the bit differs between masks. For example,
            // live 1 with deleted 3 gives owner clauses "deletion_time_stamp is null"? No: bit 1
            // is set in both masks, so no test is added.
            if (perRelationshipDeletedFiltering
                    && (filter.visibility.liveVisibleRelationships
                    & 1) != (filter
                    .visibility.deletedVisibleRelationships & 1)
            ) {
                // A bit set only in the live mask limits this relationship to undeleted incidents;
                // set only in the deleted mask, to deleted ones.
                if ((filter.visibility.liveVisibleRelationships
                        & 1) != 0) {
                    conditions.append(" and fi.deletion_time_stamp is null");
                } else {
                    conditions.append(" and fi.deletion_time_stamp is not null");
                }
            }
            conditions.append(")");
        }
        // Explicit share
        if (((filter.visibility.liveVisibleRelationships & 2) != 0)
                || ((filter.visibility.deletedVisibleRelationships & 2) != 0)
        ) {
            // Bit 2 covers explicit sharing, with no restricted test, so explicit sharees also see
            // restricted incidents.
            conditions.append(outerJoiner)
                    .append("(")
                    .append(
                            DaoUtil.userIsExplicitShareeFromObjectPredicate(
                                    par.userId(),
                                    "incident_share",
                                    "user_id",
                                    "incident_id = fi.id"
                            )
                    );
            // Same per-relationship deletion rule as the owner clause, keyed on bit 2.
            if (perRelationshipDeletedFiltering
                    && (filter.visibility.liveVisibleRelationships
                    & 2) != (filter.visibility.deletedVisibleRelationships
                    & 2)
            ) {
                if ((filter.visibility.liveVisibleRelationships
                        & 2) != 0) {
                    conditions.append(" and fi.deletion_time_stamp is null");
                } else {
                    conditions.append(" and fi.deletion_time_stamp is not null");
                }
            }
            // The auto-sharee clause is added under the same bit 2, as a separate alternative in
            // the or-group.
            conditions.append(")");
            // Auto-sharee
            conditions
                    .append(outerJoiner)
                    .append("(")
                    .append(DaoUtil.userIsAutoShareeFromObjectPredicate(par.userId(), "fi.owner_id"));
            // Repeats the bit 2 deletion test, because the auto-sharee clause is an independent
            // alternative and needs its own copy.
            if (perRelationshipDeletedFiltering
                    && (filter.visibility.liveVisibleRelationships
                    & 2) != (filter.visibility.deletedVisibleRelationships
                    & 2)
            ) {
                if ((filter.visibility.liveVisibleRelationships
                        & 2) != 0) {
                    conditions.append(" and fi.deletion_time_stamp is null");
                } else {
                    conditions.append(" and fi.deletion_time_stamp is not null");
                }
            }
            // Auto-sharees reach restricted incidents only when includeAllRestricted is set.
            if (!filter.includeAllRestricted) {
                conditions.append(" and fi.restricted " + dependencies.isFalse().get());
            }
            conditions.append(")");
        }
        // Supervised-by relationship
        if (((filter.visibility.liveVisibleRelationships & 8) != 0)
                || ((filter.visibility.deletedVisibleRelationships & 8)
                != 0)
        ) {
            // Bit 8 covers supervising the incident's owner.
            conditions
                    .append(outerJoiner)
                    .append("(")
                    .append(DaoUtil.userSupervisesObjectPredicate(par.userId(), "fi.owner_id"));
            if (perRelationshipDeletedFiltering
                    && (filter.visibility.liveVisibleRelationships
                    & 8) != (filter.visibility.deletedVisibleRelationships
                    & 8)
            ) {
                if ((filter.visibility.liveVisibleRelationships
                        & 8) != 0) {
                    conditions.append(" and fi.deletion_time_stamp is null");
                } else {
                    conditions.append(" and fi.deletion_time_stamp is not null");
                }
            }
            // As with auto-sharing, supervisors see restricted incidents only with
            // includeAllRestricted.
            if (!filter.includeAllRestricted) {
                conditions.append(" and fi.restricted " + dependencies.isFalse().get());
            }
            conditions.append(")");
        }
        // All relationships
        if (filter.visibility.liveVisibleRelationships == 31
                || filter.visibility.deletedVisibleRelationships == 31) {
            conditions.append(outerJoiner).append("(");
            // Only one mask is 31 here. For example, live 31 with deleted 1 admits all live
            // incidents, and deleted ones only through the owner clause.
            if (filter.visibility.liveVisibleRelationships == 31) {
                conditions.append("fi.deletion_time_stamp is null");
            } else {
                conditions.append("fi.deletion_time_stamp is not null");
            }
            if (!filter.includeAllRestricted) {
                conditions.append(" and fi.restricted " + dependencies.isFalse().get());
            }
            conditions.append(")");
        }
        // Closes the or-group opened by the first outerJoiner.
        conditions.append(outerJoiner.close());
    }

    private void appendIncludeAllRestrictedIfRequired(ParamBuilder par, IncidentFilter filter, QueryBuilder qb) {
        // Hides restricted incidents unless the user owns them or holds an explicit share.
        if (!filter.includeAllRestricted) {
            qb.and(
                    "(" +
                            "fi.restricted " +
                            dependencies.isFalse().get() + " OR " +
                            DaoUtil.userOwnsObjectPredicate(par.userId(), "fi.owner_id") + " OR " +
                            DaoUtil.userIsExplicitShareeFromObjectPredicate(
                                    par.userId(),
                                    "incident_share",
                                    "user_id",
                                    "incident_id = fi.id"
                            ) +
                            ")"
            );
        }
    }

    /**
     * customFieldColumns must not be null; an empty list adds nothing.
     */
    private static void addSpecificCustomFieldFilters(List<CustomFieldColumn> customFieldColumns, QueryBuilder qb) {
        for (CustomFieldColumn col : customFieldColumns) {
            // Null key and alias are passed, and a column whose value is null adds no condition.
            findAppendPropertyFilterSql(qb, col.field, col.value, null, null);
        }
    }

    private void appendFreeTextFiltersIfRequired(
            ParamBuilder par,
            IncidentFilter filter,
            List<CustomFieldColumn> customFieldColumns,
            QueryBuilder qb) {
        if (isNotEmpty(filter.freeText)) {
            // One parameter is registered and reused for every column that the free text is
            // matched against.
            String param = par.addParam(globToLike(filter.freeText));
            // The opening parenthesis is closed by the append after the custom field loop, so
            // custom field matches join the same or-group.
            qb.and("(" + dependencies.iLike().apply("clip.notes", param) + " or " +
                    dependencies.iLike().apply("fi.signature ", param));
            // Do free text search for custom fields
            for (CustomFieldColumn col : customFieldColumns) {
                // Derived fields are skipped, so only stored custom field text takes part in
                // free-text search.
                if (col.includeInFreeText && !col.field.isDerived()) {
                    qb.queryConditions.append(" or " +
                            dependencies.iLike().apply(
                                    qb.getCustomFieldTableAlias(col.field) + ".text", param));
                }
            }
            qb.queryConditions.append(") ");
        }
    }

    private static void appendFreeTimeFiltersIfRequired(
            ParamBuilder par,
            IncidentFilter filter,
            List<CustomFieldColumn> customFieldColumns,
            QueryBuilder qb
    ) {
        if (filter.start != null || filter.end != null) {
            // Opens a group that the clip range and the custom field alternatives share; it is
            // closed at the end of this block.
            qb.and("(");
            final var conditions = qb.queryConditions;
            // A bound gets a parameter only when set, and appendCustomFieldsTimeFilter reuses
            // these same placeholders.
            final String parStart = filter.start == null ? null : par.addParam(filter.start);
            final String parEnd = filter.end == null ? null : par.addParam(filter.end);
            if (filter.start != null && filter.end != null) {
                // Overlap test. With start 10 and end 20, a clip running 5–12 matches, and one
                // running 21–30 does not.
                conditions.append("(clip.end_time_stamp >= " + parStart + " and clip.start_time_stamp <= " + parEnd + ") ");
            } else if (filter.start != null) {
                conditions.append("(clip.end_time_stamp >= " + parStart + ") ");
            } else if (filter.end != null) {
                conditions.append("(clip.start_time_stamp <= " + parEnd + ") ");
            }
            appendCustomFieldsTimeFilter(filter, customFieldColumns, conditions, qb, parStart, parEnd);
            conditions.append(") ");
        }
    }

    private static void appendClipNumberConditionIfRequired(IncidentFilter filter, QueryBuilder qb) {
        // count and operator are formatted into the SQL text, not bound as parameters.
        if (Objects.nonNull(filter.clipNumberCondition) && filter.clipNumberCondition.enabled()) {
            // Incidents with no counted clips have a NULL num_clips, so it is read as 0. Example:
            // count 0 with operator "=" gives "( coalesce( clips.num_clips, 0 ) = 0 )".
            final var t = String.format(
                    "( coalesce( clips.num_clips, 0 ) %s %d )",
                    filter.clipNumberCondition.operator(),
                    filter.clipNumberCondition.count()
            );
            // The clips alias is the clip_stats join made in initQueryBuilder.
            qb.and(t);
        }
    }

    private void appendTranscriptStringSearchIfRequired(
            final ParamBuilder par,
            final IncidentFilter filter,
            final QueryBuilder qb
    ) {
        if (isNotEmpty(filter.transcriptContains)) {
            // The text gets one wildcard on each end if it lacks one. For example, "fire" becomes
            // "%fire%", and "%fire" becomes "%fire%".
            final var textParam = par.addParam(prefixAndSuffixWithSqlWildcards(filter.transcriptContains));
            // The subquery declares its own clip alias, so it does not depend on the optional clip
            // join of the inner query.
            qb.and("""
                            exists
                            (SELECT 1
                                FROM incident_video_clip clip
                                JOIN incident_video_clip_file ivcf
                                  ON ivcf.incident_video_clip_id = clip.id
                                JOIN video_file vf
                                  ON vf.id = ivcf.video_file_id
                                JOIN transcript t
                                  ON t.media_id = clip.id
                                JOIN transcript_segment ts
                                  ON ts.transcript_id = t.id
                                WHERE clip.incident_id = fi.id
                                  AND %s )""".formatted(
                            dependencies.iLike().apply("ts.text", textParam)
                    )
            );
        }
    }

    private static void appendAdvancedFilterIfRequired(IncidentFilter filter, QueryBuilder qb) {
        if (filter.advancedFilter != null) {
            // The visitor receives qb and writes its conditions into it while walking the
            // expression.
            final IncidentExpressionVisitor visitor = new IncidentExpressionVisitor(qb);
            filter.advancedFilter.accept(visitor);
        }
    }

    private void appendLimitIfRequired(
            ParamBuilder par, IncidentDao.IncidentOrder order, Integer limit, Integer offset, QueryBuilder qb
    ) {
        if (limit != null) {
            // Order and limit are applied inside the id query, so the page is chosen there. The
            // outer query then reorders just that page with the same order.
            qb.queryConditions
                    .append(addOrder(order, "fi"))
                    .append(" " +
                            dependencies.limitWithOffset().apply(
                                    par.addParam(limit.intValue()),
                                    par.addParam(offset == null ? 0L : offset.intValue())));
        }
    }

    /**
     * Public entry point for one custom field filter, also called with real key and alias values
     * from elsewhere.
     */
    public static void findAppendPropertyFilterSql(QueryBuilder qb,
                                                   CustomField field,
                                                   Variant.Pair value,
                                                   String customFieldFilterKey,
                                                   String incidentTableAlias
    ) {
        // A null value adds no condition.
        if (value == null) return;
        switch (field.getFieldType()) {
            // Built-in incident columns are filtered by column name under the given table alias.
            case CREATION_TIME -> appendColumnFilterSql(qb, field, "creation_time_stamp", incidentTableAlias, value);
            case UPDATE_TIME -> appendColumnFilterSql(qb, field, "edit_time_stamp", incidentTableAlias, value);
            case SIGNATURE -> appendColumnFilterSql(qb, field, "signature", incidentTableAlias, value);
            case USER_DEFINED -> {
                appendUserDefinedFieldFilterSql(qb, field, value, customFieldFilterKey);
            }
            // Any other field type, including derived ones, cannot be queried and fails at build
            // time.
            default -> throw new UnsupportedOperationException(
                            "Query on Derived FieldType " + field.getFieldType() + " unsupported");
        }
    }

    /* Package */
    static String addOrder(final IncidentDao.IncidentOrder order, final String incAlias) {
        // Ties on the timestamp are broken by id descending, giving the total order that the
        // keyset condition in findSetPageFetchConditions relies on.
        return switch (orderOrDefault(order)) {
            case MOST_RECENTLY_UPDATED -> " order by " + incAlias + ".edit_time_stamp desc, " + incAlias + ".id desc ";
            case MOST_RECENTLY_CREATED -> " order by " + incAlias + ".creation_time_stamp desc, " + incAlias + ".id desc ";
        };
    }


    /**
     * add page fetch condition for batch fetch
     */
    static void findSetPageFetchConditions(QueryBuilder qb, IncidentFilter filter, final IncidentDao.IncidentOrder order) {
        // Keyset paging only starts from a real row; a null or zero id means the first batch.
        if (filter.batchFetchLastId == null || filter.batchFetchLastId == 0) return;

        // Must use the same field as addOrder does for this order, or batches would skip or repeat
        // rows.
        final String orderField = switch (orderOrDefault(order)) {
            case MOST_RECENTLY_UPDATED -> qb.column("edit_time_stamp");
            case MOST_RECENTLY_CREATED -> qb.column("creation_time_stamp");
        };
        // batchFetchLastValue must hold the last row's value of that same field.
        final String lastFetchDate = qb.params.addParam(filter.batchFetchLastValue);
        final String lastFetchId = qb.params.addParam(filter.batchFetchLastId.longValue());

        // we return items that are last in relation to the provided one
        qb.and(
                "(" +
                        orderField + " < " + lastFetchDate +
                        " or " +
                        "( " + orderField + " =" + lastFetchDate + " and " + qb.column("id") + " < " + lastFetchId + " )" +
                        ")"
        );
    }

    private static IncidentDao.IncidentOrder orderOrDefault(final IncidentDao.IncidentOrder order) {
        // A null order falls back to IncidentDao's default, both for sorting and for paging.
        return order == null ? DEFAULT_ORDER : order;
    }

    static void appendCustomFieldsTimeFilter(IncidentFilter filter,
                                             List<CustomFieldColumn> customFieldColumns,
                                             final StringBuilder conditions,
                                             final QueryBuilder qb,
                                             final String parStart,
                                             final String parEnd) {
        // Derived field filter not catered for
        for (CustomFieldColumn col : customFieldColumns) {
            // Each eligible field adds an alternative inside the group opened by
            // appendFreeTimeFiltersIfRequired.
            if (col.includeInFreeTime && !col.field.isDerived()) {
                // Starts with "or" because the clip range condition always comes first in the
                // group.
                conditions.append("or ");
                final String propAlias = qb.getCustomFieldTableAlias(col.field);
                // DATE fields are compared on their date column, and every other value type on the
                // timestamp column.
                final String prop = propAlias + (col.field.getValueType() == CustomField.CustomFieldValueType.DATE ? ".date" : ".timestamp");
                if (filter.start != null && filter.end != null) {
                    // Unlike the clip check, this is containment: the field's single value must
                    // lie inside the inclusive window.
                    conditions.append("( " + prop + " >= " + parStart + " and " + prop + " <= " + parEnd + ") ");
                } else if (filter.start != null) {
                    conditions.append(prop + " >= " + parStart + " ");
                } else if (filter.end != null) {
                    conditions.append(prop + " <= " + parEnd + " ");
                }
            }
        }
    }

    /**
     * s must be non-null; the only caller here checks isNotEmpty first.
     */
    static String prefixAndSuffixWithSqlWildcards(String s) {
        if (!s.startsWith("%")) s = "%" + s;
        if (!s.endsWith("%")) s += "%";
        return s;
    }
}
