/*
 * Maintains rows that tie a video file to an NVR entry under a sequence number. Reads use criteria
 * queries that fetch-join the video file and order by sequenceNumber, so callers can walk an NVR's
 * files in sequence. Bulk deletes run native SQL against video_edge_nvr_file rather than loading
 * entities. findInSequenceList also takes row locks, so it must run inside a transaction.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;
import com.albenex.pss.manager.model.VideoEdgeNvrFile_;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFile_;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.JoinType;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class VideoEdgeNvrFileDao extends DAO<VideoEdgeNvrFile> {

    public VideoEdgeNvrFileDao(DataSourceIdentity dataSourceIdentity) {
        super(VideoEdgeNvrFile.class, dataSourceIdentity);
    }

    /**
     * Forces the lazy videoFile association to load before returning, so callers can read it
     * without another fetch; the id must exist because the result is dereferenced.
     */
    public VideoEdgeNvrFile get(long nvrFileId) {
        VideoEdgeNvrFile nvrFile = super.get(nvrFileId);
        Hibernate.initialize(nvrFile.getVideoFile());
        return nvrFile;
    }

    /**
     * A null videoEdgeNvr drops the NVR filter, which returns this video's entries for every NVR,
     * ordered by sequence number.
     */
    public List<VideoEdgeNvrFile> findByVideo(VideoFile video, VideoEdgeNvr videoEdgeNvr) {
        JpaCriteriaQuery<VideoEdgeNvrFile> query =
                buildCriteriaQuery((cb, cq, root, predicates) -> {

                    root.fetch(VideoEdgeNvrFile_.videoFile, JoinType.LEFT);

                    predicates.add(cb.equal(root.get(VideoEdgeNvrFile_.videoFile), video));

                    if (videoEdgeNvr != null) {
                        predicates.add(cb.equal(root.get(VideoEdgeNvrFile_.videoEdgeNvr), videoEdgeNvr));
                    }

                    cq.orderBy(cb.asc(root.get(VideoEdgeNvrFile_.sequenceNumber)));
                });

        return findByCriteria(query);
    }

    /**
     * Removes link rows whose video file has a deletion timestamp and returns the number of rows
     * deleted.
     */
    public int deleteWhereVideoIsDeleted() {
        SQLQuery<?> query = createSQLQuery("delete from video_edge_nvr_file where video_file_id in ( select id from video_file where deletion_time_stamp is not null ) ");

        return query.executeUpdate();
    }

    /**
     * Has two modes: a closed range when toSequenceNumber is above fromSequenceNumber, otherwise
     * an open-ended scan of entries not yet downloaded, optionally limited to the given devices.
     */
    public List<VideoEdgeNvrFile> findBySequence(
            VideoEdgeNvr videoEdgeNvr,
            List<Device> deviceList,
            long fromSequenceNumber,
            Long toSequenceNumber,
            int maxResults) {
        JpaCriteriaQuery<VideoEdgeNvrFile> query =
                buildCriteriaQuery((cb, cq, root, predicates) -> {

                    // fetch video file
                    root.fetch(VideoEdgeNvrFile_.videoFile, JoinType.LEFT);

                    // where video edge nvr
                    predicates.add(cb.equal(root.get(VideoEdgeNvrFile_.videoEdgeNvr), videoEdgeNvr));

                    // Example: from 10 to 20 returns sequences 10 through 20 whether downloaded or
                    // not, while to null, or from 10 to 10, returns sequences of 10 or more that
                    // are not yet downloaded.
                    if (toSequenceNumber != null && fromSequenceNumber < toSequenceNumber) {
                        predicates.add(
                                cb.and(
                                        cb.greaterThanOrEqualTo(root.get(VideoEdgeNvrFile_.sequenceNumber), fromSequenceNumber),
                                        cb.lessThanOrEqualTo(root.get(VideoEdgeNvrFile_.sequenceNumber), toSequenceNumber)
                                )
                        );
                    } else {
                        predicates.add(cb.greaterThanOrEqualTo(root.get(VideoEdgeNvrFile_.sequenceNumber), fromSequenceNumber));
                        predicates.add(cb.isFalse(root.get(VideoEdgeNvrFile_.downloaded)));
                    }

                    // and (if list specified) where video file is in device list
                    // if any
                    if (deviceList != null && !deviceList.isEmpty()) {
                        predicates.add(
                                root.get(VideoEdgeNvrFile_.videoFile)
                                        .get(VideoFile_.device)
                                        .in(deviceList)
                        );
                    }

                    // order by sequence number
                    cq.orderBy(cb.asc(root.get(VideoEdgeNvrFile_.sequenceNumber)));

                });

        // maxResults caps how many rows come back, taken in ascending sequence order.
        return findByCriteriaWithFetchJoins(query, maxResults);
    }

    /**
     * Takes PESSIMISTIC_WRITE locks on the matched rows, so another transaction locking the same
     * entries waits until this one ends.
     */
    public List<VideoEdgeNvrFile> findInSequenceList(VideoEdgeNvr videoEdgeNvr, List<Long> sequenceNumbers) {
        JpaCriteriaQuery<VideoEdgeNvrFile> cq =
                buildCriteriaQuery((cb, cq2, root, predicates) ->
                        predicates.add(cb.and(
                                cb.equal(root.get(VideoEdgeNvrFile_.videoEdgeNvr), videoEdgeNvr),
                                root.get(VideoEdgeNvrFile_.sequenceNumber).in(sequenceNumbers)
                        ))
                );

        return findByCriteria(cq, LockModeType.PESSIMISTIC_WRITE);
    }

    /**
     * Deletes every link row for the NVR by its id; the NVR must be non-null and have an id.
     */
    public void deleteAllForNvr(VideoEdgeNvr videoEdgeNvr) {
        SQLQuery<?> query = createSQLQuery("delete from video_edge_nvr_file where video_edge_nvr_id = :id");
        query.setParameter("id", videoEdgeNvr.getId(), StandardBasicTypes.LONG);

        query.executeUpdate();
    }
}
