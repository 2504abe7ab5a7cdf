/*
 * Turns a time-ordered stream of device audit events into assignment rows, one per trip of a
 * device into the field, and passes them to a QueryResultProcessor. runReport first loads the
 * in-field list, then streams the main events through nextReportRow, and finally flushes whatever
 * is left. For each device, a DeviceTrack remembers the events around its open trip and fills that
 * trip's DeviceReport, while location events supply the end location. Reports wait in a FIFO queue
 * and are written in creation order once complete.
 */
package com.albenex.pss.manager.model.reports.userassignment;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

public class AssignmentReport
{
   // sentinel for an id that was looked up but is not known; reported as null
   final static Number NULL_ID = Integer.MAX_VALUE;

   /**
    * In-field events added through addDeviceInFieldEvent, consumed from the head in timestamp
    * order, so they must be added oldest first; each becomes a report carrying its start base
    * station and no end.
    */
   private final LinkedList<DeviceEvent> devicesInField = new LinkedList<>();
   /**
    * One track per device id, created on the device's first event and kept for the whole run.
    */
   private final HashMap<Long, DeviceTrack> deviceTracks = new HashMap<>();
   /**
    * Per device, the reports still waiting for an end location; processLocationEvent fills them
    * and drops those that become ready.
    */
   private final HashMap<Long, LinkedList<DeviceReport>> wantsLocationDeviceReports = new HashMap<>();
   /**
    * Reports in the order they were created; only the head is ever written, so a report that is
    * not ready holds back every report after it.
    */
   private final LinkedList<DeviceReport> reportQueue = new LinkedList<>();
   private final AuditReadRepository auditEntryRepo;
   public final Date reportStartDate;
   public final Date reportEndDate;
   private final QueryResultProcessor<AssignmentReportRow> consumer;

   public AssignmentReport(AuditReadRepository auditEntryRepo, LocalDate startDate, LocalDate endDate, QueryResultProcessor<AssignmentReportRow> consumer)
   {
      this.auditEntryRepo = auditEntryRepo;
      this.reportStartDate = DateUtil.fromServerLocalDate(startDate);
      // The bound is the start of the day after endDate, so events on endDate itself fall inside
      // the period.
      this.reportEndDate = DateUtil.fromServerLocalDate(endDate.plusDays(1));
      this.consumer = consumer;
   }

   public void runReport()
   {
      // Order matters: addAnyDeviceStillInFieldEvents drains devicesInField as the stream
      // advances, so the in-field events must be present before the first streamed event.
      auditEntryRepo.getAssignmentReportDeviceInFieldEvents(this);
      auditEntryRepo.iterateAssignmentReportRows(this);
      // Anything still queued or left in the in-field list is written as it stands, with a null
      // end date for trips that never closed.
      cleanupOutstandingDeviceReports(reportEndDate, consumer);
   }

   /**
    * Called for each event of the streaming query.
    *
    * @param event event to process
    * @return whether the main stream should be terminated
    */
   public boolean nextReportRow(DeviceEvent event)
   {
      // An in-field event that opened no report leaves the queue untouched and never ends the
      // stream.
      if (processEvent(event))
         return false;

      // Only complete reports at the head are written, which keeps the rows in creation order.
      while (!reportQueue.isEmpty() && reportQueue.peek().isReady())
         consumer.process(reportQueue.pop().reportRow());
      // The stream may stop once nothing is pending and the events have passed the end bound; one
      // unready report keeps it running.
      return (reportQueue.isEmpty() && event.timestamp.after(reportEndDate));
   }

   /**
    * @param event event to process
    * @return true if an in-field event produced no report, in which case the queue is not drained
    */
   private boolean processEvent(DeviceEvent event)
   {
      final Long deviceId = event.deviceId();
      // Every event updates its device's track before it is classified, so an in-field event's own
      // update still runs against the previous trip's report.
      final DeviceTrack deviceTrack = deviceTracks.computeIfAbsent(deviceId, d -> new DeviceTrack(event.deviceId));
      deviceTrack.update(event);

      final LinkedList<DeviceReport> locationReports = wantsLocationDeviceReports.computeIfAbsent(deviceId, l -> new LinkedList<>());


      // In-field entries at or before this event's time are queued first, so they come before any
      // report this event creates.
      addAnyDeviceStillInFieldEvents(event);

      if (event.isInFieldEvent())
      {
         DeviceReport deviceReport = processInFieldEvent(event, deviceTrack, locationReports);
         if (deviceReport == null)
            return true;
      }
      else if (event.isLocationEvent())
         processLocationEvent(event, locationReports);
      return false;
   }


   private void processLocationEvent(DeviceEvent event, LinkedList<DeviceReport> locationReports)
   {
      // A location event with no location still counts and is recorded as NULL_ID.
      final Number locationId = event.locationId != null ? event.locationId : NULL_ID;
      for (Iterator<DeviceReport> it = locationReports.iterator(); it.hasNext(); )
      {
         DeviceReport report = it.next();
         // endLocationId() reports NULL_ID as null, so an unknown end location is replaced by the
         // next known one.
         if (report.endLocationId() == null)
            report.endLocationId = locationId;
         // A ready report leaves this list but stays in reportQueue until it reaches the head.
         if (report.isReady())
            it.remove();
      }
   }

   /**
    * @return null if the event is outside the report period or the device already has an open report
    */
   private DeviceReport processInFieldEvent(DeviceEvent event, DeviceTrack deviceTrack, LinkedList<DeviceReport> locationReports)
   {
      // Events before the start bound or after the end bound are ignored; an event exactly at
      // either bound is kept.
      if (event.timestamp.before(reportStartDate) || event.timestamp.after(reportEndDate))
         return null;
      DeviceReport deviceReport = new DeviceReport(event);
      // A device already on an open trip keeps that report, so a second in-field event adds
      // nothing.
      if (deviceTrack.currentReport != null)
         return null;

      // Setting the trip start first lets setTripStartTimestamp drop older at-base events and
      // promote an earlier ending event to the starting one.
      deviceTrack.setTripStartTimestamp(event.timestamp);
      // The start fields are copied by populateReport once currentReport is set below.
      if (deviceReport.startBasestationId == null || deviceReport.startLocationId == null)
         getStartEventForDevice(event.timestamp, deviceTrack);

      // The report is now tracked in three places: as the device's open trip, as awaiting an end
      // location, and in output order.
      deviceTrack.currentReport = deviceReport;
      deviceTrack.populateReport();
      locationReports.add(deviceReport);
      reportQueue.add(deviceReport);
      return deviceReport;
   }

   /**
    * Queues the remaining in-field events and writes out all queued reports.
    * Called after all events have been processed.
    */
   private void cleanupOutstandingDeviceReports(Date reportEndDate, QueryResultProcessor<AssignmentReportRow> consumer)
   {
      // These are in-field events that no streamed event reached; they have no end date, so their
      // duration runs up to the time the row is built.
      while (!devicesInField.isEmpty())
         reportQueue.add(new DeviceReport(devicesInField.pop(), true));

      // The queue is written regardless of readiness, so incomplete reports appear with null end
      // fields.
      while (!reportQueue.isEmpty())
         consumer.process(reportQueue.pop().reportRow());
   }

   private void addAnyDeviceStillInFieldEvents(DeviceEvent event)
   {
      // Relies on devicesInField being in timestamp order, since it stops at the first entry later
      // than the event.
      while (!devicesInField.isEmpty() && !devicesInField.peek().timestamp.after(event.timestamp))
         reportQueue.add(new DeviceReport(devicesInField.pop(), true));
   }

   private void getStartEventForDevice(Date timestamp, DeviceTrack deviceTrack)
   {
      // Looks up the event that started this device's trip, as of the trip's start time.
      final DeviceEvent event = auditEntryRepo.getStartEventForDevice(deviceTrack.deviceId, timestamp);
      // When nothing is found, the epoch and NULL_ID mark the start as unknown, so the row's start
      // base station and location come out as null.
      if (event == null)
         deviceTrack.lastDeviceStartingEvent = new EventLocation(new Date(0), NULL_ID, NULL_ID);
      else
         deviceTrack.update(event);
   }

   public void addDeviceInFieldEvent(DeviceEvent event)
   {
      devicesInField.add(event);
   }

   /**
    * One audit row as read for the report; the fields are kept as given and may be null except
    * where a method below needs them.
    */
   public static class DeviceEvent
   {
      public final String username;
      public final Number basestationId;
      public final String shortId;
      public final Date timestamp;
      public final Number deviceId;
      public final Number id;
      public final Number locationId;
      public final AuditEntry.EventType eventType;
      public final String text;

      /**
       * The numeric type index is used as an ordinal into this array, so an index outside the
       * enum's range throws.
       */
      static AuditEntry.EventType[] eventTypes = AuditEntry.EventType.values();

      DeviceEvent(String username, Number basestationId, String shortId, Date timestamp, Number deviceId, Number id, Number locationId,
            Number eventTypeIndex, String text)
      {
         this.username = username;
         this.basestationId = basestationId;
         this.shortId = shortId;
         this.timestamp = timestamp;
         this.deviceId = deviceId;
         this.id = id;
         this.locationId = locationId;
         if (eventTypeIndex != null)
            eventType = eventTypes[eventTypeIndex.intValue()];
         else
            eventType = null;
         this.text = text;
      }

      /**
       * An in-field recorder event counts only if it has a username or its text differs from the
       * fixed message compared here.
       */
      boolean isInFieldEvent()
      {
         return (eventType == AuditEntry.EventType.RECORDER_IN_FIELD &&
               (username != null || !StringUtil.areEqual(text, "In field 00000000 00000000 00000000")));
      }

      boolean isLocationEvent()
      {
         // Returned and info events are the ones that supply a report's end location.
         return eventType == AuditEntry.EventType.DEVICE_RETURNED || eventType == AuditEntry.EventType.DEVICE_INFO;
      }

      Long deviceId()
      {
         // Throws if deviceId is null.
         return deviceId.longValue();
      }

      @Override
      public String toString()
      {
         return username + " : " + basestationId + " : " + shortId + " : " + timestamp + " : " + deviceId + " : " + id + " : " + locationId + " : " + eventType + " : " + text;
      }
   }

   /**
    * Time, location and optional base station of an event remembered by a DeviceTrack; the
    * two-argument form leaves the base station null.
    */
   public static class EventLocation
   {
      final Date timestamp;
      final Number locationId;
      final Number basestationId;

      EventLocation(Date timestamp, Number locationId)
      {
         this(timestamp, locationId, null);
      }

      EventLocation(Date timestamp, Number locationId, Number basestationId)
      {
         this.timestamp = timestamp;
         this.locationId = locationId;
         this.basestationId = basestationId;
      }
   }

   /**
    * Per-device state around the current trip: the last event before it started, the pending
    * ending and at-base events after it, and the open report they fill.
    */
   public static class DeviceTrack
   {
      final Long deviceId;

      DeviceReport currentReport;
      EventLocation lastDeviceStartingEvent;
      Date tripStartTimestamp;
      EventLocation futureDeviceEndingEvent;
      EventLocation futureAtBaseEvent;

      DeviceTrack(Number deviceId)
      {
         this.deviceId = deviceId.longValue();
      }

      /**
       * Start fields are filled only while empty, so the first starting event known wins; the
       * report closes once an at-base event has been seen during the trip.
       */
      void populateReport()
      {
         if (currentReport == null)
            return;

         if (lastDeviceStartingEvent != null)
         {
            if (currentReport.startBasestationId == null)
               currentReport.startBasestationId = lastDeviceStartingEvent.basestationId;

            if (currentReport.startLocationId == null)
               currentReport.startLocationId = lastDeviceStartingEvent.locationId;
         }

         if (tripStartTimestamp != null && futureAtBaseEvent != null && currentReport.endDate == null)
         {
            currentReport.endDate = futureAtBaseEvent.timestamp;
            currentReport.endBasestationId = futureAtBaseEvent.basestationId;
            // Clearing the trip start also drops the at-base event and re-enters populateReport;
            // currentReport is cleared only afterwards, and the null trip start keeps the nested
            // call from closing the report again.
            setTripStartTimestamp(null);
            currentReport = null;
         }
      }

      /**
       * Records the event in the slot its type and time call for, then retries filling or closing
       * the open report.
       */
      void update(DeviceEvent event)
      {
         // Switching on the enum throws if eventType is null.
         switch (event.eventType)
         {
            case RECORDER_EVENT:
               // Only recorder events whose text is exactly "At base" can close a trip.
               if (StringUtil.areEqual(event.text, "At base"))
                  deviceAtBaseUpdate(event);
               break;

            case DEVICE_INFO:
               deviceInfoUpdate(event);
               break;

            case DEVICE_DISCONNECT:
               deviceInfoUpdate(event);
               break;

            case DEVICE_DOCK:
            case DEVICE_RETURNED:
            case DEVICE_CONNECT:
               // Dock, return and connect events record no base station.
               futureDeviceEndingEvent = new EventLocation(event.timestamp, event.locationId);
               break;

            case DEVICE_UNDOCK_MANUAL:
            case DEVICE_UNDOCK_POOL:
            case DEVICE_UNDOCK_UNASSIGNED:
            case DEVICE_UNDOCK_MASS:
            case DEVICE_UNDOCK_ALLOCATED:
            case DEVICE_UNDOCK_UNASSIGNED_ALLOCATED:
            case DEVICE_UNDOCK_PERMANENT:
            case DEVICE_ASSIGN:
               deviceInfoUpdate(event);
               break;

            default:
               break;
         }

         populateReport();
      }

      private void deviceAtBaseUpdate(DeviceEvent event)
      {
         if (tripStartTimestamp != null)
            futureAtBaseEvent = new EventLocation(event.timestamp, event.locationId, event.basestationId);
      }

      private void deviceInfoUpdate(DeviceEvent event)
      {
         // Events before the trip, or any event when no trip is open, become the starting event
         // and clear the pending ending event.
         if (tripStartTimestamp == null || tripStartTimestamp.after(event.timestamp))
         {
            lastDeviceStartingEvent = new EventLocation(event.timestamp, event.locationId != null ? event.locationId : NULL_ID, event.basestationId);
            futureDeviceEndingEvent = null;
         }
         else if (tripStartTimestamp.equals(event.timestamp))
         {
            // An event at the exact trip start counts as both starting and ending, with no base
            // station recorded.
            lastDeviceStartingEvent = new EventLocation(event.timestamp, event.locationId != null ? event.locationId : NULL_ID);
            futureDeviceEndingEvent = new EventLocation(event.timestamp, event.locationId);
         }
         else
            futureDeviceEndingEvent = new EventLocation(event.timestamp, event.locationId, event.basestationId);
      }

      /**
       * Called with the in-field time to open a trip and with null from populateReport to close
       * it; either way it ends by repopulating the report.
       */
      void setTripStartTimestamp(Date tripStartTimestamp)
      {
         this.tripStartTimestamp = tripStartTimestamp;
         if (tripStartTimestamp != null)
         {
            // An at-base event from before the new trip cannot close it.
            if (futureAtBaseEvent != null && DateUtil.isAfter(tripStartTimestamp, futureAtBaseEvent.timestamp))
               futureAtBaseEvent = null;
            if (futureDeviceEndingEvent != null && tripStartTimestamp.after(futureDeviceEndingEvent.timestamp))
            {
               // An ending event seen before the trip began is the device's last known state, so
               // it becomes the starting event.
               lastDeviceStartingEvent = futureDeviceEndingEvent;
               futureDeviceEndingEvent = null;
            }
         }
         else
            futureAtBaseEvent = null;
         populateReport();
      }
   }

   /**
    * One trip's row under construction; user, badge and start time come from the opening event and
    * the rest is filled later by the track and by location events.
    */
   public static class DeviceReport
   {
      final String username;
      final String badgeId;
      final Date startDate;
      Number startBasestationId;
      Number endBasestationId;
      Number startLocationId;
      Number endLocationId;
      Date endDate;

      DeviceReport(DeviceEvent event)
      {
         this(event, false);
      }

      DeviceReport(DeviceEvent event, boolean setBasestationId)
      {
         username = event.username;
         badgeId = event.shortId;
         startDate = event.timestamp;

         // Only reports built from the in-field list take their start base station from the event
         // itself.
         if (setBasestationId)
            startBasestationId = event.basestationId;
      }

      AssignmentReportRow reportRow()
      {
         return new AssignmentReportRow(username, startBasestationId(), endBasestationId, startLocationId(), endLocationId(), badgeId, startDate, endDate);
      }

      boolean isReady()
      {
         // note startLocationId can legitimately be null
         return endDate != null && endLocationId != null;
      }

      Number endLocationId()
      {
         // NULL_ID is reported as null; real ids pass through unchanged.
         return !Objects.equals(endLocationId, NULL_ID) ? endLocationId : null;
      }

      Number startLocationId()
      {
         return !Objects.equals(startLocationId, NULL_ID) ? startLocationId : null;
      }

      Number startBasestationId()
      {
         return !Objects.equals(startBasestationId, NULL_ID) ? startBasestationId : null;
      }

   }

   /**
    * Converts each id to Long and computes the duration text; an open report is timed up to the
    * moment the row is built, so a start one hour earlier gives 01:00:00.
    */
   public static class AssignmentReportRow
   {
      public final String username;
      public final Long startBasestationId;
      public final Long endBasestationId;
      public final Long startLocationId;
      public final Long endLocationId;
      public final String badgeId;
      public final Date startDate;
      public final Date endDate;
      public final String duration;

      AssignmentReportRow(String username, Number startSite, Number endSite, Number startLocationId, Number endLocationId, String badgeId, Date startDate, Date endDate)
      {
         this.username = username;
         this.startBasestationId = startSite == null ? null : Long.valueOf(startSite.longValue());
         this.endBasestationId = endSite == null ? null : Long.valueOf(endSite.longValue());
         this.startLocationId = startLocationId == null ? null : Long.valueOf(startLocationId.longValue());
         this.endLocationId = endLocationId == null ? null : Long.valueOf(endLocationId.longValue());
         this.badgeId = badgeId;
         this.startDate = startDate;
         this.endDate = endDate;
         if (endDate != null)
            this.duration = getDurationString(startDate, endDate);
         else
            this.duration = getDurationString(startDate, new Date());
      }
   }


   /**
    * Formats elapsed whole seconds as hh:mm:ss, with hours not wrapping at a day: 3725 s gives
    * 01:02:05 and 90000 s gives 25:00:00.
    */
   private static String getDurationString(Date start, Date end)
   {
      long durationSeconds = DateUtil.secondsElapsed(start, end);
      final Duration dur = Duration.ofSeconds(durationSeconds);

      long hours = dur.toHours();
      long minutes = dur.toMinutes() - (hours * 60);
      long seconds = dur.getSeconds() - (hours * 60 * 60) - (minutes * 60);

      return String.format("%02d:%02d:%02d", hours, minutes, seconds);
   }
}
