/*
 * Reads and saves recording review cycles on the default data source. Cycles follow one another,
 * so the latest is the one that starts last, with ties broken by the larger id.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class RecordingReviewCycleDao extends DAO<RecordingReviewCycle> {

    public RecordingReviewCycleDao() {
        super(RecordingReviewCycle.class);
    }

    public RecordingReviewCycle getLatestReviewCycle() {
        JpaCriteriaQuery<RecordingReviewCycle> c = buildCriteriaQuery((cb, cq, r, predicates) ->
                cq.orderBy(cb.desc(r.get(RecordingReviewCycle_.startTimestamp)), cb.desc(r.get(RecordingReviewCycle_.id))));
        List<RecordingReviewCycle> results = findByCriteria(c, 1);
        return results.isEmpty() ? null : results.getFirst();
    }

    public void saveNextReviewCycle(RecordingReviewCycle cycle) {
        save(cycle);
    }
}
