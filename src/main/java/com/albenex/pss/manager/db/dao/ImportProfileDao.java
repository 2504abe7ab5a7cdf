/*
 * Reads and deletes asset import profiles on the data source given at construction. It lists them
 * by name and deletes by id without failing on an unknown id.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.hibernate.DAO;

import java.util.List;

/**
 * DAO of the asset import profiles.
 */
public class ImportProfileDao extends DAO<ImportProfile> {

    protected ImportProfileDao(DataSourceIdentity dataSource) {
        super(ImportProfile.class, dataSource);
    }

    public List<ImportProfile> findAllSortedByName() {
        // Profiles with the same name fall back to id order, so the list order stays the same
        // between calls.
        return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
                criteriaQuery.orderBy(builder.asc(root.get("name")), builder.asc(root.get("id")))));
    }

    /** Deletes the profile with the id, if there is one. */
    public void delete(long id) {
        ImportProfile profile = get(id);
        if (profile != null)
            delete(profile);
    }
}
