package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;

import java.util.List;

/**
 * DAO of the bandwidth rules of VDS site connections. Deleted rules keep their row, marked with a
 * deletion time.
 */
public class VdsSiteBandwidthRuleDao extends DAO<VdsSiteBandwidthRule> {

    protected VdsSiteBandwidthRuleDao(DataSourceIdentity dataSource) {
        super(VdsSiteBandwidthRule.class, dataSource);
    }

    /** The rules that are not deleted, by name. */
    public List<VdsSiteBandwidthRule> getRules() {
        return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.isNull(root.get("deletionTimeStamp")));
            criteriaQuery.orderBy(builder.asc(root.get("name")), builder.asc(root.get("id")));
        }));
    }

    /** The rule with the id, deleted or not, or null. */
    public VdsSiteBandwidthRule getById(Long id) {
        return get(id);
    }
}
