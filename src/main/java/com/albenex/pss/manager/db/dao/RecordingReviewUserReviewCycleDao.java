/*
 * Gives RecordingReviewUserReviewCycle entities the generic operations inherited from DAO, with no
 * queries of its own.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewUserReviewCycle;

public class RecordingReviewUserReviewCycleDao extends DAO<RecordingReviewUserReviewCycle> {

    public RecordingReviewUserReviewCycleDao() {
        super(RecordingReviewUserReviewCycle.class);
    }

}
