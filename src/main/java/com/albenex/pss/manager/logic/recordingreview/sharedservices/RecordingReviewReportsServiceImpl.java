/*
 * Builds the recording-review report data: filtered, paged lists and counts of reviews, review
 * cycles and review group cycles, either as DTO lists or as a JSON array streamed to a caller's
 * stream. Every public method follows the same path: first it turns optional filter IDs (and, for
 * group cycles, names) into entities through the private resolve helpers, which throw
 * RecordingReviewReportsException on an unknown ID. Then it opens a fresh read-only repository
 * from EntityRepositoryFactory, queries it and maps each row through a private create*Adto method
 * while that repository is still open. Apart from a shared static Gson instance, the service keeps
 * no state between calls.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.dao.ReviewGroupCycleDao;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.recordingreview.CyclePooledReview;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;
import com.albenex.pss.manager.repositories.CyclePooledReviewRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReviewCycleRepository;
import com.albenex.pss.manager.repositories.ReviewGoalRepository;
import com.albenex.pss.manager.repositories.ReviewGroupCycleRepository;
import com.albenex.pss.manager.repositories.ReviewGroupRepository;
import com.albenex.pss.manager.webserver.api.CustomFieldHolderAllowedActions;
import com.albenex.pss.manager.webserver.api.CustomFieldResourceUtil;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReportReviewAdto;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReviewReportCycleAdto;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReviewReportGroupCycleAdto;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * A Spring-managed service whose dependencies come in through its constructor; each call opens and
 * closes its own repositories rather than holding them as fields.
 */
@Service
public class RecordingReviewReportsServiceImpl implements RecordingReviewReportsService {

	/**
	 * Shared by all calls and used only by streamReviews, to serialize each review DTO straight
	 * into the open JsonWriter.
	 */
	private static final Gson GSON = MetadataGsonBuilder.createWebApiGson(false);

	/**
	 * Supplies the RECORDING_REVIEW custom-field set that createReviewAdto turns into each
	 * review's results.
	 */
	private final CustomFieldsLogic customFieldsLogic;
	/**
	 * Source of every read-only repository this class opens, each inside try-with-resources so
	 * that it is closed when the call ends.
	 */
	private final EntityRepositoryFactory entityRepositoryFactory;

	public RecordingReviewReportsServiceImpl(CustomFieldsLogic customFieldsLogic,
											 EntityRepositoryFactory entityRepositoryFactory) {
		this.customFieldsLogic = customFieldsLogic;
		this.entityRepositoryFactory = entityRepositoryFactory;
	}

	/**
	 * Resolves the goal, group, cycle and group-cycle IDs to entities (a null ID means no filter),
	 * then runs one paged repository query and converts each CyclePooledReview with
	 * createReviewAdto. An unknown ID throws before any review query runs.
	 */
	@Override
	public List<RecordingReportReviewAdto> getReviews(OwnedItemVisibility visibility,
													  UiBundle.Accessor uiBundle,
													  CFLocale cfLocale,
													  Long reviewGoalId,
													  Long reviewGroupId,
													  Long reviewCycleId,
													  Long reviewGroupCycleId,
													  List<String> operators,
													  List<String> reviewers,
													  ReviewStatus reviewStatus,
													  Integer offset,
													  int limit,
													  Long fromId,
													  RecordingReviewReportsReviewOrder order,
													  boolean descending) throws RecordingReviewReportsException {

		// A null name is passed, so goals and groups are only ever picked by ID here, giving a
		// one-element list or null.
		List<ReviewGoal> reviewGoals = getReviewGoalsIfRequiredOrThrow(reviewGoalId, null);
		List<ReviewGroup> reviewGroups = getReviewGroupsIfRequiredOrThrow(reviewGroupId, null);
		ReviewCycle reviewCycle = getReviewCycleIfRequiredOrThrow(reviewCycleId);
		ReviewGroupCycle reviewGroupCycle = getReviewGroupCycleIfRequiredOrThrow(reviewGroupCycleId);

		// With no order given, results are sorted by ID, and descending still applies.
		if (order == null)
			order = RecordingReviewReportsReviewOrder.ID;

		// toList() runs inside the try block, so every row is converted before the repository is
		// closed.
		try (CyclePooledReviewRepository cyclePooledReviewsRepository = entityRepositoryFactory.createReadOnly(CyclePooledReviewRepository.class)) {
			return cyclePooledReviewsRepository
					.findReviews(visibility, reviewGoals, reviewGroups, reviewCycle, reviewGroupCycle, operators, reviewers,
							reviewStatus, offset, limit, fromId, order, descending)
					.stream()
					.map(cyclePooledReview -> createReviewAdto(cyclePooledReview, uiBundle, cfLocale))
					.toList();
		}
	}

	/**
	 * Produces the same rows as getReviews, but writes each one to outputStream as a UTF-8 JSON
	 * array element as soon as the repository hands it over, so no list of all results is built.
	 */
	@Override
	public void streamReviews(OwnedItemVisibility visibility,
							  OutputStream outputStream,
							  UiBundle.Accessor uiBundle,
							  CFLocale cfLocale,
							  Long reviewGoalId,
							  Long reviewGroupId,
							  Long reviewCycleId,
							  Long reviewGroupCycleId,
							  List<String> operators,
							  List<String> reviewers,
							  ReviewStatus reviewStatus,
							  Integer offset,
							  int limit,
							  Long fromId,
							  RecordingReviewReportsReviewOrder order,
							  boolean descending
	) throws RecordingReviewReportsException, IOException {
		List<ReviewGoal> reviewGoals = getReviewGoalsIfRequiredOrThrow(reviewGoalId, null);
		List<ReviewGroup> reviewGroups = getReviewGroupsIfRequiredOrThrow(reviewGroupId, null);
		ReviewCycle reviewCycle = getReviewCycleIfRequiredOrThrow(reviewCycleId);
		ReviewGroupCycle reviewGroupCycle = getReviewGroupCycleIfRequiredOrThrow(reviewGroupCycleId);

		if (order == null)
			order = RecordingReviewReportsReviewOrder.ID;

		// Resources close in reverse order: first the repository, then the JsonWriter, which
		// closes the OutputStreamWriter and with it the caller's outputStream. The stream
		// therefore cannot be written to after this method returns.
		try (
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
				JsonWriter jsonWriter = new JsonWriter(outputStreamWriter);
				CyclePooledReviewRepository cyclePooledReviewsRepository = entityRepositoryFactory.createReadOnly(CyclePooledReviewRepository.class)
		) {
			// The array is opened before the query and closed after it, so a query that yields no
			// rows still writes a valid empty array, [].
			jsonWriter.beginArray();
			cyclePooledReviewsRepository
					.streamReviews(
							visibility,
							result -> GSON.toJson(createReviewAdto(result, uiBundle, cfLocale), RecordingReportReviewAdto.class, jsonWriter),
							reviewGoals, reviewGroups, reviewCycle, reviewGroupCycle, operators, reviewers, reviewStatus,
							offset, limit, fromId, order, descending
					);
			jsonWriter.endArray();
		}


	}

	/**
	 * Uses the same filters as getReviews but without paging or order, so it can give the total
	 * for a paged listing. Unknown IDs throw in the same way.
	 */
	@Override
	public long countReviews(OwnedItemVisibility visibility,
							 Long reviewGoalId,
							 Long reviewGroupId,
							 Long reviewCycleId,
							 Long reviewGroupCycleId,
							 List<String> operatorNames,
							 List<String> reviewerNames,
							 ReviewStatus reviewStatus) throws RecordingReviewReportsException {

		List<ReviewGoal> reviewGoals = getReviewGoalsIfRequiredOrThrow(reviewGoalId, null);
		List<ReviewGroup> reviewGroups = getReviewGroupsIfRequiredOrThrow(reviewGroupId, null);
		ReviewCycle reviewCycle = getReviewCycleIfRequiredOrThrow(reviewCycleId);
		ReviewGroupCycle reviewGroupCycle = getReviewGroupCycleIfRequiredOrThrow(reviewGroupCycleId);

		try (CyclePooledReviewRepository cyclePooledReviewsRepository = entityRepositoryFactory.createReadOnly(CyclePooledReviewRepository.class)) {
			return cyclePooledReviewsRepository
					.countReviews(visibility, reviewGoals, reviewGroups, reviewCycle, reviewGroupCycle, operatorNames, reviewerNames, reviewStatus);
		}
	}

	/**
	 * Lists review cycles filtered by an optional cycle ID, start and end date bounds and a
	 * status. No visibility filter is applied, unlike the review and group-cycle queries.
	 */
	@Override
	public List<RecordingReviewReportCycleAdto> getCycles(Long reviewCycleId,
														  Date startedBefore,
														  Date startedAfter,
														  Date endedBefore,
														  Date endedAfter,
														  CycleStatus cycleStatus,
														  Integer offset,
														  int limit,
														  Long fromId,
														  RecordingReviewReportsCycleOrder order,
														  boolean descending
	) throws RecordingReviewReportsException {

		ReviewCycle reviewCycle = getReviewCycleIfRequiredOrThrow(reviewCycleId);

		if (order == null)
			order = RecordingReviewReportsCycleOrder.ID;


		// Each ReviewCycle is mapped through createCycleAdto before the repository closes.
		try (ReviewCycleRepository cycleRepository = entityRepositoryFactory.createReadOnly(ReviewCycleRepository.class)) {

			return cycleRepository.findCycles(reviewCycle, startedBefore, startedAfter, endedBefore, endedAfter, cycleStatus, offset, limit, fromId, order, descending)
					.stream()
					.map(this::createCycleAdto)
					.toList();

		}
	}

	/**
	 * Counts cycles with the same filters as getCycles, without paging or order.
	 */
	@Override
	public long countCycles(Long reviewCycleId, Date startedBefore, Date startedAfter, Date endedBefore, Date endedAfter, CycleStatus cycleStatus) throws RecordingReviewReportsException {
		ReviewCycle reviewCycle = getReviewCycleIfRequiredOrThrow(reviewCycleId);

		try (ReviewCycleRepository cycleRepository = entityRepositoryFactory.createReadOnly(ReviewCycleRepository.class)) {
			return cycleRepository.countCycles(reviewCycle, startedBefore, startedAfter, endedBefore, endedAfter, cycleStatus);
		}
	}

	/**
	 * Lists group cycles together with their review counts. Unlike the review queries, a goal or
	 * group can also be picked by name, and a name may match several entities.
	 */
	@Override
	public List<RecordingReviewReportGroupCycleAdto> getGroupCycles(OwnedItemVisibility visibility,
																	Long reviewGoalId,
																	Long reviewGroupId,
																	Long reviewCycleId,
																	Long reviewGroupCycleId,
																	String reviewGoalName,
																	String reviewGroupName,
																	Date startedBefore,
																	Date startedAfter,
																	Date endedBefore,
																	Date endedAfter,
																	CycleStatus cycleStatus,
																	Boolean targetMet,
																	Integer offset,
																	int limit,
																	Long fromId,
																	RecordingReviewReportsCycleOrder order,
																	boolean descending
	) throws RecordingReviewReportsException {

		// All four filters are resolved before the main query, so any unknown ID throws and no
		// group-cycle query runs.
		ReviewGroupCycle reviewGroupCycle = getReviewGroupCycleIfRequiredOrThrow(reviewGroupCycleId);
		List<ReviewGoal> reviewGoals = getReviewGoalsIfRequiredOrThrow(reviewGoalId, reviewGoalName);
		List<ReviewGroup> reviewGroups = getReviewGroupsIfRequiredOrThrow(reviewGroupId, reviewGroupName);
		ReviewCycle reviewCycle = getReviewCycleIfRequiredOrThrow(reviewCycleId);

		if (order == null)
			order = RecordingReviewReportsCycleOrder.ID;



		// The query returns ReviewGroupCycleWithCounts records, which createGroupCycleAdto
		// combines into one DTO each.
		try (ReviewGroupCycleRepository cycleRepository = entityRepositoryFactory.createReadOnly(ReviewGroupCycleRepository.class)) {

			return cycleRepository.findGroupCycles(visibility, reviewCycle, reviewGoals, reviewGroups, reviewGroupCycle, startedBefore, startedAfter, endedBefore, endedAfter, cycleStatus, targetMet, offset, limit, fromId, order, descending)
					.stream()
					.map(this::createGroupCycleAdto)
					.toList();

		}
	}

	/**
	 * Applies the same filters as getGroupCycles, including name matching, without paging or
	 * order.
	 */
	@Override
	public long countGroupCycles(OwnedItemVisibility visibility,
								 Long reviewGoalId,
								 Long reviewGroupId,
								 Long reviewCycleId,
								 Long reviewGroupCycleId,
								 String reviewGoalName,
								 String reviewGroupName,
								 Date startedBefore,
								 Date startedAfter,
								 Date endedBefore,
								 Date endedAfter,
								 CycleStatus cycleStatus,
								 Boolean targetMet
	) throws RecordingReviewReportsException {
		ReviewGroupCycle reviewGroupCycle = getReviewGroupCycleIfRequiredOrThrow(reviewGroupCycleId);
		List<ReviewGoal> reviewGoals = getReviewGoalsIfRequiredOrThrow(reviewGoalId, reviewGoalName);
		List<ReviewGroup> reviewGroups = getReviewGroupsIfRequiredOrThrow(reviewGroupId, reviewGroupName);
		ReviewCycle reviewCycle = getReviewCycleIfRequiredOrThrow(reviewCycleId);

		try (ReviewGroupCycleRepository cycleRepository = entityRepositoryFactory.createReadOnly(ReviewGroupCycleRepository.class)) {

			return cycleRepository.countGroupCycles(visibility, reviewCycle, reviewGoals, reviewGroups, reviewGroupCycle, startedBefore, startedAfter, endedBefore, endedAfter, cycleStatus, targetMet);

		}
	}

	/**
	 * Copies identity, user names, status and submission time from the pooled review, then builds
	 * its custom-field results. The DTO's lastModifiedTimestamp is the review's submission time.
	 */
	private RecordingReportReviewAdto createReviewAdto(CyclePooledReview cyclePooledReview, UiBundle.Accessor uiBundle, CFLocale cfLocale) {
		RecordingReportReviewAdto adto = new RecordingReportReviewAdto();

		adto.id = cyclePooledReview.getId();
		adto.recordingId = cyclePooledReview.getRecordingId();
		adto.operatorName = cyclePooledReview.getOperatorUsername();
		adto.reviewerName = cyclePooledReview.getReviewerUsername();
		adto.lastModifiedTimestamp = cyclePooledReview.getSubmissionTime();
		adto.status = cyclePooledReview.getReviewStatus();

		// A new allowed-actions object and a field-set lookup are made for every review converted,
		// including every streamed row.
		CustomFieldHolderAllowedActions allowedActions = getAllowedActionsForFields();

		adto.results = CustomFieldResourceUtil.createAdtos(cyclePooledReview, customFieldsLogic.getFieldSet(CustomFieldFamily.RECORDING_REVIEW), allowedActions, uiBundle, cfLocale);

		return adto;
	}

	/**
	 * The start and end times come from the cycle's scheduled times.
	 */
	private RecordingReviewReportCycleAdto createCycleAdto(ReviewCycle reviewCycle) {
		RecordingReviewReportCycleAdto adto = new RecordingReviewReportCycleAdto();

		adto.id = reviewCycle.getId();
		adto.startTime = reviewCycle.getScheduledStart();
		adto.endTime = reviewCycle.getScheduledEnd();
		adto.status = reviewCycle.getCycleStatus();

		return adto;
	}

	/**
	 * Joins the group cycle, its group, goal and parent cycle with the allocated, complete and
	 * skipped counts from the DAO record. The times and status come from the parent cycle, and the
	 * target comes from the goal.
	 */
	private RecordingReviewReportGroupCycleAdto createGroupCycleAdto(ReviewGroupCycleDao.ReviewGroupCycleWithCounts reviewCycleWithCounts) {
		RecordingReviewReportGroupCycleAdto adto = new RecordingReviewReportGroupCycleAdto();

		ReviewGroupCycle reviewGroupCycle = reviewCycleWithCounts.reviewGroupCycle();
		ReviewCycle cycle = reviewGroupCycle.getReviewCycle();
		adto.id = reviewGroupCycle.getId();
		adto.reviewGroupId = reviewGroupCycle.getReviewGroup().getId();
		// The group's display name is built from the group's user through UserNameAdto.convert.
		adto.reviewGroup = UserNameAdto.convert(reviewGroupCycle.getReviewGroup().getUser());
		adto.goalId = reviewGroupCycle.getReviewGoal().getId();
		adto.goalName = reviewGroupCycle.getReviewGoal().getName();
		adto.startTime = cycle.getScheduledStart();
		adto.endTime = cycle.getScheduledEnd();
		adto.createdTime = cycle.getCreatedTimestamp();
		adto.status = cycle.getCycleStatus();
		adto.target = reviewGroupCycle.getReviewGoal().getTarget();
		adto.allocated = reviewCycleWithCounts.allocated();
		adto.completed = reviewCycleWithCounts.complete();
		adto.skipped = reviewCycleWithCounts.skipped();

		return adto;
	}

	/**
	 * Custom-field rules for the report DTOs: every field counts as visible, but fields with no
	 * value are not shown.
	 */
	private static CustomFieldHolderAllowedActions getAllowedActionsForFields() {
		return new CustomFieldHolderAllowedActions() {

			@Override
			public boolean isVisibleCustomField(CustomField cf) {
				return true;
			}

			@Override
			public boolean canViewEmptyCustomFields() {
				return false;
			}
		};
	}

	/**
	 * Returns null when there is no ID and the name is empty by StringUtil.isEmpty, which callers
	 * pass on as "no goal filter". An ID takes precedence over a name: with id=7 and name "X",
	 * only goal 7 is looked up, and an unknown ID throws. A name lookup returns whatever
	 * findByName yields and never throws for lack of a match.
	 */
	private List<ReviewGoal> getReviewGoalsIfRequiredOrThrow(Long reviewGoalId, String reviewGoalName) throws RecordingReviewReportsException {
		if (reviewGoalId == null && StringUtil.isEmpty(reviewGoalName))
			return null;

		try (ReviewGoalRepository reviewGoalRepository = entityRepositoryFactory.createReadOnly(ReviewGoalRepository.class)) {
			if (reviewGoalId != null) {
				ReviewGoal reviewGoal = reviewGoalRepository.find(reviewGoalId);
				if (reviewGoal == null)
					throw new RecordingReviewReportsException("Unknown goal ID '" + reviewGoalId + "'");

				return List.of(reviewGoal);
			}
			return reviewGoalRepository.findByName(reviewGoalName);
		}


	}

	/**
	 * Follows the same rules as the goal resolver: null for no filter, an ID wins over a name, an
	 * unknown ID throws, and a name may match several groups.
	 */
	private List<ReviewGroup> getReviewGroupsIfRequiredOrThrow(Long reviewGroupId, String reviewGroupName) throws RecordingReviewReportsException {

		if (reviewGroupId == null && StringUtil.isEmpty(reviewGroupName))
			return null;

		try (ReviewGroupRepository reviewGroupRepository = entityRepositoryFactory.createReadOnly(ReviewGroupRepository.class)) {
			if (reviewGroupId != null) {
				ReviewGroup reviewGroup = reviewGroupRepository.getById(reviewGroupId);
				if (reviewGroup == null)
					throw new RecordingReviewReportsException("Unknown group ID '" + reviewGroupId + "'");

				return List.of(reviewGroup);
			}
			return reviewGroupRepository.findByName(reviewGroupName);
		}

	}

	/**
	 * A null ID means no cycle filter; any other ID must exist, or the exception names it.
	 */
	private ReviewCycle getReviewCycleIfRequiredOrThrow(Long reviewCycleId) throws RecordingReviewReportsException {
		if (reviewCycleId == null)
			return null;

		try (ReviewCycleRepository reviewCycleRepository = entityRepositoryFactory.createReadOnly(ReviewCycleRepository.class)) {
			ReviewCycle reviewCycle = reviewCycleRepository.getById(reviewCycleId);

			if (reviewCycle == null)
				throw new RecordingReviewReportsException("Unknown cycle ID '" + reviewCycleId + "'");

			return reviewCycle;
		}
	}

	/**
	 * A null ID means no group-cycle filter; an ID that matches nothing throws.
	 */
	private ReviewGroupCycle getReviewGroupCycleIfRequiredOrThrow(Long reviewGroupCycleId) throws RecordingReviewReportsException {
		if (reviewGroupCycleId == null)
			return null;

		try (ReviewGroupCycleRepository reviewCycleRepository = entityRepositoryFactory.createReadOnly(ReviewGroupCycleRepository.class)) {
			ReviewGroupCycle reviewGroupCycle = reviewCycleRepository.get(reviewGroupCycleId);

			if (reviewGroupCycle == null)
				throw new RecordingReviewReportsException("Unknown group cycle ID '" + reviewGroupCycleId + "'");

			return reviewGroupCycle;
		}
	}

}
