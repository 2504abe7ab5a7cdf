package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadataKey;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceFieldTrip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

/**
 * Data access for DeviceFieldTrip rows, with lookups by database id, by random ids and in batches
 * of metadata keys.
 */
public class DeviceFieldTripDao
extends DAO<DeviceFieldTrip> {
    public DeviceFieldTripDao() {
        super(DeviceFieldTrip.class);
    }

    @Override
    public void save(DeviceFieldTrip fieldTrip) {
        // A random id of zero is treated as unset, so a trip must have a real random id before it
        // is stored; this holds only when assertions are enabled.
        assert fieldTrip.getRandomId() != 0;
        super.save(fieldTrip);
    }

    public DeviceFieldTrip findWithJoins(Long id) {
        Criteria criteria = createCriteriaWithJoins();
        criteria.add(Restrictions.eq("id", id));
        return findUniqueByCriteria(criteria);
    }

    /**
     * Matches on basestation, recorder identifier and random id together. When basestation is null
     * the basestation's own random id is matched instead; joins decides whether operator and
     * device are fetched eagerly too.
     */
    public DeviceFieldTrip findByRandomIds(Basestation basestation, Integer basestationIdentifier, Integer recorderIdentifier, Integer randomId, boolean joins) {
        Criteria criteria;
        if (joins) {
            criteria = createCriteriaWithJoins();
        }
        else {
            criteria = createCriteriaWithBasestationJoin();
        }
        if (basestation != null) {
            criteria.add(Restrictions.eq("basestation", basestation));
        }
        else {
            criteria.add(Restrictions.eq("basestation.randomId", basestationIdentifier));
        }
        criteria.add(Restrictions.eq("recorderIdentifier", recorderIdentifier));
        criteria.add(Restrictions.eq("randomId", randomId));
        return findUniqueByCriteria(criteria);
    }

    private Criteria createCriteriaWithJoins() {
        Criteria criteria = createCriteria();
        criteria.setFetchMode("assignedOperator", FetchMode.JOIN);
        criteria.setFetchMode("device", FetchMode.JOIN);
        // The alias keeps the name "basestation" so that "basestation.randomId" can be used in
        // restrictions.
        criteria.createAlias("basestation", "basestation", JoinType.INNER_JOIN);
        return criteria;
    }

    private Criteria createCriteriaWithBasestationJoin() {
        Criteria criteria = createCriteria();
        criteria.createAlias("basestation", "basestation", JoinType.INNER_JOIN);
        return criteria;
    }

    /**
     * Returns only those keys that have a stored trip, built from the rows found, so the result
     * order follows the database rather than the input. An empty input runs no query.
     */
    public List<DeviceFieldTripMetadataKey> findMatchingMetadataKeys(Collection<DeviceFieldTripMetadataKey> fieldTrips) {
        List<DeviceFieldTripMetadataKey> matchingFieldTrips = new ArrayList<DeviceFieldTripMetadataKey>(fieldTrips.size());
        
        Criterion criterion = null;
        int count = 0;
        
        for (DeviceFieldTripMetadataKey fieldTrip : fieldTrips) {
            Criterion matchFieldTrip = Restrictions.and(Restrictions.eq("basestation.randomId", fieldTrip.basestationIdentifier),
                    Restrictions.eq("randomId", fieldTrip.fieldTripIdentifier));
            if (criterion == null) {
                criterion = matchFieldTrip;
            }
            else {
                criterion = Restrictions.or(criterion, matchFieldTrip);
            }
            
            // The post-increment flushes after 101 keys, not 100, which caps how many OR terms go
            // into one query.
            if (count++ == 100) {
                addMatchingMetadataKeys(matchingFieldTrips, criterion);
                
                criterion = null;
                count = 0;
            }
        }
        
        // Flushes the last partial batch left after the loop.
        if (criterion != null) {
            addMatchingMetadataKeys(matchingFieldTrips, criterion);
        }
        
        return matchingFieldTrips;
    }

    private void addMatchingMetadataKeys(List<DeviceFieldTripMetadataKey> matchingFieldTrips, Criterion criterion) {
        Criteria criteria = createCriteriaWithBasestationJoin().add(criterion);
        for (DeviceFieldTrip fieldTrip : findByCriteria(criteria)) {
            matchingFieldTrips.add(new DeviceFieldTripMetadataKey(fieldTrip.getBasestation().getRandomId(), fieldTrip.getRandomId()));
        }
    }
}
