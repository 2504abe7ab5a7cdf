package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.report.Task;
import com.albenex.pss.user.importer.tool.report.TaskType;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.WebApiClient;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class ProcessImportData {
	private final WebApiClient webApiClient;
	private final State userImportState;
	
	private static final Log LOG = Log.makeLog();
	
	private static final Gson GSON = new Gson();
	
	public ProcessImportData(WebApiClient webApiClient, State userImportState) {
		this.webApiClient = webApiClient;
		this.userImportState = userImportState;		
	}

	public void processUsersOrGroupsToImport(Map<String, UserOrGroupData> userOrGroupsMap, Map<String, UserOrGroupData> userOrGroupsIncorrectMap, boolean showStats) {
		List<UserOrGroup> vmUsersGroups = webApiClient.getUserGroupList();
		checkForDuplicateUsersOrGroups(vmUsersGroups);
		
		List<Role> vmRoles = webApiClient.getRoleList();
		checkForDuplicateRoles(vmRoles);
		// toMap throws on a repeated key. checkForDuplicateRoles has already reported that case
		// above.
		Map<String, Role> vmRolesMap = vmRoles.stream().collect(Collectors.toMap(Role::getKeyIdentifier, r -> r));
		
		// VideoManager users/groups that must be updated because of conflicting IDs
		Map<String, UserOrGroup> vmUsersGroupsToUpdate = new HashMap<>();
		
		// Predefined checks on the data to be imported
		LOG.info("Running pre-checks on input data.");
		// The duplicate checks must run before the conflict checks, because they remove entries
		// that would otherwise claim IDs from VideoManager users.
		checkForDuplicateRFID(userOrGroupsMap, userOrGroupsIncorrectMap);
		checkForDuplicateAuthenticationId(userOrGroupsMap, userOrGroupsIncorrectMap);
		verifyRolename(userOrGroupsMap, vmRolesMap);
		// This can change VideoManager objects in vmUsersGroups before the map for the Analyser is
		// built from them.
		checkForRFIDConflicts(userOrGroupsMap, vmUsersGroups, vmUsersGroupsToUpdate);
		
		checkForAuthenticationIdConflicts(userOrGroupsMap, vmUsersGroups, vmUsersGroupsToUpdate);
		
		// This can happen when the input was empty or every record was omitted by the duplicate
		// checks.
		if (userOrGroupsMap.isEmpty()) {
			userImportState.getUserImportReport().getUserImportError().addError("All users/groups have been omitted. Cannot continue. Please check the logs and fix the errors.", true);
		}
		LOG.info("Finished running pre-checks on input data.");
		
		// Create an instance of the Analyser
		Analyser analyser = new Analyser(userImportState);		
		ProcessData processData = new ProcessData(webApiClient, userImportState);
		
		// Repeated keys would make toMap throw. checkForDuplicateUsersOrGroups reports them first.
		Map<String, UserOrGroup> vmUserOrGroupMap = vmUsersGroups.stream().collect(Collectors.toMap(UserOrGroup::getKeyIdentifier, vmu -> vmu));
		analyser.processUserImportData(userOrGroupsMap, vmUserOrGroupMap, vmRolesMap);
		List<Task> userImportTasks = analyser.getUserImportTasks();
		
		String userStats = null;
		if (showStats) {
			// The format is counts of creates, updates and deletes, for example
			// "Stats::3::1::0::".
			userStats = "Stats::" + analyser.countByTaskType(TaskType.CREATE) + "::" + analyser.countByTaskType(TaskType.UPDATE)
			+ "::" + analyser.countByTaskType(TaskType.DELETE) + "::";
		}
		userImportState.getUserImportReport().printUserImportReportSummaryBeforeSending(userOrGroupsIncorrectMap, userImportTasks, userStats);
		
		// This must run before processTasks so that IDs taken from existing users are cleared
		// before the tasks give them to input users.
		processData.processUserOrGroupBeforeImport(vmUsersGroupsToUpdate, userOrGroupsMap, vmUserOrGroupMap); // Remove data in VideoManager so that we can create tasks for the user import tool
		processData.processTasks(userImportTasks, userOrGroupsMap, vmUserOrGroupMap);
		
		// The count reflects the records left after the pre-checks removed duplicates.
		userImportState.getUserImportReport().setNumRecordsSynced(userOrGroupsMap.size());
		userImportState.getUserImportReport().printUserImportReportSummary(userOrGroupsIncorrectMap, userImportTasks, userStats);
		
	}
	
	/**
	 * Every repeat is reported first, then one final error flagged true is added if any repeat was
	 * found.
	 */
	private void checkForDuplicateUsersOrGroups(List<UserOrGroup> vmUsersOrGroups) {
		if (vmUsersOrGroups.isEmpty()) return;

		boolean terminateProcess = false;
		
		Set<String> duplicateRecords = new HashSet<>();
		for (UserOrGroup userOrGroup : vmUsersOrGroups) {
			// add returns false when the key was already seen, so the second and later copies are
			// reported, not the first.
			if (!duplicateRecords.add(userOrGroup.getKeyIdentifier())) {
                userImportState.getUserImportReport().getUserImportError().addError(
                	"User/Group '" + userOrGroup.getUserName() + "' is duplicated in VideoManager.", false);
				
				terminateProcess = true;
			}
		}
		
		if (terminateProcess) {
			userImportState.getUserImportReport().getUserImportError().addError(
	        	"One or more users/groups are repeated in VideoManager. User Import Tool cannot continue.", true);
		}		
	}
	
	private void checkForDuplicateRoles(List<Role> vmRoles) {
		if (vmRoles.isEmpty()) return;

		boolean terminateProcess = false;
		
		Set<String> duplicateRecords = new HashSet<>();
		for (Role role : vmRoles) {
			if (!duplicateRecords.add(role.getKeyIdentifier())) {
                userImportState.getUserImportReport().getUserImportError().addError(
                	"Role '" + role.getName() + "' is duplicated in VideoManager.", false);
				terminateProcess = true;
			}
		}
		
		if (terminateProcess) {
			userImportState.getUserImportReport().getUserImportError().addError(
	        	"One or more roles are repeated in VideoManager. User Import Tool cannot continue.", true);
		}		
	}
	
	/**
	 * Check if the role names exist in VideoManager or not.
	 *
	 * @param userOrGroupDataList the users or groups data list
	 * @param vmRoles the roles present in VideoManager
	 */
	private void verifyRolename(Map<String, UserOrGroupData> userOrGroupDataList, Map<String, Role> vmRoles) {
		if (userOrGroupDataList.isEmpty()) return;
		
		boolean terminateProcess = false;
		
		// Collecting into a set checks each distinct role once, however many users carry it.
		Set<Role> csvRolenames = userOrGroupDataList.entrySet().stream().flatMap(entry -> {
			UserOrGroupData userOrGroupData = entry.getValue();
			List<Role> roles = userOrGroupData.getRolenames();
			return roles.stream();
		}).collect(Collectors.toSet());
		
		for (Role role : csvRolenames) {
			// A role exists if its key identifier is present in VideoManager's role map. Every
			// missing role is reported before the final error flagged true.
			if (vmRoles.get(role.getKeyIdentifier()) == null) {
                userImportState.getUserImportReport().getUserImportError().addError(
                	"Role '" + role.getName() + "' does not exist in VideoManager.", false);
				terminateProcess = true;
			}
		}		
		
		if (terminateProcess) {
            userImportState.getUserImportReport().getUserImportError().addError(
            	"One or more roles do not exist in VideoManager. User Import Tool cannot continue.", true);
		}
		LOG.info("Finished checking for role names in VideoManager...");
	}	
	
	/**
	 * Check for duplicate rf id.
	 *
	 * @param userOrGroupDataList The list of users or groups to process
	 * @param userDataIncorrectList the list of incorrect users whose credentials matched another user
	 */
	private void checkForDuplicateRFID(Map<String, UserOrGroupData> userOrGroupDataList, Map<String, UserOrGroupData> userDataIncorrectList) {
		if (userOrGroupDataList.isEmpty()) return;

		final AtomicBoolean hasDuplicates = new AtomicBoolean(false);
		Set<String> uniqueRfId = new HashSet<>();

			// Entries removed here are dropped from the import map in place, so every later check
			// and the sync only see the survivors. Which of two clashing users survives depends on
			// the map's iteration order: the first to claim an RFID keeps it.
			userOrGroupDataList.entrySet().removeIf((entry) -> {
			UserOrGroupData tmpUserOrGroup = entry.getValue();

			String rfidList = tmpUserOrGroup.getRfidId();

			// "NO_VALUE" is skipped only when it is the whole field, not when it is one token
			// among several.
			if (!StringsUtil.isNullOrWhiteSpace(rfidList))
				if ("NO_VALUE".equalsIgnoreCase(rfidList)) {
					// Special key - not checked for duplicates
				} else {
					// Otherwise check precondition
					String[] tokens = rfidList.toLowerCase().trim().split("\\s*,\\s*");
					for (String id : tokens) {
						// A token repeated inside one user's own list, such as "a1,a1", also fails
						// here and drops that user.
						if (!uniqueRfId.add(id)) {
							tmpUserOrGroup.addErrorReason(UserImportError.Code.DUPLICATED);
							userDataIncorrectList.put(tmpUserOrGroup.getKeyIdentifier(), tmpUserOrGroup);
							userImportState.getUserImportReport().getUserImportError().addError(
								"User " + tmpUserOrGroup.getUserName() + " has a matching RFID ID with another user. Please amend this. Omitting user from the user import.",
								false);
							hasDuplicates.set(true);

							// Remove this entry from the import
							return true;
						}
					}
				}
			
			return false;
		});

		if (!hasDuplicates.get()) LOG.info("No duplicate RFID strings found...");
	}	
	
	/**
	 * Tests for RFID conflicts.
	 *
	 * @param userOrGroupDataList the list of users or group objects to be processed
	 * @param vmUsersOrGroups the list of users or groups from VideoManager
	 * @param vmUsersGroupsToUpdate the list o users or groups to be updated after the process
	 */
	private void checkForRFIDConflicts(Map<String, UserOrGroupData> userOrGroupDataList,
			List<UserOrGroup> vmUsersOrGroups, Map<String, UserOrGroup> vmUsersGroupsToUpdate) {
		// An empty import map has no RFIDs to claim, so no VideoManager user needs changing.
		if (userOrGroupDataList.isEmpty()) return;
        
		Map<String, UserOrGroup> vmUsersByRFID = new HashMap<>();
		
		for (UserOrGroup vmUser : vmUsersOrGroups) {
			String rfidList = vmUser.getRfidId();
			if (!StringsUtil.isNullOrWhiteSpace(rfidList))
			{
				for (String rfid : rfidList.toLowerCase().trim().split("\\s*,\\s*"))
				{
					vmUsersByRFID.put(rfid, vmUser);
				}
			}
		}
		
		boolean isAnonEnabled = userImportState.getConfiguration().isAnonEnabled();
		
		// Incoming users are never removed here. Only VideoManager users are changed and queued
		// for update.
		userOrGroupDataList.entrySet().stream().forEach(entry -> {
			UserOrGroupData tmpUserOrGroupData = entry.getValue();
			String rfidIdList = tmpUserOrGroupData.getRfidId();
			
			if (!StringsUtil.isNullOrWhiteSpace(rfidIdList))
			{
				String[] rfidCheckList = rfidIdList.toLowerCase().trim().split("\\s*,\\s*"); 
				for (String rfidId : rfidCheckList) {
					
					// vmUsersByRFID is not refreshed after a strip, so a stripped user is still
					// found under every RFID it had at the start.
					UserOrGroup vmUserOrGroup = vmUsersByRFID.get(rfidId);
					
					// Strip this RFID if the user does not match the VideoManager user with same RFID
					if (vmUserOrGroup != null && !vmUserOrGroup.getKeyIdentifier().equals(tmpUserOrGroupData.getKeyIdentifier()))
					{
						LOG.warn("Stripping VideoManager user '"
								+ vmUserOrGroup.anonymise(isAnonEnabled).getUserName()
								+ "' of their current RFID '"
								+ tmpUserOrGroupData.anonymise(isAnonEnabled).getRfidId()
								+ "', so that Input user '"
								+ tmpUserOrGroupData.anonymise(isAnonEnabled).getUserName()
								+ "' can use it");
						
						// Update the VM User's ID card by stripping the RFID value
						String replaced = removeRfidIdFromList(vmUserOrGroup.getRfidId(), rfidId);
						vmUserOrGroup.setRfidId(replaced);
						 vmUserOrGroup.setErrorReason(UserImportError.Code.REQUIRES_SERVER_UPDATE);
						
						// The vmUserOrGroup is the one with the matching RFID. However a clone has to be used instead
						vmUsersGroupsToUpdate.put(vmUserOrGroup.getKeyIdentifier(), GSON.fromJson(GSON.toJson(vmUserOrGroup), UserOrGroup.class));											

					}	
				}
			}
		});			  
		
		LOG.info("Finished checking for RFID conflicts...");
	}		
	
	/**
	 * Only tokens that match after trimming and lower-casing are dropped. Kept tokens keep their
	 * spacing and case, so removing "b2" from "A1, b2, C3" gives "A1, C3".
	 */
	private static String removeRfidIdFromList(String list, String idToRemove) {
		StringBuilder newString = new StringBuilder();
        for (String s : list.split(","))
        {
            if (!StringsUtil.areEqual(s.trim().toLowerCase(), idToRemove.toLowerCase()))
            {
            	if (newString.length() > 0)
            		newString.append(",");
                newString.append(s);
            }
        }
        return newString.toString();
    }
	
	/**
	 * Check for duplicate authentication id.
	 *
	 * @param userOrGroupDataList The list of users or groups to process
	 * @param userDataIncorrectList the list of incorrect users whose credentials matched another user
	 */
	private void checkForDuplicateAuthenticationId(Map<String, UserOrGroupData> userOrGroupDataList, Map<String, UserOrGroupData> userDataIncorrectList) {
		if (userOrGroupDataList.isEmpty()) return;

		final AtomicBoolean hasDuplicates = new AtomicBoolean(false);
		Set<String> uniqueAuthenticationId = new HashSet<>();

		userOrGroupDataList.entrySet().removeIf((entry) -> {
			UserOrGroupData tmpUserOrGroup = entry.getValue();

			// Duplicates are compared on the trimmed value in lower case, as the VideoManager
			// lookup below matches IDs in lower case.
			String authenticationId = StringsUtil.trimToNull(tmpUserOrGroup.getAuthenticationId());

			// "NO_VALUE" may be shared by any number of users. A blank or null ID is never
			// counted.
			if (authenticationId != null
					&& "NO_VALUE".equalsIgnoreCase(authenticationId)) {
				// Special key - not checked for duplicates
			} else if (authenticationId != null && !uniqueAuthenticationId.add(authenticationId.toLowerCase())) {
					tmpUserOrGroup.addErrorReason(UserImportError.Code.DUPLICATED);
					userDataIncorrectList.put(tmpUserOrGroup.getKeyIdentifier(), tmpUserOrGroup);
					userImportState.getUserImportReport().getUserImportError().addError(
							"User " + tmpUserOrGroup.getUserName() + " has a matching authentication ID with another user. Please amend this. Omitting user from the user import.",
							false);
					hasDuplicates.set(true);

					// Remove this entry from the import
					return true;
			}

			return false;
		});

		if (!hasDuplicates.get()) LOG.info("No duplicate authentication IDs found...");
	}

	/**
	 * Tests for authentication ID conflicts.
	 *
	 * @param userOrGroupDataList the list of users or group objects to be processed
	 * @param vmUsersOrGroups the list of users or groups from VideoManager
	 * @param vmUsersGroupsToUpdate the list o users or groups to be updated after the process
	 */
	private void checkForAuthenticationIdConflicts(Map<String, UserOrGroupData> userOrGroupDataList,
												   List<UserOrGroup> vmUsersOrGroups, Map<String, UserOrGroup> vmUsersGroupsToUpdate) {
		if (userOrGroupDataList.isEmpty()) return;

		InternalConfiguration.HandleMissingData handleMissingData = InternalConfiguration.getHandleMissingDataValue(userImportState.getConfiguration().getHandleMissingData());

		Map<String, UserOrGroup> vmUsersByAuthenticationId = new HashMap<>();

		for (UserOrGroup vmUser : vmUsersOrGroups) {
			String authenticationId = vmUser.getAuthenticationId();

			if (!StringsUtil.isNullOrWhiteSpace(authenticationId)
					&& vmUsersByAuthenticationId.put(authenticationId.toLowerCase(), vmUser) != null) {
				userImportState.getUserImportReport().getUserImportError().addError("There is a duplicate authentication ID with an existing user in VideoManager.",
						true);
			}
		}

		boolean isAnonEnabled = userImportState.getConfiguration().isAnonEnabled();
		String excludeExpression = userImportState.getConfiguration().getExcludeData();

		// Loop through each incoming user/group and do checks
		userOrGroupDataList.forEach((key, tmpUserOrGroupData) -> {
			String authenticationIdValue = tmpUserOrGroupData.getAuthenticationId();

			boolean stripAuthenticationId = false;

			// Blank IDs never conflict.
			if (!StringsUtil.isNullOrWhiteSpace(authenticationIdValue)) {
				UserOrGroup vmUserOrGroup = vmUsersByAuthenticationId.get(authenticationIdValue.toLowerCase());

				if (vmUserOrGroup != null && !vmUserOrGroup.getKeyIdentifier().equals(tmpUserOrGroupData.getKeyIdentifier())) {
					// With the DELETE setting, a conflicting VideoManager user loses its ID only
					// if it, or one of its roles, matches the exclude expression. Under any other
					// setting the ID is always stripped.
					if (handleMissingData == InternalConfiguration.HandleMissingData.DELETE) {
						if (Analyser.isDataExcluded(vmUserOrGroup.getKeyIdentifier(), excludeExpression)
								|| Analyser.isRoleListMatchedAnyValue(vmUserOrGroup.getRoles(), excludeExpression)) {
							// Only strip users that are excluded themselves or have an excluded role
							stripAuthenticationId = true;
						}
					} else {
						stripAuthenticationId = true;
					}

					if (stripAuthenticationId) {
						LOG.warn("Stripping VideoManager user '"
								+ vmUserOrGroup.anonymise(isAnonEnabled).getUserName()
								+ "' of their current authentication ID '"
								+ tmpUserOrGroupData.anonymise(isAnonEnabled).getAuthenticationId()
								+ "', so that Input user '"
								+ tmpUserOrGroupData.anonymise(isAnonEnabled).getUserName()
								+ "' can use it");

						// Update the VM User's authentication ID by stripping the value completely
						vmUserOrGroup.setAuthenticationId(null);
						vmUserOrGroup.setErrorReason(UserImportError.Code.REQUIRES_SERVER_UPDATE);

						// Make sure this user is synced to VM after the Analyser logic has run
						vmUsersGroupsToUpdate.put(vmUserOrGroup.getKeyIdentifier(), GSON.fromJson(GSON.toJson(vmUserOrGroup), UserOrGroup.class));
					}
				}
			}
		});

		LOG.info("Finished checking for authentication ID conflicts...");
	}
}
