/*
 * Keeps one IvrRecordingController per recording id in a map that init fills from the database and
 * addNewController extends later. Apart from init, every read or change of the map happens while
 * holding a lock on the map itself. Query methods return new lists rather than views of the map.
 * Upload figures are computed over the controllers reporting isUploading at the moment of each
 * call. Expired controllers are dropped by transitionCompletedIvrRecordings, and shutdown stops
 * all controllers and empties the map.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.manager.model.IvrRecording;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IvrRecordingManager {
	private final Logic logic;
	private final PssServerListenerSet listeners;
	/**
	 * Keyed by recording id and guarded by synchronizing on this map.
	 */
	private final Map<Long, IvrRecordingController> ivrRecordingControllers = new HashMap<>();
	
	public IvrRecordingManager(Logic logic, PssServerListenerSet listeners) {
		this.logic = logic;
		this.listeners = listeners;
	}
	
	/**
	 * Runs without the map lock and returns this so construction and init can be chained.
	 */
	public IvrRecordingManager init() {
		try(PssHibernateThreadContext ctxt = logic.getContext()) {
			// Collectors.toMap throws IllegalStateException if two recordings share an id, and the
			// most-recent-first order from the query is not kept by the HashMap.
			ivrRecordingControllers.putAll(ctxt.db.ivrRecordings.getRecordingsMostRecentFirst().stream().collect(Collectors.toMap(ivrRecording -> ivrRecording.getId(), ivrRecording -> new IvrRecordingController(ivrRecording, logic, listeners))));
			ctxt.commit();
		}

		return this;
	}
	
	public void shutdown() {
		synchronized(ivrRecordingControllers) {
			ivrRecordingControllers.values().forEach(ctrl -> ctrl.shutdown());
			ivrRecordingControllers.clear();
		}
	}
	
	public IvrRecordingController getRecording(Long id) {
		synchronized(ivrRecordingControllers) {
			return ivrRecordingControllers.get(id);
		}
	}
	
	public IvrRecordingController getRecording(VideoFile videoFile) {
		synchronized(ivrRecordingControllers) {
			// Returns the first match in HashMap iteration order, or null when no controller lists
			// the file.
			return ivrRecordingControllers.values().stream().filter(c -> c.getVideoFiles().contains(videoFile)).findFirst().orElse(null);
		}
	}
	
	public List<IvrRecordingController> getRecordings() {
		synchronized(ivrRecordingControllers) {
			return new ArrayList<IvrRecordingController>(ivrRecordingControllers.values());
		}
	}
	
	public List<IvrRecordingController> getIncompleteRecordings() {
		synchronized(ivrRecordingControllers) {
			return ivrRecordingControllers.values().stream().filter(IvrRecordingController::isIncomplete).collect(Collectors.toList());
		}
	}
	
	public boolean hasUploadInProgress() {
		return !getUploadingControllers().isEmpty();
	}
	
	/**
	 * Remaining bytes are the summed totals minus the summed uploaded amounts. For example, totals
	 * of 500 and 300 with 200 and 100 already sent give 800 - 300 = 500.
	 */
	public long getBytesToUpload() {
		final List<IvrRecordingController> controllers = getUploadingControllers();
		
		if(controllers.isEmpty()) {
			return 0;
		}
		
		final long total = controllers.stream().mapToLong(IvrRecordingController::getUploadTotal).sum();
		final long uploadedSoFar = controllers.stream().mapToLong(IvrRecordingController::getAmountUploaded).sum();
		
		return total - uploadedSoFar;
	}
	
	public long getBpsRate() {
		final List<IvrRecordingController> controllers = getUploadingControllers();
		
		if(controllers.isEmpty()) {
			return 0;
		}
		
		return controllers.stream().mapToLong(IvrRecordingController::getBpsRate).sum();
	}
	
	/**
	 * Each call takes a fresh snapshot, so two callers may see different sets of controllers.
	 */
	private List<IvrRecordingController> getUploadingControllers() {
		synchronized(ivrRecordingControllers) {
			return ivrRecordingControllers.values().stream().filter(c -> c.isUploading()).collect(Collectors.toList());
		}
	}
	
	public void addNewController(IvrRecordingController controller) {
		synchronized(ivrRecordingControllers) {
			ivrRecordingControllers.put(controller.getId(), controller);
		}
	}
	/**
	 * With transitionToGarbageMins of 60 at 12:00, the cut-off is 11:00. Any controller whose
	 * garbageRecordingIfPastExpiryTime returns true for that instant is removed from the map. A
	 * null config or null minutes leaves the map unchanged.
	 */
	public void transitionCompletedIvrRecordings(IvrBehaviourConfigDto.IvrCompletionPolicyConfigDto completionPolicyConfig) {
		if(completionPolicyConfig == null || completionPolicyConfig.transitionToGarbageMins == null) {
			return;
		}
		
		synchronized(ivrRecordingControllers) {
			
			final Instant expiryTime = Instant.now().minus(completionPolicyConfig.transitionToGarbageMins.intValue(), ChronoUnit.MINUTES);
			// removeIf on the entry set deletes directly from the map, and it is asked of every
			// controller in one pass.
			ivrRecordingControllers.entrySet().removeIf(e -> {
				final IvrRecordingController recording = e.getValue();
				return recording.garbageRecordingIfPastExpiryTime(expiryTime);
			});
		}
	}
	
	/**
	 * Every upload call is made while the map lock is still held.
	 */
	public void autoUploadRecordings() {
		synchronized(ivrRecordingControllers) {
			
			// Completed recordings only; high-priority ones come first, newest start time first
			// within each group.
			List<IvrRecordingController> recordingsToUpload = ivrRecordingControllers.values().stream()
															.filter((r) -> r.getState() == IvrRecording.IvrRecordingState.COMPLETE)
															.sorted(Comparator.comparing(IvrRecordingController::isHighPriority, Comparator.reverseOrder())
																.thenComparing(IvrRecordingController::getStartTimeStamp, Comparator.reverseOrder())
															)
															.collect(Collectors.toList());
			
			if(!recordingsToUpload.isEmpty()){
				recordingsToUpload.forEach((r) -> r.uploadToCCVault());
			}
		}
	}
	
	/**
	 * Counts controllers that are currently uploading, not bytes or files.
	 */
	public int getRemainingUploadCount() {
		return getUploadingControllers().size();
	}
}
