/*
 * Looks up redaction projects, either through a permission-aware native SQL search driven by a
 * RedactionProjectFilter or through criteria queries keyed by project id, video id, clip, incident
 * or export job. The native search builds an id subquery whose parameters are collected in one
 * ParamBuilder, wraps it in an outer select ordered by last update, and only then binds those
 * parameters. Criteria lookups share fetchBuilder to load incident, clips, renders and owner in
 * the same query. Several lookups pass results through initialiseRedactionProject so their
 * associations are loaded before they are returned. PROJECT_ID_INDEX holds the create and drop SQL
 * for a partial unique index on project_id.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.IncidentVideoClip_;
import com.albenex.pss.manager.model.Incident_;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender_;
import com.albenex.pss.manager.model.calipsa.RedactionProject_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaListJoin;
import org.hibernate.query.criteria.JpaPredicate;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.type.StandardBasicTypes;

public class RedactionProjectDao extends DAO<RedactionProject> {
    /**
     * The index only covers rows with a non-null project_id, so any number of projects may lack
     * one while each set value can appear once; findByProjectId relies on this to expect at most
     * one match.
     */
    public static final DialectAwareSimpleAuxiliaryDatabaseObject PROJECT_ID_INDEX = new DialectAwareSimpleAuxiliaryDatabaseObject(
            "create unique index redaction_project_id on redaction_project (project_id) where project_id is not null",
            "drop index redaction_project_id on redaction_project"
    );

    public RedactionProjectDao(DataSourceIdentity dataSourceIdentity) {
        super(RedactionProject.class, dataSourceIdentity);
    }

    public List<RedactionProject> find(final RedactionProjectFilter filter) {
        return find(filter, null);
    }

    public List<RedactionProject> find(final RedactionProjectFilter filter, final Integer numRedactionProjects) {
        // Only the live mask is tested here, so a filter whose live mask is 0 returns nothing even
        // when its deleted mask is set.
        if (filter.visibility.isEmpty() || filter.visibility.liveVisibleRelationships == 0) {
            // if there's no visibility, don't bother querying the database
            return new ArrayList<>();
        }
        // The builder is shared by the subquery construction and the final binding, so every
        // parameter added while building the filter SQL is applied to the same query later.
        DaoUtil.ParamBuilder par = new DaoUtil.ParamBuilder(filter.visibility);

        // The outer query selects full project rows, while the filtering and permission checks
        // live in the id subquery placed into the where clause by String.format.
        String sql =
                "select\n" +
                "    {rp.*}\n" +
                "from redaction_project rp\n" +
                "inner join incident i on i.id = rp.incident_id\n" +
                "inner join incident_video_clip oivc on oivc.id = rp.incident_original_clip_id\n" +
                "left join pss_user own on own.id = rp.owner_id\n" +
                "where rp.id in (%s)\n" +
                "order by rp.last_updated_timestamp desc\n"
        ;
        SQLQuery<RedactionProject> query = this.createSQLQuery(
                String.format(sql, findGetFilterSql(par, filter).buildSql()),
                RedactionProject.class,
                "rp"
        );
        // Must run after the subquery SQL has been built, because findGetFilterSql registers its
        // parameters on par while it builds the SQL.
        par.applyParams(query);

        // A null count leaves the result unlimited; otherwise the newest projects are kept,
        // because the rows are ordered by last_updated_timestamp descending.
        if (numRedactionProjects != null) {
            query.setMaxResults(numRedactionProjects);
        }

        List<RedactionProject> selectedRedactionProjects = query.list();
        selectedRedactionProjects.forEach(RedactionProjectDao::initialiseRedactionProject);
        return selectedRedactionProjects;
    }

    /**
     * Each filter field that is set adds one condition, and unset fields add none, so an otherwise
     * empty filter matches every project whose incident passes the permission block below.
     */
    private DaoUtil.QueryBuilder findGetFilterSql(final DaoUtil.ParamBuilder par, final RedactionProjectFilter filter) {
        final DaoUtil.QueryBuilder qb = new DaoUtil.QueryBuilder("frp", "incident_property", "incident_id", par);
        qb.query.append(
                "select frp.id as filter_redaction_project_id" +
                " from redaction_project frp" +
                " inner join incident fi on fi.id = frp.incident_id ");

        if (!CollectionUtil.isEmpty(filter.calipsaProjectIds)) {
            // Project ids are bound as one list parameter of strings and matched with an in
            // clause.
            String param = par.addParam(filter.calipsaProjectIds, StandardBasicTypes.STRING);
            qb.and("frp.project_id in (" + param + ") ");
        }

        if (filter.incidentId != null) {
            qb.and("frp.incident_id = " + par.addParam(filter.incidentId.longValue()));
        }

        if (!CollectionUtil.isEmpty(filter.owners)) {
            // Owners are reduced to their ids so they can be bound as a single list of longs.
            ArrayList<Long> ids = new ArrayList<>(filter.owners.size());
            for (PssUserOrGroup e : filter.owners) {
                ids.add(e.getId());
            }
            String param = par.addParam(ids, StandardBasicTypes.LONG);
            qb.and("frp.owner_id in (" + param + ") ");
        }

        if (!StringUtil.isEmpty(filter.redactionProjectName)) {
            // The name pattern passes through SqlUtil.globToLike before binding, so callers give a
            // glob rather than SQL wildcards; the project group filter below is handled the same
            // way.
            qb.and(D.ilike("frp.project_name", par.addParam(SqlUtil.globToLike(filter.redactionProjectName))));
        }

        if (!StringUtil.isEmpty(filter.projectGroup)) {
            qb.and(D.ilike("frp.project_group", par.addParam(SqlUtil.globToLike(filter.projectGroup))));
        }
        if (filter.redactionProjectStatuses != null) {
            // Statuses are compared by enum ordinal, so reordering the enum constants would change
            // which stored rows match.
            String param = par.addParam(
                    filter.redactionProjectStatuses.stream().map(Enum::ordinal).toList(),
                    StandardBasicTypes.INTEGER
            );
            qb.and("frp.project_status IN (" + param + ")");
        }

        // Custom field conditions are applied to the incident joined as fi, keyed by incident_id.
        buildCustomFieldColumns(filter).forEach(col -> IncidentDaoFilterHelper.findAppendPropertyFilterSql(
                qb, col.field, col.value, "incident_id", "fi"
        ));

        // Permissions
        if ((filter.visibility.liveVisibleRelationships != 31 && filter.visibility.liveVisibleRelationships != 0) ||
                (filter.visibility.deletedVisibleRelationships != 31 && filter.visibility.deletedVisibleRelationships != 0)) {
            // The predicates are appended straight to qb.queryConditions instead of through
            // qb.and, and the joiner is closed once after every selected predicate is in place.
            final StringUtil.Joiner outerJoiner = new StringUtil.Joiner(" and (", " or ", ") ");
            final StringBuilder conditions = qb.queryConditions;
            if ((filter.visibility.liveVisibleRelationships & 1) != 0 ||
                    (filter.visibility.deletedVisibleRelationships & 1) != 0) {
                conditions.append(outerJoiner).append("(").append(
                        DaoUtil.userOwnsObjectPredicate(par.userId(), "fi.owner_id")).append(")");
            }
            if ((filter.visibility.liveVisibleRelationships & 2) != 0 ||
                    (filter.visibility.deletedVisibleRelationships & 2) != 0) {
                // Bit 2 covers two routes: an explicit row in incident_share, and the automatic
                // sharing test on the incident owner.
                conditions.append(outerJoiner).append("(").append(DaoUtil.userIsExplicitShareeFromObjectPredicate(
                        par.userId(), "incident_share", "user_id", "incident_id = fi.id")).append(")");
                conditions.append(outerJoiner).append("(").append(
                        DaoUtil.userIsAutoShareeFromObjectPredicate(par.userId(), "fi.owner_id")).append(")");
            }
            if ((filter.visibility.liveVisibleRelationships & 8) != 0 ||
                    (filter.visibility.deletedVisibleRelationships & 8) != 0) {
                conditions.append(outerJoiner).append("(").append(
                        DaoUtil.userSupervisesObjectPredicate(par.userId(), "fi.owner_id")).append(")");
            }
            conditions.append(outerJoiner.close());
        }
        return qb;
    }

    /**
     * Keying by custom field keeps a single column per field, and LinkedHashMap keeps insertion
     * order; at present the incident label is the only field that can be added.
     */
    private List<CustomFieldColumn> buildCustomFieldColumns(final RedactionProjectFilter filter) {
        final Map<CustomField, CustomFieldColumn> includedFields = new LinkedHashMap<>();
        Variant.Pair v;
        // makeIncidentLabelValue returning null means the label filter is unset, so no column is
        // added.
        if ((v = filter.makeIncidentLabelValue()) != null) {
            includedFields.put(filter.incidentLabelField, new CustomFieldColumn(filter.incidentLabelField, v));
        }
        return new ArrayList<>(includedFields.values());
    }

    public RedactionProject getInitialized(Long id) {
        // initialiseRedactionProject returns straight away on null, so a missing id does not fail
        // at that step.
        RedactionProject redactionProject = get(id);
        RedactionProjectDao.initialiseRedactionProject(redactionProject);
        return redactionProject;
    }

    public RedactionProject findByProjectId(final String projectId) {
        // The projectId lookup expects at most one row, which PROJECT_ID_INDEX enforces for
        // non-null ids.
        JpaCriteriaQuery<RedactionProject> criteriaQuery = buildCriteriaQuery((criteriaBuilder, query, redaction, predicates) -> {
            fetchBuilder(redaction);
            predicates.add(criteriaBuilder.equal(redaction.get(RedactionProject_.projectId), projectId));
        });

        RedactionProject project = findUniqueByCriteria(criteriaQuery);
        initialiseRedactionProject(project);
        return project;
    }

    public List<RedactionProject> findByVideoId(final String videoId) {
        // Unlike the project id and export job lookups, these results are not passed through
        // initialiseRedactionProject, so the original clip's device is not explicitly initialised.
        JpaCriteriaQuery<RedactionProject> criteriaQuery = buildCriteriaQuery((criteriaBuilder, query, redaction, predicates) -> {
            fetchBuilder(redaction);
            predicates.add(criteriaBuilder.equal(redaction.get(RedactionProject_.videoId), videoId));
        });
        return findByCriteria(criteriaQuery);
    }

    public RedactionProject findForClip(final long clipId) {
        // Matches a project whose original or composed clip is the given clip; rendered clips are
        // covered by findForClipInRedactedClips.
        JpaCriteriaQuery<RedactionProject> criteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, redaction, predicates) -> {
            fetchBuilder(redaction);
            predicates.add(criteriaBuilder.or(
                        criteriaBuilder.equal(redaction.get(RedactionProject_.originalClip).get(IncidentVideoClip_.id), clipId),
                        criteriaBuilder.equal(redaction.get(RedactionProject_.composedClip).get(IncidentVideoClip_.id), clipId)));
            query.orderBy(criteriaBuilder.desc(redaction.get(RedactionProject_.lastUpdatedTimestamp)));
        }));
        List<RedactionProject> results = findByCriteria(criteriaQuery);
        if(results.isEmpty()) {
            return null;
        }
        // The clip should only be related to one redaction project but if more than one the latest project should be taken.
        return results.get(0);
    }

    public RedactionProject findForClipInRedactedClips(final long clipId) {
        JpaCriteriaQuery<RedactionProject> criteriaQuery = buildCriteriaQuery(((criteriaBuilder, query, redaction, predicates) -> {
            // redactedClips is joined instead of going through fetchBuilder so that the predicate
            // can refer to each render's redactedClip, and a left join lets projects without
            // renders still match on their original or composed clip.
            redaction.fetch(RedactionProject_.incident, JoinType.INNER);
            redaction.fetch(RedactionProject_.originalClip, JoinType.INNER);
            redaction.fetch(RedactionProject_.composedClip, JoinType.LEFT);
            redaction.fetch(RedactionProject_.owner, JoinType.LEFT);
            JpaListJoin<RedactionProject, RedactionProjectRender> redactedClips = redaction.join(RedactionProject_.redactedClips, JoinType.LEFT);
            JpaPredicate originalClipPredicate = criteriaBuilder.equal(redaction.get(RedactionProject_.originalClip).get(IncidentVideoClip_.id), clipId);
            JpaPredicate redactedClipPredicate = criteriaBuilder.equal(redactedClips.get(RedactionProjectRender_.redactedClip).get(IncidentVideoClip_.id), clipId);
            JpaPredicate composedClipPredicate = criteriaBuilder.equal(redaction.get(RedactionProject_.composedClip).get(IncidentVideoClip_.id), clipId);
            // Any one of the three clip roles is enough to match the project.
            predicates.add(criteriaBuilder.or(originalClipPredicate, redactedClipPredicate, composedClipPredicate));
        }));
        return findUniqueByCriteria(criteriaQuery);
    }

    public List<RedactionProject> findForIncident(final long incidentId) {
        JpaCriteriaQuery<RedactionProject> criteriaQuery = buildCriteriaQuery((criteriaBuilder, query, redaction, predicates) -> {
            fetchBuilder(redaction);
            JpaPredicate matchesIncident = criteriaBuilder.equal(redaction.get(RedactionProject_.incident).get(Incident_.id), incidentId);
            predicates.add(matchesIncident);
        });
        return findByCriteria(criteriaQuery);
    }

    public RedactionProject findByExportJobId(long jobId) {
        JpaCriteriaQuery<RedactionProject> criteriaQuery =
                buildCriteriaQuery((criteriaBuilder, query, redaction, predicates) -> {
                    fetchBuilder(redaction);
                    predicates.add(criteriaBuilder.equal(redaction.get(RedactionProject_.exportJobId), jobId));
                });
        RedactionProject project = findUniqueByCriteria(criteriaQuery);
        initialiseRedactionProject(project);
        return project;
    }

    private void fetchBuilder(JpaRoot<RedactionProject> redaction) {
        // Inner fetches drop projects that have no incident or original clip. The composed clip,
        // renders and owner use left fetches because they may be absent.
        redaction.fetch(RedactionProject_.incident, JoinType.INNER);
        redaction.fetch(RedactionProject_.originalClip, JoinType.INNER);
        redaction.fetch(RedactionProject_.composedClip, JoinType.LEFT);
        redaction.fetch(RedactionProject_.redactedClips, JoinType.LEFT);
        redaction.fetch(RedactionProject_.owner, JoinType.LEFT);
    }

    public List<RedactionProject> findProjectsForIncident(long incidentId) {
        JpaCriteriaQuery<RedactionProject> criteriaQuery = buildCriteriaQuery((criteriaBuilder, query, redaction, predicates) -> {
            fetchBuilder(redaction);
            JpaPredicate matchesIncident = criteriaBuilder.equal(redaction.get(RedactionProject_.incident).get(Incident_.id), incidentId);
            predicates.add(matchesIncident);
        });
        return findByCriteria(criteriaQuery);
    }

    /**
     * Both the incident and the original clip must match.
     */
    public Optional<RedactionProject> findProjectForOriginalIncidentClip(long incidentId, long originalIncidentClipId) {
        JpaCriteriaQuery<RedactionProject> criteriaQuery =
                buildCriteriaQuery((criteriaBuilder, query, redaction, predicates) -> {
                    fetchBuilder(redaction);
                    JpaPredicate matchesIncident =
                            criteriaBuilder.equal(redaction.get(RedactionProject_.incident).get(Incident_.id), incidentId);
                    JpaPredicate matchesVideo =
                            criteriaBuilder.equal(redaction.get(RedactionProject_.originalClip).get(IncidentVideoClip_.id),
                                    originalIncidentClipId);
                    predicates.add(matchesIncident, matchesVideo);
                });
        // The newest project by creation time is chosen in memory; an empty Optional means no
        // project matched.
        return findByCriteria(criteriaQuery).stream().max(Comparator.comparing(RedactionProject::getCreatedTimestamp));
    }

    private static void initialiseRedactionProject(RedactionProject redactionProject) {
        // Null is accepted so single-result lookups can pass their result through without checking
        // it first.
        if (redactionProject == null) return;

        Hibernate.initialize(redactionProject.getOriginalClip());
        // This step expects every project to have an original clip, which the inner fetch in
        // fetchBuilder also requires.
        Hibernate.initialize(redactionProject.getOriginalClip().getDevice());
        Hibernate.initialize(redactionProject.getComposedClip());
        Hibernate.initialize(redactionProject.getRedactedClips());
        Hibernate.initialize(redactionProject.getOwner());
    }

    public boolean existsForApiKey(final String callbackApiKey) {
        // Reports whether at least one project carries the callback API key, by counting matches
        // rather than loading them.
        return countByCriteria((criteriaBuilder, query, redaction, predicates) ->
                                               predicates.add(criteriaBuilder.equal(redaction.get(RedactionProject_.callbackApiKey), callbackApiKey))) > 0;
    }

    @Override
    public boolean exists(final Long longId) {
        // Overrides the base check with a count query on the id, so no entity is loaded.
        return countByCriteria((criteriaBuilder, query, redaction, predicates) -> predicates.add(criteriaBuilder.equal(redaction.get(RedactionProject_.id), longId))) > 0;
    }
}
