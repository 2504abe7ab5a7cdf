/*
 * Looks up theme resources through criteria built with the shared DAO base. One lookup selects the
 * single resource of a given resource type. The other finds a resource that refers to a given
 * attached image file.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.ThemeResource_;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ThemeResourceDao extends DAO<ThemeResource> {

    public ThemeResourceDao(DataSourceIdentity dataSourceIdentity) {
        super(ThemeResource.class, dataSourceIdentity);
    }

    /**
     * The result comes from the unique lookup rather than a list, so this expects at most one
     * resource per type.
     */
    public ThemeResource getByResourceType(ThemeResource.ThemeResourceType resourceType) {
        JpaCriteriaQuery<ThemeResource> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(
                    criteriaBuilder.equal(root.get(ThemeResource_.resourceType), resourceType)
            );
        }));
        return findUniqueByCriteria(criteria);
    }

    /**
     * Reads a list and takes its first row instead of a unique lookup, so several resources
     * sharing one image still give a result. It returns null when none match.
     */
    public ThemeResource find(AttachedFile imageFile) {
        JpaCriteriaQuery<ThemeResource> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(
                    criteriaBuilder.equal(root.get(ThemeResource_.imageFile), imageFile)
            );
        }));
        var resources = getList(criteria);
        return resources.isEmpty() ? null : resources.get(0);
    }
}
