/*
 * Produces the videos CSV report. writeReport calls doReport and then marks the job as CSV-only
 * and ready. doReport opens the custom-field, video and GPS repositories on one shared read-only
 * context. It writes the report parameters through the data writer, then a header row whose
 * custom-field columns come from the current non-derived media fields. It then pages through the
 * videos that match the job's date range, newest start time first. Start coordinates are fetched
 * once per page, and the helpers below build one row per video. The column order in
 * writeColumnHeaders must match the order in which doReport adds values.
 */
package com.albenex.pss.manager.model.reports.videos;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerService;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.CustomFieldRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.GeoFixEntryRepository;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.awt.Dimension;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VideosReportHandler extends ReportHandler
{
   private static final Log LOG = Log.makeLog();
   /**
    * Passed as the batch argument to getStartCoordinatesForVideos on every page.
    */
   private static final int BATCH_SIZE_GPS_COORDINATES = 4000;

   private final ReportHandlerService reportHandlerService;
   /**
    * Supplies the number of videos requested per page.
    */
   private final InitSettings initSettings;

   public VideosReportHandler(EntityRepositoryFactory entityRepositoryFactory,
                              @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
                              ReportHandlerService reportHandlerService,
                              InitSettings initSettings)
   {
      // Registers this handler under ReportType.VIDEOS. The factory and bundle become the
      // inherited entityRepositoryFactory and uiBundle that doReport reads.
      super(ReportType.VIDEOS, entityRepositoryFactory, uiBundle);
      this.reportHandlerService = reportHandlerService;
      this.initSettings = initSettings;
   }

   @Override
   public ReportJob writeReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException
   {
      session.progressChanged(null, "Initialising...");

      session.progressChanged(null, "Writing out report...");
      long start = System.currentTimeMillis();
      doReport(job, reportDir, session);
      LOG.info("Videos report completed in %ss", (System.currentTimeMillis() - start) / 1000);
      job.setAvailableFormats(ReportJob.ReportFormat.CSV);
      job.reportReady();
      return job;
   }

   @Override
   public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session)
   {
      // Returns the fixed value 1000 and reads neither the job nor the session.
      return 1000;
   }

   private void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException
   {
      // The system Date values build the query filter, while the LocalDate values below are only
      // written to the parameter lines and used for the day count.
      Date startDate = job.getSystemStartDateTime();
      Date endDate = job.getSystemEndDateTime();
      LocalDate localStartDate = job.getStartDate();
      LocalDate localEndDate = job.getEndDate();

      // All three repositories are created from one factory so they share a single read-only
      // context. Lazily loaded video data stays reachable while rows are built, and everything is
      // closed in reverse order when the block ends.
      try (EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext sharedContextFactory = entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
           CustomFieldRepository customFieldRepo = sharedContextFactory.create(CustomFieldRepository.class);
           VideoFileRepository videoFileRepo = sharedContextFactory.create(VideoFileRepository.class);
           GeoFixEntryRepository geoFixEntryRepo = sharedContextFactory.create(GeoFixEntryRepository.class);
           CSVWriter writer = createCsvWriter(reportDir, job);
           CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {
         // Grab current list of custom fields
         List<CustomField> fields = customFieldRepo.find(false, true, CustomFieldFamily.MEDIA);
         // Omit derived custom fields from the report
         fields.removeIf(CustomField::isDerived);

         // The count is inclusive: a start date equal to the end date gives 0 + 1 = 1 day.
         int nDays = DateUtil.daysUntil(localStartDate, localEndDate) + 1;
         // Write the report parameters to the data file
         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportVideosTitle)});
         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDate(localStartDate)});
         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportEndDate) + ":", formatCsvDate(localEndDate), "(" +
                                                                                                                                       nDays +
                                                                                                                                       " " +
                                                                                                                                       uiBundle.getString(UiBundle.Key.ReportDays) +
                                                                                                                                       ")"});
         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":", uiBundle.formatTime(job.getReportTime())});
         // Write out blank line as separator
         dataWriter.writeNext(new String[]{""});
         // Write headers
         writeColumnHeaders(writer, fields);
         // Fetch videos page by page and write out as we go
         VideoFileFilter filter = reportHandlerService.getVideoFileFilter(startDate, endDate);
         // Paging relies on this fixed order together with the start entity id that is set after
         // each written row.
         VideoFileSortOrder order = VideoFileSortOrder.STARTTIME_DESC;
         // Only the first request starts at offset 0. Later pages continue from the id stored by
         // setStartEntityId.
         PagedSearchSpec pageSpec = new PagedSearchSpec(0, initSettings.getMediaReportBatchSize());
         DateTimeFormatter durationFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
         DecimalFormat df = new DecimalFormat("#.##");
         // With "#.##" and HALF_UP, trailing zeros are dropped: 2500000 bytes gives 2.5 and is
         // written as "2.5".
         df.setRoundingMode(RoundingMode.HALF_UP);
         int processed = 0;
         // The loop ends at the first page that yields no new video. That page may be empty, or
         // may hold only the anchor video.
         boolean hasResults = true;
         while(hasResults)
         {
            // Reset on every page, so only rows written from this page keep the loop going.
            hasResults = false;
            PagedSearchResults<VideoFile> videoResults = videoFileRepo.find(filter, order, pageSpec);
            List<VideoFile> videoBatch = videoResults.getResults();
            // One lookup covers the whole page. A video with no entry in the map gets an empty GPS
            // cell.
            Map<VideoFile, GeoFix> gpsCoordinates = geoFixEntryRepo.getStartCoordinatesForVideos(videoBatch, BATCH_SIZE_GPS_COORDINATES);

            for(VideoFile vid : videoBatch)
            {
               // Skip the video the page was started from
               if(vid.getId().equals(pageSpec.getStartEntityId()))
               {
                  // The anchor video is neither counted nor allowed to set hasResults, so a page
                  // holding only the anchor ends the loop.
                  continue;
               }

               hasResults = true;
               processed++;

               // A video counts as deleted once deletion has been requested, even before a
               // deletion timestamp exists.
               boolean deleted = vid.isDeletionRequested() || vid.getDeletionTimeStamp() != null;
               boolean inIncident = vid.getIncidentCount() > 0;
               // The stored duration is divided by 90 and read as milliseconds. For example,
               // 900000 becomes 10000 ms, which is written as 00:00:10.
               Duration dur = Duration.ofMillis(vid.getDuration() / 90);
               boolean hasBookmark = StringUtil.isNotEmpty(vid.getBookmarkConfig());
               List<String> values = new ArrayList<>();
               StringBuilder resolution = new StringBuilder();

               // Width and height are added before fps, so applyFps can insert a separating space
               // only when a size is already present.
               applyFrameWidth(vid, resolution);
               applyFps(vid, resolution);

               values.add(vid.getUrn());
               values.add("" + vid.getRecordingIdentifier());
               values.add("" + vid.getIndex());
               values.add(vid.getOperator() != null ?
                          vid.getOperator().getUsername() :
                          "");
               values.add(getUserGroupName(vid.getOperator()));
               values.add(vid.getMediaType().toMediaTypeString());
               values.add(vid.getDevice().getDisplayId());
               values.add(getOrigin(vid));
               values.add(vid.getActivationMethod().getText());
               values.add(formatCsvDateTime(vid.getDownloadTimeStamp()));
               values.add(formatCsvDateTime(vid.getEditTimeStamp()));
               values.add(formatCsvDateTime(vid.getStartTimeStamp()));
               values.add(formatCsvDateTime(vid.getEndTimeStamp()));
               // The duration is formatted as a time of day counted from midnight, so it wraps
               // once it reaches 24 hours.
               values.add(durationFormatter.format(LocalTime.MIDNIGHT.plus(dur)));
               values.add(resolution.toString());
               // Bytes are divided by one million, so the column is in decimal megabytes.
               values.add(df.format(vid.safeGetSize() / 1000000.0D));
               GeoFix fix = gpsCoordinates.get(vid);
               values.add(fix != null ?
                          String.format("%.6f, %.6f", fix.getLat(), fix.getLng()) :
                          "");
               values.add("" + hasBookmark);
               values.add("" + inIncident);
               values.add("" + deleted);
               values.add(vid.getDeletedBy() != null ?
                          vid.getDeletedBy().getUserName() :
                          "");
               values.add(findVideoHash(vid));
               // Forces the lazy properties collection to load while the shared context is still
               // open, before it is iterated.
               Hibernate.initialize(vid.getProperties());
               Map<CustomField, Variant> properties = vid.getProperties();
               Map<String, Variant> fieldMap = new HashMap<>();
               // Each matched custom field is removed from fieldMap as its column is filled.
               // Whatever remains, including derived fields dropped from the column list, goes
               // into the final other-fields cell.
               populateFieldMap(properties, fieldMap);
               // Add custom field columns
               fields.forEach(f -> values.add(variantToString(fieldMap.remove(f.getName()))));
               String fieldText = getFieldText(fieldMap);
               values.add(fieldText);
               writer.writeNext(values.toArray(new String[0]));
               // Set after each written row, so the last video of the page becomes the anchor for
               // the next find.
               pageSpec.setStartEntityId(vid.getId());
            }
            // Runs after every page, including the final one that produced no rows, before the
            // next query.
            videoFileRepo.evictAll();
            if(hasResults)
            {
               // Flushing and reporting progress only for productive pages means the final empty
               // page adds no message.
               writer.flush();
               session.progressChanged(null, "Processed " + processed + " videos...");
            }
         }
      }
   }

   private void applyFrameWidth(VideoFile vid, StringBuilder resolution)
   {
      // Both dimensions must be positive. Otherwise no size text is produced, and the cell may
      // hold only the fps part or be empty.
      if(vid.getFrameWidth() > 0 && vid.getFrameHeight() > 0)
      {
         // The raw width and height pass through the video's transform before being written, so
         // the output is the transformed size: for example, "1920x1080".
         Dimension size = vid.getTransform().apply(new Dimension(vid.getFrameWidth(), vid.getFrameHeight()));
         resolution.append(size.width).append("x").append(size.height);
      }
   }

   private void applyFps(VideoFile vid, StringBuilder resolution)
   {
      // Rates of 0.1 or less are left out. With a size already present, the text becomes
      // "1920x1080 @30.0 fps"; without one, it is just "@30.0 fps".
      if(vid.getFps() > 0.1F)
      {
         double fps = vid.getFps();
         if(!resolution.isEmpty())
         {
            resolution.append(" ");
         }
         resolution.append("@").append(String.format("%.1f", fps)).append(" fps");
      }
   }

   private void populateFieldMap(Map<CustomField, Variant> properties, Map<String, Variant> fieldMap)
   {
      // Null properties leave fieldMap empty, so the row gets only the fixed custom-field columns
      // and an empty other-fields cell.
      if(properties != null)
      {
         for(Map.Entry<CustomField, Variant> entry : properties.entrySet())
         {
            // Entries are keyed by field name, so two fields sharing a name leave only the last
            // value iterated.
            fieldMap.put(entry.getKey()
                              .getName(), entry.getValue());
         }
      }
   }

   private String getFieldText(Map<String, Variant> fieldMap)
   {
      // An empty map gives an empty other-fields cell rather than an empty join.
      if(fieldMap.isEmpty())
      {
         return "";
      }

      List<String> otherFields = new ArrayList<>();
      // fieldMap is a HashMap, so the "name=value" pairs are joined in no defined order.
      fieldMap.forEach((name, value) -> otherFields.add(name + "=" + variantToString(value)));
      return StringUtil.join(otherFields, ", ");
   }

   /**
    * Returns the SHA-256 digest taken on download of the original, falling back
    * to the download digest, or an empty string if neither exists.
    */
   String findVideoHash(VideoFile vid)
   {
      Digest downloadDigest = vid.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD_ORIGINAL);
      if(downloadDigest != null)
      {
         return downloadDigest.toString();
      }

      downloadDigest = vid.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
      return downloadDigest != null ?
             downloadDigest.toString() :
             "";
   }

   private String getUserGroupName(PssUserOrGroup operator)
   {
      // A null operator gives an empty group cell, matching the empty username cell doReport
      // writes in that case.
      if(operator == null)
      {
         return "";
      }
      if(operator.isGroup())
      {
         // When the operator is itself a group, its own name is written as the group.
         return operator.getUsername();
      }
      Set<PssUserOrGroup> groups = operator.getUserGroups();
      if(groups == null || groups.isEmpty())
      {
         return "";
      }
      else
      {
         // Group names are sorted before joining, so groups Beta and Alpha are written as "Alpha,
         // Beta".
         return groups.stream()
                      .map(PssUserOrGroup::getUsername)
                      .sorted()
                      .collect(Collectors.joining(", "));
      }
   }

   private String getOrigin(VideoFile vid)
   {
      AuditLocation location = vid.getDownloadLocation();
      if(location == null)
      {
         return "";
      }
      // With no download location, the origin cell is empty; otherwise it holds the location
      // identifier.
      return location.getIdentifier();
   }

   private void writeColumnHeaders(CSVWriter writer, List<CustomField> fields)
   {
      List<String> columnHeaders = new ArrayList<>();

      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosUrn));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosRecordingIdentifier));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosRecordingRecordingIndex));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosUserGroup));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosFileType));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBadgeId));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosOrigin));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosActivationMethod));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosUploadDate));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosModificationDate));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportStartTime));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportEndTime));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDuration));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosQuality));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosDataSizeMb));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosGpsCoordinates));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosBookmarked));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosInIncident));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosDeleted));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosDeletedBy));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosSha256));

      // One column per non-derived media custom field, in the same order doReport fills them from
      // the same list.
      fields.forEach(cf -> columnHeaders.add(resolveCustomFieldColumnName(cf)));
      // The last column holds every property that did not match one of the columns above.
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosOtherFields));
      writer.writeNext(columnHeaders.toArray(new String[0]));
   }
}
