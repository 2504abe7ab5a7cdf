/*
 * Looks up, creates and deletes API keys through criteria queries from the inherited DAO helpers.
 * Each method adds its own predicates to the list that buildCriteriaQuery applies. Matching
 * differs between methods: exact on the key, case-folded whole-value on key or name,
 * case-insensitive substring, escaped name prefix, or expiry against the current time.
 * findOrCreateByApiRole goes through filterByTextOrApiRole before it saves a new key.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.ApiKey_;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.util.List;
import java.util.function.Consumer;

import org.hibernate.Session;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ApiKeyDao extends DAO<ApiKey> {
    public ApiKeyDao(DataSourceIdentity dataSource) {
        super(ApiKey.class, dataSource);
    }
    
    public ApiKey findByKey(String key) {
        JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // The left fetch join loads the role in the same query and still finds keys that have
            // no role.
            root.fetch(ApiKey_.role, JoinType.LEFT);
            
            predicates.add(builder.equal(root.get(ApiKey_.key), key));
        });
        
        return findUniqueByCriteria(query);
    }
    
    public ApiKey findOrCreateByApiRole(String apiKeyName, ApiKeyRole keyRole) {
        // The first key found for the role is reused, and a new key is saved only when none
        // exists; a null role adds no filter, so any existing key is returned.
        List<ApiKey> results = filterByApiRole(keyRole);
        for (ApiKey key : results) {
            return key;
        }
        
        // create a key
        ApiKey key = new ApiKey(apiKeyName, keyRole, null, null, null, false);
        save(key);
        return key;
    }
    
    public List<ApiKey> findByText(String key) {
        JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Both columns are lower-cased and compared whole, so "Admin" matches a name "ADMIN"
            // but not "Administrators"; a null argument throws NullPointerException.
            predicates.add(builder.or(
                builder.equal(builder.lower(root.get(ApiKey_.key)) , key.toLowerCase()),
                builder.equal(builder.lower(root.get(ApiKey_.name)), key.toLowerCase())
            ));
        });
        
        return findByCriteria(query);
    }
    
    public List<ApiKey> findByName(String name) {
        JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(builder.lower(root.get(ApiKey_.name)), name.toLowerCase()));
        });
        
        return findByCriteria(query);
    }
    
    public List<ApiKey> filterByApiRole(ApiKeyRole keyRole) {
        return filterByTextOrApiRole(null, keyRole);
    }
    
    public List<ApiKey> filterByTextOrApiRole(String text, ApiKeyRole keyRole) {
        JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Both filters are optional: empty text and a null role leave no predicates and return
            // every key, while text "ab" matches any key or name containing "ab" in any case.
            if (StringUtil.isNotEmpty(text)) {
                predicates.add(builder.or(
                    builder.ilike(root.get(ApiKey_.key), "%" + text + "%"),
                    builder.ilike(root.get(ApiKey_.name), "%" + text + "%")
                ));
            }
            if (keyRole != null) {
                predicates.add(builder.equal(root.get(ApiKey_.keyRole), keyRole));
            }
        });
        
        return findByCriteria(query);
    }

    public void delete(List<ApiKey> keys, Consumer<ApiKey> keyDeletionAuditor) {
        Session session = getSession(true);
        // The auditor runs after each key's delete, so a delete that throws stops the loop before
        // that key or any later key is audited.
        keys.forEach((k) -> {
            session.delete(k);
            keyDeletionAuditor.accept(k);
        });
    }
    
    public List<ApiKey> findExpiredApiKeys() {
        JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // An expiry equal to now counts as expired; keys with no expiry timestamp never match,
            // because a SQL comparison with null is not true.
            predicates.add(builder.lessThanOrEqualTo(root.get(ApiKey_.expiryTimeStamp), DateUtil.getNow()));
        });
        
        return findByCriteria(query);
    }
    
    public List<ApiKey> findByPrefix(String prefix) {
        // Escaping makes wildcard characters in the prefix match literally, using the backslash
        // escape passed below; prefix "cam" becomes the case-insensitive pattern "cam%" on the
        // name only.
        String prefixSafeForInClause = StringUtil.escapeLikeLiteral(prefix);
        JpaCriteriaQuery<ApiKey> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {            
            predicates.add(builder.ilike(root.get(ApiKey_.name), prefixSafeForInClause + '%', '\\'));
        });
        
        return findByCriteria(query);
    }
    
}
