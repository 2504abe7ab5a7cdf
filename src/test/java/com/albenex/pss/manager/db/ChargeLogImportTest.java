/*
 * Writes device log folders and an audit-log CSV into the temp folder, runs ChargeLogImport on
 * them inside the started service, and counts the stored rows. Random six-character serials keep
 * each run's devices apart in the database the tests share. The count helper runs one query with
 * one bound parameter and returns its single number.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * ChargeLogImport, run on a folder of device log folders (named after the device id, as the file store names them)
 * and an audit-log export, puts the power-log rows and the battery shutdown events into the started service's
 * database, creating the devices.
 */
class ChargeLogImportTest {

    @Test
    void importsChargeLogsAndShutdownEvents(@TempDir Path dir) throws Exception {
        StartedService service = StartedService.get();
        // Six hex characters of a random UUID, e.g. a1b2c3.
        String serial = UUID.randomUUID().toString().replace("-", "").substring(0, 6);
        String logSerial = UUID.randomUUID().toString().replace("-", "").substring(0, 6);
        // The folder name splits the serial into pairs, e.g. a1b2c3 gives 00_c0_d4_a1_b2_c3.
        Path deviceDir = Files.createDirectories(dir.resolve("logs/00_c0_d4_" + logSerial.substring(0, 2) + "_"
                + logSerial.substring(2, 4) + "_" + logSerial.substring(4)));
        // Three rows with battery values 3900, 3890 and 3880; the trailing empty string leaves a
        // final newline.
        Files.writeString(deviceDir.resolve("pwr-1.log"), String.join("\n",
                "ppd,1700000000,1700000000,on,battery,none,3900,600",
                "ppd,1700000060,1700000060,recording,battery,none,3890,600",
                "ppd,1700000120,1700000120,on,battery,none,3880,610", ""));
        // Only the first event is a battery shutdown; the second has other text and must not
        // match.
        Path audit = Files.writeString(dir.resolve("audit.csv"), String.join("\n",
                "Audit log export",
                "Timestamp,Type,Affected device,Text",
                "2026-01-02 10:00:00,RECORDER_EVENT," + serial + ",Shut down: battery",
                "2026-01-02 11:00:00,RECORDER_EVENT," + serial + ",Recording started", ""));

        // -a names the audit export, -t gives UTC, and the last argument is the logs folder.
        String output = service.runTool(ChargeLogImport.class.getName(), "-a", audit.toString(), "-t", "UTC",
                dir.resolve("logs").toString());

        // The same serial in colon form, e.g. a1b2c3 gives 00:c0:d4:a1:b2:c3.
        String logDevice = "00:c0:d4:" + logSerial.substring(0, 2) + ":" + logSerial.substring(2, 4) + ":" + logSerial.substring(4);
        // between is inclusive, so all three rows (3880 to 3900) count.
        assertEquals(3, count(service, "select count(*) from charge_log c join device d on c.device_id = d.id"
                + " where d.long_id = ? and c.battery between 3880 and 3900", logDevice), output);
        String auditDevice = "00:c0:d4:" + serial.substring(0, 2) + ":" + serial.substring(2, 4) + ":" + serial.substring(4);
        // One row is expected although the device has two audit lines, since the query matches the
        // shutdown text only.
        assertEquals(1, count(service, "select count(*) from audit_log a join device d on a.affected_device_id = d.id"
                + " where d.long_id = ? and a.text = 'Shut down: battery'", auditDevice), output);
    }

    /** A long power-log row of fourteen fields (one without a shutdown reason) is stored with the counters it carries. */
    @Test
    void importsALongRowWithoutAShutdownReason(@TempDir Path dir) throws Exception {
        StartedService service = StartedService.get();
        String logSerial = UUID.randomUUID().toString().replace("-", "").substring(0, 6);
        Path deviceDir = Files.createDirectories(dir.resolve("logs/00_c0_d4_" + logSerial.substring(0, 2) + "_"
                + logSerial.substring(2, 4) + "_" + logSerial.substring(4)));
        // Fourteen fields: the ninth (25.5) and tenth (4321) are the temperature and uptime the
        // query looks for.
        Files.writeString(deviceDir.resolve("pwr-1.log"), "ppd,1700000000,1700000000,on,battery,none,3900,600,25.5,4321,-1,-1,0,0\n");
        // An audit export with headers only, so no event is imported.
        Path audit = Files.writeString(dir.resolve("audit.csv"), "Audit log export\nTimestamp,Type,Affected device,Text\n");

        String output = service.runTool(ChargeLogImport.class.getName(), "-a", audit.toString(), "-t", "UTC",
                dir.resolve("logs").toString());

        String logDevice = "00:c0:d4:" + logSerial.substring(0, 2) + ":" + logSerial.substring(2, 4) + ":" + logSerial.substring(4);
        assertEquals(1, count(service, "select count(*) from charge_log c join device d on c.device_id = d.id"
                + " where d.long_id = ? and c.uptime = 4321 and c.temperature = 25.5", logDevice), output);
    }

    /**
     * Binds value to the single placeholder and returns the first column; count(*) always yields
     * exactly one row.
     */
    private static int count(StartedService service, String sql, String value) throws Exception {
        try (Connection c = service.database(); PreparedStatement st = c.prepareStatement(sql)) {
            st.setString(1, value);
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
