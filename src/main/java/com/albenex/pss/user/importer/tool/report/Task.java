/*
 * Holds one planned change for a user or group (its type, name, status and free-text details) and
 * formats it for the log. Two static helpers build the wifi-network part of the details: one
 * appends to the task, the other returns a new string.
 */
package com.albenex.pss.user.importer.tool.report;

import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

public class Task {
    private TaskType taskType;
    private UserOrGroupName userOrGroupName;
    private TaskStatus taskStatus;
    private String details;

    /**
     * Appends a line to the task's details listing the new wifi networks sorted by SSID. Null or
     * empty networks leave the details unchanged. Existing details are kept and separated from the
     * new line by a newline.
     */
    public static void addTaskDetailsWhenUserOrGroupIsCreated(Task task, UserOrGroupData userOrGroupData) {
        Set<WifiNetwork> userOrGroupWifiNetworks = userOrGroupData.getWifiNetworks();

        if (CollectionUtil.isListNullOrEmpty(userOrGroupWifiNetworks)) {
            return;
        }

        String changesMessage = task.getDetails() == null ? "" : task.getDetails() + "\n";
        // The sorted list is rendered with List.toString, so the text reads " -> [" followed by
        // each network's toString joined by ", " and then "]".
        String newValue = " -> " + userOrGroupWifiNetworks.stream()
                .sorted(Comparator.comparing(WifiNetwork::getSsid))
                .collect(Collectors.toList());
        changesMessage += "The following wifi networks will be added" + newValue;

        task.setDetails(changesMessage);
    }

    /**
     * Builds, but does not store, the existing details plus a line showing the current networks of
     * vmUserOrGroup and the new ones sorted by SSID. Unlike the helper above, no newline is put
     * before the added text, and null new networks print as "[]".
     */
    public static String getTaskDetailsWhenWifiNetworkIsUpdated(Task task, UserOrGroup vmUserOrGroup, UserOrGroupData userOrGroupData) {
        String changesMessage = task.getDetails() == null ? "" : task.getDetails();
        Set<WifiNetwork> userOrGroupWifiNetworks = userOrGroupData.getWifiNetworks();

        String newValue = " -> " + (userOrGroupWifiNetworks == null ? "[]" : userOrGroupWifiNetworks.stream()
                .sorted(Comparator.comparing(WifiNetwork::getSsid))
                .collect(Collectors.toList()));
        changesMessage += "The following wifi networks will be updated " + vmUserOrGroup.getWifiNetworks() + newValue;

        return changesMessage;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public UserOrGroupName getUserOrGroupName() {
        return userOrGroupName;
    }

    public void setUserOrGroupName(UserOrGroupName userOrGroupName) {
        this.userOrGroupName = userOrGroupName;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Logs a framed block with the name, action and status. The details section is added only when
     * showDetails is true and details is neither null nor empty. userOrGroupName must be set,
     * since its name is read here and in toString.
     */
    public void getTaskDetails(Log log, boolean showDetails) {
        String detailsMessage = "\n";
        detailsMessage += "#################################\n";
        detailsMessage += "User/Group: '" + userOrGroupName.getName() + "'\n";
        detailsMessage += "Action: " + taskType + "\n";
        detailsMessage += "Status: " + taskStatus + "\n";

        if (showDetails && !StringsUtil.isNullOrEmpty(details)) {
            detailsMessage += "############ DETAILS ############\n";
            detailsMessage += details + "\n";
        }

        detailsMessage += "#################################";

        log.info(detailsMessage);
    }

    @Override
    public String toString() {
        return "User/Group: '" + userOrGroupName.getName() +
                "', Action: " + taskType +
                ", Status: " + taskStatus;
    }
}
