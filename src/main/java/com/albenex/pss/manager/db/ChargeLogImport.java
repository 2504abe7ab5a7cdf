/*
 * Command-line importer that loads device power log files into the database and can also turn an
 * audit CSV export into audit entries, creating devices that are missing. main parses the -d, -a
 * and -t options and the positional paths, opens the importer and calls runImport. runImport
 * handles the audit file first. It then either processes the paths for one named device, or treats
 * each path as a device directory or as a parent of device directories. Each database step opens
 * its own short-lived context and commits per device or per audit row, so work already done stays
 * stored if a later step fails. Every log file is read whole and passed to a ChargeLogProcessor as
 * a single chunk.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.logic.device.SerialNumberUtil;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.download.ByteProcessingPipe;
import com.albenex.pss.manager.model.download.ChargeLogProcessor;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.apache.commons.cli.help.TextHelpAppendable;

public class ChargeLogImport extends ManageWithDb {

    private static final Log LOG = Log.makeLog();

    /**
     * Private; only main builds it, always with the application user.
     */
    private ChargeLogImport(DomainUser user) throws SchemaUpgradeFailed, SQLException, IOException, DatabaseConnectionException {
        super(user);
    }

    public static void main(String[] args) throws IOException {
        try {
            DomainUser user = DomainUser.forApplicationUser();

            Option device = Option.builder("d")
                    .longOpt("device")
                    .desc("The device long id")
                    .hasArg()
                    .argName("DEVICE_ID")
                    .get();

            Option audit = Option.builder("a")
                    .longOpt("audit")
                    .desc("A device audit csv export with a list of shutdown events. Missing devices will also be added via this list. An export can be created from the Audit Log page, using an Event Type of 'RECORDING_EVENT' and a Message of 'Shut down: battery'.")
                    .hasArg()
                    .argName("AUDIT_FILE")
                    .get();

            // Only used when an audit file is given; it sets how that file's timestamps are read.
            Option timezone = Option.builder("t")
                    .longOpt("timezone")
                    .desc("The timezone with which to interpret audit report timestamps.")
                    .hasArg()
                    .argName("TIMEZONE")
                    .get();

            Options options = new Options();
            options.addOption(device);
            options.addOption(audit);
            options.addOption(timezone);

            CommandLine cmd = null;
            try {
                CommandLineParser parser = new DefaultParser();
                cmd = parser.parse(options, args);
            } catch (IllegalArgumentException | ParseException e) {
                // printUsage always exits with status 1, so the return after it is never reached.
                System.out.println("Invalid options: " + e.getMessage());
                printUsage(options);
                return;
            }

            List<String> argList = cmd.getArgList();

            // Anything other than at least one of -a, -d or a path ends in usage and exit status
            // 1.
            if (cmd.hasOption("a") || cmd.hasOption("d") || !argList.isEmpty()) {
                try (ChargeLogImport importer = new ChargeLogImport(user)) {
                    // Checked only after the importer and its connection are opened. -a alone is
                    // allowed, but -d alone fails here because the device needs a path to read.
                    if (argList.isEmpty() && !cmd.hasOption("a")) {
                        throw new IllegalArgumentException("File/Dir argument missing");
                    }

                    // Absent options come through as null, and runImport treats null as not given.
                    importer.runImport(cmd.getOptionValue("d"), cmd.getOptionValue("a"), cmd.getOptionValue("t"), argList);
                } catch (Exception e1) {
                    // Any failure inside the import ends with status 1; a successful run exits
                    // with 0 explicitly below.
                    LOG.error(e1, "Unexpected error");
                    System.exit(1);
                }

                System.exit(0);
            } else {
                printUsage(options);
            }
        } catch (Throwable e) {
            // Catches errors thrown before the importer exists, such as while getting the
            // application user.
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void printUsage(Options options) {
        TextHelpAppendable style = new TextHelpAppendable(System.out);
        style.setMaxWidth(100);
        HelpFormatter usage = HelpFormatter.builder().setHelpAppendable(style).get();
        try {
            usage.printHelp("ChargeLogImport [-d <DEVICE_ID>] [-a <AUDIT_FILE> [-t <TIMEZONE>] ] FILE/DIR", null, options, null, false);
        } catch (IOException e) {
            System.out.println("Failed to print Charge Log Import Help");
            e.printStackTrace();
        }
        // Always terminates, so callers never continue after printing usage.
        System.exit(1);
    }

    /**
     * The audit runs first, so devices it creates already exist when the log directories are
     * scanned. With -d, every path belongs to that one device and may be a file or a directory.
     * Without -d, every path must be a directory.
     */
    private void runImport(String deviceId, String auditFile, String timezone, List<String> args) throws Throwable {
        if (auditFile != null) {
            processAudit(auditFile, timezone);
        }

        if (!args.isEmpty()) {
            if (deviceId != null) {
                processDevice(deviceId, args);
            } else {
                for (String fd : args) {
                    File file = new File(fd);
                    if (!file.exists()) throw new IllegalArgumentException("The path does not exist : " + fd);
                    if (!file.isDirectory()) throw new IllegalArgumentException("The path is not a directory : " + fd);
                    // The path is first tried as a single device directory. If that throws
                    // IllegalArgumentException, it is scanned as a parent, and each subdirectory
                    // is tried as a device directory.
                    try {
                        processDeviceDir(file);
                    } catch (IllegalArgumentException e) {
                        LOG.info("Scanning dir for device sub dirs : " + file.getAbsolutePath());
                        File[] files = IoUtil.listDir(file, new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return file.isDirectory();
                            }
                        });
                        int count = 0;
                        for (File deviceDir : files) {
                            try {
                                processDeviceDir(deviceDir);
                            } catch (IllegalArgumentException e1) {
                                LOG.info("Sub dir name is not of the expected format : " + deviceDir.getName());
                                continue;
                            }

                            // The post-increment logs the old value, so the first success prints 0
                            // / N. Skipped directories are not counted but are included in N; with
                            // three subdirectories and one bad name, this prints 0 / 3 and then 1
                            // / 3.
                            LOG.info(count++ + " / " + files.length);
                        }
                    }
                }
            }
        }
    }

    /**
     * Derives the long id from the directory name, creates the device if it is missing, then
     * processes the whole directory as that device's logs.
     */
    private String processDeviceDir(File dir) throws Throwable {
        String did = FileStorageLogic.getLongIdFromDirName(dir.getName());
        try (PssHibernateThreadContext ctxt = createContext()) {
            Device device = ctxt.db.devices.find(did);
            if (device == null) {
                device = new Device(did, ctxt.db.devices.newRandomId());
                // A new device gets the serial number derived from it as its short id.
                device.setShortId(device.getSerialNumber());
                ctxt.db.devices.save(device);
            }
            // Committed in its own context before processDevice, which looks the device up again
            // in a separate read-only context and must find it.
            ctxt.commit();
        }

        processDevice(did, Collections.singletonList(dir.getAbsolutePath()));
        return did;
    }

    /**
     * Resolves the device by long id first, then by display id. If the display id matches several
     * devices, or if nothing matches, the process exits with status 1 rather than throwing.
     */
    private void processDevice(String deviceId, List<String> args) throws Throwable {
        Device device = null;
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            device = ctxt.db.devices.find(deviceId);
            if (device == null) {
                List<Device> devices = ctxt.db.devices.findByDisplayId(deviceId);
                if (devices.size() > 1) {
                    LOG.error("More than one device matches this id. Perhaps specify one of the following instead : " + devices.stream().map(Device::getLongId).collect(Collectors.joining(", ")));
                    System.exit(1);
                }
                if (!devices.isEmpty()) {
                    device = devices.get(0);
                }
            }

            if (device == null) {
                LOG.error("No devices found matching : " + deviceId);
                System.exit(1);
            }
        }

        for (String fd : args) {
            File file = new File(fd);
            if (!file.exists()) {
                throw new IllegalArgumentException("The path does not exist : " + fd);
            }
            // An explicit file is processed whatever its name; processFile only warns about a name
            // that does not match.
            if (file.isFile()) {
                processFile(device, file);
            } else {
                LOG.info("Scanning dir for log files : " + file.getAbsolutePath());
                File[] files = IoUtil.listDir(file, true);
                for (File logFile : files) {
                    // Only files from the listing whose names start with pwr- and contain .log are
                    // taken, so pwr-1.log.gz is processed and pwr-1.txt is skipped.
                    if (logFile.isFile() && logFile.getName().startsWith("pwr-") && logFile.getName().contains(".log")) {
                        processFile(device, logFile);
                    }
                }
            }
        }
    }

    private void processAudit(String auditFile, String tz) throws Throwable {
        File audit = new File(auditFile);
        if (!audit.exists()) throw new IllegalArgumentException("The audit file does not exist : " + auditFile);

        final TimeZone timezone;

        if (tz != null) {
            // Checked against the exact list of available ids, because TimeZone.getTimeZone
            // silently returns GMT for an unknown id.
            if (Arrays.stream(TimeZone.getAvailableIDs()).noneMatch(tz::equals)) {
                throw new IllegalArgumentException(String.format("Timezone '%s' is not a valid time zone.", tz));
            }
            timezone = TimeZone.getTimeZone(tz);
        } else {
            timezone = TimeZone.getDefault();
            LOG.info("No timezone specified. Using default.");
        }

        LOG.info("Processing audit file");
        LOG.info("Assuming Audit report date/time is %s", timezone.getDisplayName());

        int newDeviceCount = 0;
        int auditCount = 0;

        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            ctxt.db.basestation.createLocalBasestation();
            ctxt.db.auditLocation.createLocalLocation();
        }

        CSVParser parser = new CSVParser();

        try (BufferedReader reader = IoUtil.utf8BufferedReader(audit)) {
            // Rows before the header row, whose first cell is Timestamp, are ignored. The header
            // sets the column positions, and a header without Type, Affected device or Text aborts
            // the import. Lines with a single cell are always skipped.
            boolean processing = false;
            int typeCol = -1;
            int affectedDeviceCol = -1;
            int textCol = -1;
            String line = reader.readLine();
            while (line != null) {
                String[] cols = parser.parseLine(line);
                if (cols.length > 1) {
                    if ("Timestamp".equals(cols[0])) {
                        processing = true;
                        for (int i = 0; i < cols.length; i++) {
                            switch (cols[i]) {
                                case "Type":
                                    typeCol = i;
                                    break;
                                case "Affected device":
                                    affectedDeviceCol = i;
                                    break;
                                case "Text":
                                    textCol = i;
                                    break;
                            }
                        }
                        if (textCol == -1 || typeCol == -1 || affectedDeviceCol == -1) {
                            throw new IllegalArgumentException("audit file does not appear to be valid");
                        }
                    } else {
                        if (processing & affectedDeviceCol >= 0) {
                            // Rows too short to hold the device or text column are skipped.
                            if (cols.length > affectedDeviceCol && cols.length > textCol) {
                                // Only recorder events whose text starts with Shut down become
                                // entries; every other row is ignored.
                                if ("RECORDER_EVENT".equals(cols[typeCol]) && cols[textCol].startsWith("Shut down")) {
                                    String serial = cols[affectedDeviceCol];
                                    // The serial from the CSV is mapped to the device long id used
                                    // for lookup. It is also kept as the short id if the device
                                    // has to be created.
                                    String did = SerialNumberUtil.getAlbenexDidFromSerialNumber(serial);
                                    // Each matching row uses its own writable context and commit,
                                    // so rows already imported stay stored if a later row fails.
                                    try (PssHibernateThreadContext ctxt = createContext()) {
                                        Device device = ctxt.db.devices.find(did);
                                        if (device == null) {
                                            newDeviceCount++;
                                            device = new Device(did, ctxt.db.devices.newRandomId());
                                            device.setShortId(serial);
                                            ctxt.db.devices.save(device);
                                        }
                                        auditCount++;
                                        // Column 0 is read in the chosen zone; with a zone one
                                        // hour ahead of UTC, a row at 00:00:00 is stored as 23:00
                                        // UTC on the previous day. A malformed timestamp throws
                                        // ParseException, which is not caught here and ends the
                                        // run.
                                        Date date = localDateFormat("yyyy-MM-dd HH:mm:ss", timezone).parse(cols[0]);
                                        // The session and user come from the inherited audit
                                        // helpers, and the original message text is kept.
                                        AuditEntry auditEntry = new AuditEntry(date, AuditEntry.EventType.RECORDER_EVENT, getAuditSession(), cols[textCol]);
                                        auditEntry.setAffectedDevice(device);
                                        auditEntry.setAffectedUser(getAuditUser());
                                        auditEntry.setLocation(AuditLocation.LOCAL);
                                        auditEntry.setBasestation(Basestation.LOCAL);
                                        ctxt.db.auditEntries.save(auditEntry);
                                        ctxt.commit();
                                    }
                                }
                            }
                        }
                    }
                }

                line = reader.readLine();
            }

            LOG.info("Created " + newDeviceCount + " new devices.");
            LOG.info("Added " + auditCount + " audit log entries");
        } catch (IOException e) {
            LOG.error(e, "Error reading audit file");
            System.exit(1);
        }
    }

    /**
     * Returns a new format on every call, with the zone already applied.
     */
    public static DateFormat localDateFormat(String pattern, TimeZone timezone) {
        DateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timezone);
        return format;
    }

    private void processFile(Device device, File logFile) throws Throwable {
        if (!logFile.getName().startsWith("pwr-") || !logFile.getName().contains(".log")) LOG.warn("Filename (" + logFile.getName() + ") does not match expected pattern (pwr-*.log*). Attempting to process anyway...");

        LOG.info("Processing " + logFile.getName());

        // The processor receives the context factories, so it opens its own database contexts. The
        // whole file is read into memory and offered once, then endOfChunks signals that no more
        // data follows.
        ChargeLogProcessor chargeLogProcessor = new ChargeLogProcessor(this::createContext, this::createReadOnlyContext, device, logFile.getName());
        ByteProcessingPipe.DataChunk dataChunk = new ByteProcessingPipe.DataChunk(IoUtil.readFile(logFile));
        chargeLogProcessor.offer(dataChunk);
        chargeLogProcessor.endOfChunks();
    }
}
