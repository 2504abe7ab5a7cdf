/*
 * Tracks a single IVR recording from start to finalization. It either creates a new recording with
 * start(), or reattaches to a stored one with recover(), which also queues incomplete files for
 * background recovery. The recorder asks prepareRecorderFile for each output file, and file events
 * are forwarded to the shared IvrRecordingController. Two flags, recordingCompleted and
 * recoveryInProgress, are checked under the instance monitor, so finalizeRecording waits until
 * both recording and recovery are done. Finalization applies the actions of the active buttons: it
 * sets media properties and/or creates an incident, then marks the recording finalized and commits
 * in one database context.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecordSession;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorderFile;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto;
import com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto.IvrCreateIncidentActionDto;
import com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto.IvrCustomFieldDto;
import com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto.IvrSetMediaPropsActionDto;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.IvrRecording;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.CustomFieldResourceUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto.ASC_PRIORITY;
import static com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto.DESC_PRIORITY;

public class IvrRecordingSessionController implements LocalVideoInputRecordSession {
	private final static Log LOG = Log.makeLog();
	/**
	 * The pattern has only whole seconds, so two files on one channel that start in the same
	 * second get the same base name; the suffix maps below tell them apart.
	 */
	private final static DateUtil.ThreadsafeSimpleDateFormat FILENAME_FORMAT = new DateUtil.ThreadsafeSimpleDateFormat("yyyy-MM-dd'-'HHmmss");

	/**
	 * Holds the last base name handed out per channel, paired with the per-channel suffix counter
	 * in the next map.
	 */
	private HashMap<LocalVideoChannel, String> lastFileNameByChannel = new HashMap<>();
	private HashMap<LocalVideoChannel, Integer> lastFileNameSuffixByChannel = new HashMap<>();
	private final Logic logic;
	private PssServerListenerSet listeners;
	private final IvrRecordingOwnerTracker ownerTracker;

	private AuditSession auditSession;
	private Collection<IvrButtonDto> activeButtons = new ArrayList<>();
	private IvrRecordingController ivrRecording;
	/**
	 * Set once recording has stopped; finalization runs only when this is true and
	 * recoveryInProgress is false.
	 */
	private boolean recordingCompleted;
	private boolean recoveryInProgress;
	/**
	 * When set, stopping() and finalizeRecording() leave the recording open so it can resume after
	 * restart.
	 */
	private boolean suspendUntilRestart;

	public IvrRecordingSessionController(Logic logic, PssServerListenerSet listeners, IvrRecordingOwnerTracker ownerTracker) {
		this.logic = logic;
		this.listeners = listeners;
		this.ownerTracker = ownerTracker;
	}

	/**
	 * If forceStop is set and the recording is still running, the stop time is the latest end
	 * timestamp of its files. A file with no end timestamp counts by its start timestamp. The stop
	 * time is never earlier than start + 100 ms, so if start is T and one file ended at T+5s, the
	 * stop is T+5s; with no timestamps it is T+100ms.
	 */
	public void recover(IvrRecordingController ivrRecording, boolean forceStop, Executor recoveryExecutor) {
		this.ivrRecording = ivrRecording;
		if (forceStop && ivrRecording.isRecording()) {
			var stopTime = ivrRecording.getStartTimeStamp().plusMillis(100L);
			for (var vf : ivrRecording.getVideoFiles()) {
				if (vf.getEndTimeStamp() != null) {
					if (vf.getEndTimeStamp().toInstant().isAfter(stopTime)) {
						stopTime = vf.getEndTimeStamp().toInstant();
					}
				} else if (vf.getStartTimeStamp() != null) {
					if (vf.getStartTimeStamp().toInstant().isAfter(stopTime)) {
						stopTime = vf.getStartTimeStamp().toInstant();
					}
				}
			}

			ivrRecording.stoppingRecording(stopTime);
		}
		// If the recording is still running here, a later recordingComplete() does the
		// finalization.
		recordingCompleted = !ivrRecording.isRecording();
		// Only files with a recording start timestamp are recovered, because recoverFile calls
		// toInstant on it.
		List<VideoFile> incompleteFiles = ivrRecording.getVideoFiles().stream().filter(vf -> !vf.isContentOkay() && vf.getRecordingStartTimeStamp() != null).collect(Collectors.toList());
		initiateFileRecovery(incompleteFiles, recoveryExecutor);
	}

	public void start() {
		ivrRecording = new IvrRecordingController(new IvrRecording(), logic, listeners);
		ivrRecording.createNewRecording(DateUtil.getInstantMs());
	}

	public void suspendUntilRestart() {
		this.suspendUntilRestart = true;
	}
	
	private String getRecordingId() {
		return logic.ivrLogic().getIvrDid() + "-" + ivrRecording.getId();
	}

	/**
	 * Replaces the whole button set; a null collection clears it. The stored audit session later
	 * supplies the incident owner and the audit for every update in finalization.
	 */
	public synchronized LocalVideoInputRecordSession updateActiveButtons(AuditSession auditSession, Collection<IvrButtonDto> activeButtons) {
		this.auditSession = auditSession;
		this.activeButtons.clear();
		if (activeButtons != null) {
			this.activeButtons.addAll(activeButtons);
		}
		return this;
	}

	public synchronized void addVideoFile(VideoFile vf) {
		ivrRecording.addVideo(vf);
	}

	public synchronized void completedVideoFile(VideoFile vf) {
		ivrRecording.completedVideoFile(vf);
	}

	public synchronized void recoveredVideoFile(VideoFile srcVf, VideoFile newVf) {
		ivrRecording.recoveredVideoFile(srcVf, newVf);
	}

	@Override
	public synchronized LocalVideoInputRecorderFile prepareRecorderFile(LocalVideoChannel input, Instant recordingStartTime, UUID recordingId, Instant startTime, int index, String extension) {
		var dc = logic.ivrLogic().getChannelDeviceController(input);
		assert dc != null;

		String baseFileName = "IVR-" + FILENAME_FORMAT.format(Date.from(startTime)) + "_" + FileUtil.sanitizeFilename(input.getName());
		if (StringUtil.areEqual(lastFileNameByChannel.get(input), baseFileName)) {
			Integer suffix = lastFileNameSuffixByChannel.get(input);
			if (suffix == null) {
				suffix = 1;
			}
			lastFileNameSuffixByChannel.put(input, ++suffix);
			baseFileName += "-" + suffix;
		} else {
			lastFileNameByChannel.put(input, baseFileName);
			lastFileNameSuffixByChannel.remove(input);
		}

		String fileName = baseFileName + extension;
		return new RecorderFile(logic, this, ownerTracker, input, recordingStartTime, recordingId, startTime, index, fileName);
	}

	@Override
	public synchronized void stopping() {
		if (suspendUntilRestart) {
			LOG.info("Not stopping recording - recording will resume on restart");
		} else {
			ivrRecording.stoppingRecording(DateUtil.getInstantMs());
		}
	}

	@Override
	public synchronized void recordingComplete() {
		if (!recordingCompleted) {
			recordingCompleted = true;
			if (!recoveryInProgress) {
				LOG.info("recording %s complete", getRecordingId());
				finalizeRecording();
			} else {
				LOG.info("recording %s complete - awaiting recovery of files", getRecordingId());
			}
		}
	}

	/**
	 * Both callers hold the instance monitor. The database writes and recordingFinalized() also
	 * run under ivrRecording's monitor, and the recording is marked finalized and committed even
	 * when no button asked for any action.
	 */
	private void finalizeRecording() {
		if (suspendUntilRestart) {
			LOG.info("Not finalizing recording - recording will resume on restart");
			return;
		}

		var createIncidentActions = getCreateIncidentActions();
		var setMediaPropActions = getSetMediaPropsActions();
		final boolean createIncident = !createIncidentActions.isEmpty();
		final boolean setMediaProps = !setMediaPropActions.isEmpty();
		synchronized (ivrRecording) {
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				if (createIncident || setMediaProps) {
					var owner = ctxt.db.pssUsers.get(auditSession.getPssUser());
					Collection<VideoFile> allVideos = ivrRecording.getVideoFiles();

					if (setMediaProps) {
						CustomFieldSet fieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
						var mediaProps = getDefaultProps(fieldSet);

						// Actions come in ASC_PRIORITY order, so a later action's value for a
						// field overwrites an earlier one, and any value overwrites the field's
						// default.
						setMediaPropActions.forEach(action -> applyCustomFields(mediaProps, fieldSet, action.fieldValues));

						VideoFileUpdater videoFileUpdater = logic.dependencyResolver().getInstanceOf(VideoFileUpdater.class);
						// The same merged property map is written to every video of the recording.
						allVideos.forEach(vid -> videoFileUpdater.updateProperties(vid, null, null, null, mediaProps, auditSession));
					}

					if (createIncident) {
						Incident incident = new Incident(null, owner, null);
						// Videos sorted by start time are grouped by recording identifier. The
						// LinkedHashMap keeps groups in order of their earliest file, and each
						// group becomes one clip.
						var clipVids = allVideos.stream().sorted(VideoFile.startTimestampComparator).collect(Collectors.groupingBy(vf -> vf.getRecordingIdentifier(), LinkedHashMap::new, Collectors.toList()));
						clipVids.forEach((recordingId, vids) -> {
							vids.sort(VideoFile.recordingComparator);

							// After sorting with recordingComparator, the clip runs from the first
							// file's start to the last file's end.
							var startTime = vids.get(0).getStartTimeStamp();
							var endTime = vids.get(vids.size() - 1).getEndTimeStamp();

							var now = new Date();
							var device = vids.get(0).getDevice();
							var clip = new IncidentVideoClip(device, startTime, endTime, null, null, null, now, now, vids, 0, 0);
							incident.addClip(clip);
						});

						CustomFieldSet fieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
						var props = getDefaultProps(fieldSet);
						createIncidentActions.forEach(action -> applyCustomFields(props, fieldSet, action.fieldValues));
						incident.getProperties().putAll(props);
						// One action asking for a composite is enough to build it from the clips
						// added above.
						if (createIncidentActions.stream().anyMatch(a -> a.addComposite)) {
							incident.setCompositeVideoConfig(logic.incidentLogic().createCompositeVideoConfig(incident));
						}

						logic.updateIncident(incident, null, null, auditSession, null, null, null);
					}
				}

				ivrRecording.recordingFinalized();
				ctxt.commit();
			}
		}
	}

	/**
	 * Only visible fields with a non-null default get a starting value; other fields are present
	 * only if an action sets them.
	 */
	private Map<CustomField, Variant> getDefaultProps(CustomFieldSet fieldSet) {
		return fieldSet.getVisibleFields().stream().filter(cf -> cf.getDefaultValue() != null).collect(Collectors.toMap(Function.identity(), cf -> cf.getDefaultValue()));
	}

	/**
	 * A field is skipped with a warning if it is unknown, derived, or an incident deletion field.
	 * The text "$recordingid", matched in any case, becomes getRecordingId(). A value that fails
	 * validation is logged and leaves the earlier value in props untouched.
	 */
	private void applyCustomFields(Map<CustomField, Variant> props, CustomFieldSet fieldSet, List<IvrCustomFieldDto> fieldValues) {
		fieldValues.stream().filter(f -> f.value != null).forEach(f -> {
			CustomField cf = fieldSet.findField(f.name, false);
			if (cf == null) {
				LOG.warn("Cannot set CustomField %s.%s - not found.", fieldSet.getFamily(), f.name);
			} else if (cf.isDerived()) {
				LOG.warn("Cannot set CustomField %s.%s - derived field.", fieldSet.getFamily(), f.name);
			} else if (cf.isIncidentDeletionField()) {
				LOG.warn("Cannot set CustomField %s.%s - it's an incident deletion field.", fieldSet.getFamily(), f.name);
			} else {
				Variant value;
				if ("$recordingid".equalsIgnoreCase(f.value.text)) {
					value = Variant.text(getRecordingId());
				} else {
					value = f.value.getVariant();
				}
				value = CustomFieldResourceUtil.validateCustomFieldValue(cf, value);
				if (value == null) {
					LOG.warn("Cannot set CustomField '%s.%s' to '%s' - invalid value.", fieldSet.getFamily(), f.name, f.value);
				} else {
					props.put(cf, value);
				}
			}
		});
	}

	/**
	 * Joins the labels of buttons that have a create-incident action, in DESC_PRIORITY order, with
	 * "|".
	 */
	String getIncidentCreateName() {
		return StringUtil.trimToNull(getActiveButtons().stream()
			.filter(b -> b.createIncidentAction != null)
			.sorted(DESC_PRIORITY)
			.map(b -> b.label)
			.collect(Collectors.joining("|")));
	}

	/**
	 * Nulls are dropped after sorting, so the list holds only the create-incident actions, in
	 * button priority order.
	 */
	private List<IvrCreateIncidentActionDto> getCreateIncidentActions() {
		return getActiveButtons().stream()
			.sorted(ASC_PRIORITY)
			.map(b -> b.createIncidentAction)
			.filter(a -> a != null)
			.collect(Collectors.toList());
	}

	private List<IvrSetMediaPropsActionDto> getSetMediaPropsActions() {
		return getActiveButtons().stream()
			.sorted(ASC_PRIORITY)
			.map(b -> b.setMediaPropsAction)
			.filter(a -> a != null)
			.collect(Collectors.toList());
	}

	/**
	 * Returns a copy made under the lock, so the streams in finalization never iterate the list
	 * while updateActiveButtons clears and refills it.
	 */
	private synchronized List<IvrButtonDto> getActiveButtons() {
		return new ArrayList<>(activeButtons);
	}

	/**
	 * The flag is set before the task is queued, so a recordingComplete() that arrives during
	 * recovery waits. The finally block clears it and, if recording has stopped, finalizes even
	 * when a file's recovery throws or the list is empty.
	 */
	private void initiateFileRecovery(List<VideoFile> incompleteFiles, Executor recoveryExecutor) {
		recoveryInProgress = true;
		recoveryExecutor.execute(() -> {
			try {
				for (VideoFile vf : incompleteFiles) {
					recoverFile(vf);
				}
			} finally {
				synchronized (this) {
					recoveryInProgress = false;
					if (recordingCompleted) {
						LOG.info("recovery complete - finalizing recording");
						finalizeRecording();
					} else {
						LOG.info("recovery complete - recording still in progress");
					}
				}
			}
		});
	}

	private void recoverFile(VideoFile vf) {
		// The "-r" plus current-millis suffix gives the recovered file a name different from its
		// source.
		String newFileName = FileUtil.appendToFilename(vf.getName(), "-r" + System.currentTimeMillis());
		RecorderFile rf = new RecorderFile(logic, this, null, null, vf.getRecordingStartTimeStamp().toInstant(), vf.getRecordingIdentifier(), vf.getStartTimeStamp().toInstant(), vf.getIndex(), newFileName);
		var endOfRecording = isLastFileWithRecordingUuid(vf);
		rf.recover(vf, endOfRecording);
	}

	/**
	 * A file is the last of its recording when no other file with the same recording identifier
	 * has a higher index; this tells recover whether the recording ends with it.
	 */
	private synchronized boolean isLastFileWithRecordingUuid(VideoFile vf) {
		return !ivrRecording.getVideoFiles().stream().anyMatch(f -> ObjectUtil.areEqual(vf.getRecordingIdentifier(), f.getRecordingIdentifier()) && f.getIndex() > vf.getIndex());
	}
}
