package com.albenex.pss.manager.logic.recordingreview.goals;

import com.albenex.pss.manager.db.dao.ReviewGoalDao;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.webserver.api.dto.ReviewGoalAdto;

import java.util.List;

/**
 * Interface for CRUD actions for {@link ReviewGoal} entities
 */
public interface ReviewGoalsService {

	/**
	 * Creates a new review goal
	 */
	ReviewGoalAdto createGoal(ReviewGoalAdto goal) throws ReviewGoalUpdateException;

	/**
	 * Deletes the review goal with the given #goalId
	 */
	void deleteGoal(long goalId) throws ReviewGoalDeleteException;

	/**
	 * Gets review goal with the given #goalId
	 */
	ReviewGoalAdto getGoal(long goalId);
	
	/**
	 * Gets review goal entity with the given #goalId
	 */
	ReviewGoal getGoalEntity(long goalId);
	
	/**
	 * Gets review goal entity with the given #goalId together with its group count
	 */
	ReviewGoalDao.ReviewGoalWithGroupCount getGoalEntityWithCount(long goalId);

	/**
	 * Gets all review goals
	 */
	List<ReviewGoalAdto> getGoals();

	/**
	 * Updates the review goal with #goalId with the given #goal
	 */
	ReviewGoalAdto updateGoal(long goalId, ReviewGoalAdto goal) throws ReviewGoalUpdateException;

}
