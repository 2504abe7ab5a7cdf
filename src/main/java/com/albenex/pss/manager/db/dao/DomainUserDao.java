package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DomainUser;

import org.hibernate.query.criteria.JpaCriteriaQuery;

/**
 * DAO of the domain (directory) users recorded by the audit log.
 */
public class DomainUserDao extends DAO<DomainUser> {

    protected DomainUserDao(DataSourceIdentity dataSource) {
        super(DomainUser.class, dataSource);
    }

    /** The user with the user name in the domain, or null. */
    public DomainUser find(String username, String domainname) {
        JpaCriteriaQuery<DomainUser> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(username == null ? builder.isNull(root.get("username")) : builder.equal(root.get("username"), username));
            predicates.add(domainname == null ? builder.isNull(root.get("domainname")) : builder.equal(root.get("domainname"), domainname));
        });
        return findUniqueByCriteria(query, 1);
    }
}
