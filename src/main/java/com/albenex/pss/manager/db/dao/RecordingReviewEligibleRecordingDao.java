/*
 * Maintains the pool of recordings eligible for review in each cycle and hands them out one at a
 * time. populateEligibleRecordings flushes and deletes the cycle's rows with raw SQL. It then
 * pages through video files that match a VideoFileFilter and saves one unselected row per distinct
 * operator and recording identifier. drawEligibleRecordingForOperators later picks a random
 * unselected row for the given operators and claims it by marking it selected. Both paths flush
 * before running native SQL, so it sees the entity changes made earlier in the same session.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewEligibleRecording;
import com.albenex.pss.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.hibernate.type.StandardBasicTypes;

public class RecordingReviewEligibleRecordingDao extends DAO<RecordingReviewEligibleRecording> {

    /**
     * Raw table name used by the native delete and random-draw statements; it must match the table
     * mapped for RecordingReviewEligibleRecording.
     */
    private static final String TABLE_NAME = "recording_review_eligible_recording";

    /**
     * Each page's size is compared with this to detect the last page of candidates.
     */
    private static final int BATCH_SIZE = 500;

    public RecordingReviewEligibleRecordingDao() {
        super(RecordingReviewEligibleRecording.class);
    }

    /**
     * Returns the number of rows inserted, which equals the number of candidates found. All of the
     * cycle's rows, including any already selected, are removed before the new ones are inserted.
     */
    public int populateEligibleRecordings(final RecordingReviewCycle cycle, final VideoFileFilter filter) {
        Objects.requireNonNull(cycle, "cycle is required");
        Objects.requireNonNull(filter, "filter is required");
        Objects.requireNonNull(filter.visibility, "filter.visibility is required");

        // Ensure all pending writes are visible to raw SQL queries within this transaction.
        flush();

        // Recalculate from scratch.
        deleteEligibleRecordings(cycle);
        return insertEligibleRecordings(cycle, filter);
    }

    /**
     * This native delete bypasses the session, so any of these rows already loaded as entities are
     * not updated by it.
     */
    public void deleteEligibleRecordings(final RecordingReviewCycle cycle) {
        final SQLQuery<?> deleteQuery = createSQLQuery(
                "delete from " + TABLE_NAME + " where review_cycle_id = :reviewCycleId"
        );

        deleteQuery.setParameter("reviewCycleId", cycle.getId(), StandardBasicTypes.LONG);
        deleteQuery.executeUpdate();
    }

    /**
     * Returns null when operatorIds is null or empty, when no unselected row remains, or when all
     * five draws hit a row that is missing or already selected.
     */
    public EligibleRecordingRow drawEligibleRecordingForOperators(
            final RecordingReviewCycle cycle,
            final Set<Long> operatorIds
        ) {
        Objects.requireNonNull(cycle, "cycle is required");

        if (CollectionUtil.isEmpty(operatorIds)) {
            return null;
        }

        // Ensure pending eligible-recording inserts are flushed before selecting randomly.
        flush();

        // Retry a few times if the drawn row turns out to be selected already.
        for (int attempt = 0; attempt < 5; attempt++) {
            // A null here means no unselected row exists for these operators in this cycle, so
            // another attempt would find none either.
            final Long id = selectRandomUnselectedRecordingId(cycle, operatorIds);
            if (id == null) {
                return null;
            }

            // claim returns null when the row is gone or already selected, for example when
            // another draw took it between the random select and the load; the loop then draws
            // again.
            final RecordingReviewEligibleRecording row = claim(id);
            if (row != null) {
                return new EligibleRecordingRow(row);
            }
        }

        return null;
    }

    /**
     * Keyset pagination: each page resumes after the last recording identifier of the page before.
     * Example: 1,200 candidates give pages of 500, 500 and 200, the short third page ends the
     * loop, and 1,200 is returned. With exactly 1,000, a third query comes back empty and ends it.
     */
    private int insertEligibleRecordings(final RecordingReviewCycle cycle, final VideoFileFilter filter) {
        int totalInserted = 0;
        CandidateRow lastSeenRecording = null;

        while (true) {
            // Order by recording identifier and use keyset pagination.
            final List<CandidateRow> candidates = selectCandidateBatch(filter, lastSeenRecording);
            if (CollectionUtil.isEmpty(candidates)) {
                break;
            }

            createRowsFromCandidates(cycle, candidates);
            totalInserted += candidates.size();

            lastSeenRecording = candidates.getLast();

            if (candidates.size() < BATCH_SIZE) {
                break;
            }
        }

        return totalInserted;
    }

    private void createRowsFromCandidates(final RecordingReviewCycle cycle, final List<CandidateRow> candidates) {
        // Insert a batch of rows, then flush and evict them so the session doesn't grow unbounded.
        final ArrayList<RecordingReviewEligibleRecording> batch = new ArrayList<>(candidates.size());

        for (final CandidateRow candidate : candidates) {
            final RecordingReviewEligibleRecording row = new RecordingReviewEligibleRecording();
            row.setReviewCycle(cycle);
            row.setOperatorId(candidate.operatorId);
            row.setRecordingIdentifier(candidate.recordingIdentifier);
            row.setSelected(Boolean.FALSE);
            save(row);
            batch.add(row);
        }

        flush();
        // After eviction the rows are detached, so the session stops tracking them and later
        // changes to these objects are not saved.
        batch.forEach(this::evict);
    }

    private List<CandidateRow> selectCandidateBatch(
            final VideoFileFilter filter,
            final CandidateRow lastSeenRecording
        ) {
        // param collects bind values as the filter helpers and the keyset condition add them, and
        // applyParams binds them all at the end, so every value must be added before that call.
        final DaoUtil.ParamBuilder param = new DaoUtil.ParamBuilder(filter.visibility);
        final DaoUtil.QueryBuilder q = new DaoUtil.QueryBuilder("vid", "video_file_property", "video_file_id", param);

        // Build query using the video file filter helper.
        final VideoFileDaoFilterHelper.DaoDependencies daoDependencies = createDaoDependencies();
        final VideoFileDaoFilterHelper.SelectPartHelper selectPartHelper =
                new VideoFileDaoFilterHelper.SelectPartHelper(q, filter, param, null, daoDependencies);
        buildJoins(selectPartHelper);

        final VideoFileDaoFilterHelper.FromPartHelper fromPartHelper =
                new VideoFileDaoFilterHelper.FromPartHelper(q, filter, param, daoDependencies);
        buildConditionsPart(fromPartHelper);

        // Only rows that can be reviewed.
        q.and("vid.recording_identifier is not null");
        q.and("vid.operator_id is not null");

        // Keyset pagination by recording_identifier. Only apply when a previous
        // batch has been fetched; the first batch must not include this condition.
        if (lastSeenRecording != null) {
            // addParam returns placeholder text for the value, so the identifier is bound as a
            // parameter and not written into the SQL.
            final String lastRecordingIdentifier = param.addParam(lastSeenRecording.recordingIdentifier);
            q.and("vid.recording_identifier > " + lastRecordingIdentifier);
        }

        // distinct yields one row per operator and recording pair even when several video files
        // share them. Ordering by recording_identifier is what lets the greater-than condition
        // resume at the right place.
        final String sql = "select distinct "
                + "vid.operator_id as operator_id, "
                + "vid.recording_identifier as recording_identifier "
                + q.buildSql()
                + " order by vid.recording_identifier"
                + " " + D.limitWithOffset(Integer.toString(BATCH_SIZE), "0");

        final SQLQuery<?> query = createSQLQuery(sql);
        query.addScalar("operator_id", StandardBasicTypes.LONG);
        query.addScalar("recording_identifier");

        // Declaring the entity tables this native query reads lets Hibernate flush pending changes
        // to those entities before running it.
        query.addSynchronizedEntityClass(VideoFile.class);
        query.addSynchronizedEntityClass(RecordingReviewEligibleRecording.class);

        param.applyParams(query);
        return query.setTupleTransformer((tuple, ignored) -> CandidateRow.of(tuple[0], tuple[1])).list();
    }

    /**
     * Returns the id of one unselected row in the cycle that belongs to any of operatorIds, or
     * null when the query finds none.
     */
    private Long selectRandomUnselectedRecordingId(final RecordingReviewCycle cycle, final Set<Long> operatorIds) {
        final String col_id = "id";
        final String col_reviewCycle = "review_cycle_id";
        final String col_operatorId = "operator_id";
        final String col_selected = "selected";

        final String sql = "select " + col_id + " from " + TABLE_NAME + " where "
                + col_reviewCycle + " = :reviewCycleId and "
                + col_selected + " " + D.isFalse() + " and "
                + col_operatorId + " in (:operatorIds)"
                + " order by " + D.randomOrder() + " "
                + D.limitWithOffset("1", "0");

        final SQLQuery<?> query = createSQLQuery(sql);
        query.addScalar(col_id, StandardBasicTypes.LONG);
        query.setParameter("reviewCycleId", cycle.getId(), StandardBasicTypes.LONG);
        query.setParameterList("operatorIds", operatorIds, StandardBasicTypes.LONG);
        query.addSynchronizedEntityClass(RecordingReviewEligibleRecording.class);
        return (Long) query.uniqueResult();
    }

    /**
     * Flushing the selected flag right away makes the next native random select in this session
     * skip this row.
     */
    private RecordingReviewEligibleRecording claim(final Long id) {
        final RecordingReviewEligibleRecording row = getLocked(id);
        if (row == null) {
            return null;
        }
        if (row.isSelected()) {
            return null;
        }

        row.setSelected(Boolean.TRUE);
        flush();
        return row;
    }

    private VideoFileDaoFilterHelper.DaoDependencies createDaoDependencies() {
        return new VideoFileDaoFilterHelper.DaoDependencies(
                D.isTrue(),
                D.isFalse(),
                D.power(),
                D::addSeconds,
                D::timestampCast,
                D::ilike);
    }

    private void buildJoins(final VideoFileDaoFilterHelper.SelectPartHelper selectPartHelper) {
        selectPartHelper.appendFromPart();
        selectPartHelper.appendRecordingDurationLeftOuterJoinIfRequired();
        selectPartHelper.joinImportSignatureJoinIfRequired();
        selectPartHelper.joinDownloadFilterIfRequired();
    }

    private void buildConditionsPart(final VideoFileDaoFilterHelper.FromPartHelper fromPartHelper) {
        fromPartHelper.addContentOkayCondition();
        fromPartHelper.appendVisibilityConditions();
        fromPartHelper.appendAnyDurationConditions();
        fromPartHelper.appendOperatorsAndDeviceFilterIfRequired();
        fromPartHelper.appendEXpressionFilterIfRequired();
        fromPartHelper.appendUnreviewedRecordingFilterIfRequired();
        fromPartHelper.appendIncludeConditions();
    }

    /**
     * Holds the column values from the native query; of reads the operator id through Number, so
     * any numeric type the driver returns works.
     */
    private record CandidateRow(long operatorId, UUID recordingIdentifier) {

        static CandidateRow of(final Object operatorId, final Object recordingIdentifier) {
            return new CandidateRow(((Number) operatorId).longValue(), toUuid(recordingIdentifier));
        }
    }

    public static class EligibleRecordingRow {
        public final long id;
        public final long operatorId;
        public final UUID recordingIdentifier;

        public EligibleRecordingRow(final RecordingReviewEligibleRecording source) {
            this.id = source.getId();
            this.operatorId = source.getOperatorId();
            this.recordingIdentifier = source.getRecordingIdentifier();
        }
    }

    /**
     * The driver may return recording_identifier as a UUID or as its string form. Null passes
     * through, and any other type throws IllegalStateException.
     */
    private static UUID toUuid(final Object value) {
        return switch (value) {
            case null -> null;
            case UUID uuid -> uuid;
            case String string -> UUID.fromString(string);
            default -> throw new IllegalStateException("Unexpected recording_identifier type: " + value.getClass());
        };
    }
}
