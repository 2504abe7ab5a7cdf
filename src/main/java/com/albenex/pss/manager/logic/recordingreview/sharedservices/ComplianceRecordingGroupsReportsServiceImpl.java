/*
 * Implements the group report queries by turning the optional goal and group IDs into entities,
 * then asking a read-only ReviewGroupRepository for matching groups and mapping each to a
 * RecordingReportGroupAdto. getGroups gathers one page into a list. streamGroups writes each group
 * into a JSON array as the repository hands it over. countGroups applies the same filters without
 * paging. All three run the two lookup helpers first, so an unknown ID throws
 * RecordingReviewReportsException before any query, while a null ID leaves that field unfiltered.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReviewGoalRepository;
import com.albenex.pss.manager.repositories.ReviewGroupRepository;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReportGroupAdto;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ComplianceRecordingGroupsReportsServiceImpl implements ComplianceRecordingGroupsReportsService {
    /**
     * Shared Gson instance for web API output; streamGroups uses it to write each DTO straight
     * into the open JsonWriter.
     */
    private static final Gson GSON = MetadataGsonBuilder.createWebApiGson(false);

    private final EntityRepositoryFactory entityRepositoryFactory;

    public ComplianceRecordingGroupsReportsServiceImpl(EntityRepositoryFactory entityRepositoryFactory) {
        this.entityRepositoryFactory = entityRepositoryFactory;
    }

    @Override
    public List<RecordingReportGroupAdto> getGroups(OwnedItemVisibility visibility, Long reviewGoalId, Long recordingReviewGroupId,
                                                    List<String> reviewerUsernames, Integer offset, Integer limit, Long skipBeforeId,
                                                    RecordingReviewReportsGroupOrder groupOrder, boolean descending)
            throws RecordingReviewReportsException {
        // Both lookups run before querying so a bad goal or group ID fails early; either may
        // return null, meaning no filter on that field.
        final List<ReviewGoal> reviewGoals = getReviewGoalsIfRequiredOrThrow(reviewGoalId);
        final List<ReviewGroup> reviewGroups = getReviewGroupsIfRequiredOrThrow(recordingReviewGroupId);

        // A null order falls back to ID, which is the default sort by group ID.
        if (groupOrder == null) {
            groupOrder = RecordingReviewReportsGroupOrder.ID;
        }

        // toList() runs inside the try block, so every group is mapped to a DTO before the
        // repository is closed.
        try (final ReviewGroupRepository reviewGroupRepository = entityRepositoryFactory.createReadOnly(ReviewGroupRepository.class)) {
            return reviewGroupRepository.findGroups(visibility, reviewGoals, reviewGroups,
                            reviewerUsernames, offset, limit, skipBeforeId, groupOrder, descending)
                    .stream().map(this::createGroupAdto).toList();
        }
    }

    @Override
    public void streamGroups(OwnedItemVisibility visibility, OutputStream outputStream, Long reviewGoalId, Long recordingReviewGroupId,
                             List<String> reviewerUsernames, Integer offset, Integer limit, Long skipBeforeId,
                             RecordingReviewReportsGroupOrder reportOrder, boolean orderDescending)
            throws RecordingReviewReportsException, IOException {
        final List<ReviewGoal> reviewGoals = getReviewGoalsIfRequiredOrThrow(reviewGoalId);
        final List<ReviewGroup> reviewGroups = getReviewGroupsIfRequiredOrThrow(recordingReviewGroupId);

        if (reportOrder == null) {
            reportOrder = RecordingReviewReportsGroupOrder.ID;
        }

        // Resources close in reverse order: repository, JsonWriter, then the OutputStreamWriter,
        // which flushes the UTF-8 bytes and also closes the caller's outputStream.
        try ( final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
              final JsonWriter jsonWriter = new JsonWriter(outputStreamWriter);
              final ReviewGroupRepository reviewGroupRepository = entityRepositoryFactory.createReadOnly(
                      ReviewGroupRepository.class))
        {
            // Each group the callback writes becomes one element of this array; if the repository
            // throws, endArray is never reached.
            jsonWriter.beginArray();
            reviewGroupRepository.streamReviews(visibility, result -> {
                        // Runs once per matching group and serialises with the declared DTO type
                        // directly into the writer, so no group list is held in memory.
                        GSON.toJson(createGroupAdto(result), RecordingReportGroupAdto.class, jsonWriter);
                    }, reviewGoals, reviewGroups, reviewerUsernames, offset, limit, skipBeforeId, reportOrder, orderDescending );
            jsonWriter.endArray();
        }
    }

    @Override
    public long countGroups(OwnedItemVisibility visibility, Long reviewGoalId, Long recordingReviewGroupId,
                                          List<String> reviewerUsernames) throws RecordingReviewReportsException {
        // Uses the same lookups as the other methods, so counts agree with their filters; paging
        // and order play no part.
        final List<ReviewGoal> reviewGoals = getReviewGoalsIfRequiredOrThrow(reviewGoalId);
        final List<ReviewGroup> reviewGroups = getReviewGroupsIfRequiredOrThrow(recordingReviewGroupId);

        try (final ReviewGroupRepository cyclePooledReviewsRepository = entityRepositoryFactory.createReadOnly(
                ReviewGroupRepository.class))
        {
            return cyclePooledReviewsRepository.countReviews(visibility, reviewGoals, reviewGroups, reviewerUsernames);
        }
    }

    /**
     * Copies the group ID, wraps the group's user as the name, and takes the goal's ID, so the
     * group must have a goal.
     */
    private RecordingReportGroupAdto createGroupAdto(ReviewGroup reviewGroup) {
        RecordingReportGroupAdto adto = new RecordingReportGroupAdto();
        adto.id = reviewGroup.getId();
        adto.name = new UserNameAdto(reviewGroup.getUser());
        adto.goalId = reviewGroup.getReviewGoal().getId();
        return adto;
    }

    /**
     * Returns null for no ID or a one-element list for a found goal, the list form the repository
     * queries take. A missing goal throws with the ID in the message.
     */
    private List<ReviewGoal> getReviewGoalsIfRequiredOrThrow(Long reviewGoalId) throws RecordingReviewReportsException {
        if (reviewGoalId == null) {
            return null;
        }
        try (final ReviewGoalRepository reviewGoalRepository =
                entityRepositoryFactory.createReadOnly(ReviewGoalRepository.class))
        {
            final ReviewGoal reviewGoal = reviewGoalRepository.find(reviewGoalId);
            if (reviewGoal == null) {
                throw new RecordingReviewReportsException("Unknown goal ID '"+reviewGoalId+"'");
            }
            return List.of(reviewGoal);
        }
    }

    /**
     * Same contract as the goal lookup, resolving a review group via getById; it receives each
     * public method's recordingReviewGroupId.
     */
    private List<ReviewGroup> getReviewGroupsIfRequiredOrThrow(Long reviewCycleId) throws RecordingReviewReportsException {
        if (reviewCycleId == null) {
            return null;
        }
        try (final ReviewGroupRepository reviewGroupRepository =
                entityRepositoryFactory.createReadOnly(ReviewGroupRepository.class)) {
            final ReviewGroup reviewGroup = reviewGroupRepository.getById(reviewCycleId);
            if (reviewGroup == null) {
                throw new RecordingReviewReportsException("Unknown group ID '" + reviewCycleId + "'");
            }
            return List.of(reviewGroup);
        }
    }
}
