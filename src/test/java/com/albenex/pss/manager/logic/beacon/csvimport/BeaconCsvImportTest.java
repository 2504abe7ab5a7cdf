/*
 * Each case parses one CSV data line under a fixed header and validates the single row, or checks
 * that the parser rejects the input, or reads stored beacon JSON.
 */
package com.albenex.pss.manager.logic.beacon.csvimport;

import com.albenex.pss.manager.logic.beacon.BeaconJsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules a beacon CSV import rests on: the parser binds the named columns, the validator checks each row. */
class BeaconCsvImportTest {

    /**
     * Column order of every data line: group, MAC address, minimum RSSI, beacon name,
     * no-record-zone flag.
     */
    private static final String HEADER = "Group_name,Mac_address,No_record_zone_min_rssi,Beacon_name,No_record_zone\n";

    /**
     * Fails unless exactly one row is parsed, then returns that row's validation errors in the
     * validator's order.
     */
    private List<String> errorsOf(String line) {
        List<BeaconCsvRow> rows = new BeaconCsvParser().parse(HEADER + line + "\n");
        assertEquals(1, rows.size());
        return new BeaconCsvRowValidator().validate(rows.get(0));
    }

    @Test
    void aWellFormedRowHasNoErrors() {
        // Lowercase and uppercase MACs, both ends of the RSSI range -90 and -30, a name with an
        // underscore or a space, and TRUE in either case are all accepted.
        assertEquals(List.of(), errorsOf("Depot 1,aa:bb:cc:dd:ee:ff,-90,Door_1,TRUE"));
        assertEquals(List.of(), errorsOf("Depot 1,AA:BB:CC:DD:EE:FF,-30,Door 2,true"));
    }

    @Test
    void everyFaultOfARowIsReported() {
        // Each column breaks a rule: '#' in the group, dashes in the MAC, -29 just above -30,
        // FALSE for the flag, and an empty name. All five errors are reported, in this order.
        List<String> errors = errorsOf("Depot#1,AA-BB-CC-DD-EE-FF,-29,,FALSE");
        assertEquals(List.of("Group name cannot contain special characters", "MAC address is invalid",
                "nrz_min_rssi must be between -90 and -30", "No record zone must be TRUE", "Name is required"), errors);
        assertTrue(errorsOf(",AA:BB:CC:DD:EE:FF,,Door,TRUE").containsAll(List.of("Group is required", "nrz_min_rssi is required")));
        // The name has 33 characters, one over the limit. -91 also breaks the RSSI range, so the
        // range error comes first and subList(1, 2) picks the name error.
        assertEquals(List.of("Name must not exceed 32 characters"),
                errorsOf("Depot,AA:BB:CC:DD:EE:FF,-91,abcdefghijabcdefghijabcdefghijabc,TRUE").subList(1, 2));
    }

    @Test
    void blankOrUnreadableCsvIsRejected() {
        assertThrows(BeaconCsvParseException.class, () -> new BeaconCsvParser().parse("  \n"));
        // A non-numeric RSSI is rejected while parsing, not left to the validator.
        assertThrows(BeaconCsvParseException.class, () -> new BeaconCsvParser().parse(HEADER + "G,AA:BB:CC:DD:EE:FF,notanumber,N,TRUE\n"));
    }

    @Test
    void storedBeaconsWithANullListReadAsEmpty() {
        // A stored null list reads as an empty list.
        assertEquals(List.of(), BeaconJsonParser.parse("{\"beacons\":null}"));
    }
}
