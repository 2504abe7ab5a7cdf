package com.albenex.pss.manager.logic.recordingreview.goals;

import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.ReviewGroupAdto;

import java.util.List;

/**
 * CRUD service for the groups within a review goal
 */
public interface ReviewGoalGroupsService {

	/**
	 * Gets all groups within the #reviewGoalEntity
	 * 
	 * @param reviewGoalEntity to search within
	 * @return list of groups within the given goal
	 */
	List<ReviewGroupAdto> getGroups(ReviewGoal reviewGoalEntity);

	/**
	 * Gets the group within the given #reviewGoalEntity with the given #groupId
	 * 
	 * @param reviewGoalEntity to search within
	 * @param groupId of the desired group to return
	 * @return group within the given goal or null if not found
	 */
	ReviewGroupAdto getGroup(ReviewGoal reviewGoalEntity, long groupId);

	/**
	 * Creates a new group within the given #reviewGoalEntity
	 * @param reviewGoalEntity to search within
	 * @param sanitisedUserOrGroup the user or group to add to the review goal. Must be a sanitised copy and not an attached object
	 * @return created ReviewGroupAdto group
	 */
	ReviewGroupAdto createGroup(ReviewGoal reviewGoalEntity, PssUserOrGroup sanitisedUserOrGroup);

	/**
	 * Updates a group within the given #reviewGoalEntity
	 * 
	 * @param reviewGoalEntity to search within
	 * @param groupId that is being updated
	 * @param sanitisedUserOrGroup the updated user or group. Must be a sanitised copy and not an attached object 
	 * @return updated group or null if #groupId not found
	 */
	ReviewGroupAdto updateGroup(ReviewGoal reviewGoalEntity, long groupId, PssUserOrGroup sanitisedUserOrGroup);

	/**
	 * Deletes the group within the given #reviewGoalEntity with the given #groupId
	 * 
	 * @param reviewGoalEntity to delete from
	 * @param groupId of the group to delete
	 */
	void deleteGroup(ReviewGoal reviewGoalEntity, long groupId);

}
