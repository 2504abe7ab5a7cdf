/*
 * Reads and rewrites custom field definitions, grouped into families by purpose. Each query either
 * fetch-joins a field's conditions and validator or initialises them after loading, so callers get
 * them filled in. updateAll reconciles a complete new list of fields for a family against all
 * stored ones. It reuses stored rows where fields match so their ids survive, saves unmatched new
 * fields and marks the rest deleted.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomField_;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class CustomFieldDao extends DAO<CustomField> {

    public CustomFieldDao(DataSourceIdentity dataSourceIdentity) {
        super(CustomField.class, dataSourceIdentity);
    }

    public List<CustomField> find(boolean includeDeleted, boolean sort, CustomFieldFamily fieldFamily) {
        JpaCriteriaQuery<CustomField> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // A family covers several purposes, so fields of any of them are returned, and deleted
            // ones only when includeDeleted is set.
            predicates.add(root.get(CustomField_.purpose).in(fieldFamily.getPurposes()));
            if (!includeDeleted)
                predicates.add(builder.isFalse(root.get(CustomField_.deleted)));
            if (sort) {
                criteriaQuery.orderBy(builder.asc(root.get(CustomField_.index)));
            }
        });
        List<CustomField> result = findByCriteria(query);
        // Forces the lazily loaded conditions and validator to load while the session is still
        // open.
        result.forEach(this::initialiseField);
        return result;
    }

    private CustomField initialiseField(CustomField field) {
        // Null passes through unchanged, so callers can wrap a lookup that may find nothing.
        if (field != null) {
            Hibernate.initialize(field.getConditions());
            Hibernate.initialize(field.getValidator());
        }
        return field;
    }

    public CustomComputedAutoDeleteField findComputedAutoDeleteField_unittest() {
        JpaCriteriaQuery<CustomComputedAutoDeleteField> query = buildCriteriaQueryAutoDelete((builder, criteriaQuery, root, predicates) ->{
            predicates.add(builder.isFalse(root.get(CustomComputedAutoDeleteField_.deleted)));
        });
        List<CustomComputedAutoDeleteField> matches = findByCriteriaWithFetchJoins(query, CustomComputedAutoDeleteField.class);
        // Returns the first non-deleted auto-delete field, or null when there is none.
        return matches.isEmpty() ? null : matches.get(0);
    }

    private JpaCriteriaQuery<CustomField> buildCriteriaQueryWithJoins(CriteriaQueryFunctionWithPredicates<CustomField> queryFunction) {
        return buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Left fetch joins keep fields that have no conditions or no validator in the result.
            root.fetch(CustomField_.conditions, JoinType.LEFT);
            root.fetch(CustomField_.validator, JoinType.LEFT);
            queryFunction.apply(builder, criteriaQuery, root, predicates);
        });
    }

    private JpaCriteriaQuery<CustomComputedAutoDeleteField> buildCriteriaQueryAutoDelete(CriteriaQueryFunctionWithPredicates<CustomComputedAutoDeleteField> queryFunction) {
        return buildCriteriaQueryForClass((builder, criteriaQuery, root, predicates) -> {
            root.fetch(CustomComputedAutoDeleteField_.conditions, JoinType.LEFT);
            root.fetch(CustomComputedAutoDeleteField_.validator, JoinType.LEFT);
            queryFunction.apply(builder, criteriaQuery, root, predicates);
        }, CustomComputedAutoDeleteField.class);
    }

    /**
     * When updating we want to keep our existing ids. So we look at all existing fields in the
     * family and compare with the new list of fields. If we can match an existing field with a name, type and purpose
     * (if it's a singleton then we can ignore the name for the match) then we can copy settings from the new version
     * into the existing field. If we have fields in the new list which can't be matched then we save them as new fields
     * and existing fields we can't map to the new list we mark as deleted.
     */
    public void updateAll(CustomFieldFamily fieldFamily, List<CustomField> customFields) {
        HashMap<CustomField, CustomField> fieldMapping = new HashMap<>();
        // Deleted fields are included too, so a stored field that was deleted earlier can still be
        // matched and reused.
        List<CustomField> allFields = find(true, false, fieldFamily);

        // Loops over a copy of the incoming list. Each new field maps to the stored field it
        // matched, updated by copyFrom, or, failing a match, to itself made transient for saving.
        for (CustomField f : new ArrayList<>(customFields)) {
            CustomField mappedTo = findAndRemoveMatch(f, allFields);
            if (mappedTo != null) {
                mappedTo.copyFrom(f);
            } else {
                mappedTo = f;
                f.makeTransient();
            }
            fieldMapping.put(f, mappedTo);
        }

        // Some saved fields might not have ids yet, so we build a complete map
        // before updating conditions
        for (CustomField f : fieldMapping.values()) {
            // Conditions still point at fields from the incoming list; the finished map repoints
            // each to its stored or new counterpart, and a condition whose field is not in the
            // incoming list gets null.
            for (CustomFieldCondition condition : f.getConditions()) {
                condition.setField(fieldMapping.get(condition.getField()));
            }
        }

        // Transient fields are saved only now, after their conditions point at the final fields.
        for (CustomField f : fieldMapping.values()) {
            if (f.isTransient()) {
                save(f);
                f.dropTransientIdentity();
            }
        }

        // Whatever is left in allFields matched no incoming field, so it is marked deleted, moved
        // to a fixed index, and stripped of its conditions and event category flag.
        for (CustomField f : allFields) {
            f.setDeleted(true);
            f.setIndex(1000000);
            f.getConditions().clear();
            f.setIsEventCategory(false);
        }
    }

    private CustomField findAndRemoveMatch(CustomField newField, List<CustomField> allFields) {
        CustomField.CustomFieldCardinality validity = newField.getFieldCardinality();
        // Because && binds tighter than ||, a stored field matches in two ways. It can be
        // transient with the new field's id, or it can agree on value type, purpose and field type
        // while either the names are equal or the new field is a SINGLETON.
        CustomField field = allFields.stream()
                .filter(
                        f -> f.isTransient() && Objects.equals(f.getId(), newField.getId()) ||
                                (validity == CustomField.CustomFieldCardinality.SINGLETON || StringUtil.areEqual(f.getName(), newField.getName()))
                                        && f.getValueType() == newField.getValueType() &&
                                        f.getPurpose() == newField.getPurpose() &&
                                        f.getFieldType() == newField.getFieldType())
                .findFirst()
                .orElse(null);
        // Removing the match means each stored field is used at most once, and the ones left over
        // are those to delete.
        if (field != null)
            allFields.remove(field);
        return field;
    }


    public CustomField get(long id) {
        return super.get(id);
    }

    public List<CustomField> find(CustomFieldFamily family, String name) {
        JpaCriteriaQuery<CustomField> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(CustomField_.name), name));
            predicates.add(root.get(CustomField_.purpose).in(family.getPurposes()));
        });
        return findByCriteria(query);
    }

    public CustomField getEventCategory() {
        JpaCriteriaQuery<CustomField> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            // Finds the non-deleted MEDIA field flagged as the event category, with its conditions
            // and validator loaded.
            predicates.add(builder.equal(root.get(CustomField_.purpose), CustomField.CustomFieldPurpose.MEDIA));
            predicates.add(builder.isTrue(root.get(CustomField_.isEventCategory)));
            predicates.add(builder.isFalse(root.get(CustomField_.deleted)));
        });
        return initialiseField(findUniqueByCriteria(query));
    }
}
