/*
 * Finds an audit location by its full set of identifying fields and saves a new one when none
 * matches, so repeated calls with the same values find the saved row. createLocalLocation uses
 * this to get the local location and then passes it to AuditLocation.setupLocalLocation.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.model.AuditLocation_;
import com.albenex.pss.manager.model.Basestation;

import jakarta.persistence.criteria.JoinType;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class AuditLocationDao extends DAO<AuditLocation> {    
    public AuditLocationDao(DataSourceIdentity dataSource) {
        super(AuditLocation.class, dataSource);
    }
    
    public AuditLocation findById(Long id) {
        return get(id);
    }
    
    public AuditLocation findOrCreate(AuditLocation sampleLocation) {
        // Only the sample's basestation, type, identifier and display name are used; its other
        // fields do not affect the lookup.
        return findOrCreate(sampleLocation.getBasestation(), sampleLocation.getType(), sampleLocation.getIdentifier(),
                sampleLocation.getDisplayName());
    }

    public AuditLocation findOrCreate(Basestation basestation, AuditLocationType type, String identifier, String displayName) {
        JpaCriteriaQuery<AuditLocation> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // The left fetch join loads the basestation together with the location.
            root.fetch(AuditLocation_.basestation, JoinType.LEFT);

            predicates.add(builder.equal(root.get(AuditLocation_.basestation), basestation));
            predicates.add(builder.equal(root.get(AuditLocation_.type), type));
            
            // A null identifier is matched with IS NULL, because an equality test against null
            // never matches in SQL; the display name below follows the same rule.
            if (identifier == null) {
                predicates.add(builder.isNull(root.get(AuditLocation_.identifier)));
            } else {
                predicates.add(builder.equal(root.get(AuditLocation_.identifier), identifier));
            }
            
            if (displayName == null) {
                predicates.add(builder.isNull(root.get(AuditLocation_.displayName)));
            } else {
                predicates.add(builder.equal(root.get(AuditLocation_.displayName), displayName));
            }
        });

        AuditLocation existingLocation = findUniqueByCriteria(query, 1);
        // When nothing matches, a location with the same four values is built and saved, and that
        // new instance is returned.
        if (existingLocation == null) {
            existingLocation = new AuditLocation(basestation, type, identifier, displayName);
            save(existingLocation);
        }
        
        return existingLocation;
    }

    public void createLocalLocation() {
        // The local location is the one with Basestation.LOCAL, type Unknown and no identifier or
        // display name.
        AuditLocation localLocation = findOrCreate(Basestation.LOCAL, AuditLocationType.Unknown, null, null);
        AuditLocation.setupLocalLocation(localLocation);
    }
}
