/*
 * Report queries over recording reviews, review cycles and group cycles. Each kind has a listing
 * method and a counting method that take the same filters, so a count can pair with a page of
 * results. Listings add limit, offset, seekOffset, a sort key and a descending flag. Filters of
 * null type are passed as nullable wrappers. The review and group cycle queries also take an
 * OwnedItemVisibility, while the plain cycle queries take none. Every method can throw
 * RecordingReviewReportsException.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReportReviewAdto;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReviewReportCycleAdto;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReviewReportGroupCycleAdto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Review queries also take a UI bundle accessor and a CFLocale, which counting does not need.
 */
public interface RecordingReviewReportsService {

  // ========================================================================
  // REVIEWS
  // ========================================================================

  List<RecordingReportReviewAdto> getReviews(
      OwnedItemVisibility visibility,
      UiBundle.Accessor uiBundleAccessor,
      CFLocale cfLocale,
      Long groupId,
      Long cycleId,
      Long recordId,
      Long usersId,
      List<String> userNames,
      List<String> reviewTags,
      ReviewStatus status,
      Integer limit,
      int offset,
      Long seekOffset,
      RecordingReviewReportsReviewOrder order,
      boolean descending)
      throws RecordingReviewReportsException;

  /**
   * Takes the same inputs as getReviews but writes the results to the given OutputStream instead
   * of returning a list. For that reason it can also throw IOException, and the caller owns the
   * stream.
   */
  void streamReviews(
      OwnedItemVisibility visibility,
      OutputStream outputStream,
      UiBundle.Accessor uiBundleAccessor,
      CFLocale cfLocale,
      Long groupId,
      Long cycleId,
      Long recordId,
      Long usersId,
      List<String> userNames,
      List<String> reviewTags,
      ReviewStatus status,
      Integer limit,
      int offset,
      Long seekOffset,
      RecordingReviewReportsReviewOrder order,
      boolean descending)
      throws RecordingReviewReportsException, IOException;

  /**
   * Uses the review filters of getReviews with no paging, sort or locale parameters.
   */
  long countReviews(
      OwnedItemVisibility visibility,
      Long groupId,
      Long cycleId,
      Long recordId,
      Long usersId,
      List<String> userNames,
      List<String> reviewTags,
      ReviewStatus status)
      throws RecordingReviewReportsException;

  // ========================================================================
  // CYCLES
  // ========================================================================

  List<RecordingReviewReportCycleAdto> getCycles(
      Long groupId,
      Date scheduledStartFrom,
      Date scheduledStartTo,
      Date scheduledEndFrom,
      Date scheduledEndTo,
      CycleStatus status,
      Integer limit,
      int offset,
      Long seekOffset,
      RecordingReviewReportsCycleOrder order,
      boolean descending)
      throws RecordingReviewReportsException;

  /**
   * Uses the cycle filters of getCycles: group, two scheduled date ranges and status, with no
   * paging or ordering.
   */
  long countCycles(
      Long groupId,
      Date scheduledStartFrom,
      Date scheduledStartTo,
      Date scheduledEndFrom,
      Date scheduledEndTo,
      CycleStatus status)
      throws RecordingReviewReportsException;

  // ========================================================================
  // GROUP CYCLES
  // ========================================================================

  /**
   * Returns group cycles
   */
  List<RecordingReviewReportGroupCycleAdto> getGroupCycles(
      OwnedItemVisibility  visibility,
      Long                 groupId,
      Long                 cycleId,
      Long                 recordId,
      Long                 usersId,
      String               groupName,
      String               userName,
      Date                 scheduledStartFrom,
      Date                 scheduledStartTo,
      Date                 scheduledEndFrom,
      Date                 scheduledEndTo,
      CycleStatus          status,
      Boolean              uncompletedReviews,
      Integer              limit,
      int                  offset,
      Long                 seekOffset,
      RecordingReviewReportsCycleOrder order,
      boolean              descending)
      throws RecordingReviewReportsException;

  /**
   * Mirrors the filters of getGroupCycles, including uncompletedReviews, without the paging and
   * ordering parameters.
   */
  long countGroupCycles(
      OwnedItemVisibility  visibility,
      Long                 groupId,
      Long                 cycleId,
      Long                 recordId,
      Long                 usersId,
      String               groupName,
      String               userName,
      Date                 scheduledStartFrom,
      Date                 scheduledStartTo,
      Date                 scheduledEndFrom,
      Date                 scheduledEndTo,
      CycleStatus          status,
      Boolean              uncompletedReviews)
      throws RecordingReviewReportsException;
  
}
