/*
 * Declares the video-file queries that the manager's persistence layer provides on top of the
 * generic EntityRepository operations. These are paged filtered searches with a matching count,
 * lookups by device and filename or by URN, and fetching other files of the same recording. It
 * also covers date-range counts and sums used for reports, and processing that hands rows to a
 * QueryResultProcessor instead of returning lists.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.VideoFileDao;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface VideoFileRepository extends EntityRepository<VideoFile>
{

  /**
   * Takes a list of media ids and returns video files rather than ids.
   */
  List<VideoFile> filterAssociatedVideos( List<Long> mediaIds );

  PagedSearchResults<VideoFile> find( VideoFileFilter filter, VideoFileSortOrder sortOrder, PagedSearchSpec searchSpec );

  /** The number of files the filter matches. */
  int findCount( VideoFileFilter filter );

  /**
   * Both overloads share the onlyDownloaded and includeArchivedDevices switches, so
   * device-plus-filename and URN lookups can be narrowed the same way.
   */
  VideoFile find( Device device, String filename, boolean onlyDownloaded, boolean includeArchivedDevices );

  VideoFile find( String mediaUrn, boolean onlyDownloaded, boolean includeArchivedDevices );

  /**
   * VideoFileRepositoryImpl answers this through findUnjoinedVideoFilesInSameRecording, passing
   * index + 1 when laterOnly is set and null otherwise.
   */
  List<VideoFile> findInSameRecording( VideoFile vf, boolean laterOnly, boolean includeNonDownloaded );

  List<VideoFile> findUnjoinedVideoFilesInSameRecording( VideoFile vf, Integer index, boolean includeNonDownloaded );

  List<VideoFile> getUnjoinedVideoFilesInRecording( UUID recordingId );

  VideoFile get( long videoId );

  VideoFile getByUrn( String urn );

  /**
   * Returns a VideoFile for the given entity rather than modifying it in place.
   */
  VideoFile getLocked( VideoFile videoFile );

  long sumDuration( Date start, Date end, boolean includeMetaVideos, boolean includeRolledoverVideos );

  int count( Date start, Date end, boolean includeMetaVideos, boolean includeRolloverVideos );

  int countOperators( Date start, Date end );

  int countDevices( Date start, Date end );

  int countRecordings( Date start, Date end );

  long sumSize( Date start, Date end, boolean includeMetaVideos, boolean includeRolledoverVideos, boolean includeIncidents );

  long sumRecordingsDuration( Date start, Date end );

  long managementHighLevelSummaryReportCountVideosInIncident( Date start, Date end, CustomField field, String fieldValue );

  long sumRecordingsSize( Date start, Date end );

  long managementHighLevelSummaryReportCountVideosAddedToIncidentAfterTimes( Integer timeToAdd0, Integer timeToPwait0 );

  /**
   * Results go to rowProcessor instead of a returned list, with packetSize passed through to the
   * implementation.
   */
  void processAll( long packetSize, QueryResultProcessor<VideoFile> rowProcessor );

  /**
   * Rows arrive as VideoFileDao.OperatorRecorderSummaryReportRow through rowProcessor, selected by
   * the given filter.
   */
  void createOperatorRecorderSummary( final VideoFileFilter vff, QueryResultProcessor<VideoFileDao.OperatorRecorderSummaryReportRow> rowProcessor );

  void evictAll();
}
