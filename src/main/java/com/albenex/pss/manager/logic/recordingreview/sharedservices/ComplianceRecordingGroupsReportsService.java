package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReportGroupAdto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Provides functionality to retrieve data for Recording Review reports - shared 
 * between presentation layer endpoints.
 */
public interface ComplianceRecordingGroupsReportsService {

    /**
     * Queries recording review groups. At least the user visibility needs to be specified, other parameters
     * are optional. The default sort order is by group ID. The method is intended for exporting relatively
     * small number of results. Use {@link #streamGroups} when the number of groups is expected to be large, or
     * unknown.
     *
     * The implementation of this method does not require external streaming, e.g. by a web framework.
     */
    List<RecordingReportGroupAdto> getGroups(OwnedItemVisibility visibility, Long reviewGoalId, Long recordingReviewGroupId,
                                             List<String> reviewerUsernames, Integer offset, Integer limit, Long skipBeforeId,
                                             RecordingReviewReportsGroupOrder groupOrder, boolean descending)
            throws RecordingReviewReportsException;

    /**
     * Streams matching recording review groups to the specified output stream as a JSON array. This is typically
     * used when exporting large number of results. For smaller exports use {@link #getGroups} instead.
     */
    void streamGroups(OwnedItemVisibility visibility, OutputStream outputStream, Long reviewGoalId, Long recordingReviewGroupId,
                      List<String> reviewerUsernames, Integer offset, Integer limit, Long skipBeforeId,
                      RecordingReviewReportsGroupOrder groupOrder, boolean descending)
            throws RecordingReviewReportsException, IOException;

    /**
     * Returns count of matching recording review groups.
     */
    long countGroups(OwnedItemVisibility visibility, Long reviewGoalId, Long recordingReviewGroupId, List<String> reviewerUsernames)
            throws RecordingReviewReportsException;
}
