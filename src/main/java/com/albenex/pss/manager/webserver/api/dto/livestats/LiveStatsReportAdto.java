/*
 * Keeps a rolling history of live statistics snapshots, with the newest also held as latest, plus
 * the update time and interval. addSnapshot feeds it, and the second constructor builds a copy
 * holding only history entries newer than a given time.
 */
package com.albenex.pss.manager.webserver.api.dto.livestats;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LiveStatsReportAdto {
    @Schema(description = "Timestamp for the set of statistics in this data.")
    public Date updateTime;
    @Schema(description = "Frequency of list of live statistics updates in milliseconds.")
    public long updateInterval;
    @Schema(description = "The most recent live statistics data.")
    public LiveStatsEntryAdto latest;
    @Schema(description = "List of previous live statistics data items.")
    public List<LiveStatsEntryAdto> history;

    public LiveStatsReportAdto() {
        this.history = new ArrayList<>();
    }

    /**
     * When history holds exactly 120 entries, the oldest is dropped before the append, so the
     * 121st call still leaves 120 entries, now starting from the second-oldest. latest is always
     * the snapshot added last.
     */
    public void addSnapshot(LiveStatsEntryAdto snapshot) {
        if (this.history.size() == 120) {
            this.history.removeFirst();
        }
        this.history.add(snapshot);
        this.latest = snapshot;
    }

    /**
     * Shares latest and the kept entries with report by reference. A null since gives an empty
     * history, and an entry with a null time throws NullPointerException.
     */
    public LiveStatsReportAdto(LiveStatsReportAdto report, Date since) {
        this.history = new ArrayList<>();
        if (report != null) {
            if (report.updateTime != null) {
                this.updateTime = new Date(report.updateTime.getTime());
            }
            this.updateInterval = report.updateInterval;
            this.latest = report.latest;
            if (since != null) {
                report.history.forEach(h -> {
                    if (h.time.after(since)) {
                        this.history.add(h);
                    }
                });
            }
        }

    }
}
