/*
 * Reads and creates Basestation records through criteria queries built by the DAO base class.
 * Exactly one record is expected to carry the local flag: createLocalBasestation makes it on first
 * run and passes it to Basestation.setupLocalBasestation, while getLocal and changeLocalIds load
 * it and expect it to exist. Other basestations are matched by their random id plus UUID in
 * find(int, String), which findOrCreate calls before inserting a new non-local record. The
 * remaining queries list connected or non-local basestations, or project id, local flag and
 * display name into BasestationSiteInfo keyed by id.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AuditLocation_;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Basestation_;
import com.albenex.pss.manager.model.reports.devicefieldtrip.BasestationSiteInfo;

import jakarta.persistence.criteria.JoinType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class BasestationDao extends DAO<Basestation> {

  public BasestationDao() {
    super(Basestation.class);
  }

  public BasestationDao(DataSourceIdentity dataSourceIdentity) {
    super(Basestation.class, dataSourceIdentity);
  }

  /**
   * Loads the record flagged local and, if there is none, creates and saves one with a random id,
   * a new UUID and the name "local". Either way the record then goes to
   * Basestation.setupLocalBasestation, so this should run before code that relies on that setup.
   */
  public void createLocalBasestation() {
    final JpaCriteriaQuery<Basestation> q =
        buildCriteriaQuery((cb, query, root, ps) -> ps.add(cb.isTrue(root.get(Basestation_.local))));

    Basestation bs = findUniqueByCriteria(q);

    if (bs == null) {
      Random r = new Random();

      // Zero is redrawn, so the stored id is never 0. Unlike changeLocalIds, this does not check
      // other basestations for the same id.
      int randomId;
      do {
        randomId = r.nextInt();
      } while (randomId == 0);
      String uuid = UUID.randomUUID().toString();
      bs = new Basestation(randomId, uuid, true, false, "local");
      save(bs);
    }

    Basestation.setupLocalBasestation(bs);
  }

  public Basestation getLocal() {
    final JpaCriteriaQuery<Basestation> q =
        buildCriteriaQuery((cb, query, root, ps) -> ps.add(cb.isTrue(root.get(Basestation_.local))));

    Basestation bs = findUniqueByCriteria(q);
    // The assert is checked only when assertions are enabled; otherwise whatever
    // findUniqueByCriteria returned is passed back unchanged.
    assert bs != null;
    return bs;
  }

  /**
   * Gives the local record a new random id and UUID. The loop keeps drawing until the id is
   * nonzero and not held by any basestation. The values are set on the loaded entity, and no save
   * is called here.
   */
  public Basestation changeLocalIds() {
    final JpaCriteriaQuery<Basestation> q =
        buildCriteriaQuery((cb, query, root, ps) -> ps.add(cb.isTrue(root.get(Basestation_.local))));

    Basestation bs = findUniqueByCriteria(q);

    Random r = new Random();
    while (true) {
      int rid;
      do {
        rid = r.nextInt();
      } while (rid == 0);
      // With a null uuid, find matches on random id alone, so any basestation already holding rid
      // counts as a clash.
      Basestation clash = find(rid, null);
      if (clash != null) continue;
      String uuid = UUID.randomUUID().toString();
      bs.setRandomId(rid);
      bs.setUuid(uuid);
      break;
    }
    return bs;
  }

  /**
   * When nothing matches, a non-local basestation is saved. If no UUID was supplied, a random one
   * is generated and the badelf constructor flag is set. When a record matches through its
   * wrongUuid mark and a real UUID is given, the stored UUID is replaced and the mark cleared.
   * Example: a record has random id 5 and wrongUuid true; findOrCreate(5, "abc", ...) finds it,
   * stores "abc" and clears the mark, so later lookups need "abc".
   */
  public Basestation findOrCreate(int randomId, String uuid, String detectedName) {
    var basestation = find(randomId, uuid);
    if (basestation == null) {
      boolean badelf = false;
      if (uuid == null) {
        badelf = true;
        uuid = UUID.randomUUID().toString();
      }

      basestation = new Basestation(randomId, uuid, false, badelf, detectedName);
      save(basestation);
    } else if (uuid != null && basestation.isWrongUuid()) {
      basestation.setUuid(uuid);
      basestation.setWrongUuid(false);
    }
    return basestation;
  }

  public Basestation find(long basestationId) {
    return get(basestationId);
  }

  /**
   * Random id must match. When uuid is given, the UUID must also be equal, unless the record is
   * marked wrongUuid, in which case any UUID matches. Location and its basestation are
   * left-fetch-joined so they load with the result.
   */
  public Basestation find(int randomId, String uuid) {
    final JpaCriteriaQuery<Basestation> q =
        buildCriteriaQuery(
            (cb, query, root, predicates) -> {
              root.fetch(Basestation_.location, JoinType.LEFT).fetch(AuditLocation_.basestation, JoinType.LEFT);

              predicates.add(cb.equal(root.get(Basestation_.randomId), randomId));
              if (uuid != null) {
                predicates.add(
                    cb.or(
                        cb.equal(root.get(Basestation_.uuid), uuid),
                        cb.isTrue(root.get(Basestation_.wrongUuid))));
              }
            });
    return findUniqueByCriteria(q);
  }

  public List<Basestation> getAllBasestationsRecordedAsConnected() {
    JpaCriteriaQuery<Basestation> q =
        buildCriteriaQuery((cb, query, root, predicates) -> {
          // Both predicates apply together: only records marked connected that are not the local
          // one.
          predicates.add(cb.isTrue(root.get(Basestation_.connected)), cb.isFalse(root.get(Basestation_.local)));
        });
    return findByCriteria(q);
  }

  public List<Basestation> findNonLocal() {
    final JpaCriteriaQuery<Basestation> q =
        buildCriteriaQuery(
            (cb, query, root, ps) -> {
              root.fetch(Basestation_.location, JoinType.LEFT).fetch(AuditLocation_.basestation, JoinType.LEFT);
              ps.add(cb.isFalse(root.get(Basestation_.local)));
            });
    return findByCriteria(q);
  }

  /**
   * Selects only three columns through a constructor expression instead of loading whole entities,
   * then indexes the results by id.
   */
  public Map<Long, BasestationSiteInfo> getBasestationSiteInfoById() {
    JpaCriteriaQuery<BasestationSiteInfo> criteria = buildCriteriaQuery((cb, query, root, predicates) -> {
      query.select(cb.construct(BasestationSiteInfo.class, root.get(Basestation_.id),
          root.get(Basestation_.local), root.get(Basestation_.displayName)));
    }, BasestationSiteInfo.class);

    Map<Long, BasestationSiteInfo> byId = new HashMap<>();
    for (BasestationSiteInfo info : findByCriteria(criteria, BasestationSiteInfo.class)) {
      byId.put(info.id(), info);
    }

    return byId;
  }
}
