/*
 * Keeps the stored custom field validators in line with a given list: find loads them, optionally
 * ordered by name, and updateAll reconciles the stored set against that list. updateAll unlinks
 * fields from validators that are going away, deletes those validators, evicts loaded copies that
 * are still wanted, and then saves new validators or updates existing ones.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator_;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;
import java.util.Set;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class CustomFieldValidatorDao
        extends DAO<CustomFieldValidator> {

    public CustomFieldValidatorDao(DataSourceIdentity identity) {
        super(CustomFieldValidator.class, identity);
    }

    public List<CustomFieldValidator> find(boolean sort) {
        JpaCriteriaQuery<CustomFieldValidator> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            if (sort) {
                criteriaQuery.orderBy(builder.asc(root.get(CustomFieldValidator_.name)));
            }
        });
        return findByCriteriaWithFetchJoins(query);
    }

    public void updateAll(List<CustomFieldValidator> validators, List<CustomField> allFields) {
        // Loaded unsorted because only set membership matters here, not order.
        List<CustomFieldValidator> existing = find(false);
        Set<CustomFieldValidator> deleteSet = CollectionUtil.subtract(existing, validators);

        // clear validator reference from field if deleted
        allFields.stream()
                .filter(f -> deleteSet.contains(f.getValidator()))
                .forEach(f -> f.setValidator(null));

        // Fields are unlinked above before these deletes run, so no field is left pointing at a
        // removed validator.
        for (CustomFieldValidator deleted : deleteSet) {
            delete(deleted);
        }
        // The copies loaded by find(false) are removed from the session so they don't sit beside
        // the incoming instances that update receives below.
        for (CustomFieldValidator alreadyExists : CollectionUtil.intersection(existing, validators)) {
            evict(alreadyExists);
        }
        for (CustomFieldValidator validator : validators) {
            if (validator.isTransient()) {
                save(validator);
            } else {
                update(validator);
            }
        }
    }
}
