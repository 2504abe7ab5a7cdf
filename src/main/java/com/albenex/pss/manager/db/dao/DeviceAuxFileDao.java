/*
 * Queries and purges DeviceAuxFile rows, using criteria queries for simple lookups and native SQL
 * where times are computed. A file counts as valid when it has no deletion time stamp and either
 * no file space or a file space that is not itself deleted. isValidCriteria supplies that rule as
 * an SQL fragment to both the deletion scan and the recent-files query. findFilesWithDeletionInfo
 * ranks valid files by a computed scheduled deletion time. purgeOldRecords removes rows deleted
 * over a day ago or tied to a missing or deleted file space.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.DeviceAuxFile_;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.criteria.JoinType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class DeviceAuxFileDao extends DAO<DeviceAuxFile> {
  /**
   * One day in milliseconds: 3600 * 24 * 1000 = 86,400,000.
   */
  private static final long EXPUNGE_RECORD_TIME_MS = 3600 * 24 * 1000;

  public DeviceAuxFileDao() {
    super(DeviceAuxFile.class);
  }

  public DeviceAuxFile find(Device d, String name) {
    final JpaCriteriaQuery<DeviceAuxFile> q =
        buildCriteriaQuery(
            (cb, query, root, ps) ->
                ps.add(cb.equal(root.get(DeviceAuxFile_.device), d), cb.equal(root.get(DeviceAuxFile_.name), name)));
    return findUniqueByCriteria(q);
  }

  /**
   * Finds device auxillary files that are suitable for deletion.
   * The date to use for the deletion of a file is the greatest of the times deletion can occur with
   * respect to the record and download dates. i.e. delete when earliest_record_time >
   * keep_after_record and earliest_download_time > keep_after_download. This is given by:
   * max(earliest_record_time, earliest_download_time)
   */
  public List<DeviceAuxFile> findFilesWithDeletionInfo(int limit,
      DeletionPolicy policy, Integer communityDeleteRecordedFootageAfterDays,
      Integer communityDeletePowerDiagnosticsAfterDays,
      Date maxDeletionDate, Collection<Long> idsIgnored) {

    // With auto-delete off in the policy, nothing is queried and an empty list is returned.
    if (!policy.getAutoDeleteFootage()) return new ArrayList<>();
    // An empty collection is treated like null, so the not in clause and its parameter list are
    // added only when there are ids to exclude.
    if (idsIgnored == null || idsIgnored.isEmpty()) idsIgnored = null;

    StringBuilder b = new StringBuilder();
    b.append("select ");
    b.append("aux.* ");
    // For each valid file, the inner select adds the record keep time to last_modified_time_stamp
    // and the download keep time to download_time_stamp, then takes the later result. Names
    // starting with pwr use the pwr parameters. Example: modified at 10:00 with a 3600 s keep and
    // downloaded at 10:30 with a 600 s keep gives 11:00 and 10:40, so it is scheduled at 11:00.
    b.append(
        "from (select aux.*, " + D.greatest(
            D.addSeconds("aux.last_modified_time_stamp", "case when name like 'pwr%' then :keep_pwr_after_record else :keep_after_record end"),
            D.addSeconds("aux.download_time_stamp", "case when name like 'pwr%' then :keep_pwr_after_download else :keep_after_download end")
        ) + " as scheduled_deletion_time from device_aux_file aux where " + isValidCriteria(
            "aux") + ") aux ");
    // Keeps only files due before maxDeletionDate, with the earliest first; setMaxResults below
    // caps the count at limit.
    b.append(
        "where scheduled_deletion_time is not null and scheduled_deletion_time < :max_deletion_date ");
    if (idsIgnored != null) b.append("and aux.id not in (:ignored_ids) ");
    b.append("order by scheduled_deletion_time asc");

    SQLQuery<DeviceAuxFile> q = createSQLQuery(b.toString(), DeviceAuxFile.class);
    q.setMaxResults(limit);

    // Without a community override, the policy's second counts are bound as LONG. With one, days
    // become seconds bound as INTEGER, so 30 days gives 30 * 86400 = 2,592,000 for both the record
    // and download keep.
    if (communityDeleteRecordedFootageAfterDays == null) {
      q.setParameter("keep_after_record", policy.getKeepForSecsAfterRecord(), StandardBasicTypes.LONG);
      q.setParameter("keep_after_download", policy.getKeepForSecsAfterDownload(), StandardBasicTypes.LONG);
    } else {
      int keepSecsAfterDelete = communityDeleteRecordedFootageAfterDays * 60 * 60 * 24;
      q.setParameter("keep_after_record", keepSecsAfterDelete, StandardBasicTypes.INTEGER);
      q.setParameter("keep_after_download", keepSecsAfterDelete, StandardBasicTypes.INTEGER);
    }
    // Power-diagnostic files follow the same rule with their own override. Without it they fall
    // back to the same policy values as other files.
    if (communityDeletePowerDiagnosticsAfterDays == null) {
      q.setParameter("keep_pwr_after_record", policy.getKeepForSecsAfterRecord(), StandardBasicTypes.LONG);
      q.setParameter("keep_pwr_after_download", policy.getKeepForSecsAfterDownload(), StandardBasicTypes.LONG);
    } else {
      int keepSecsAfterDelete = communityDeletePowerDiagnosticsAfterDays * 60 * 60 * 24;
      q.setParameter("keep_pwr_after_record", keepSecsAfterDelete, StandardBasicTypes.INTEGER);
      q.setParameter("keep_pwr_after_download", keepSecsAfterDelete, StandardBasicTypes.INTEGER);
    }
    q.setParameter("max_deletion_date", maxDeletionDate, StandardBasicTypes.TIMESTAMP);
    if (idsIgnored != null) {
      q.setParameterList("ignored_ids", idsIgnored, StandardBasicTypes.LONG);
    }

    q.setFetchSize(1000);
    return q.list();
  }

  /**
   * Deletes rows whose deletion time stamp is more than a day before now, and rows whose
   * file_space_id is not among undeleted file spaces. Returns the number of rows deleted.
   */
  public int purgeOldRecords() {
    Date d = new Date(System.currentTimeMillis() - EXPUNGE_RECORD_TIME_MS);

    SQLQuery<?> q = createSQLQuery(
        "delete from device_aux_file where " + "  deletion_time_stamp < :delete_time " + "or " + "  file_space_id not in ("
            + "    select fs.id from file_space fs " + "    where fs.deletion_time_stamp is null" + ")");

    q.setParameter("delete_time", d, StandardBasicTypes.TIMESTAMP);
    return q.executeUpdate();
  }

  /**
   * Returns up to nMax valid files of the device that have a file space and content_okay true,
   * newest download first.
   */
  public List<DeviceAuxFile> getRecentAuxillaryFiles(Device d, int nMax) {
    SQLQuery<DeviceAuxFile> q = createSQLQuery(
        "select aux.* from device_aux_file aux " + "where file_space_id is not null and "
            + isValidCriteria("aux") + "and device_id = :deviceId and content_okay "
            + D.isTrue() + " order by download_time_stamp desc ", DeviceAuxFile.class);

    q.setParameter("deviceId", d.getId(), StandardBasicTypes.LONG);
    q.setMaxResults(nMax);
    return q.list();
  }

  /**
   * The fragment is fully parenthesised so callers can join it with and. tableAlias must name a
   * device_aux_file alias in the surrounding query.
   */
  private String isValidCriteria(String tableAlias) {
    return "(" + tableAlias + ".deletion_time_stamp is null   and " + "(" + tableAlias
        + ".file_space_id is null or " + tableAlias + ".file_space_id in ("
        + "  select fs.id from file_space fs where fs.deletion_time_stamp is null" + ")))";
  }

  /**
   * Lists files in the given file space with their device fetch-joined. When idCriteria is given,
   * its predicate on the file id narrows the list; at most nMax rows are returned.
   */
  public List<DeviceAuxFile> find(FileSpace fs, int nMax, ObjectIdCriteria idCriteria) {
    JpaCriteriaQuery<DeviceAuxFile> q = buildCriteriaQuery((cb, query, root, predicates) -> {
      root.fetch(DeviceAuxFile_.device, JoinType.LEFT);
      predicates.add(cb.equal(root.get(DeviceAuxFile_.fileSpace), fs));
      if (idCriteria != null) {
        predicates.add(idCriteria.getPredicate(cb, query, root.get(DeviceAuxFile_.id)));
      }
    });
    return findByCriteria(q, nMax);
  }
}
