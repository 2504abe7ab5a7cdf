package com.albenex.pss.user.importer.tool.util;

import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.Map;
import java.util.Set;

/**
 * Reads one row of a CSV file or spreadsheet into user and group entries. Columns are found by
 * their header lower-cased without spaces: username, displayname, password, enabled, rfid,
 * authenticationid, rolename, memberof, autoshare, videoshare, incidentshare, supervises, and for
 * WiFi networks ssid, key and hidden.
 */
public class ReaderUtil {

    private final String[] lineValues;
    private final State userImportState;

    public ReaderUtil(String[] lineValues, State userImportState) {
        this.lineValues = lineValues;
        this.userImportState = userImportState;
    }

    /**
     * The cell in the column; null past the end of the row.
     */
    public String getValue(int index) {
        return index >= 0 && index < lineValues.length ? lineValues[index] : null;
    }

    public int getValueCount() {
        return lineValues.length;
    }

    /**
     * Sets the entry's details from the row (or the column defaults).
     *
     * @return true when a value is not valid
     */
    public boolean updateUserGroupDataDefaults(int lineCounter, UserOrGroupData userOrGroupData, Map<String, Integer> headersList,
                                               Map<String, String> defaultValues) {
        boolean incorrectValue = false;
        userOrGroupData.setDisplayName(DataValidator.readValue("displayname", this, headersList, defaultValues));
        userOrGroupData.setPassword(DataValidator.readValue("password", this, headersList, defaultValues));
        userOrGroupData.setRfidId(DataValidator.readValue("rfid", this, headersList, defaultValues));
        userOrGroupData.setAuthenticationId(DataValidator.readValue("authenticationid", this, headersList, defaultValues));

        String enabled = DataValidator.readValue("enabled", this, headersList, defaultValues);
        if (enabled != null) {
            Boolean flag = parseBoolean(enabled);
            if (flag == null) {
                userImportState.addError("Line " + lineCounter + ": the value '" + enabled
                        + "' of column 'enabled' is not valid; it must be true or false.", false);
                incorrectValue = true;
            }
            userOrGroupData.setEnabled(flag);
        }
        return incorrectValue;
    }

    /**
     * Reads a row of a users or groups section into a new entry of the given type.
     */
    public UserOrGroupData processUserOrGroup(Map<String, UserOrGroupData> userOrGroupsMap, Set<String> uniqueUserGroupNames, int lineCounter,
                                              UserOrGroup.PssUserType type, Map<String, String> defaultValues,
                                              Map<String, Integer> headersList) {
        UserOrGroupData userOrGroupData = new UserOrGroupData();
        userOrGroupData.setType(type);

        String userOrGroupName = DataValidator.readValue("username", this, headersList, defaultValues);
        boolean incorrectValue = DataValidator.isUserOrGroupNameEmpty(userOrGroupName, lineCounter, userImportState);
        userOrGroupData.setUserName(userOrGroupName);

        incorrectValue = incorrectValue || DataValidator.checkDuplicateUserGroupNames(uniqueUserGroupNames, lineCounter,
                userOrGroupName, userOrGroupData, userImportState);
        incorrectValue = updateUserGroupDataDefaults(lineCounter, userOrGroupData, headersList, defaultValues) || incorrectValue;

        Integer lastHeaderIdx = headersList.size() - 1;
        userOrGroupData.getRolenames().addAll(DataValidator.convertToRolesSet(
                DataValidator.getSanitisedList(this, headersList.get("rolename"), lastHeaderIdx)));

        if (incorrectValue) {
            userOrGroupData.addErrorReason(UserImportError.Code.INCORRECT_VALUE);
        }
        return userOrGroupData;
    }

    /**
     * Adds the roles of a roles-section row to the user or group it names, which an earlier
     * section must have defined; null (and an error) otherwise.
     */
    public UserOrGroupData processRoles(Map<String, UserOrGroupData> userOrGroupsMap, int lineCounter, Map<String, Integer> headersList) {
        UserOrGroupData userOrGroupData = findDefined(userOrGroupsMap, lineCounter, headersList);
        if (userOrGroupData != null) {
            userOrGroupData.getRolenames().addAll(DataValidator.convertToRolesSet(
                    DataValidator.getSanitisedList(this, headersList.get("rolename"), headersList.size() - 1)));
        }
        return userOrGroupData;
    }

    /**
     * Adds the groups, shares and supervised users of a relationships-section row to the user or
     * group it names; null (and an error) when it is not defined.
     */
    public UserOrGroupData processRelationships(Map<String, UserOrGroupData> userOrGroupsMap, int lineCounter, Map<String, Integer> headersList) {
        UserOrGroupData userOrGroupData = findDefined(userOrGroupsMap, lineCounter, headersList);
        if (userOrGroupData != null) {
            userOrGroupData.getGroups().addAll(DataValidator.convertToUserOrGroupNameSet(cell(headersList, "memberof")));
            userOrGroupData.getAutoShareWithUsers().addAll(DataValidator.convertToUserOrGroupNameSet(cell(headersList, "autoshare")));
            userOrGroupData.getCreateVideoSharesFor().addAll(DataValidator.convertToUserOrGroupNameSet(cell(headersList, "videoshare")));
            userOrGroupData.getCreateIncidentSharesFor().addAll(DataValidator.convertToUserOrGroupNameSet(cell(headersList, "incidentshare")));
            userOrGroupData.getSupervisedUsers().addAll(DataValidator.convertToUserOrGroupNameSet(cell(headersList, "supervises")));
        }
        return userOrGroupData;
    }

    /**
     * Adds the WiFi network of a WiFi-section row to the user it names; null (and an error) when
     * the user is not defined or the row has no SSID.
     */
    public UserOrGroupData processWiFis(Map<String, UserOrGroupData> userOrGroupsMap, int lineCounter, Map<String, String> defaultValues,
                                        Map<String, Integer> headersList) {
        UserOrGroupData userOrGroupData = findDefined(userOrGroupsMap, lineCounter, headersList);
        if (userOrGroupData == null) {
            return null;
        }
        String ssid = DataValidator.readValue("ssid", this, headersList, defaultValues);
        if (ssid == null) {
            userImportState.addError("Line " + lineCounter + ": the WiFi network has no SSID.", false);
            userOrGroupData.addErrorReason(UserImportError.Code.INCORRECT_VALUE);
            return userOrGroupData;
        }
        String key = DataValidator.readValue("key", this, headersList, defaultValues);
        Boolean hidden = parseBoolean(DataValidator.readValue("hidden", this, headersList, defaultValues));
        userOrGroupData.getWifiNetworks().add(new WifiNetwork(ssid, key, Boolean.TRUE.equals(hidden)));
        return userOrGroupData;
    }

    private UserOrGroupData findDefined(Map<String, UserOrGroupData> userOrGroupsMap, int lineCounter, Map<String, Integer> headersList) {
        String name = DataValidator.readValue("username", this, headersList, null);
        if (DataValidator.isUserOrGroupNameEmpty(name, lineCounter, userImportState)) {
            return null;
        }
        UserOrGroupData userOrGroupData = userOrGroupsMap.get(StringsUtil.toLowerCaseAndTrim(name));
        if (userOrGroupData == null) {
            userImportState.addError("Line " + lineCounter + ": the user or group '" + name
                    + "' is not defined in a users or groups section.", false);
        }
        return userOrGroupData;
    }

    /**
     * The names in one cell, separated by ';'.
     */
    private Set<String> cell(Map<String, Integer> headersList, String column) {
        Set<String> names = new java.util.LinkedHashSet<>();
        Integer index = headersList.get(column);
        String value = index == null ? null : getValue(index);
        if (value != null) {
            for (String name : value.split(";")) {
                if (!name.isBlank()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    private static Boolean parseBoolean(String value) {
        if (value == null) {
            return null;
        }
        switch (value.trim().toLowerCase()) {
            case "true":
            case "yes":
            case "y":
            case "1":
                return Boolean.TRUE;
            case "false":
            case "no":
            case "n":
            case "0":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
