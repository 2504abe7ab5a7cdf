/*
 * Compares the user and group records to import with those already in VideoManager and builds the
 * list of tasks needed to bring VideoManager in line. The first pass runs over the import data and
 * records a create, update or no-change task for each entry, plus a relationship task when links
 * differ. The second pass runs over VideoManager entries absent from the import and marks them for
 * deletion or disabling. This order is required because the first pass adds every new entry to the
 * shared VideoManager map. The finished list is sorted by task type and read by callers.
 */
package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.report.Task;
import com.albenex.pss.user.importer.tool.report.TaskStatus;
import com.albenex.pss.user.importer.tool.report.TaskType;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.MessageUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Analyser {
	private static final String SEPARATOR = ",";
	private static final Log LOG = Log.makeLog();
		
	private final State userImportState;
	/**
	 * Filled only by processUserImportData; the getter returns this same list.
	 */
	private final List<Task> userImportTasks;
	
	public Analyser(State userImportState) {
		this.userImportState = userImportState;
		this.userImportTasks = new ArrayList<>();
	}
	
	/**
	 * Both maps are keyed by key identifier. Creations are written into vmUserOrGroupMap, so the
	 * caller's map changes.
	 */
	public void processUserImportData(final Map<String, UserOrGroupData> userOrGroupsMap, final Map<String, UserOrGroup> vmUserOrGroupMap, final Map<String, Role> vmRolesMap) {
		LOG.info("Analysing the input data against VideoManager...");
		processImportDataAgainstVideoManagerData(userOrGroupsMap, vmUserOrGroupMap, vmRolesMap);
		processVideoManagerDataAgainstImportData(userOrGroupsMap, vmUserOrGroupMap);
		sortTasksByType();
		LOG.info("Analysis completed. Please, check the summary.");
	}
	
	private void processImportDataAgainstVideoManagerData(final Map<String, UserOrGroupData> userOrGroupsMap, final Map<String, UserOrGroup> vmUserOrGroupMap, final Map<String, Role> vmRolesMap) {
		userOrGroupsMap.forEach((userOrGroupNameKey, userOrGroup) -> {
			// check if userOrGroup need to be created/updated
			Task userImportTask = new Task();
			userImportTask.setTaskStatus(TaskStatus.PENDING);
			userImportTask.setUserOrGroupName(userOrGroup.getUserOrGroupName());
			UserOrGroup vmTmpUserOrGroup = vmUserOrGroupMap.get(userOrGroupNameKey);
			if (vmTmpUserOrGroup == null) {
				userImportTask.setTaskType(TaskType.CREATE);
				// The new entry is stored under the import key so that the relationship check and
				// the second pass see it as existing, and ProcessData can later find it for the
				// CREATE task.
				vmTmpUserOrGroup = userOrGroup.toNewUserOrGroupWithoutRelationships(vmRolesMap);
				Task.addTaskDetailsWhenUserOrGroupIsCreated(userImportTask, userOrGroup);
				vmUserOrGroupMap.put(userOrGroupNameKey, vmTmpUserOrGroup);
			} else {
				// Whether the call reports a change alone decides between UPDATE and
				// NO_CHANGE_NEEDED. The task is passed in, and its status stays PENDING only on a
				// change.
				boolean changed = userOrGroup.updateUserOrGroupToMatch(vmTmpUserOrGroup, vmRolesMap, userImportState.getConfiguration().isAnonEnabled(), userImportTask);
				if (changed) {
					userImportTask.setTaskType(TaskType.UPDATE);
				} else {
					userImportTask.setTaskType(TaskType.NO_CHANGE_NEEDED);
					userImportTask.setTaskStatus(TaskStatus.NO_ACTION_REQUIRED);
				}
			}
			userImportTasks.add(userImportTask);
			// Runs for created and existing entries alike; for a created one the object compared
			// is the one built just above.
			checkIfUserOrGroupHasRelationships(userOrGroup, vmTmpUserOrGroup, userOrGroupsMap, vmUserOrGroupMap);
		});	
	}
	
	// loop through the VideoManager users and check if they exist in the list the user has supplied for import. If not, delete or disable them.
	private void processVideoManagerDataAgainstImportData(final Map<String, UserOrGroupData> userOrGroupsMap, final Map<String, UserOrGroup> vmUserOrGroupMap) {
		String handleMissingData = userImportState.getConfiguration().getHandleMissingData();
		// With no missing-data mode, or an empty or null import, nothing is deleted or disabled.
		// An empty import therefore never removes every VideoManager entry.
		if (StringsUtil.isNullOrWhiteSpace(handleMissingData) || CollectionUtil.isMapNullOrEmpty(userOrGroupsMap)) {
			return;
		}

		String excludeExpression = userImportState.getConfiguration().getExcludeData();
		vmUserOrGroupMap.forEach((vmUserOrGroupKey, vmUserOrGroup) -> {
			UserOrGroupData tmpUserOrGroup = userOrGroupsMap.get(vmUserOrGroupKey);
			// Entries found in the import were handled by the first pass, including those it
			// created.
			if (tmpUserOrGroup == null) {
				Task userImportTask = new Task();
				userImportTask.setTaskStatus(TaskStatus.PENDING);
				userImportTask.setUserOrGroupName(vmUserOrGroup.getUserOrGroupName());

				// An entry is kept when its own key, or the key of any of its roles, matches the
				// exclusion patterns.
				if (isDataExcluded(vmUserOrGroup.getKeyIdentifier(), excludeExpression) 
						|| isRoleListMatchedAnyValue(vmUserOrGroup.getRoles(), excludeExpression)) {
					userImportTask.setTaskType(TaskType.NO_CHANGE_NEEDED);
					userImportTask.setTaskStatus(TaskStatus.NO_ACTION_REQUIRED);
				} else {
					switch (InternalConfiguration.getHandleMissingDataValue(handleMissingData)) {
					case DELETE:
						userImportTask.setTaskType(TaskType.DELETE);
						break;
					case DISABLE:
						userImportTask.setTaskType(TaskType.DISABLE);
						break;
					// An unrecognised mode is reported, but the task is still added with no type
					// and PENDING status. The sort places it last, and ProcessData does nothing
					// with it.
					default:
						userImportState.getUserImportReport().getUserImportError().addError("Could not understand value '" + handleMissingData + "'. Please, check your configuration and try again.", true);
						break;
					}
				}
				userImportTasks.add(userImportTask);
			}
		});
	}
	
	private void checkIfUserOrGroupHasRelationships(final UserOrGroupData userOrGroup, final UserOrGroup vmUserOrGroup, final Map<String, UserOrGroupData> userOrGroupsMap, final Map<String, UserOrGroup> vmUserOrGroupMap) {
		Task updateRelationshipTask = new Task();
		boolean relationshipsChanged = userOrGroup.checkIfRelationshipsChanged(vmUserOrGroup, updateRelationshipTask);
		if (relationshipsChanged) {
			String userOrGroupName = userOrGroup.getUserName();
			// Each later line calls the check before the || so it is never short-circuited. Every
			// relationship list is checked, and every missing name is reported, even after the
			// first error.
			boolean updatingRelationshipHasErrors = userOrGroupDoesNotExist(userOrGroupName, userOrGroup.getGroups(), userOrGroupsMap, vmUserOrGroupMap);
			updatingRelationshipHasErrors = userOrGroupDoesNotExist(userOrGroupName, userOrGroup.getAutoShareWithUsers(), userOrGroupsMap, vmUserOrGroupMap) || updatingRelationshipHasErrors;
			updatingRelationshipHasErrors = userOrGroupDoesNotExist(userOrGroupName, userOrGroup.getCreateVideoSharesFor(), userOrGroupsMap, vmUserOrGroupMap) || updatingRelationshipHasErrors;
			updatingRelationshipHasErrors = userOrGroupDoesNotExist(userOrGroupName, userOrGroup.getCreateIncidentSharesFor(), userOrGroupsMap, vmUserOrGroupMap) || updatingRelationshipHasErrors;
			updatingRelationshipHasErrors = userOrGroupDoesNotExist(userOrGroupName, userOrGroup.getSupervisedUsers(), userOrGroupsMap, vmUserOrGroupMap) || updatingRelationshipHasErrors;
			if (updatingRelationshipHasErrors) {
				// An ERROR task stays in the list for the report, but ProcessData skips it because
				// only PENDING tasks are run.
				updateRelationshipTask.setTaskStatus(TaskStatus.ERROR);
			} else {
				updateRelationshipTask.setTaskStatus(TaskStatus.PENDING);
			}
			updateRelationshipTask.setTaskType(TaskType.UPDATE_RELATIONSHIP);
			updateRelationshipTask.setUserOrGroupName(userOrGroup.getUserOrGroupName());				
			userImportTasks.add(updateRelationshipTask);
		} 
	}
	
	/**
	 * Returns true if any named relation exists in neither map; a null or empty collection counts
	 * as no error.
	 */
	private boolean userOrGroupDoesNotExist(final String userOrGroupName, Collection<UserOrGroupName> relationshipUserOrGroupNames, final Map<String, UserOrGroupData> userOrGroupsMap, final Map<String, UserOrGroup> vmUserOrGroupMap) {
		if (relationshipUserOrGroupNames == null || relationshipUserOrGroupNames.isEmpty()) {
			return false;
		}
		boolean userOrGroupIsNotInMap = false;
		for (UserOrGroupName relationshipUserOrGroupName : relationshipUserOrGroupNames) {
			if ((userOrGroupsMap.get(relationshipUserOrGroupName.getKeyIdentifier()) == null)
					&& (vmUserOrGroupMap.get(relationshipUserOrGroupName.getKeyIdentifier()) == null)) {
				userImportState.getUserImportReport().getUserImportError().addError(MessageUtil.userOrGroupHasErrors(userOrGroupName, "User or group '" + relationshipUserOrGroupName.getName() + "' could not be found in the import data or in VideoManager."), false);
				userOrGroupIsNotInMap = true;
			}
		}
		return userOrGroupIsNotInMap;
	}
	
	private void sortTasksByType() {
		// Orders by the declaration order of TaskType, with tasks that have no type at the end;
		// List.sort is stable, so entries of the same type keep their order.
		userImportTasks.sort(Comparator.comparing(Task::getTaskType, Comparator.nullsLast(Comparator.naturalOrder())));
	}
	
	/**
	 * The expression is lower-cased and split on commas; each part is trimmed and % becomes the
	 * regex .* before a whole-string match. For example, "Admin%, test" gives "admin.*" and
	 * "test", so "Administrator" matches but "testing" does not. Other regex characters in a part
	 * still act as regex syntax.
	 */
	protected static boolean isDataExcluded(String value, String excludeExpression) {
		excludeExpression = StringsUtil.toLowerCaseAndTrim(excludeExpression);
		if (StringsUtil.isNullOrWhiteSpace(excludeExpression)) {
			return false;
		}
		value = StringsUtil.toLowerCaseAndTrim(value);
		for (String expression : excludeExpression.split(SEPARATOR)) {
			expression = expression.trim().replace("%", ".*");
			if (value.matches(expression)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false for an empty role collection.
	 */
	protected static boolean isRoleListMatchedAnyValue(Collection<Role> roleCollection, String excludeExpression) {
		return roleCollection.stream().anyMatch(r -> isDataExcluded(r.getKeyIdentifier(), excludeExpression));
	}

	public List<Task> getUserImportTasks() {
		return userImportTasks;
	}
	
	public long countByTaskType(TaskType taskType) {
		// Identity comparison works because TaskType is an enum; passing null counts the tasks
		// left without a type.
		return userImportTasks.stream().filter(t -> t.getTaskType() == taskType).count();
	}
}
