/*
 * Checks one BeaconCsvRow and collects every problem as a message rather than stopping at the
 * first, so an import can report all errors of a row at once. Messages come in a fixed order:
 * group, MAC address, RSSI, no-record-zone flag, beacon name. An empty list means the row passed.
 * The character rule is also public and static, and the CSV exporter applies it to names before
 * writing them.
 */
package com.albenex.pss.manager.logic.beacon.csvimport;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.RegexValidator;

public class BeaconCsvRowValidator {

    /**
     * Six colon-separated pairs of hex digits, e.g. AA:BB:CC:DD:EE:FF; the validator below is
     * built case-insensitive, so lowercase hex matches too.
     */
    private static final String MAC_ADDRESS_PATTERN = "^(?:[0-9A-F]{2}[:]){5}(?:[0-9A-F]{2})$";
    /**
     * Letters of any script, ASCII digits, spaces and underscores only, so "Lobby_1" passes and
     * "Lobby-1" fails.
     */
    public static final String NO_SPECIAL_CHARACTERS_PATTERN = "^[\\p{L}0-9 _]+$";
    public static final int BEACON_GROUP_NAME_MAX_LENGTH = 128;
    public static final int BEACON_NAME_MAX_LENGTH = 32;

    private static final RegexValidator macAddressValidator =
            new RegexValidator(MAC_ADDRESS_PATTERN, false);

    private static final RegexValidator specialCharactersValidator =
            new RegexValidator(NO_SPECIAL_CHARACTERS_PATTERN, true);

    public List<String> validate(BeaconCsvRow row) {
        List<String> rowErrors = new ArrayList<>();

        validateGroup(row, rowErrors);
        validateMacAddress(row.getMacAddress(), rowErrors);
        validateRssi(row, rowErrors);
        validateNoRecordZone(row, rowErrors);
        validateBeaconName(row, rowErrors);

        return rowErrors;
    }

    private void validateNoRecordZone(BeaconCsvRow row, List<String> rowErrors) {
        // A row whose flag is not TRUE is rejected.
        if (!row.isNoRecordZone()) rowErrors.add("No record zone must be TRUE");
    }

    private void validateGroup(BeaconCsvRow row, List<String> rowErrors) {
        if (StringUtil.isBlank(row.getGroupName())) {
            rowErrors.add("Group is required");
            // Returning here keeps the trim calls below from running on a missing value.
            return;
        }

        // Length is measured after trimming, so padding spaces do not count toward the 128 limit.
        if (row.getGroupName().trim().length() > BEACON_GROUP_NAME_MAX_LENGTH) {
            rowErrors.add("Group name must not exceed " + BEACON_GROUP_NAME_MAX_LENGTH + " characters");
        }

        if (!hasNoSpecialCharacters(row.getGroupName().trim())) {
            rowErrors.add("Group name cannot contain special characters");
        }
    }

    private void validateBeaconName(BeaconCsvRow row, List<String> rowErrors) {
        if (StringUtil.isBlank(row.getName())) {
            rowErrors.add("Name is required");
            return;
        }

        if (row.getName().trim().length() > BEACON_NAME_MAX_LENGTH) {
            rowErrors.add("Name must not exceed " + BEACON_NAME_MAX_LENGTH + " characters");
        }

        if (!hasNoSpecialCharacters(row.getName().trim())) {
            rowErrors.add("Name cannot contain special characters");
        }
    }

    private void validateRssi(BeaconCsvRow row, List<String> rowErrors) {
        if (row.getNrzMinRssi() == null) {
            rowErrors.add("nrz_min_rssi is required");
            return;
        } 
        
        // Bounds are inclusive: -30 and -90 pass, while -29 and -91 fail.
        if (row.getNrzMinRssi() < -90 || row.getNrzMinRssi() > -30) {
            rowErrors.add("nrz_min_rssi must be between -90 and -30");
        }
    }

    private void validateMacAddress(String macAddress, List<String> rowErrors) {
        if (StringUtil.isBlank(macAddress)) {
            rowErrors.add("MAC address is required");
            return;
        } 
        // Trimmed first, so spaces around an otherwise valid address are accepted.
        if (!macAddressValidator.isValid(macAddress.trim())) {
            rowErrors.add("MAC address is invalid");
        }
    }

    public static boolean hasNoSpecialCharacters(String value) {
        return specialCharactersValidator.isValid(value);
    }
}
