package com.albenex.pss.user.importer.tool.util;

import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attributes;

/**
 * Checks and normalises what the readers take from an import source: column headers, cell
 * values, user and group names, and the records directory services return. Problems are reported
 * to the run's state.
 */
public class DataValidator {
    private static final Log LOG = Log.makeLog();

    private final State userImportState;

    public DataValidator(State userImportState) {
        this.userImportState = userImportState;
    }

    /**
     * Indexes the header row: each header, lower-cased without spaces ("User name" becomes
     * "username"), maps to its column; blank headers are skipped. Every header found is also marked
     * present.
     */
    public void checkIfHeadersExist(String[] headers, Map<String, Boolean> presentColumns, Map<String, Integer> headersList) {
        for (int i = 0; i < headers.length; i++) {
            String header = StringsUtil.toLowerCaseTrimAndRemoveSpaces(headers[i]);
            if (StringsUtil.isNullOrEmpty(header)) {
                continue;
            }
            if (headersList.putIfAbsent(header, i) != null) {
                LOG.warn("Column '" + headers[i] + "' appears more than once; the first one is used");
            }
            presentColumns.put(header, Boolean.TRUE);
        }
    }

    public static boolean headerExist(Map<String, Integer> headersList, String header) {
        return headersList.containsKey(header);
    }

    /**
     * The trimmed value of the column in the current row; where the row leaves it empty, the
     * column's default. Null when neither gives a value.
     */
    public static String readValue(String column, ReaderUtil readerUtil, Map<String, Integer> headersList, Map<String, String> defaultValues) {
        Integer index = headersList.get(column);
        String value = index == null ? null : StringsUtil.trimToNull(readerUtil.getValue(index));
        if (value == null && defaultValues != null) {
            value = StringsUtil.trimToNull(defaultValues.get(column));
        }
        return value;
    }

    /**
     * The non-empty trimmed values of a multi-value column: from its own column to the last header,
     * and for the last column also any further cells of the row. An absent column gives an empty
     * set.
     */
    public static Set<String> getSanitisedList(ReaderUtil readerUtil, Integer startIndex, Integer lastHeaderIndex) {
        Set<String> values = new LinkedHashSet<>();
        if (startIndex == null) {
            return values;
        }
        int end = startIndex.equals(lastHeaderIndex) ? readerUtil.getValueCount() - 1 : lastHeaderIndex;
        for (int i = startIndex; i <= end; i++) {
            String value = StringsUtil.trimToNull(readerUtil.getValue(i));
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    public static Set<Role> convertToRolesSet(Set<String> names) {
        Set<Role> roles = new LinkedHashSet<>();
        for (String name : names) {
            Role role = new Role();
            role.setName(name);
            roles.add(role);
        }
        return roles;
    }

    public static Set<UserOrGroupName> convertToUserOrGroupNameSet(Set<String> names) {
        Set<UserOrGroupName> userOrGroupNames = new LinkedHashSet<>();
        for (String name : names) {
            userOrGroupNames.add(new UserOrGroupName(name));
        }
        return userOrGroupNames;
    }

    /**
     * "user" or "group" in any case; an empty value means a user. Anything else is reported and
     * gives null.
     */
    public UserOrGroup.PssUserType checkDataType(String column, String value, int lineCounter, UserOrGroupData userOrGroupData) {
        if (StringsUtil.isNullOrWhiteSpace(value)) {
            return UserOrGroup.PssUserType.USER;
        }
        for (UserOrGroup.PssUserType type : UserOrGroup.PssUserType.values()) {
            if (type.name().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        userImportState.addError("Line " + lineCounter + ": the value '" + value + "' of column '" + column
                + "' is not valid; it must be 'user' or 'group'.", false);
        return null;
    }

    /**
     * Reports an empty user or group name; true when it is empty.
     */
    public static boolean isUserOrGroupNameEmpty(String userOrGroupName, int lineCounter, State userImportState) {
        if (StringsUtil.isNullOrWhiteSpace(userOrGroupName)) {
            userImportState.addError("Line " + lineCounter + ": the user or group name is empty.", false);
            return true;
        }
        return false;
    }

    /**
     * Reports a name already read (ignoring case and surrounding spaces) and marks the entry as
     * duplicated; true when it is a duplicate.
     */
    public static boolean checkDuplicateUserGroupNames(Set<String> uniqueUserGroupNames, int lineCounter, String userOrGroupName,
                                                       UserOrGroupData userOrGroupData, State userImportState) {
        String key = StringsUtil.toLowerCaseAndTrim(userOrGroupName);
        if (key == null || uniqueUserGroupNames.add(key)) {
            return false;
        }
        userOrGroupData.addErrorReason(UserImportError.Code.DUPLICATED);
        userImportState.addError("Line " + lineCounter + ": the user or group '" + userOrGroupName + "' is defined more than once.", false);
        return true;
    }

    /**
     * The entries without an error reason, in their order; the others are moved to the invalid map.
     */
    public static Map<String, UserOrGroupData> getValidData(Map<String, UserOrGroupData> userOrGroupData,
                                                            Map<String, UserOrGroupData> invalidUserOrGroupData) {
        Map<String, UserOrGroupData> valid = new LinkedHashMap<>();
        userOrGroupData.forEach((key, data) -> {
            if (data.getErrorReason().isEmpty() && !StringsUtil.isNullOrWhiteSpace(data.getUserName()) && data.getType() != null) {
                valid.put(key, data);
            } else {
                if (data.getErrorReason().isEmpty()) {
                    data.addErrorReason(UserImportError.Code.INCORRECT_VALUE);
                }
                invalidUserOrGroupData.put(key, data);
            }
        });
        return valid;
    }

    /**
     * Reports, as a fatal error, a directory entry that lacks the attribute used as its identifier.
     */
    public void checkIfAttributesHaveId(Attributes attributes, String[] attributeIds, String primaryKey) {
        if (primaryKey != null) {
            for (String id : attributeIds) {
                if (primaryKey.equalsIgnoreCase(id) && attributes.get(id) != null) {
                    return;
                }
            }
        }
        userImportState.addError("A directory entry has no '" + primaryKey + "' attribute, which is used as its identifier.", true);
    }

    /**
     * Reports, as a fatal error, an Azure AD object without an id.
     */
    public void checkIfAzureObjectHasId(JsonObject object) {
        if (object == null || !object.has("id") || object.get("id").isJsonNull()) {
            userImportState.addError("An Azure Active Directory object has no id.", true);
        }
    }

    /**
     * Copies the object's values into target as one level: a nested object's values get the
     * object's name and "_" in front ("manager" → "manager_id"). Arrays are left to
     * {@link #processJsonArray}.
     */
    public void expandJsonObject(JsonObject source, String prefix, JsonObject target) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull() || value.isJsonArray()) {
                continue;
            }
            if (value.isJsonObject()) {
                expandJsonObject(value.getAsJsonObject(), prefix + entry.getKey() + "_", target);
            } else {
                target.add(prefix + entry.getKey(), value);
            }
        }
    }

    /**
     * One row per array element: a copy of the base row plus the element's values, named with the
     * prefix (the array's name and "_"); a plain element is stored under the array's name.
     */
    public List<JsonObject> processJsonArray(JsonArray array, String prefix, JsonObject base) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : array) {
            if (element == null || element.isJsonNull()) {
                continue;
            }
            JsonObject row = base.deepCopy();
            if (element.isJsonObject()) {
                expandJsonObject(element.getAsJsonObject(), prefix, row);
            } else if (element.isJsonPrimitive()) {
                row.add(prefix.endsWith("_") ? prefix.substring(0, prefix.length() - 1) : prefix, element);
            }
            rows.add(row);
        }
        return rows;
    }
}
