/*
 * Reads saved video file searches through the DAO base class's criteria helpers: by id, all of
 * them, or one category. Lists are ordered by positionInList. startOfCategory and endOfCategory
 * give the lowest and highest position within a category.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.VideoFileSavedSearch;
import com.albenex.pss.manager.model.VideoFileSavedSearch_;
import com.albenex.pss.util.Log;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class VideoFileSavedSearchDao extends DAO<VideoFileSavedSearch> {

    public static final Log LOG = Log.makeLog();

    public VideoFileSavedSearchDao(final DataSourceIdentity identity) {
        super(VideoFileSavedSearch.class, identity);
    }

    public VideoFileSavedSearch get(final long id) {
        final JpaCriteriaQuery<VideoFileSavedSearch> jpaCriteriaQuery
                = buildCriteriaQuery((cb, c, r, ps) -> {
            ps.add(cb.equal(r.get(VideoFileSavedSearch_.id), id));
        });

        // Looks up a single search by its id through findUniqueByCriteria.
        return findUniqueByCriteria(jpaCriteriaQuery);
    }

    public List<VideoFileSavedSearch> getAll() {
        final JpaCriteriaQuery<VideoFileSavedSearch> jpaCriteriaQuery
                = buildCriteriaQuery((cb, c, r, ps) -> {
            c.orderBy(cb.asc(r.get(VideoFileSavedSearch_.positionInList)));
        });

        return findByCriteria(jpaCriteriaQuery);
    }

    public List<VideoFileSavedSearch> getAllFromCategory(final String category) {
        final JpaCriteriaQuery<VideoFileSavedSearch> jpaCriteriaQuery
                = buildCriteriaQuery((cb, c, r, ps) -> {
                    ps.add(cb.equal(r.get(VideoFileSavedSearch_.category), category));
                    c.orderBy(cb.asc(r.get(VideoFileSavedSearch_.positionInList)));
                });

        return findByCriteria(jpaCriteriaQuery);
    }

    /**
     * Selects the minimum positionInList within the category. When the category has no rows the
     * query yields null, and the method returns 0.
     */
    public int startOfCategory(final String category) {
        final JpaCriteriaQuery<Integer> jpaCriteriaQuery
                = buildCriteriaQuery((cb, c, r, ps) -> {
                    c.select(cb.min(r.get(VideoFileSavedSearch_.positionInList)));
                    ps.add(cb.equal(r.get(VideoFileSavedSearch_.category), category));
                }, Integer.class);

        Integer startPos = findUniqueResult(jpaCriteriaQuery);
        return startPos != null ? startPos : 0;
    }

    /**
     * Returns the highest position, or -1 for an empty category. Positions 4 to 7 give 7. For an
     * empty category the pair 0 and -1 gives end minus start plus 1 equal to 0.
     */
    public int endOfCategory(final String category) {
        final JpaCriteriaQuery<Integer> jpaCriteriaQuery
                = buildCriteriaQuery((cb, c, r, ps) -> {
                    c.select(cb.max(r.get(VideoFileSavedSearch_.positionInList)));
                    ps.add(cb.equal(r.get(VideoFileSavedSearch_.category), category));
                }, Integer.class);

        Integer lastPos = findUniqueResult(jpaCriteriaQuery);
        return lastPos != null ? lastPos : -1;
    }
}
