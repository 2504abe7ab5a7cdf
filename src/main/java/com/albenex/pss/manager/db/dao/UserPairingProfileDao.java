/*
 * Stores and queries pairing profiles that link a user or group to a host MAC address and a
 * pairing type. Criteria queries cover lookups by owner, MAC and type, plus existence counts.
 * Replication reads take the high-water mark from getMaxHibernateVersionNumber, and processAll and
 * findForReplication return only rows with a greater version. Two native SQL statements count and
 * delete Bluetooth profiles whose MAC lies outside a given range.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.logic.device.MacAddressRange;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.UserPairingProfile_;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.criteria.JoinType;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class UserPairingProfileDao extends DAO<UserPairingProfile> {

    public UserPairingProfileDao(DataSourceIdentity dataSourceIdentity) {
        super(UserPairingProfile.class, dataSourceIdentity);
    }

    /**
     * Both owner and type must match, and the unique lookup assumes one profile per owner and
     * type.
     */
    public UserPairingProfile find(PssUserOrGroup target, UserPairingType type) {
        JpaCriteriaQuery<UserPairingProfile> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(
                    criteriaBuilder.equal(root.get(UserPairingProfile_.user), target),
                    criteriaBuilder.equal(root.get(UserPairingProfile_.type), type)
            );
        }));
        return findUniqueByCriteria(criteria);
    }

    public List<UserPairingProfile> find(PssUserOrGroup target) {
        JpaCriteriaQuery<UserPairingProfile> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(
                    criteriaBuilder.equal(root.get(UserPairingProfile_.user), target)
            );
        }));
        return findByCriteria(criteria);
    }

    public boolean isMacInUse(String mac) {
        // Selects count(root) as a Long, so no entities are loaded, and a null count reads as not
        // in use. The MAC is matched exactly as given, with no lowercasing.
        JpaCriteriaQuery<Long> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            query.select(criteriaBuilder.count(root));
            predicates.add(criteriaBuilder.equal(root.get(UserPairingProfile_.hostMacAddress), mac));
        }), Long.class);
        Long count = findUniqueResult(criteria);
        return count != null && count > 0;
    }

    public UserPairingProfile findProfileForMac(String mac) {
        JpaCriteriaQuery<UserPairingProfile> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(
                    criteriaBuilder.equal(root.get(UserPairingProfile_.hostMacAddress), mac)
            );
        }));
        // Takes the first of possibly several profiles sharing the MAC, or null when there are
        // none. No ordering is set, so which profile comes first is up to the database.
        List<UserPairingProfile> resultList = getList(criteria);
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    public PssUserOrGroup findUserForMac(String mac) {
        // A null MAC returns null without a query.
        if (mac == null) {
            return null;
        }

        JpaCriteriaQuery<UserPairingProfile> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            // The fetch join loads the user in the same query that getUser reads from. The MAC is
            // lowercased first, so only lower-case stored values can match. BLE_POOL_MASTER
            // profiles are excluded.
            root.fetch(UserPairingProfile_.user, JoinType.LEFT);
            predicates.add(criteriaBuilder.equal(root.get(UserPairingProfile_.hostMacAddress), mac.toLowerCase()),
                    criteriaBuilder.notEqual(root.get(UserPairingProfile_.type), UserPairingType.BLE_POOL_MASTER)
            );
        }));

        UserPairingProfile profile = findUniqueByCriteria(criteria);
        return profile == null ? null : profile.getUser();
    }

    public void processAll(long minHibernateVersionNumber, QueryResultProcessor<UserPairingProfile> callback) {
        JpaCriteriaQuery<UserPairingProfile> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            root.fetch(UserPairingProfile_.user, JoinType.LEFT);
            // The strict greater-than means passing the last processed version yields only rows
            // changed since. For example, a minimum of 10 skips version 10 and returns 11 onward.
            predicates.add(
                    criteriaBuilder.greaterThan(root.get(UserPairingProfile_.version), minHibernateVersionNumber)
            );
        }));

        processResultsWithNoJoinsByCriteria(criteria, callback);
    }

    @Override
    public void flush() {
        super.flush();
    }

    /**
     * Flushes right after delete so the deletion is sent to the database before the method
     * returns.
     */
    public void deleteAndFlush(UserPairingProfile entity) {
        delete(entity);
        flush();
    }

    public boolean isTypeInUse(UserPairingType type) {
        JpaCriteriaQuery<Long> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            query.select(criteriaBuilder.count(root));
            predicates.add(
                    criteriaBuilder.equal(root.get(UserPairingProfile_.type), type)
            );
        }), Long.class);
        var count = findUniqueResult(criteria);
        return count != null && count > 0;
    }

    public Long getMaxHibernateVersionNumber() {
        JpaCriteriaQuery<Long> criteria = buildCriteriaQuery((criteriaBuilder, query, root, predicates) -> {
            // An empty table gives a null max, which is returned as 0L, so callers can pass the
            // value straight into the version filters.
            query.select(criteriaBuilder.max(root.get(UserPairingProfile_.version)).asLong());
        }, Long.class);
        Long max = findUniqueResult(criteria);
        return max == null ? 0L : max;
    }

    /**
     * Paging is keyed on id: rows need a version above minHibernateVersion and an id above
     * minimumId, sorted by id and capped at maxResultCount. The next page therefore starts from
     * the last id seen. For compatVersion 1, only types comparing below BLE_POOL_MASTER are kept;
     * compatVersion 2 returns every type.
     */
    public List<UserPairingProfile> findForReplication(long minHibernateVersion, long minimumId, int compatVersion, int maxResultCount) {
        JpaCriteriaQuery<UserPairingProfile> criteria = buildCriteriaQuery(((criteriaBuilder, query, root, predicates) -> {
            predicates.add(criteriaBuilder.greaterThan(root.get(UserPairingProfile_.version), minHibernateVersion));
            predicates.add(criteriaBuilder.greaterThan(root.get(UserPairingProfile_.id), minimumId));
            if (compatVersion < 2) {
                predicates.add(criteriaBuilder.lessThan(root.get(UserPairingProfile_.type), UserPairingType.BLE_POOL_MASTER));
            }
            query.orderBy(criteriaBuilder.asc(root.get(UserPairingProfile_.id)));
        }));
        return findByCriteria(criteria, maxResultCount);
    }

    /**
     * The native SQL matches type by the BLUETOOTH ordinal and compares MACs as strings, so
     * addresses equal to either bound count as in range. The scalar n is declared INTEGER, which
     * the cast to Integer relies on.
     */
    public int countOutOfRangeBluetoothPairingProfiles(MacAddressRange macAddressRange) {
        return (Integer) createSQLQuery("select count(*) as n" +
                " from user_ble_profile ble " +
                " where type = :type " +
                " and ( host_mac_address < :min " +
                " or host_mac_address > :max ) "
        )
                .addScalar("n", StandardBasicTypes.INTEGER)
                .setParameter("type", UserPairingType.BLUETOOTH.ordinal(), StandardBasicTypes.INTEGER)
                .setParameter("min", macAddressRange.getMinMacRange(), StandardBasicTypes.STRING)
                .setParameter("max", macAddressRange.getMaxMacRange(), StandardBasicTypes.STRING)
                .uniqueResult();
    }

    /**
     * Applies the same type and range condition as the count query and returns the row count that
     * executeUpdate reports.
     */
    public int deleteOutOfRangeBluetoothPairingProfiles(MacAddressRange macAddressRange) {
        String query = "Delete from user_ble_profile " +
                " where type = :type " +
                " and ( host_mac_address < :min " +
                " or host_mac_address > :max ) ";
        SQLQuery<?> sqlQuery = createSQLQuery(query);
        sqlQuery.setParameter("type", UserPairingType.BLUETOOTH.ordinal(), StandardBasicTypes.INTEGER);
        sqlQuery.setParameter("min", macAddressRange.getMinMacRange(), StandardBasicTypes.STRING);
        sqlQuery.setParameter("max", macAddressRange.getMaxMacRange(), StandardBasicTypes.STRING);
        return sqlQuery.executeUpdate();
    }
}
