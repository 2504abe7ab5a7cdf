/*
 * Finds, lists and counts Device records and generates unused identifiers for new ones. Lookups go
 * by long id, short display id, case-insensitive patterns over either, or a list of long ids. The
 * fetching variants left-join operator, owner, location, profile, group and firmware-target
 * associations so they load with the device. newRandomId and newShortId query the device table
 * until a value is free, and save asserts the random id is nonzero. UNDOCK_ASSIGN_EVENTS holds the
 * event ordinals that findCountDevicesUndockedAssigned writes into its SQL.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation_;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.Device_;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaPredicate;
import org.hibernate.type.StandardBasicTypes;

public class DeviceDao extends DAO<Device> {

  /**
   * These are enum ordinals as stored in audit_log.event_type, so they depend on the declaration
   * order of AuditEntry.EventType.
   */
  public static final Integer[] UNDOCK_ASSIGN_EVENTS = {
          AuditEntry.EventType.DEVICE_UNDOCK_POOL.ordinal(),
          AuditEntry.EventType.DEVICE_UNDOCK_MASS.ordinal(),
          AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED.ordinal(),
          AuditEntry.EventType.DEVICE_UNDOCK_MANUAL.ordinal(),
          AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT.ordinal()
  };

  public DeviceDao() {
    super(Device.class);
  }

  public DeviceDao(DataSourceIdentity dataSourceIdentity) {
    super(Device.class, dataSourceIdentity);
  }

  /**
   * Sorting by id after shortId gives devices with equal short ids a fixed order.
   */
  @Override
  public List<Device> findAll() {
    JpaCriteriaQuery<Device> q =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> {
              query.orderBy(
                  cb.asc(root.get(Device_.shortId)),
                  cb.asc(root.get(Device_.id)));
            });
    return findByCriteria(q);
  }

  /**
   * Loads every device with its associations in one query. Compared with findByDid's fetch list,
   * this one also joins userAffinity.
   */
  public List<Device> findAllWithJoins() {
    JpaCriteriaQuery<Device> q =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> {
              root.fetch(Device_.assignedOperator, JoinType.LEFT);
              root.fetch(Device_.assignedDefaultOwner, JoinType.LEFT);
              root.fetch(Device_.preAssignOperator, JoinType.LEFT);
              root.fetch(Device_.userAffinity, JoinType.LEFT);
              root.fetch(Device_.location, JoinType.LEFT).fetch(AuditLocation_.basestation, JoinType.LEFT);

              root.fetch(Device_.firmwareAutoUpgradeTarget, JoinType.LEFT);
              root.fetch(Device_.assignedDeviceProfile, JoinType.LEFT);
              root.fetch(Device_.assignedVehicleNetworkProfile, JoinType.LEFT);
              root.fetch(Device_.assignedWifiProfile, JoinType.LEFT);
              root.fetch(Device_.deviceGroup, JoinType.LEFT);

              query.orderBy(
                      cb.asc(root.get(Device_.shortId)),
                      cb.asc(root.get(Device_.id)));
            });
    return findByCriteriaWithFetchJoins(q);
  }

  /**
   * Always fetch-joins the associations; use findByDid with false to load only the device row.
   */
  public Device find(String did) {
    return findByDid(did, true);
  }

  public Device findByDid(String did, boolean withJoinFetch) {

    final JpaCriteriaQuery<Device> q =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> {
              if (withJoinFetch) {
                root.fetch(Device_.assignedOperator, JoinType.LEFT);
                root.fetch(Device_.assignedDefaultOwner, JoinType.LEFT);
                root.fetch(Device_.preAssignOperator, JoinType.LEFT);
                root.fetch(Device_.location, JoinType.LEFT).fetch(AuditLocation_.basestation, JoinType.LEFT);

                root.fetch(Device_.firmwareAutoUpgradeTarget, JoinType.LEFT);
                root.fetch(Device_.assignedDeviceProfile, JoinType.LEFT);
                root.fetch(Device_.assignedVehicleNetworkProfile, JoinType.LEFT);
                root.fetch(Device_.assignedWifiProfile, JoinType.LEFT);
                root.fetch(Device_.deviceGroup, JoinType.LEFT);
              }
              predicates.add(
                  cb.equal(root.get(Device_.longId), did));
            });

    return findUniqueByCriteria(q);
  }

  /**
   * Returns every device whose short id equals did. A six-hex-digit did also matches long ids
   * ending in its colon-separated form, case-insensitively. Example: "0A1b2C" matches short id
   * "0A1b2C" or a long id like "%0A:1b:2C"; "0a1b2" matches short ids only.
   */
  public List<Device> findByDisplayId(String did) {
    final JpaCriteriaQuery<Device> q =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> {
              JpaPredicate shortMatch = cb.equal(root.get(Device_.shortId), did);
              if (did.length() == 6 && did.matches("[a-fA-F0-9]*")) {
                // six hex digits may also be the last three octets of a colon-separated long id
                String likeString =
                    "%"
                        + did.substring(0, 2)
                        + ":"
                        + did.substring(2, 4)
                        + ":"
                        + did.substring(4, 6);
                predicates.add(
                    cb.or(
                        shortMatch,
                        cb.ilike(root.get(Device_.longId), likeString)));
              } else {
                predicates.add(shortMatch);
              }
            });
    return findByCriteria(q);
  }

  /**
   * did is used as an ilike pattern as given, so any % or _ wildcards must come from the caller.
   */
  public List<Device> findByDidLike(String did) {
    final JpaCriteriaQuery<Device> q =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> {
              predicates.add(cb.ilike(root.get(Device_.longId), did));
            });
    return findByCriteria(q);
  }

  /**
   * One case-insensitive pattern is tried against both the long and the short id, and a device
   * matching either is returned.
   */
  public List<Device> findByDisplayIdLike(String name) {
    final JpaCriteriaQuery<Device> q =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> {
              predicates.add(
                  cb.or(
                      cb.ilike(root.get(Device_.longId), name),
                      cb.ilike(root.get(Device_.shortId), name)));
            });
    return findByCriteria(q);
  }

  public List<Device> findAllByDid(List<String> dids) {
    final JpaCriteriaQuery<Device> q =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> {
              predicates.add(root.get(Device_.longId).in(dids));
            });

    return findByCriteria(q);
  }

  /**
   * Draws random ints, skipping zero, until one is used by no device, as counted in the device
   * table.
   */
  public int newRandomId() {
    Random r = new Random();
    int randomId;

    while (true) {
      randomId = r.nextInt();
      if (randomId == 0) continue;
      SQLQuery<?> q =
          createSQLQuery("select count(*) as n from device where random_id = :rid")
              .addScalar("n", StandardBasicTypes.INTEGER)
              .setParameter("rid", randomId, StandardBasicTypes.INTEGER);
      Integer count = (Integer) q.uniqueResult();
      if (count == 0) break;
    }
    return randomId;
  }

  /**
   * Tries the given short id first, then appends -1, -2 and so on. Example: if "cam" and "cam-1"
   * are taken, it returns "cam-2".
   */
  public String newShortId(String shortId) {
    int cnt = 0;
    while (true) {
      String trySid = shortId;
      if (cnt > 0) trySid += "-" + cnt;
      cnt++;
      SQLQuery<?> q =
          createSQLQuery("select count(*) as n from device where short_id = :sid")
              .addScalar("n", StandardBasicTypes.INTEGER)
              .setParameter("sid", trySid, StandardBasicTypes.STRING);
      Integer count = (Integer) q.uniqueResult();
      if (count == 0) return trySid;
    }
  }

  /**
   * The nonzero random id check runs only when assertions are enabled.
   */
  @Override
  public void save(Device d) {
    assert (d.getRandomId() != 0);
    super.save(d);
  }

  /**
   * Groups devices by device type to list each type in use, then maps each type to its family.
   */
  public List<DeviceProfileFamily> getKnownDeviceFamilies() {
    JpaCriteriaQuery<AuditDeviceType> query = buildCriteriaQuery((cb, q, root, ps) -> {
      q.groupBy(root.get(Device_.deviceType));
      q.select(root.get(Device_.deviceType));
    }, AuditDeviceType.class);

    // Grouping already yields distinct types; different types may still map to the same family,
    // so distinct is applied to the families.
    List<AuditDeviceType> list = find(query);
    return list.stream().map(AuditDeviceType::getDeviceFamily).distinct()
        .collect(Collectors.toList());
  }

  /**
   * Counts the visible devices that have an undock or undock-assign audit event in the given time frame.
   *
   * @param startDate Start of the time frame
   * @param endDate   End of the time frame
   * @return Number of matching devices
   */
  public long findCountDevicesUndockedAssigned(Instant startDate, Instant endDate) {
    // Event ordinals and the VISIBLE ordinal are written into the SQL text; only the two instants
    // are bound. BETWEEN includes both ends. Since devices are matched through an IN subquery, a
    // device with several matching events is counted once.
    SQLQuery<Long> q = createSQLQuery("SELECT COUNT(*) FROM device d "
            + "WHERE d.id in (SELECT al.affected_device_id FROM audit_log al "
            + "WHERE al.timestamp BETWEEN :startDate AND :endDate "
            + "AND al.event_type in (" + StringUtil.cList(UNDOCK_ASSIGN_EVENTS) + ")) "
            + "AND d.deleted = " + DeviceDeleted.VISIBLE.ordinal(), Long.class)
            .setParameter("startDate", startDate, StandardBasicTypes.INSTANT)
            .setParameter("endDate", endDate, StandardBasicTypes.INSTANT);
    return q.uniqueResult();
  }
}
