/*
 * Declares the review-goal lookups added to EntityRepository: by id, by name, and lists filtered
 * on deleted and read-only flags. Some of these lookups are paired with group counts from
 * ReviewGoalDao.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ReviewGoalDao;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;

import java.util.List;

public interface ReviewGoalRepository extends EntityRepository<ReviewGoal> {

    ReviewGoal find(long reviewGoalId);

    ReviewGoalDao.ReviewGoalWithGroupCount findWithCount(long reviewGoalId);

    List<ReviewGoal> findAll(boolean includeDeletedGoals);

    List<ReviewGoal> findAll(boolean deleted, boolean readonly);

    List<ReviewGoalDao.ReviewGoalWithGroupCount> findAllWithCounts(boolean includeDeleted);

    List<ReviewGoal> findByName(String name);
}
