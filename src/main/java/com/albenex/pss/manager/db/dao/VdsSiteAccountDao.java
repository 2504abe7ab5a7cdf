package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;

import java.util.List;

/**
 * DAO of the accounts of the VDS sites that connect to this server. Deleted accounts keep their
 * row in the DELETED state; lookups by identifier or basestation return the newest matching row.
 */
public class VdsSiteAccountDao extends DAO<VdsSiteAccount> {

    protected VdsSiteAccountDao(DataSourceIdentity dataSource) {
        super(VdsSiteAccount.class, dataSource);
    }

    /** The newest account with the identifier, or null. */
    public VdsSiteAccount find(String identifier) {
        return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get("identifier"), identifier));
            criteriaQuery.orderBy(builder.desc(root.get("id")));
        }), 1);
    }

    /** The account with the id, or null. */
    public VdsSiteAccount find(Long id) {
        return get(id);
    }

    /** The newest account of the basestation, or null. */
    public VdsSiteAccount findForBasestation(Basestation basestation) {
        return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get("basestation"), basestation));
            criteriaQuery.orderBy(builder.desc(root.get("id")));
        }), 1);
    }

    /** The accounts by name, with or without the deleted ones. */
    public List<VdsSiteAccount> getVdsSiteAccounts(boolean includeDeleted) {
        return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            if (!includeDeleted)
                predicates.add(builder.notEqual(root.get("state"), VdsSiteAccount.VdsSiteState.DELETED));
            criteriaQuery.orderBy(builder.asc(root.get("name")), builder.asc(root.get("id")));
        }));
    }
}
