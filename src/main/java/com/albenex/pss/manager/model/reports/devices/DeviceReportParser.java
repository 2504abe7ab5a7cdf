/*
 * Builds the report for one device by replaying its audit entries through a state machine, in the
 * order the helper hands them over. `create` makes an empty `DeviceReport` and a
 * `DeviceEntryParser` that writes into it. It then has the helper stream entries from one day
 * before the report start to the report end into the parser. Last, it calls `finish`, which closes
 * open periods and trims everything to the report window. Each state change goes through
 * `startNewEntry`. That closes `currentPeriod`, records it with the audit entry that opened it,
 * and opens a new period. Low-battery and in-field periods are tracked alongside, in their own
 * fields.
 */
package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.report.LegacyReportHelper;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.reports.AuditReportEntry;
import com.albenex.pss.manager.model.reports.devices.DevicePeriod.DeviceState;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Create a {@link DeviceReport} for a single device based on device audit
 * trail entries for that device.
 */
public class DeviceReportParser {
	
	/**
	 * The device audit trail entries that should be ignored by this report.
	 */	
	static final EventType[] IGNORED_EVENTS = {	
		EventType.DOWNLOAD_FILE_DOWNLOADED,
		EventType.RECORDER_UPDATE_CLOCK,
		EventType.RECORDER_FILE_DIGEST
	};
	
	/**
	 * Matched against the upper-cased text of a system-start entry, to choose PRERECORDING over
	 * RECORDING.
	 */
	private static final String PRERECORDING = "PRE-RECORD";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms; long literals keep the product in long arithmetic.
	 */
	private static final long ONE_DAY = 1000l * 60l * 60l * 24l;
	/**
	 * Prefixes that open a low-battery period when none is open. They are checked with
	 * `startsWithOneOf` against upper-cased text, so the match is at the start of the text only.
	 */
	private static final String[] BATTERY_LOW_WARNINGS = {"BATTERY LEVEL LOW", "BATTERY LEVEL CRITICAL", "BATTERY LEVEL NEAR EMPTY"};
	/**
	 * Prefixes that close an open low-battery period, so a start-up, shut-down or at-base message
	 * also ends it.
	 */
	private static final String[] BATTERY_OK_MESSAGES = {"BATTERY LEVEL OKAY", "START UP", "SHUT DOWN", "AT BASE"}; 
	
	/**
	 * Prevent instantiation.
	 */
	private DeviceReportParser(){		
	}
	
	/**
	 * Analyse device audit trail entries to create a report ready to be written out as JSON/HTML.
	 * 
	 * @param reportStart report start time (inclusive)
	 * @param reportEnd report end time (exclusive)
	 * @param version report version
	 * @param device device to report on
	 * @param legacyReportHelper helper used to fetch the audit entries
	 * @return {@link DeviceReport} for the device
	 */
	public static DeviceReport create(Date reportStart, Date reportEnd, long version, Device device, LegacyReportHelper legacyReportHelper){
		
		DeviceReport report = new DeviceReport(
				device.getLongId(),
				device.getSerialNumber(),
				device.getDisplayId(),
				reportStart, 
				reportEnd,
				version);
		
		// The parser must exist before the fetch because it is the callback that receives each
		// entry; its constructor also clears the report's period lists.
		DeviceEntryParser parser = new DeviceEntryParser(report, reportStart, reportEnd);
		
		//get entries from 1 day before the report start so the state at the start of the report is known
		Date entryStart = new Date(reportStart.getTime() - ONE_DAY);
		// The range begins a day early so that state changes before `reportStart` set the state in
		// force at the start; `finish` later drops what falls before `reportStart`.
		legacyReportHelper.findAuditReportEntries(entryStart, reportEnd, device, IGNORED_EVENTS, parser);
		
		// Must run only after every entry has been processed, since it closes the periods still
		// open and trims all lists to the report window.
		parser.finish();
		
		return report;
	}
	
	/**
	 * Parse all device entries and create report entries.
	 */
	private static class DeviceEntryParser implements QueryResultProcessor<AuditEntry> {
		
		private final DeviceReport report;		
		private final String deviceId;
		private final String deviceSerial;
		private final String deviceName;
		
		private final Date startTime; //inclusive
		private final Date endTime; //exclusive
		
		private final List<DevicePeriod> periods;
		private final List<AuditReportEntry> entries;
		private final List<DevicePeriod> lowBats;
		private final List<DeviceInFieldPeriod> inFields;
		
		/**
		 * `previous` is the period closed by the last state change; `startNewEntry` can make it
		 * current again when recording resumes quickly.
		 */
		private DevicePeriod currentPeriod;
		private DevicePeriod previous;
		/**
		 * A copy of the entry that opened `currentPeriod`; it is added to `entries` only when that
		 * period is recorded.
		 */
		private AuditReportEntry currentPeriodAuditEntry;
		
		/**
		 * `nextEntry` is the entry now being processed and `lastEntry` the one before it;
		 * `markDeviceStateFailed` backdates to `lastEntry`.
		 */
		private AuditEntry lastEntry;
		private AuditEntry nextEntry;
		/**
		 * The first in-field entry since the last at-base event, or null when no in-field period
		 * is open.
		 */
		private AuditReportEntry inFieldEvent;
		
		/**
		 * The open low-battery period, or null; `batteryFailCount` counts battery-caused stops and
		 * shutdowns inside the report range.
		 */
		private DevicePeriod currentLowBat = null;
		private int batteryFailCount = 0;
		
		/**
		 * Constructor for report per device.
		 * 
		 * @param report - report object to create data for
		 * @param startTime - start of this report period
		 * @param endTime - end of this report period
		 */
		public DeviceEntryParser(DeviceReport report, Date startTime, Date endTime){
			
			this.report = report;
			this.deviceId = report.getDeviceId();
			this.deviceSerial = report.getDeviceSerial();
			this.deviceName = report.getDeviceName();
			this.startTime = startTime;
			this.endTime = endTime;
			
			periods = report.getPeriods();
			// The parser adds to the lists returned by the report's getters and never sets them
			// back, so its results reach the report only through these references.
			periods.clear();
			
			entries = new ArrayList<>();
			report.setAuditEntries(entries);
			
			lowBats = report.getBatteryLowPeriods();
			lowBats.clear();
			
			inFields = report.getInFieldPeriods();
			inFields.clear();
			
			// UNKNOWN covers the time before the first state change; if that change comes before
			// `startTime`, this period ends before the window and `capDevicePeriods` drops it.
			currentPeriod = new DevicePeriod(startTime, DeviceState.UNKNOWN, deviceId, deviceSerial, deviceName);
		}
		
		@Override
		public void process(AuditEntry entry) {
			
			EventType type = entry.getEventType();
			String upperText = entry.getText().toUpperCase(Locale.ROOT);
			// Start is inclusive and end exclusive, so an entry stamped exactly at `endTime` is
			// out of range; only battery-failure counting uses this.
			final boolean inReportRange = !entry.getTimestamp().before(startTime) && entry.getTimestamp().before(endTime);
			
			//remember the previous entry as well as the current one
			lastEntry = nextEntry;
			// Must be set before the dispatch below, because `setState` takes the new period's
			// start time from `nextEntry`.
			nextEntry = entry;
			
			//update device state based on audit logs
			
			if (type == EventType.RECORDER_USER_START){				
				setState(DeviceState.RECORDING);				
			}
			else if (type == EventType.RECORDER_PRE_RECORD_USER_START){
				setState(DeviceState.PRERECORDING);				
			}
			else if (type == EventType.RECORDER_SYSTEM_START){
				setStateRecorderSystemStart(upperText);
			}
			else if (type == EventType.RECORDER_USER_STOP){
				setState(DeviceState.USER_STOPPED);
			}
			else if (type == EventType.RECORDER_PRE_RECORD_USER_STOP){
				setState(DeviceState.USER_STOPPED);
			}
			else if (type == EventType.RECORDER_SYSTEM_STOP){
				setStateRecorderSystemStop(upperText, inReportRange);
			}
			else if (type == EventType.RECORDER_USER_REVIEW){
				setState(DeviceState.USER_PLAYBACK);
			}
			else if (type == EventType.RECORDER_EVENT){
				setStateRecorderEvent(upperText, inReportRange, entry);
			}
			else if (type == EventType.RECORDER_IN_FIELD){				
				setStateRecorderInField(entry);
			}
			else if (type == EventType.DEVICE_DOCK || type == EventType.DEVICE_CONNECT){
				setState(DeviceState.AT_BASE);
			}						
		}
		
		private void setStateRecorderSystemStart(final String upperText){
			if (upperText.contains(DeviceReportParser.PRERECORDING)){
				setState(DeviceState.PRERECORDING);
			}
			else {
				setState(DeviceState.RECORDING);
			}
		}
		
		/**
		 * Checks run in order and the first match wins; for example, text containing both "NO
		 * VIDEO" and "BATTERY TOO LOW" gives SYSTEM_STOPPED_NO_VIDEO and no failure is counted.
		 */
		private void setStateRecorderSystemStop(final String upperText, final boolean inReportRange){
			
			//map message text to new device state
			
			if (upperText.contains("MAX RECORDING TIME")
				|| upperText.contains("MAX FILE SIZE REACHED")															
				){
				setState(DeviceState.SYSTEM_STOPPED_OK);
			}
			else if (upperText.contains("NO VIDEO")){
				setState(DeviceState.SYSTEM_STOPPED_NO_VIDEO);
				
			}
			else if (upperText.contains("BATTERY TOO LOW")){								
				//only count failures within the report date range
				if (inReportRange){
					batteryFailCount++;
				}				
				//set new device state
				setState(DeviceState.SYSTEM_STOPPED_BATTERY_LOW);				
			}
			else if (upperText.contains("SHUTTING DOWN")){				
				setState(DeviceState.SYSTEM_STOPPED_USER_SHUTDOWN);				
			}			
			else {
				setState(DeviceState.SYSTEM_STOPPED_OTHER);
			}
		}
		
		/**
		 * Runs three independent steps on one entry: a failure check, a state-change chain and
		 * low-battery tracking. One entry can therefore set SYSTEM_FAILURE, then try another
		 * state, and also open or close a low-battery period.
		 */
		private void setStateRecorderEvent(final String upperText, final boolean inReportRange, AuditEntry entry){
			
			//map message text to new device state; a restart is treated as a system failure
			
			if (upperText.contains("SYSTEM FAILURE")
				|| upperText.contains("SOFT WATCHDOG TIMEOUT")){
				setState(DeviceState.SYSTEM_FAILURE);
			}
			else if (upperText.startsWith("RESTART")){
				setState(DeviceState.SYSTEM_FAILURE);
			}			
			
			// This chain runs even when the failure check above has set SYSTEM_FAILURE; in that
			// case a "START UP" text leaves the state alone, because `setStateStartUp` ignores
			// SYSTEM_FAILURE.
			if (upperText.contains("SHUT DOWN")){
				setStateShutDown();
			}
			else if (upperText.contains("BATTERY LEVEL NEAR EMPTY; SHUTTING DOWN")){
				// This text also starts with "BATTERY LEVEL NEAR EMPTY", so the low-battery step
				// below opens a low-battery period if none is open.
				setBatteryNearlyEmptyShuttingDown(inReportRange);				
			}
			else if (upperText.contains("START UP")){
				setStateStartUp();
			}
			else if (upperText.contains("AT BASE")){
				setStateAtBase();
			}
			else if (upperText.contains("MEDIA FULL")){
				setState(DeviceState.SYSTEM_STOPPED_MEDIA_FULL);
			}
			else if (currentPeriod.getState() == DeviceState.NOT_STARTED
				&& upperText.contains("CHARGER NOT PRESENT")){
				setState(DeviceState.USER_STOPPED);
			}
			else if (currentPeriod.getState() == DeviceState.USER_STOPPED
				&& upperText.contains("CHARGER PRESENT")){
				setState(DeviceState.NOT_STARTED);
			}
						
			// At most one low-battery period is open at a time; repeated warnings keep the first
			// start time, and a period still open at the end is closed by `finish` at `endTime`.
			if (currentLowBat == null &&
					StringUtil.startsWithOneOf(upperText, BATTERY_LOW_WARNINGS)
					){
				currentLowBat = new DevicePeriod(entry.getTimestamp(), null, DeviceState.BATTERY_LOW, deviceId, deviceSerial, deviceName);
				lowBats.add(currentLowBat);
			}
			else if (currentLowBat != null
					&& StringUtil.startsWithOneOf(upperText, BATTERY_OK_MESSAGES)
					){
				//battery no longer low, close the low battery period
				currentLowBat.complete(entry.getTimestamp());
				currentLowBat = null;
			}
		}		
		
		/**
		 * Handle an 'in field' event and remember the start of the in field period.
		 *
		 * @param entry - the in field audit entry
		 */
		private void setStateRecorderInField(AuditEntry entry){
			
			// The state only changes when the device has not failed; a failure state is kept until
			// some other event replaces it.
			if (currentPeriod.getState() != DeviceState.SYSTEM_FAILURE){
				//a system failure state is kept while the device is in field
				setState(DeviceState.NOT_STARTED);	
			}
			
			//remember that we were in field to show as a periods on the in field section of the report
			if (inFieldEvent == null){
				// Only the first in-field entry is kept, so repeated in-field events before an
				// at-base event keep the earliest start and its operator.
				inFieldEvent = new AuditReportEntry(entry);
			}			
		}
		
		private void setStateShutDown(){
			// A shutdown that follows a battery-failure state is recorded as a low-battery
			// shutdown rather than a user shutdown.
			if (currentPeriod.getState().isBatteryFail()){
				//in a battery fail state this is a battery fail shut down
				setState(DeviceState.SYSTEM_SHUTDOWN_LOW_BATTERY);
			}
			else {
				setState(DeviceState.USER_SHUTDOWN);
			}
		}
		
		private void setBatteryNearlyEmptyShuttingDown(final boolean inReportRange){
			if (inReportRange){
				batteryFailCount++;
			}
			setState(DeviceState.SYSTEM_SHUTDOWN_LOW_BATTERY);
		}
		
		private void setStateStartUp(){
			
			// Start-up in SYSTEM_FAILURE changes nothing; after a shutdown state it gives
			// USER_STARTUP; from any other state it is treated as a missed failure and backdated.
			if (currentPeriod.getState() != DeviceState.SYSTEM_FAILURE){				
				if (currentPeriod.getState().isShutdown()){
					//only change state to start-up if last state was one of the shutdown states
					setState(DeviceState.USER_STARTUP);
				}
				else {
					//if start-up event but state is currently another state then this must
					//be a missed system failure event								
					markDeviceStateFailed();
				}
				
			}
		}
		
		private void setStateAtBase(){
			//mark in-field periods
			setState(DeviceState.AT_BASE);
			if (inFieldEvent != null){													
				// `nextEntry` is the at-base entry; a zero-length in-field period is not recorded,
				// but `inFieldEvent` is still cleared.
				if (inFieldEvent.getTimestamp().getTime() - nextEntry.getTimestamp().getTime() != 0){					
					DeviceInFieldPeriod period = new DeviceInFieldPeriod(inFieldEvent.getTimestamp(), 
							nextEntry.getTimestamp(), 
							deviceId,
							deviceSerial,
							deviceName,
							inFieldEvent.getDeviceOperatorName(),
							inFieldEvent.getDeviceOperatorId());					
					inFields.add(period);				
				}
				inFieldEvent = null;
			}
		}
		
		/**
		 * Finish recording of report data, make final modification so report data for device 
		 * ready for conversion to JSON etc.
		 */
		public void finish(){			
			// Includes only failures whose entries fell inside the report range.
			report.setBatteryFailCount(batteryFailCount);
			
			//set end time for current report section
			updatePeriods(endTime);				 
		
			// An open low-battery period is closed at the report end, because `capDevicePeriods`
			// below reads every end time.
			if (currentLowBat != null){
				currentLowBat.complete(endTime);
			}
			// An in-field period with no at-base event yet runs to the report end, using the first
			// in-field entry's operator.
			if (inFieldEvent != null){
				DeviceInFieldPeriod period = new DeviceInFieldPeriod(inFieldEvent.getTimestamp(), 
						endTime, 
						deviceId, 
						deviceSerial, 
						deviceName, 
						inFieldEvent.getDeviceOperatorName(), 
						inFieldEvent.getDeviceOperatorId());
				inFields.add(period);
			}
			
			//cap periods
			capDevicePeriods(lowBats);
			// This trimming relies on every period having an end time, so it must follow the
			// completion steps above.
			capDevicePeriods(inFields);
			capDevicePeriods(periods);
			
			//remove audit entries outside of time range (since we expand audit entries to start a day early)
			entries.removeIf((entry -> entry.getTimestamp().before(startTime)));
		}
		
		/**
		 * Add final {@link DevicePeriod} and any associated audit entry to 
		 * report data.
		 * 
		 * @param endTime - end time for period
		 */
		private void updatePeriods(Date endTime){
			
			// Completing the period before the identity check means a resumed period also gets its
			// end moved to `endTime`.
			currentPeriod.complete(endTime);
			
			// A resumed period is the same object as `previous` and is already in `periods`, so
			// this check stops it being added twice; the stop period it replaced, and its audit
			// entry, are never added.
			if (currentPeriod != previous){
				periods.add(currentPeriod);
				
				if (currentPeriodAuditEntry != null){					
					currentPeriodAuditEntry.setPeriod(currentPeriod);
					entries.add(currentPeriodAuditEntry);
				}
			}
		}
		
		
		/**
		 * Drops periods that end before `startTime` and moves earlier starts up to `startTime`.
		 * With `startTime` 00:00, a period from 22:00 to 23:00 the day before is removed, and one
		 * from 23:00 to 01:00 becomes 00:00 to 01:00.
		 */
		private void capDevicePeriods(Collection<? extends DevicePeriod> periods){
			
			//cap previous periods
			Iterator<? extends DevicePeriod> it = periods.iterator();
			while (it.hasNext()){
				DevicePeriod period = it.next();
				// `before` is strict, so a period ending exactly at `startTime` is kept and
				// clamped to zero length.
				if (period.getEndTime().before(startTime)){
					//period entirely before the report start
					it.remove();
				}
				else if (period.getStartTime().before(startTime)){
					//period starts before the report start
					period.setStartTime(startTime);
				}			
			}
		}
		
		/**
		 * Start a new device period for the next audit log period (unless current period same
		 * as new state)
		 * 
		 * @param deviceState - state now applies to device
		 */
		private void setState(DeviceState deviceState){					
			// Passing the current state changes nothing, because `startNewEntry` only acts when
			// the state differs.
			startNewEntry(deviceState, nextEntry.getTimestamp());
		}
		
		/**
		 * Mark the device as failed, starting from the previous entry's time if there is one.
		 */
		private void markDeviceStateFailed(){			
			
			// If the previous entry was at 10:00 and the start-up at 10:05, the failure period
			// starts at 10:00 and the earlier period ends there.
			startNewEntry(DeviceState.SYSTEM_FAILURE, 
					lastEntry != null ? lastEntry.getTimestamp() : nextEntry.getTimestamp()
					);
		}
		
		/**
		 * Start a new entry if information represented by audit log entries has changed device state.
		 * 
		 * @param deviceState - new device state
		 * @param entryTime - time to use for ending previous section and starting new section
		 */
		private void startNewEntry(DeviceState deviceState, Date entryTime){
									
			//resume the previous period if recording starts again within 1s of a system stop
			if (deviceState == DeviceState.PRERECORDING || deviceState == DeviceState.RECORDING){								   				
	    		
				// A system stop followed by recording within 1 s is treated as one continuous
				// period, by making `previous` current again.
				if ((currentPeriod.getState() == DeviceState.SYSTEM_STOPPED_OK || currentPeriod.getState() == DeviceState.SYSTEM_STOPPED_OTHER)
					&& previous != null					
					&& currentPeriod != previous) {
					// For example, a stop at 10:00:00.500 and recording at 10:00:01.200 gives 500
					// >= 1200 - 1000 = 200, so the earlier period resumes. At 10:00:01.600 it
					// gives 500 < 600, so a new period starts.
					if (currentPeriod.getStartTimeMs() >= entryTime.getTime() - 1000l){
						currentPeriod = previous;
					}
				}				
			}						
			
			//create the device state records if state changed
			if (deviceState != currentPeriod.getState()){				
				// Ends the current period at the new entry's time and records it with its opening
				// entry, unless it is the resumed `previous`.
				updatePeriods(entryTime);
				
				previous = currentPeriod;				
				currentPeriod = new DevicePeriod(entryTime, deviceState, deviceId, deviceSerial, deviceName);
				
				// Each new period keeps a copy of the entry that caused it; that copy is linked to
				// the period in `updatePeriods`.
				currentPeriodAuditEntry = nextEntry != null ? new AuditReportEntry(nextEntry) : null;				
			}
		}
	}	
}
