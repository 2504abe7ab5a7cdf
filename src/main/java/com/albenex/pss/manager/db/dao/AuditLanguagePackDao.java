/*
 * Looks up audit language packs: all of them, only the enabled ones, or the single pack linked to
 * a given language pack or locale code. The single lookups return null for missing input without
 * running a query.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.hibernate.LanguagePack_;
import com.albenex.pss.manager.model.AuditLanguagePack;
import com.albenex.pss.manager.model.AuditLanguagePack_;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class AuditLanguagePackDao extends DAO<AuditLanguagePack> {

    public AuditLanguagePackDao(DataSourceIdentity dataSource) {
        super(AuditLanguagePack.class, dataSource);
    }
    
    public List<AuditLanguagePack> getAll(boolean onlyEnabled) {
        JpaCriteriaQuery<AuditLanguagePack> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // With onlyEnabled false no predicate is added, and every pack is returned whatever
            // its enabled flag.
            if (onlyEnabled) {
                predicates.add(builder.isTrue(root.get(AuditLanguagePack_.enabled)));
            }
        });
        
        return findByCriteria(query);
    }

    public AuditLanguagePack getForLanguagePack(LanguagePack languagePack) {
        // A null language pack returns null at once instead of querying for a null link.
        if (languagePack == null) {
            return null;
        }
        
        JpaCriteriaQuery<AuditLanguagePack> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(AuditLanguagePack_.languagePack), languagePack));
        });
        
        return findUniqueByCriteria(query);
    }

    public AuditLanguagePack getForLocale(String locale) {
        if (StringUtil.isEmpty(locale)) {
            return null;
        }
        
        JpaCriteriaQuery<AuditLanguagePack> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // The locale is compared by plain equality with the linked language pack's locale
            // code, with no case folding.
            predicates.add(builder.equal(root.get(AuditLanguagePack_.languagePack)
                    .get(LanguagePack_.localeCode), locale));
        });
        
        return findUniqueByCriteria(query);
    }
}
