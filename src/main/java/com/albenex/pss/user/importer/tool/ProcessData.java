/*
 * Runs the tasks built by the analysis against VideoManager through WebApiClient, one at a time in
 * list order. Only pending tasks are run. Each one moves to PROCESSING, then to SUCCESSFUL or
 * ERROR, and failures are counted and added to the shared report instead of being thrown. A
 * separate pre-import step sends the entries flagged as needing a server update. Any entry whose
 * update fails is dropped from both maps, so later tasks for it end in the "excluded" error.
 */
package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.report.Task;
import com.albenex.pss.user.importer.tool.report.TaskStatus;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.WebApiClient;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;

import java.util.List;
import java.util.Map;

public class ProcessData {
	/**
	 * Read once at construction and passed to every anonymise call used in log and error text.
	 */
	private final boolean isAnonEnabled;
	private final WebApiClient webApiClient;
	private final State userImportState;
	
	private static final Log LOG = Log.makeLog();
	
	public ProcessData(WebApiClient webApiClient, State userImportState) {
		this.webApiClient = webApiClient;
		this.userImportState = userImportState;
		this.isAnonEnabled = userImportState.getConfiguration().isAnonEnabled();
	}
	
	public void processTasks(List<Task> tasks, final Map<String, UserOrGroupData> userOrGroupsMap, final Map<String, UserOrGroup> vmUserOrGroupMap) {
		tasks.forEach(task -> {
			// NO_ACTION_REQUIRED tasks and relationship tasks already marked ERROR by the analysis
			// are skipped here.
			if (task.getTaskStatus() != TaskStatus.PENDING) {
				return;
			}
			
			UserOrGroupData tmpUserOrGroup = userOrGroupsMap.get(task.getUserOrGroupName().getKeyIdentifier());
			UserOrGroup tmpVmUserOrGroup = vmUserOrGroupMap.get(task.getUserOrGroupName().getKeyIdentifier());
			
			// Happens when updateUserOrGroupBeforeImport removed the key from both maps after a
			// failed update.
			if ((tmpUserOrGroup == null) && (tmpVmUserOrGroup == null)) {
				task.setTaskStatus(TaskStatus.ERROR);
				userImportState.getUserImportReport().incrementNumRecordsWithErrors();
				userImportState.getUserImportReport().getUserImportError().addError("User/group '" + task.getUserOrGroupName().getName() + "' excluded from the import. ", false);
				return;
			}
			
			// A task with no type (an unknown missing-data mode) does nothing, as the default
			// branch below; a switch on null would throw.
			if (task.getTaskType() == null) {
				return;
			}
			
			switch (task.getTaskType()) {
				case CREATE:
					// For CREATE, the map entry is the object the analysis built, which is not yet
					// on the server.
					createAndSendUserOrGroupWithoutRelationships(task, tmpVmUserOrGroup, vmUserOrGroupMap);
					break;
				case UPDATE:
					updateAndSendUserOrGroupWithoutRelationships(task, tmpVmUserOrGroup);
					break;
				case UPDATE_RELATIONSHIP:
					// Relationships are resolved against vmUserOrGroupMap, which holds the server
					// copy of any entry created by an earlier CREATE task in the list.
					updateAndSendUserOrGroupWithRelationships(task, tmpUserOrGroup, tmpVmUserOrGroup, vmUserOrGroupMap);
					break;
				case DISABLE:
					disableUserOrGroup(task, tmpVmUserOrGroup);
					break;
				case DELETE:
					deleteUserOrGroup(task, tmpVmUserOrGroup);
					break;
				default:
					break;
			}
		});
	}
	
	/**
	 * Only entries flagged REQUIRES_SERVER_UPDATE are sent; it must run before processTasks for
	 * its exclusions to take effect.
	 */
	public void processUserOrGroupBeforeImport(final Map<String, UserOrGroup> vmUsersGroupsToUpdate, final Map<String, UserOrGroupData> userOrGroupsMap, final Map<String, UserOrGroup> vmUserOrGroupMap) {
		
		vmUsersGroupsToUpdate.values().stream().filter(ug -> ug.getErrorReason() == UserImportError.Code.REQUIRES_SERVER_UPDATE)
			.forEach(ug -> updateUserOrGroupBeforeImport(ug, userOrGroupsMap, vmUserOrGroupMap));
	}
	
	private void createAndSendUserOrGroupWithoutRelationships(final Task task, final UserOrGroup vmUserOrGroup, final Map<String, UserOrGroup> vmUserOrGroupMap) {
		task.setTaskStatus(TaskStatus.PROCESSING);
		LOG.info(task.getTaskStatus() + "...");
		LOG.info("User/Group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "' does not exist in VideoManager. Creating...");	
		try {
			UserOrGroup newUserOrGroup = webApiClient.createUserOrGroup(vmUserOrGroup);
			// Replaces the locally built entry with the object the server returned, under the
			// returned key identifier, so later relationship tasks link to the stored record.
			vmUserOrGroupMap.put(newUserOrGroup.getKeyIdentifier(), newUserOrGroup);
			task.setTaskStatus(TaskStatus.SUCCESSFUL);
		} catch (Exception e) {
			task.setTaskStatus(TaskStatus.ERROR);
			userImportState.getUserImportReport().incrementNumRecordsWithErrors();
			userImportState.getUserImportReport().getUserImportError().addError("Unable to create user/group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e, false);
			LOG.trace(e, e.getMessage());
		}
	}
	
	private void updateAndSendUserOrGroupWithoutRelationships(final Task task, final UserOrGroup vmUserOrGroup) {
		task.setTaskStatus(TaskStatus.PROCESSING);
		LOG.info(task.getTaskStatus() + "...");
		LOG.info("'" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "' has changed. Sending change to VideoManager...");
		
		try {
			webApiClient.updateUserOrGroup(vmUserOrGroup);
			task.setTaskStatus(TaskStatus.SUCCESSFUL);
		} catch (Exception e) {
			task.setTaskStatus(TaskStatus.ERROR);
			userImportState.getUserImportReport().incrementNumRecordsWithErrors();
			userImportState.getUserImportReport().getUserImportError().addError("Unable to update user/group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e.getMessage(), false);
			LOG.trace(e, e.getMessage());
		}
	}
	
	private void updateAndSendUserOrGroupWithRelationships(final Task task, final UserOrGroupData userOrGroupData, final UserOrGroup vmUserOrGroup, final Map<String, UserOrGroup> vmUserOrGroupMap) {
		task.setTaskStatus(TaskStatus.PROCESSING);
		LOG.info(task.getTaskStatus() + "...");
		LOG.info("Updating relationships for user/group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'...");
		
		try {
			// The relationships are applied to the map object before it is sent, so a failure in
			// either step marks the task ERROR, and any local change stays on the object.
			userOrGroupData.updateRelationshipsUserOrGroup(vmUserOrGroup, vmUserOrGroupMap);
			webApiClient.updateUserOrGroup(vmUserOrGroup);
			task.setTaskStatus(TaskStatus.SUCCESSFUL);
		} catch (Exception e) {
			task.setTaskStatus(TaskStatus.ERROR);
			userImportState.getUserImportReport().incrementNumRecordsWithErrors();
			userImportState.getUserImportReport().getUserImportError().addError("Unable to update user/group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e.getMessage(), false);
			LOG.trace(e, e.getMessage());
		}
	}
	
	private void updateUserOrGroupBeforeImport(final UserOrGroup vmUserOrGroup, final Map<String, UserOrGroupData> userOrGroupsMap, final Map<String, UserOrGroup> vmUserOrGroupMap) {
		LOG.info("Updating user/group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'...");
		try {
			webApiClient.updateUserOrGroup(vmUserOrGroup);
		} catch (Exception e) {
			// Removing the key from both maps makes any later task for this entry fail at the
			// both-maps-missing check, so nothing more is sent for it.
			userOrGroupsMap.remove(vmUserOrGroup.getKeyIdentifier());
			vmUserOrGroupMap.remove(vmUserOrGroup.getKeyIdentifier());
			userImportState.getUserImportReport().incrementNumRecordsWithErrors();
			userImportState.getUserImportReport().getUserImportError().addError("Unable to update user/group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. Excluding from the import. " + e.getMessage(), false);
			LOG.trace(e, e.getMessage());
		}
	}
	
	private void disableUserOrGroup(final Task task, final UserOrGroup vmUserOrGroup) {
		try {
			task.setTaskStatus(TaskStatus.PROCESSING);
			LOG.info(task.getTaskStatus() + "...");
			LOG.info("User/Group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "' does not appear in the new list. Disabling...");
			// These three fields are changed on the shared map object before sending, so they stay
			// changed locally even if the update fails.
			vmUserOrGroup.setEnabled(false);
			vmUserOrGroup.setRfidId("");
			vmUserOrGroup.setPassword(null);
			webApiClient.updateUserOrGroup(vmUserOrGroup);
			task.setTaskStatus(TaskStatus.SUCCESSFUL);
		} catch (Exception e) {
			task.setTaskStatus(TaskStatus.ERROR);
			userImportState.getUserImportReport().incrementNumRecordsWithErrors();
			userImportState.getUserImportReport().getUserImportError().addError("Unable to disable user/group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e.getMessage(), false);
			LOG.trace(e, e.getMessage());
		}
	}
	
	private void deleteUserOrGroup(final Task task, final UserOrGroup vmUserOrGroup) {
		try {
			task.setTaskStatus(TaskStatus.PROCESSING);
			LOG.info(task.getTaskStatus() + "...");
			LOG.info("User/Group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "' does not appear in the new list. Deleting...");
			// The map entry is left in place after a successful delete.
			webApiClient.deleteUserOrGroup(vmUserOrGroup);
			task.setTaskStatus(TaskStatus.SUCCESSFUL);
		} catch (Exception e) {
			task.setTaskStatus(TaskStatus.ERROR);
			userImportState.getUserImportReport().incrementNumRecordsWithErrors();
			userImportState.getUserImportReport().getUserImportError().addError("Unable to delete user/group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e.getMessage(), false);
			LOG.trace(e, e.getMessage());
		}
	}
}
