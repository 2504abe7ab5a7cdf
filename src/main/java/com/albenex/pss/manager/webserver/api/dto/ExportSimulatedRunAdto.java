/*
 * Carries the log of a simulated export run as a list of type, name and data entries. The
 * converting constructor walks the run's entries in order, wraps each one in a LogEntryAdto and
 * appends it through addLogEntry, which creates the list only when it is first needed.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.export.ExportThread;

import java.util.ArrayList;
import java.util.List;

public class ExportSimulatedRunAdto {

    /**
     * Stays null until the first entry is added, so a null run or a run with no entries gives null
     * rather than an empty list.
     */
    public List<LogEntryAdto> logs;

    public ExportSimulatedRunAdto() {}

    public ExportSimulatedRunAdto(ExportThread.ExportSimulatedRun testLog) {
        if (testLog == null) {
            return;
        }

        for (ExportThread.SimulatedRunLogEntry log : testLog.logs) {
            addLogEntry(new LogEntryAdto(log));
        }
    }

    public final void addLogEntry(LogEntryAdto log) {
        if (logs == null) {
            logs = new ArrayList<>();
        }
        logs.add(log);
    }

    public static class LogEntryAdto {

        public ExportThread.SimulatedEventType type;
        public String name;
        public String data;

        public LogEntryAdto(ExportThread.SimulatedEventType type, String name, String data) {
            this.type = type;
            this.name = name;
            this.data = data;
        }

        public LogEntryAdto(ExportThread.SimulatedRunLogEntry log) {
            this.type = log.type;
            this.name = log.name;
            this.data = log.data;
        }
    }
}
