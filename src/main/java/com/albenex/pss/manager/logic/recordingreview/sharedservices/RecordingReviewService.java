/*
 * Defines the operations of the recording-review workflow. They find the latest review cycle, list
 * a user's review group cycles, describe one group cycle and fetch its next pending review along
 * with any lock holder. They also record a review result, find the owner of a reviewed item, and
 * grant access for playback when a reason is given. Callers pass the acting user or the PssVisit,
 * so each implementation works out what that user may see or do.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.CyclePooledReviewAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleCountAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewResultAdto;
import com.albenex.pss.manager.webserver.api.dto.ReviewGroupCycleAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.List;

/**
 * Several methods take a PssUserOrGroup or a PssVisit to identify the caller whose reviews and
 * access are involved.
 */
public interface RecordingReviewService {



	/***
	 *
	 * @return Returns the current review cycle if it exists, otherwise null.
	 */
	ReviewCycle getLatestReviewCycle();

	/** The latest review cycle in API form, or null when there is none. */
	RecordingReviewCycleAdto getLatestReviewCycleAdto();

	/** The user's pending reviews in the latest recording review cycle, oldest first; empty if none. */
	List<RecordingReviewAdto> getOutstandingReviewAdtos(Long userId);

	/** The first of the user's pending reviews (see getOutstandingReviewAdtos), or null. */
	RecordingReviewAdto getNextOutstandingReviewAdto(Long userId);

	/**
	 * The user's review counts over the active review group cycles they belong to: completed
	 * reviews, and reviews still pending towards each goal's target.
	 */
	RecordingReviewCycleCountAdto getRecordingReviewCounts(Long userId);

	/**
	 * When activeOnly is true, only active group cycles are meant to be returned; otherwise every
	 * group cycle for the user is included.
	 */
	List<ReviewGroupCycleAdto> getReviewGroupCycles(PssUserOrGroup user, boolean activeOnly);

	/**
	 * For the specified reviewGroupCycleId, populates the ReviewGroupCycleAdto with all the required
	 * information to be passed to the client, and returns it. Returns null if this ID is invalid.
	 */
	ReviewGroupCycleAdto getReviewGroupCycleAdto(PssUserOrGroup user, long reviewGroupCycleId);


	/***
	 * For the given Review Group Cycle ID, returns the next pending recording which is awaiting review
	 * from the Quality Assurance process, or null if there are no recordings which are currently pending.
	 * If it is currently locked by someone and the lock has not expired yet, the returned CyclePooledReviewAdto
	 * will populate the lockedByName and secondsLocked fields to indicate who the recording
	 * is currently locked by and how many seconds the lock has been in place.
	 */
	CyclePooledReviewAdto getNextReviewAdto(PssUserOrGroup user, long reviewGroupCycleId);

	/**
	 * Takes the submitted result DTO, the visit of the user submitting it and the locale for
	 * custom fields, and returns a result DTO.
	 */
	RecordingReviewResultAdto createRecordingReviewResult(RecordingReviewResultAdto reviewResultAdto, PssVisit pssVisit, CFLocale cfLocale);

	/***
	 *
	 * Returns the PssUserOrGroup which is the 'owner' of the review described in the
	 * passed result object.
	 */
	PssUserOrGroup getReviewOwner(RecordingReviewResultAdto recordingReviewResultAdto);

	/***
	 * If playbackReason is non-null, takes the required steps in order to
	 * allow the recording review process to grant the user access.
	 */
	void grantAccessForPlaybackReasonIfRequired(String playbackReason, PssVisit pssVisit, AuditSession auditSession);

}
