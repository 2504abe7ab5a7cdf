package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Runs the automatic imports: one {@link FilesystemMonitor} for each automatic import profile
 * with a monitor path, each handing what it finds to the import process.
 */
public class AutoImportService {

    private static final Log LOG = Log.makeLog();

    /**
     * Imports one directory found by a monitor.
     */
    public interface ImportProcess {
        /**
         * @return the import job made for the directory, or null when none was made
         */
        ImportJob process(Path path);
    }

    private final Logic logic;
    private final List<Monitor> monitors = new ArrayList<>();

    public AutoImportService(Logic logic) {
        this.logic = logic;
    }

    /**
     * Starts monitors for the automatic profiles among those given. A profile whose monitor cannot
     * be set up (for example a missing monitor path) is logged and skipped.
     * @param profileProcess - gives the import process for a profile
     */
    public synchronized void start(List<ImportProfile> profiles, Function<ImportProfile, ImportProcess> profileProcess) {
        for (ImportProfile profile : profiles) {
            if (!profile.isAutomatic() || profile.getProfile() == null || profile.getProfile().monitorPath == null) {
                continue;
            }
            try {
                Monitor monitor = new FilesystemMonitor(logic, profile);
                monitor.start(profileProcess.apply(profile));
                monitors.add(monitor);
                LOG.info("Started automatic import monitor for profile %s", profile.getName());
            } catch (RuntimeException e) {
                LOG.error(e, "Cannot start automatic import for profile %s", profile.getName());
            }
        }
    }

    /**
     * Stops all monitors.
     */
    public synchronized void shutdown() {
        for (Monitor monitor : monitors) {
            monitor.shutdown();
        }
        monitors.clear();
    }

    public synchronized boolean isRunning() {
        return !monitors.isEmpty();
    }
}
