/*
 * Reads, merges and pages through GPS fix entries stored per device and timestamp. The find
 * overloads funnel into one criteria query built by buildCriteriaQuery, and a time margin widens
 * the query window before trimDeviceEntries cuts it back to at most one entry either side of the
 * requested range. mergeEntries reconciles loaded entities by exact millisecond timestamp,
 * soft-deleting unmatched ones and saving the rest, while mergeIncomingEntries skips entity
 * loading and runs a native update then insert keyed on device and timestamp. process and
 * buildSearchCriteriaQuery provide keyset paging in one of four orders.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.BaseDAO;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Device_;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoFixEntry_;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class GeoFixEntryDao extends DAO<GeoFixEntry> {

  /**
   * Sort orders for process; each one also decides which side of the start entity a keyset page
   * continues from.
   */
  public enum GpsFixOrder {

    TIME_ASC, TIME_DESC, ID_ASC, ID_DESC;
  }

  private static final Log LOG = Log.makeLog();

  private static final int GEO_LOCATION_COLUMN_COUNT = 11;
  /**
   * Largest chunk that mergeIncomingEntries sends as one pair of native statements; longer lists
   * are split into chunks of at most this size.
   */
  public static final int MAX_GEO_LOCATION_ENTRIES_PER_SAVED_BATCH = 190;

  public GeoFixEntryDao() {
    super(GeoFixEntry.class);
  }

  public GeoFixEntryDao(DataSourceIdentity dataSourceIdentity) {
    super(GeoFixEntry.class, dataSourceIdentity);
  }

  public List<GeoFixEntry> find(VideoFile vf, Long marginMs) {
    return find(vf.getDevice(), vf.getStartTimeStamp(), vf.getEndTimeStamp(), marginMs);
  }

  /**
   * The query sorts by ascending timestamp and asks for one row, so this is the earliest
   * non-deleted entry inside the video's start and end, with no margin.
   */
  public GeoFixEntry findFirst(VideoFile vf) {
    var entries = find(vf.getDevice(), vf.getStartTimeStamp(), vf.getEndTimeStamp(), null, 1);
    return entries.isEmpty() ? null : entries.get(0);
  }

  public GeoFix findFirstFix(VideoFile vf) {
    var entry = findFirst(vf);
    return entry == null ? null : entry.getFix();
  }

  public List<GeoFixEntry> find(IncidentVideoClip clip, Long marginMs) {
    return find(clip.getDevice(), clip.getStartTimeStamp(), clip.getEndTimeStamp(), marginMs);
  }

  /**
   * Passes null for both times, so no time filter is added and every non-deleted entry of the
   * device is returned.
   */
  public List<GeoFixEntry> find(Device device) {
    return find(device, null, null, null, null);
  }

  public List<GeoFixEntry> find(Device device, Date startTime, Date endTime, Long marginMs) {
    return find(device, startTime, endTime, marginMs, null);
  }

  public List<GeoFixEntry> find(Device device, Date startTime, Date endTime, Long marginMs, Integer maxResults) {
    return find(Collections.singletonList(device), startTime, endTime, marginMs, false, maxResults);
  }

  public List<GeoFixEntry> find(List<Device> devices, Date startTime, Date endTime, Long marginMs, Integer maxResults) {
    return find(devices, startTime, endTime, marginMs, false, maxResults);
  }

  public List<GeoFixEntry> find(List<Device> devices, Date startTime, Date endTime, Long marginMs, Boolean deleted, Integer maxResults) {
    // With a margin of 3000 ms and a range of 10:00:10 to 10:00:20, the query covers 10:00:07 to
    // 10:00:23; maxResults limits that widened query, before any trimming.
    Date searchStart = marginMs != null ? DateUtil.plusMillis(startTime, -marginMs) : startTime;
    Date searchEnd = marginMs != null ? DateUtil.plusMillis(endTime, marginMs) : endTime;
    List<GeoFixEntry> entries = findByCriteria(buildCriteriaQuery((b, cr, r, w) -> {
    }, devices, searchStart, searchEnd, deleted), maxResults);

    // remove margin
    if (marginMs != null && marginMs != 0L && !entries.isEmpty()) {
      // subList is a view of the query result, so it is copied before being sorted.
      List<GeoFixEntry> filteredEntries = new ArrayList<>(trimDeviceEntries(entries, startTime, endTime));
      filteredEntries.sort(Comparator.comparing(GeoFixEntry::getTimeStamp));
      return filteredEntries;
    }
    return entries;
  }

  /**
   * Helpful routine to get rid of margin where there is a GPS fix after the end of the video and a GPS Fix before the start of the video. We want to trim these to the relevant times.
   */
  private List<GeoFixEntry> trimDeviceEntries(List<GeoFixEntry> deviceEntries, Date startTime, Date endTime) {
    if (deviceEntries.isEmpty()) {
      return deviceEntries;
    }
    int startIndex = findStartIndex(deviceEntries, startTime);
    int endIndex = findEndIndex(deviceEntries, startTime, endTime, startIndex);
    // DONT include the index
    return deviceEntries.subList(startIndex, endIndex);
  }

  /**
   * Returns the index just before the first entry DateUtil.isAfter reports as after startTime, so
   * one entry preceding the range is kept; with no such entry only the last entry's index is
   * returned.
   */
  private int findStartIndex(List<GeoFixEntry> deviceEntries, Date startTime) {
    for (int i = 0; i < deviceEntries.size(); i++) {
      if (DateUtil.isAfter(deviceEntries.get(i).getTimeStamp(), startTime)) {
        return Math.max(0, i - 1);
      }
    }
    return deviceEntries.size() - 1;
  }

  /**
   * Walking back from the end, stops at the last entry DateUtil.isBefore reports as before endTime
   * and keeps one entry past it. For timestamps 8, 11, 13, 16 with start 10 and end 14, startIndex
   * is 0, the scan stops at 13 (i = 3), and the returned 4 keeps all four entries.
   */
  private int findEndIndex(List<GeoFixEntry> deviceEntries, Date startTime, Date endTime, int startIndex) {
    int totalSize = deviceEntries.size();
    // search in reverse, starting at after the start, and going backwards
    for (int i = totalSize; i > startIndex; i--) {
      if (DateUtil.isBefore(deviceEntries.get(i - 1).getTimeStamp(), endTime)) {
        // We want to strictly exclude the start... the start assumes the "margin" and now we will assume margin at end as well
        if (DateUtil.areEqual(deviceEntries.get(startIndex).getTimeStamp(), startTime)) {
          return i;
        }
        return Math.min(totalSize, i + 1);
      }
    }
    return totalSize;
  }

  /**
   * Start and end are both the video start, so without a margin only entries stamped at exactly
   * that instant match; a margin widens the window and the trimmed result's first entry is
   * returned.
   */
  public GeoFixEntry getAtStartOfVideo(VideoFile vf, Long marginMs) {
    var entries = find(vf.getDevice(), vf.getStartTimeStamp(), vf.getStartTimeStamp(), marginMs, null);
    return entries.isEmpty() ? null : entries.get(0);
  }

  public GeoFix getFixAtStartOfVideo(VideoFile vf) {
    var entry = getAtStartOfVideo(vf, null);
    return entry == null ? null : entry.getFix();
  }

  /**
   * Videos are grouped by device and devices are queried batchSize at a time, each query spanning
   * the earliest start to the latest end among that batch's videos; with batchSize 2 and five
   * devices this runs three queries. Each device falls in exactly one batch, so putAll does not
   * overwrite earlier results. Videos with no entry in their own range are left out of the map.
   */
  public Map<VideoFile, GeoFix> getStartCoordinatesForVideos(List<VideoFile> videos, int batchSize) {

    if (videos == null || videos.isEmpty()) {
      return Map.of();
    }

    Map<Device, List<GeoFixEntry>> gpsEntriesForDevices = new HashMap<>();
    Map<VideoFile, GeoFix> coordinatesByVideoId = new HashMap<>();
    Map<Device, List<VideoFile>> videosForDevice = videos.stream().collect(Collectors.groupingBy(VideoFile::getDevice));

    List<Entry<Device, List<VideoFile>>> videosForDeviceEntriesList = new ArrayList<>(videosForDevice.entrySet());
    for (int i = 0; i < videosForDeviceEntriesList.size(); i += batchSize) {
      var batch = videosForDeviceEntriesList.subList(i, Math.min(i + batchSize, videosForDeviceEntriesList.size()));
      List<Device> devices = batch.stream().map(Entry::getKey).toList();
      Date minTime = batch.stream().flatMap(deviceListEntry -> deviceListEntry.getValue().stream()).map(VideoFile::getStartTimeStamp).min(Date::compareTo).orElse(null);
      Date maxTime = batch.stream().flatMap(deviceListEntry -> deviceListEntry.getValue().stream()).map(VideoFile::getEndTimeStamp).max(Date::compareTo).orElse(null);
      List<GeoFixEntry> gpsEntries = find(devices, minTime, maxTime, null, null);
      Map<Device, List<GeoFixEntry>> entriesByDevice = gpsEntries.stream().collect(Collectors.groupingBy(GeoFixEntry::getDevice));
      gpsEntriesForDevices.putAll(entriesByDevice);
    }

    for (VideoFile video : videos) {
      List<GeoFixEntry> gpsEntriesForDevice = gpsEntriesForDevices.getOrDefault(video.getDevice(), List.of());
      GeoFixEntry earliestGeoFix = findEarliestInVideoRange(gpsEntriesForDevice, video.getStartTimeStamp(), video.getEndTimeStamp());
      if (earliestGeoFix != null) {
        coordinatesByVideoId.put(video, earliestGeoFix.getFix());
      }
    }
    return coordinatesByVideoId;
  }

  /**
   * Both ends are inclusive, and the smallest offset from videoStart is simply the earliest
   * timestamp within the range.
   */
  private GeoFixEntry findEarliestInVideoRange(List<GeoFixEntry> entries, Date videoStart, Date videoEnd) {
    return entries.stream()
        .filter(e -> !e.getTimeStamp().before(videoStart) && !e.getTimeStamp().after(videoEnd))
        .min(Comparator.comparingLong(e -> e.getTimeStamp().getTime() - videoStart.getTime()))
        .orElse(null);
  }

  /**
   * A single device uses an equality test and several use IN. The time filter is only added when
   * both bounds are set, and the between is inclusive. Results are ordered by ascending timestamp
   * before queryFunction runs, so callers can add further predicates.
   */
  protected JpaCriteriaQuery<GeoFixEntry> buildCriteriaQuery(final CriteriaQueryFunctionWithPredicates<GeoFixEntry> queryFunction, List<Device> devices, Date startTime, Date endTime, Boolean deleted) {
    return super.buildCriteriaQuery((b, cr, r, w) -> {
      if (devices.size() == 1) {
        w.add(b.equal(r.get(GeoFixEntry_.device), devices.get(0)));
      } else {
        w.add(r.get(GeoFixEntry_.device).in(devices));
      }
      if (startTime != null && endTime != null) {
        w.add(b.between(r.get(GeoFixEntry_.timeStamp), startTime, endTime));
      }
      if (deleted != null) {
        w.add(b.equal(r.get(GeoFixEntry_.deleted), deleted));
      }
      cr.orderBy(b.asc(r.get(GeoFixEntry_.timeStamp)));
      queryFunction.apply(b, cr, r, w);
    });
  }

  public void mergeVideoFileEntries(VideoFile file, List<GeoFixEntry> newEntries) {
    mergeEntries(file.getDevice(), file.getStartTimeStamp(), file.getEndTimeStamp(), newEntries);
  }

  /**
   * When there are no new entries and device, start and end are all given, the non-deleted entries
   * in that inclusive range are soft-deleted; if any of them is null nothing happens.
   */
  public void mergeEntries(Device device, Date start, Date end, List<GeoFixEntry> newEntries) {
    // Steps are
    // 1. load any existing GeoLocation Entries
    // 2. merge the contents in
    // 3. persist all
    // delete all of the GPS Entries between Start Time and End Time

    if (newEntries == null || newEntries.isEmpty()) {

      if (device == null || start == null || end == null) {
        // just return
      } else {

        // no new entries so we just clear down if the device and start and end are specified
        List<Device> devices = Collections.singletonList(device);
        JpaCriteriaQuery<GeoFixEntry> query = buildCriteriaQuery((b, cr, r, w) -> {
        }, devices, start, end, false);
        processResultsWithNoJoinsByCriteria(query, e -> e.setDeleted(true));
      }

    } else {

      // Missing bounds are taken from the first and last new entries in list order, so the range
      // only covers every new entry when the list is in time order.
      if (device == null) {
        device = newEntries.get(0).getDevice();
      }
      if (start == null) {
        start = newEntries.get(0).getTimeStamp();
      }
      if (end == null) {
        end = newEntries.get(newEntries.size() - 1).getTimeStamp();
      }

      // Entries are keyed by epoch milliseconds; two new entries with the same instant keep the
      // first and log the second.
      Map<Long, GeoFixEntry> newEntryMap = newEntries.stream().collect(Collectors.toMap(e -> e.getTimeStamp().getTime(), e -> e, (e1, e2) -> {
        // Merge function to handle duplicates
        LOG.warn("Ignoring GPS entry with duplicate date time %s", e2.getTimeStamp());
        // Keep the first one
        return e1;
      }));

      // deleted is null here, so previously soft-deleted rows are loaded as well and a new entry
      // with the same timestamp updates that row rather than adding a second one.
      List<GeoFixEntry> existing = find(Collections.singletonList(device), start, end, null, null, null);

      // some of these have already been created
      existing.forEach(e -> {
        // Removing the match leaves only entries with no existing row in the map; existing rows
        // without a match are soft-deleted. These loaded entities are changed in place and are not
        // passed to save.
        GeoFixEntry newEntry = newEntryMap.remove(e.getTimeStamp().getTime());
        if (newEntry != null) {
          e.updateFromEntry(newEntry);
        } else {
          e.setDeleted(true);
        }
      });

      newEntryMap.values().forEach(this::save);
    }
  }

  /**
   * Selects every entry whose version is greater than startVersionNumber and hands each to
   * processor.
   */
  public void processAll(long startVersionNumber, QueryResultProcessor<GeoFixEntry> processor) {
    JpaCriteriaQuery<GeoFixEntry> query = buildCriteriaQuery((b, cr, r, w) -> {
      w.add(b.gt(r.get(GeoFixEntry_.version), startVersionNumber));
    });
    processResultsWithNoJoinsByCriteria(query, processor);
  }

  public void process(Device device, GpsFixOrder order, PagedSearchSpec spec, QueryResultProcessor<GeoFixEntry> queryResultProcessor) {
    JpaCriteriaQuery<GeoFixEntry> query = buildSearchCriteriaQuery((b, cr, r, w) -> {
    }, device, order, spec);
    processResultsWithNoJoinsByCriteria(query, spec.getPageSize(), spec.getStartIndex(), queryResultProcessor);
  }

  /**
   * Keyset paging: when the spec names a start entity that still exists, only rows strictly after
   * it in the chosen order are kept, and for time orders the id breaks ties between equal
   * timestamps. If that entity is not found, no start condition is added.
   */
  protected JpaCriteriaQuery<GeoFixEntry> buildSearchCriteriaQuery(final CriteriaQueryFunctionWithPredicates<GeoFixEntry> queryFunction, Device device, GpsFixOrder order, PagedSearchSpec spec) {
    return super.buildCriteriaQuery((b, cr, r, w) -> {
      if (device != null) {
        w.add(b.equal(r.get(GeoFixEntry_.device), device));
      }
      if (spec != null && spec.getStartEntityId() != null) {
        GeoFixEntry startFromEntry = get(spec.getStartEntityId());
        if (startFromEntry != null) {
          switch (order) {

            case TIME_ASC:
              w.add(b.or(b.greaterThan(r.get(GeoFixEntry_.timeStamp), startFromEntry.getTimeStamp()),
                  b.and(b.equal(r.get(GeoFixEntry_.timeStamp), startFromEntry.getTimeStamp()),
                      b.greaterThan(r.get(GeoFixEntry_.id), startFromEntry.getId()))));
              break;
            case TIME_DESC:
              w.add(b.or(b.lessThan(r.get(GeoFixEntry_.timeStamp), startFromEntry.getTimeStamp()),
                  b.and(b.equal(r.get(GeoFixEntry_.timeStamp), startFromEntry.getTimeStamp()),
                      b.lessThan(r.get(GeoFixEntry_.id), startFromEntry.getId()))));
              break;
            case ID_ASC:
              w.add(b.greaterThan(r.get(GeoFixEntry_.id), startFromEntry.getId()));
              break;
            case ID_DESC:
              w.add(b.lessThan(r.get(GeoFixEntry_.id), startFromEntry.getId()));
              break;
          }
        }
      }

      switch (order) {

        case TIME_ASC: {
          cr.orderBy(b.asc(r.get(GeoFixEntry_.timeStamp)), b.asc(r.get(GeoFixEntry_.id)));
          break;
        }

        case TIME_DESC: {
          cr.orderBy(b.desc(r.get(GeoFixEntry_.timeStamp)), b.desc(r.get(GeoFixEntry_.id)));
          break;
        }

        case ID_ASC: {
          cr.orderBy(b.asc(r.get(GeoFixEntry_.id)));
          break;
        }

        case ID_DESC: {
          cr.orderBy(b.desc(r.get(GeoFixEntry_.id)));
          break;
        }

      }

      queryFunction.apply(b, cr, r, w);
    });
  }

  public void mergeIncomingEntries(ArrayList<GeoFixEntry> newEntries) {
    if (newEntries == null || newEntries.isEmpty()) {
      return;
    }
    // For example, 400 entries are merged as chunks of 190, 190 and 20, each through a recursive
    // call.
    if (newEntries.size() > MAX_GEO_LOCATION_ENTRIES_PER_SAVED_BATCH) {
      // break it up
      for (int start = 0; start < newEntries.size();) {
        int end = Math.min(newEntries.size(), start + MAX_GEO_LOCATION_ENTRIES_PER_SAVED_BATCH);
        mergeIncomingEntries(new ArrayList<>(newEntries.subList(start, end)));
        start = end;
      }
      return;
    }

    // Flushes pending session changes so the native statements below see them in the database.
    getSession(true).flush();

    AbstractEntityPersister ep = getEntityPersister(newEntries.get(0));
    SessionImplementor session = (SessionImplementor) getSession(true);
    // Collects the bind parameters for the value list; the same list is passed to both statements
    // because each embeds valueSql exactly once.
    BaseDAO.QueryParamList paramList = new BaseDAO.QueryParamList();
    String valueSql = makeValueSql(ep, session, newEntries, paramList);
    String columnNames = makeColumnNameList(ep);
    // use the valueSql twice

    String sql = "update geo_location_entry set version = v2.version, lat = v2.lat, lng = v2.lng, operator_id = v2.operator_id, deleted = v2.deleted "
        + "from (select v.* from " + valueSql + "as v (" + columnNames + ") ) v2 "
        + "where v2.device_id = geo_location_entry.device_id and v2.time_stamp = geo_location_entry.time_stamp ";

    int nUpdates = createSQLQuery(sql, paramList).executeUpdate();
    if (nUpdates > 0) {
      LOG.info("Updated %s geoLocationEntries from metadata", nUpdates);
    }

    // Runs after the update and inserts only incoming rows with no existing row for that device
    // and timestamp, so rows inserted here are not also updated.
    sql = "insert into geo_location_entry ( " + columnNames + ") select v.* from " + valueSql + "as v (" + columnNames + ") "
        + "where not exists (select * from geo_location_entry gle where gle.time_stamp = v.time_stamp and gle.device_id = v.device_id )";

    int nInserts = createSQLQuery(sql, paramList).executeUpdate();
    if (nInserts > 0) {
      LOG.info("Inserted %s geoLocationEntries from metadata", nInserts);
    }

  }

  /**
   * Looks for an entry whose device id is greater than previousDeviceId, or any entry when it is
   * null, ordered by device, requests one row and returns that entry's device, or null when none
   * is found.
   */
  public Device getNextDeviceByIdOrder(Long previousDeviceId) {
    JpaCriteriaQuery<GeoFixEntry> query = buildCriteriaQuery((b, cr, r, w) -> {
      w.add(b.isNotNull(r.get(GeoFixEntry_.device)));
      if(previousDeviceId != null){
        w.add(b.greaterThan(r.get(GeoFixEntry_.device).get(Device_.id), previousDeviceId));
      }
      cr.orderBy(b.asc(r.get(GeoFixEntry_.device)));
    });
    var geoFixEntry = findUniqueByCriteria(query, 1);
    return geoFixEntry == null ? null : geoFixEntry.getDevice();
  }
}
