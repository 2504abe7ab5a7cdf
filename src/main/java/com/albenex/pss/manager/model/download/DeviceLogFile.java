/*
 * Turns one device's text log, fed one line at a time, into audit entries and hands them to Logic
 * in batches. decodeLine checks the line shape, decodeEntry turns the seconds count into a Date
 * and splits off any leading recording filename, and addEntry first asks the charge processor
 * whether to keep the line, then picks an event type by message text through a builder that doLog
 * completes and buffers. Lines must arrive in log order, because CURRENT OPERATOR lines set the
 * operator applied to later events, and expired pre-record lines rewrite or drop entries still
 * buffered. Held entries reach Logic only through partial flushes or an explicit flush.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceLogFile {
	private static final Log LOG = Log.makeLog();

	// Filename and message content parsing
	private static final Pattern LINE_PATTERN = Pattern.compile("(-?\\d+) \\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2} (.*)");
	/**
	 * Group 1 is the whole filename (PSS- or PSSR- prefix, .mp4 or .pss extension) and group 8 is
	 * the text after the single space, e.g. "PSS-a1.mp4 Recording stopped" gives "PSS-a1.mp4" and
	 * "Recording stopped".
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile("(((PSS-)|(PSSR-))\\S+((\\.mp4)|(\\.pss))) (.*)");

	// Patterns for log lines - matched against the text after any filename
	private static final String RECORDING_STARTED = "Recording started";
	/**
	 * Applied to the text after "Recording started"; matches() needs all four 8-digit hex ids and
	 * the decimal number, and only groups 1 to 3 and the trailing group 6 are read.
	 */
	private static final Pattern VIDEO_IDS_PATTERN = Pattern.compile(" (\\p{XDigit}{8}) (\\p{XDigit}{8}) (\\p{XDigit}{8}) (\\p{XDigit}{8}) (\\d+)(.*)"); // 4 id's, and optional input
	/**
	 * Strips one more leading decimal number from the start-reason text so the bare reason word
	 * can be compared.
	 */
	private static final Pattern VIDEO_INPUT_PATTERN = Pattern.compile(" (\\d+)(.*)"); // optional input
	private static final String RECORDING_STOPPED = "Recording stopped";
	private static final String MANUAL_PRE_RECORD = "Manual pre-record";
	private static final String PRERECORD_TRANSITION = "Pre-recording to recording transition";
	private static final String STOP_BUTTON_PRESSED = "STOP BUTTON PRESSED";
	private static final String REMOTE_RECORDING_START = "REMOTE CONTROL: START RECORDING";
	private static final String REMOTE_RECORDING_STOP = "REMOTE CONTROL: STOP RECORDING";
	private static final String RTC_SET_PREFIX = "RTC SET";
	private static final String RTC_SET_PREFIX_2 = "CLOCK HAS GONE ";
	private static final String CURRENT_OPERATOR_PREFIX = "CURRENT OPERATOR";
	/**
	 * Applied to the text after "IN FIELD"; matches() means exactly three ids and nothing after
	 * them.
	 */
	private static final Pattern FIELD_IDS_PATTERN = Pattern.compile(" (\\p{XDigit}{8}) (\\p{XDigit}{8}) (\\p{XDigit}{8})"); // 3 id's
	private static final String IN_FIELD_PREFIX = "IN FIELD";
	private static final String PLAYBACK_MSG = "PLAYBACK";
	private static final String ENTERING_MENU_MSG = "ENTERING MENU";
	private static final String MANUAL_START_MSG = "MANUAL";
	private static final String INDICATORS_ENABLED_MSG = "INDICATORS ENABLED";
	private static final String INDICATORS_DISABLED_MSG = "INDICATORS DISABLED";
	private static final String HUSH_MODE_ENABLED_MSG = "HUSH MODE ENABLED";
	private static final String HUSH_MODE_DISABLED_MSG = "HUSH MODE DISABLED";
	private static final String BOOKMARK_MSG = "BOOKMARK";
	private static final String NULL_FILE_BOOKMARK_MSG = "<NULL> BOOKMARK"; // manual bookmark but file being recorded to has been deleted
	private static final String POST_RECORDING_BOOKMARK_MSG = "POST-RECORDING BOOKMARK"; // Post recording bookmark
	private static final String EXPIRED_PRE_RECORD_MSG = "EXPIRED PRE-RECORDING FILE DELETED";
	private static final String TRACE_MSG = "TRACE";
	private static final String DIGEST_PREFIX = "DIGEST: ";
	/**
	 * Type before the first colon, hex digits after it; matches() fails if anything follows the
	 * hex.
	 */
	private static final Pattern DIGEST_PATTERN = Pattern.compile("([^:]+):(\\p{XDigit}+)");
	private static final String COMPANION_APP_PREFIX = "COMPANION APP";
	private static final String PAR_PREFIX = "PEER ASSIST DEVICE "; // const used with 17 character MAC address <macaddress> PAIRED <state>
	/**
	 * Only ever applied to exactly 17 characters, i.e. six two-digit hex pairs and five colons, in
	 * either letter case.
	 */
	private static final Pattern MAC_PATTERN = Pattern.compile("^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}");
	private static final String ESIM_PROVISION_SUCCESS_PREFIX = "MOBILE ESIM PROVISION: SUCCESS";
	private static final String ESIM_PROVISION_FAILURE_PREFIX = "MOBILE ESIM PROVISION: FAIL";
	private static final String ALARMS_MUTED_MSG         = "ALARMS MUTED";
	private static final String ALARMS_UNMUTED_MSG       = "ALARMS UNMUTED";
	private static final String AUDIO_MUTED              = "AUDIO MUTED";
	private static final String AUDIO_UNMUTED            = "AUDIO UNMUTED";

	private static final String AUTOMATIC_ROUTINE_RECORDING_START = "Automatic routine-record";
	private static final String ROUTINE_RECORDING_PAUSED = "Routine-recording Paused";
	private static final String ROUTINE_RECORDING_RESTARTED = "Routine-recording Resumed";
	private static final String ROUTINE_RECORDING_CONTINUATION = "Routine-recording Continuation";
	private static final String MANUAL_ROUTINE_RECORDING_START = "Manual routine-record";
	private static final String AUDIO_ONLY_RECORDING_STARTED = "Audio-only-recording Started";
	private static final String AUDIO_ONLY_RECORDING_CONTINUATION = "Audio-only-recording Continuation";

	// Device log file handling
	private static final int MAX_MEM_AUDIT_ENTRIES = 110;
	/**
	 * On a partial flush the newest 15 entries stay buffered, so later lines such as an expired
	 * pre-record deletion can still edit or drop them.
	 */
	private static final int NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH = 15;

	private final Logic logic;
	private final Device device;
	/**
	 * Sees every timestamped line before classification, and can discard a line so no audit entry
	 * is made for it.
	 */
	private final DeviceChargeLogProcessor chargeProcessor;
	private final String logFileName;

	// While processing a device log file, the operator (if any) gets baked in to
	// events. Events are processed in sequence, so we simply keep track of who
	// the current operator is.
	private PssUserOrGroup currentOperator;
	/**
	 * Caches the Logic lookup per operator for the life of this instance; a null lookup result is
	 * fetched again next time, as get cannot tell it from a miss.
	 */
	private final HashMap<PssUserOrGroup, AuditUser> operatorToAuditUser = new HashMap<>();
	/**
	 * Entries not yet passed to Logic; partialFlush replaces this list rather than clearing it.
	 */
	private List<AuditEntry> entries;

	public DeviceLogFile(Logic logic, Device device, String logFileName) {
		this.entries = new ArrayList<>();
		this.chargeProcessor = new DeviceChargeLogProcessor();
		this.logic = logic;
		this.device = device;
		this.logFileName = logFileName;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * The line must match as a whole: a signed integer of seconds, a fixed-width date and time
	 * that is checked but not read, then the detail text; any other line is only logged as a
	 * warning.
	 */
	public void decodeLine(String line) {
		Matcher matcher = LINE_PATTERN.matcher(line);
		if (matcher.matches())
			decodeEntry(line, matcher.group(1), matcher.group(2));
		else
			LOG.warn("Unrecognised line \"" + line + "\" in device log file \"" + logFileName + "\"");
	}

	/**
	 * Sends every buffered entry to Logic and empties the buffer, so held entries are written only
	 * here or by partial flushes, and a second call sends nothing.
	 */
	public void flush() {
		logic.logMultipleFromDeviceIgnoringDuplicates(entries);
		entries.clear();
	}

	/**
	 * Example: with 110 held entries the first 95 go to Logic and the newest 15 are copied into a
	 * fresh list; the copy matters because subList is a view over the old list; with 15 or fewer
	 * held nothing happens.
	 */
	private void partialFlush() {
		if (entries.size()>NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH) {
			logic.logMultipleFromDeviceIgnoringDuplicates(entries.subList(0, entries.size() - NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH));
			entries = new ArrayList<>(entries.subList(entries.size() - NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH, entries.size()));
		}
	}

	private void decodeEntry(String line, String timestampString, String detail) {
		Date timestamp;
		try {
			// The log counts seconds, Date wants milliseconds; the pattern guarantees digits, so
			// parsing fails only on a number too large for a long.
			timestamp = new Date(Long.parseLong(timestampString)*1000L);
		} catch (NumberFormatException e) {
			LOG.error(e, "Unrecognised timestamp in line \"" + line + "\" in device log file \"" + logFileName + "\"");
			return;
		}
		String entryFileName = null;
		Matcher matcher = FILENAME_PATTERN.matcher(detail);
		// With a recognised filename, detail becomes the text after it; otherwise the filename
		// stays null and detail is untouched.
		if (matcher.matches()) {
			entryFileName = matcher.group(1);
			detail = matcher.group(8);
		}
		addEntry(timestamp, detail, entryFileName);
	}

	/**
	 * The branches are tried in order and the first hit wins, so a new message kind must go above
	 * any broader test it would otherwise fall into; most tests use the upper-cased text, but the
	 * per-file start, stop and transition tests use the case-sensitive detail.
	 */
	private void addEntry(Date timestamp, String detail, String entryFileName) {
		DeviceLogFileAuditEntryBuilder builder = DeviceLogFileAuditEntryBuilder.entryWith(device, timestamp, detail);
		String upper = detail.toUpperCase(Locale.ROOT);
		// KEEP carries on to classification, DISCARD drops the line, and any other result throws
		// an Error.
		switch (chargeProcessor.processEvent(detail, timestamp.getTime())) {
		case KEEP:
			// Fall through to the rest of the logic
			break;
		case DISCARD:
			// End processing
			return;
		default:
			throw new Error("Unknown charge processor result");
		}
		// Checked after the charge processor, so a trace line still reaches it but never becomes
		// an entry.
		if (upper.startsWith(TRACE_MSG)) {
			return;
		} else if (upper.startsWith(RTC_SET_PREFIX) || upper.startsWith(RTC_SET_PREFIX_2)) {
			builder.withEventType(EventType.RECORDER_UPDATE_CLOCK);
		} else if (upper.startsWith(IN_FIELD_PREFIX)) {
			builder.withEventType(EventType.RECORDER_IN_FIELD);
			// The ids are parsed as long then cast, so a value such as ffffffff fits an int as a
			// negative number; non-zero ids only give a warning, and the affected operator is
			// added only when all three ids parse.
			Matcher matcher = FIELD_IDS_PATTERN.matcher(detail.substring(IN_FIELD_PREFIX.length()));
			if (matcher.matches()) {
				try {
					int basestationIdentifier = (int) Long.parseLong(matcher.group(1),16);
					int recorderIdentifier = (int) Long.parseLong(matcher.group(2),16);
					int fieldTripIdentifier = (int) Long.parseLong(matcher.group(3),16);
					if (basestationIdentifier != 0 || recorderIdentifier != 0 || fieldTripIdentifier != 0)
						LOG.warn("In-field field trips no longer supported: 0x%08x 0x%08x 0x%08x", basestationIdentifier, recorderIdentifier, fieldTripIdentifier);
					// doLog then records the current operator, if any, as the affected user.
					builder.willIncludeAffectedOperator();
				} catch (NumberFormatException e) {
					LOG.error(e, "Error parsing identifiers from DeviceLog");
				}
			}
		} else if (upper.startsWith(CURRENT_OPERATOR_PREFIX)) {
			// The operator line itself is never logged; it only changes the operator used for
			// later events.
			builder.suppressEvent();
			String operatorJson = detail.substring(CURRENT_OPERATOR_PREFIX.length());
			try {
				// Gson returns null for empty JSON, which clears the current operator.
				DeviceOperatorMetadata operatorMetadata = MetadataGsonBuilder.createSimpleGson().fromJson(operatorJson, DeviceOperatorMetadata.class);
				if (operatorMetadata == null) {
					currentOperator = null;
				} else {
					// Import runs only when the operator changes, so repeated identical operator
					// lines cost no import.
					if (currentOperator == null ||
						!operatorMetadata.isEquivalentTo(currentOperator)) {
						currentOperator = logic.importDeviceOperatorMetadata(operatorMetadata, new MetadataImportCache());
					}
				}
			} catch(Throwable t) {
				LOG.warn("Failed to parse operator metadata %s from event log: %s", operatorJson, t.getMessage());
			}
		} else if (upper.contains(DIGEST_PREFIX)) {
			Digest digest = extractDigest(detail);
			if (digest != null)
				LOG.info("Recording digest for %s: %s", entryFileName, digest);
			builder.withLogVideoFile(entryFileName)
					.withDigest(digest)
					.withEventType(EventType.RECORDER_FILE_DIGEST);
		} else if (upper.endsWith(PLAYBACK_MSG)) {
			builder.withLogVideoFile(entryFileName)
					.isToBeAnOperatorEvent()
					.withEventType(EventType.RECORDER_USER_REVIEW);
		} else if (upper.startsWith(INDICATORS_DISABLED_MSG) || upper.startsWith(HUSH_MODE_ENABLED_MSG)) {
			builder.withLogVideoFile(entryFileName)
					.isToBeAnOperatorEvent()
					.withEventType(EventType.RECORDER_HUSH_MODE_ENABLED);
		} else if (upper.startsWith(INDICATORS_ENABLED_MSG) || upper.startsWith(HUSH_MODE_DISABLED_MSG)) {
			builder.withLogVideoFile(entryFileName)
					.isToBeAnOperatorEvent()
					.withEventType(EventType.RECORDER_HUSH_MODE_DISABLED);
		} else if (upper.startsWith(BOOKMARK_MSG) || upper.startsWith(NULL_FILE_BOOKMARK_MSG) || upper.startsWith(POST_RECORDING_BOOKMARK_MSG)) {
			builder.withLogVideoFile(entryFileName)
					.isToBeAnOperatorEvent()
					.withEventType(EventType.RECORDER_BOOKMARK);
		} else if (upper.startsWith(REMOTE_RECORDING_START)) {
			builder.withEventType(EventType.RECORDER_REMOTE_START);
		} else if (upper.startsWith(REMOTE_RECORDING_STOP)) {
			builder.withEventType(EventType.RECORDER_REMOTE_STOP);
		} else if (upper.startsWith(COMPANION_APP_PREFIX)) {
			// Exactly one colon is required, so a message with a second colon becomes a plain
			// RECORDER_EVENT; with a filename the view, edit and play texts get footage types,
			// without one only the file-list text does.
			String[] bits = detail.split(":");
			if (bits.length == 2) {
				String message = StringUtil.trimToEmpty(bits[1]);
				if (entryFileName != null) {
					if (StringUtil.areEqual("View Video File", message)) {
						builder.withEventType(EventType.FOOTAGE_VIEW_APP);
					} else if (StringUtil.areEqual("Edit Video File", message)) {
						builder.withEventType(EventType.FOOTAGE_EDIT_APP);
					} else if (StringUtil.areEqual("Play Video File", message)) {
						builder.withEventType(EventType.FOOTAGE_PLAY_APP);
					} else {
						builder.withEventType(EventType.RECORDER_EVENT);
					}
					builder.isToBeAnOperatorEvent()
							.withLogVideoFile(entryFileName);
				} else if (StringUtil.areEqual("View Video File list", message)) {
					builder.isToBeAnOperatorEvent()
							.withEventType(EventType.FOOTAGE_LIST_APP);
				} else {
					builder.withEventType(EventType.RECORDER_EVENT);
				}
			} else {
				builder.withEventType(EventType.RECORDER_EVENT);
			}
		} else if (upper.startsWith(PAR_PREFIX)) {
			builder.withEventType(EventType.RECORDER_EVENT);
			// Only look for a MAC address if the message is long enough to hold one
			if (detail.length() >= PAR_PREFIX.length() + 17) {
				Matcher matcher = MAC_PATTERN.matcher(detail.substring(PAR_PREFIX.length(), PAR_PREFIX.length() + 17));
				if (matcher.matches()) {
					String mac = matcher.group(0);
					// The read-only context is closed by try-with-resources; the user found for
					// the address becomes the event operator, which doLog uses when the current
					// operator does not apply.
					try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
						builder.withEventOperator(ctxt.db.bleProfileDao.findUserForMac(mac));
					}
				}
			}
		} else if (upper.startsWith(ESIM_PROVISION_SUCCESS_PREFIX)) {
			builder.withEventType(EventType.DEVICE_ESIM_PROVISION_SUCCESS);
		} else if (upper.startsWith(ESIM_PROVISION_FAILURE_PREFIX)) {
			builder.withEventType(EventType.DEVICE_ESIM_PROVISION_FAILURE);
		} else if (upper.startsWith(ALARMS_MUTED_MSG)) {
			builder.withEventType(EventType.RECORDER_ALARMS_MUTED).isToBeAnOperatorEvent();
		} else if (upper.startsWith(ALARMS_UNMUTED_MSG)) {
			builder.withEventType(EventType.RECORDER_ALARMS_UNMUTED).isToBeAnOperatorEvent();
		} else if (upper.startsWith(AUDIO_MUTED)) {
			builder.withEventType(EventType.RECORDER_AUDIO_MUTE).isToBeAnOperatorEvent();
		} else if (upper.startsWith(AUDIO_UNMUTED)) {
			builder.withEventType(EventType.RECORDER_AUDIO_UNMUTE).isToBeAnOperatorEvent();
		} else if (entryFileName != null) {
			if (detail.startsWith(RECORDING_STARTED)) {
				builder.withLogVideoFile(entryFileName)
						.isToBeAnOperatorEvent()
						.withEventType(EventType.RECORDER_SYSTEM_START);
				// If the ids do not match, the event stays RECORDER_SYSTEM_START.
				Matcher matcher = VIDEO_IDS_PATTERN.matcher(detail.substring(RECORDING_STARTED.length()));
				if (matcher.matches()) {
					try {
						int basestationIdentifier = (int)Long.parseLong(matcher.group(1),16);
						int recorderIdentifier = (int)Long.parseLong(matcher.group(2),16);
						int fieldTripIdentifier = (int)Long.parseLong(matcher.group(3),16);
						if (basestationIdentifier != 0 || recorderIdentifier != 0 || fieldTripIdentifier !=0)
							LOG.warn("Field trips not supported for recording-start: 0x%08x 0x%08x 0x%08x", basestationIdentifier, recorderIdentifier, fieldTripIdentifier);

						// now time to work out the type of recording that has started
						// apart from manual pre-record it's not obvious what type of recording this is so work out from the text
						String remainder = matcher.group(6);
						// The first keyword found in the remainder wins, and the MANUAL check
						// below comes later in the code; example: remainder " 3 manual" has no
						// keyword, the input pattern leaves " manual", trimmed "manual" equals
						// MANUAL ignoring case, so withEventType is called again with
						// RECORDER_USER_START.
						if (remainder.contains(MANUAL_PRE_RECORD))
							builder.withEventType(EventType.RECORDER_PRE_RECORD_USER_START);
						else if (remainder.contains(ROUTINE_RECORDING_RESTARTED))
							builder.withEventType(EventType.ROUTINE_RECORDING_RESUMED);
						else if (remainder.contains(AUTOMATIC_ROUTINE_RECORDING_START))
							builder.withEventType(EventType.ROUTINE_RECORDING_STARTED);
						else if (remainder.contains(ROUTINE_RECORDING_CONTINUATION))
							builder.withEventType(EventType.ROUTINE_RECORDING_STARTED);
						else if (remainder.contains(AUDIO_ONLY_RECORDING_CONTINUATION))
							builder.withEventType(EventType.AUDIO_ONLY_RECORDING_STARTED);
						else if (remainder.contains(AUDIO_ONLY_RECORDING_STARTED))
							builder.withEventType(EventType.AUDIO_ONLY_RECORDING_STARTED);

						matcher = VIDEO_INPUT_PATTERN.matcher(remainder);
						if (matcher.matches())
							remainder = matcher.group(2);
						String reason = StringUtil.trimToEmpty(remainder);
						if (MANUAL_START_MSG.equalsIgnoreCase(reason))
							builder.withEventType(EventType.RECORDER_USER_START);
					} catch (NumberFormatException e) {
						LOG.error(e, "Error parsing identifiers from DeviceLog");
					}
				}
			} else if (detail.startsWith(RECORDING_STOPPED)) {
				builder.withLogVideoFile(entryFileName);
				// Button and menu texts are tested on the upper-cased text, the pre-record and
				// pause texts on the case-sensitive detail.
				if (upper.contains(STOP_BUTTON_PRESSED) || upper.contains(ENTERING_MENU_MSG)) {
					builder.withEventType(EventType.RECORDER_USER_STOP)
							.isToBeAnOperatorEvent();
				} else if (detail.contains(MANUAL_PRE_RECORD)) {
					builder.withEventType(EventType.RECORDER_PRE_RECORD_USER_STOP)
							.isToBeAnOperatorEvent();
				} else if (detail.contains(ROUTINE_RECORDING_PAUSED)) {
					builder.withEventType(EventType.ROUTINE_RECORDING_PAUSED)
							.isToBeAnOperatorEvent();
				} else {
					builder.withEventType(EventType.RECORDER_SYSTEM_STOP);
				}
			} else if (upper.startsWith(EXPIRED_PRE_RECORD_MSG)) {
				// Built the same way as the file URNs on held entries so the equality test below
				// finds them; only still-buffered entries are reached, not ones already flushed.
				String expiredVideoFileUrn = VideoFile.generateUrn(device, DownloadFileName.fromDeviceFileName(entryFileName));
				// Drop the uninteresting held entries for the expired pre-record file
				// and detach the rest from it.
				ListIterator<AuditEntry> li = entries.listIterator();
				while (li.hasNext()) {
					AuditEntry entry = li.next();
					if (StringUtil.areEqual(entry.getAffectedVideoFileUrn(), expiredVideoFileUrn)) {
						// Example: a held RECORDER_SYSTEM_STOP for the expired file is removed,
						// while a RECORDER_BOOKMARK for it is kept with its URN cleared; a start
						// text counts unless it ends with "continuation".
						if (isInterestingEventForNonRetainedPreRecordFile(entry.getEventType()) ||
								(entry.getText().startsWith(RECORDING_STARTED) && !entry.getText().endsWith("continuation"))) {
							// Retain this event, but clear the affected video file URN as the
							// video file is about to be deleted.
							entry.setAffectedVideoFileUrn(null);
						} else {
							li.remove();
						}
					}
				}
				// The expiry message itself is not logged.
				builder.suppressEvent();
			} else if (detail.startsWith(PRERECORD_TRANSITION)) {
				// Only "Manual" after the single colon, compared case-sensitively once trimmed,
				// counts as a user start.
				String[] bits = detail.split(":");
				if (bits.length == 2 && StringUtil.areEqual("Manual", StringUtil.trimToEmpty(bits[1]))) {
					builder.withEventType(EventType.RECORDER_USER_START)
							.isToBeAnOperatorEvent();
				} else {
					builder.withEventType(EventType.RECORDER_EVENT);
				}
				builder.withLogVideoFile(entryFileName);
			} else {
				// Any other message relating to a file
				builder.withLogVideoFile(entryFileName)
						.withEventType(EventType.RECORDER_EVENT);
			}
		} else if (detail.toLowerCase().contains("shut down: battery")) {
			builder.withEventType(EventType.DEVICE_LOW_BATTERY_SHUTDOWN);
		} else if (detail.startsWith(RECORDING_STARTED)) {
			if (detail.contains(MANUAL_ROUTINE_RECORDING_START) ||
				detail.contains(AUTOMATIC_ROUTINE_RECORDING_START))
				builder.withEventType(EventType.ROUTINE_RECORDING_STARTED);
			else if (detail.contains(AUDIO_ONLY_RECORDING_STARTED))
				builder.withEventType(EventType.AUDIO_ONLY_RECORDING_STARTED);
		} else {
			// Any other message
			builder.withEventType(EventType.RECORDER_EVENT);
		}
		// Suppressed lines, such as operator changes and pre-record expiry, stop here.
		if (builder.isToBeLogged())
			doLog(builder);
	}

	/**
	 * An operator event uses the current operator as the session user; otherwise, or with no
	 * current operator, it falls back to the builder's event operator, e.g. one found by device
	 * address.
	 */
	private void doLog(DeviceLogFileAuditEntryBuilder builder) {
		AuditUser eventUser = null;
		if (builder.isOperatorEvent() && currentOperator != null) {
			eventUser = getAuditUser(currentOperator);
		} else if (builder.getEventOperator() != null) {
			eventUser = getAuditUser(builder.getEventOperator());
		}
		if (builder.shouldIncludeAffectedUser() && currentOperator != null)
			builder.withAffectedUser(getAuditUser(currentOperator));
		// Flush periodically to limit the number of entries held in memory.
		if (entries.size() >= MAX_MEM_AUDIT_ENTRIES) {
			LOG.trace("Too many audit log entries to hold in memory. Flushing %s now.", entries.size()-NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH);
			partialFlush();
		}
		AuditSession session = new AuditSession(eventUser, null);
		entries.add(builder.formEvent(session));
	}

	/**
	 * Dropped when their pre-record file expires: system start and stop, generic events and
	 * digests; any other type is kept.
	 */
	private boolean isInterestingEventForNonRetainedPreRecordFile(EventType eventType) {
		boolean interesting;
		switch (eventType) {
			case RECORDER_SYSTEM_STOP:
			case RECORDER_SYSTEM_START:
			case RECORDER_EVENT:
			case RECORDER_FILE_DIGEST:
				interesting = false;
				break;
			default:
				interesting = true;
				break;
		}
		return interesting;
	}

	/**
	 * Caching keeps repeated events from the same operator to one Logic lookup.
	 */
	private AuditUser getAuditUser(PssUserOrGroup operator) {
		AuditUser auditUser = operatorToAuditUser.get(operator);
		if (auditUser == null) {
			auditUser = logic.getAuditEntryUser(operator, null);
			operatorToAuditUser.put(operator, auditUser);
		}
		return auditUser;
	}

	private Digest extractDigest(String detail) {
		// The marker is found in an upper-cased copy and its index reused on the original;
		// example: "DIGEST: T:0a1b" leaves "T:0a1b", giving type "T" and hex "0a1b".
		int digestStart = detail.toUpperCase(Locale.ROOT).indexOf(DIGEST_PREFIX) + DIGEST_PREFIX.length();
		Matcher matcher = DIGEST_PATTERN.matcher(detail.substring(digestStart));
		if (matcher.matches()) {
			String type = matcher.group(1);
			String digest = matcher.group(2);
			try {
				byte[] digestData = DigestController.toByteArray(digest);
				Digest.DigestType digestType =  DigestController.parseDigestType(type);
				return new Digest(digestType,digestData);
			} catch (Error e) {
				// Parsing failures are reported as errors; log and carry on without a digest
				LOG.error(e, "Error parsing digest info: type='%s', digest='%s'", type, digest);
				return null;
			}
		} else {
			LOG.error("Cannot match digest message against expected pattern: %s", detail);
			return null;
		}
	}

	/**
	 * Hands tests the live buffer, not a copy.
	 */
	List<AuditEntry> unitTest_getEntries() {
		return entries;
	}
}
