/*
 * Snapshot of system-wide live statistics for the API: device, dock, site, session, media, video,
 * offload, storage and file space figures taken at one moment. LiveStatsReportAdto collects these
 * snapshots over time. The copy constructor gives a copy whose time, per-day video counts and file
 * space list no longer follow the source, while the offload list stays shared. The empty
 * constructor starts fileSpaces and videosByDay as empty lists, leaving time and downloads null
 * and every number zero.
 */
package com.albenex.pss.manager.webserver.api.dto.livestats;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LiveStatsEntryAdto {
    @Schema(description = "Timestamp for this live statistics item.")
    public Date time;

    @Schema(description = "Number of devices available for touch (RFID) assignment.")
    public int devicesAvailableRfid;
    @Schema(description = "Number of devices available for manual assignment but not touch assignment.")
    public int devicesAvailableManualOnly;
    @Schema(description = "Number of devices which are charging but not yet ready for assignment.")
    public int devicesAvailableCharging;
    @Schema(description = "Number of devices which are available and not charging.")
    public int devicesAvailableNotCharging;
    @Schema(description = "Number of devices which are offloading files.")
    public int devicesDownloading;
    @Schema(description = "Number of devices which are assigned and ready for use.")
    public int devicesReady;
    @Schema(description = "Number of devices which are in use in the field and not available for live streaming.")
    public int devicesInUse;
    @Schema(description = "Number of devices which are in use in the field and available for live streaming.")
    public int devicesStreamAvailable;
    @Schema(description = "Number of devices which are in an error state.")
    public int devicesError;
    @Schema(description = "Number of devices which are in a different state to the other options here. eg. busy, unavailable or unconfigured.")
    public int devicesOther;
    @Schema(description = "Number of devices which are allocated to users.")
    public int devicesAllocated;
    @Schema(description = "Number of devices which are in service required mode.")
    public int devicesServiceRequired;
    @Schema(description = "Number of devices which are in maintenance required mode.")
    public int devicesMaintenanceRequired;

    @Schema(description = "Total bytes of footage which have been written by the system in its lifetime.")
    public long footageBytesWrittenTotal;
    @Schema(description = "Total bytes of footage which have been written by the system today.")
    public long footageBytesWrittenToday;
    /**
     * This and ingestRate describe the interval since the previous entry rather than a running
     * total; nothing in this class computes either value.
     */
    @Schema(description = "Total bytes of footage which have been written since the previous live statistics entry.")
    public long footageBytesWrittenSinceLastSnapshot;
    @Schema(description = "Ingest rate in bytes per second since previous live statistics entry.")
    public long ingestRate;

    @Schema(description = "Number of unconfigured docks which are connected to the system.")
    public int dockControllersOpenConnected;
    @Schema(description = "Number of known unconfigured docks which are disconnected from the system.")
    public int dockControllersOpenDisconnected;
    @Schema(description = "Number of configured docks which are connected to the system.")
    public int dockControllersConfiguredConnected;
    @Schema(description = "Number of configured docks which are disconnected from the system.")
    public int dockControllersConfiguredDisconnected;
    @Schema(description = "Number of docks in another state eg. restarting or upgrading.")
    public int dockControllersOther;

    @Schema(description = "Number of sites which are online.")
    public int sitesOnline;
    @Schema(description = "Number of sites in total, including online sites.")
    public int sitesConfigured;

    @Schema(description = "Number of users using the web application.")
    public int webUserSessions;
    @Schema(description = "Number of users using anonymous access to the web application.")
    public int webAnonSessions;
    @Schema(description = "Number of clients accessing the application via the API.")
    public int apiSessions;

    @Schema(description = "Number of frames of media the application has processed since last application start.")
    public long mediaFramesProcessedTotal;
    /**
     * Like footageBytesWrittenSinceLastSnapshot, this covers only the interval since the previous
     * entry; mediaFramesProcessedTotal holds the running count.
     */
    @Schema(description = "Number of frames of media the application has processed since the previous live statistics entry.")
    public long mediaFramesProcessedSinceLastSnapshot;
    @Schema(description = "Average number of frames per second processed by the application.")
    public double mediaPlaybackRate;

    @Schema(description = "Total number of videos held in the system.")
    public int videos;
    /**
     * Index 0 holds today, index 1 the day before, and so on; the list length is set by whoever
     * fills it.
     */
    @Schema(description = "Number of videos per day by the media start time, starting from today.")
    public List<Integer> videosByDay;

    @Schema(description = "List of data about current offloads grouped by offload location.")
    public List<LiveStatsDownloadEntry> downloads;
    @Schema(description = "Total number of ongoing offloads.")
    public int totalDownloads;

    @Schema(description = "Total bytes of footage stored which is part of an incident.")
    public long footageStoredEvidence;
    @Schema(description = "Total bytes of footage stored which is not part of an incident.")
    public long footageStoredWaterfall;

    /**
     * Hidden only removes these four counters from the OpenAPI description; they stay public and
     * the copy constructor still copies them.
     */
    @Hidden
    public int vehiclesAvailable;
    @Hidden
    public int vehiclesReady;
    @Hidden
    public int vehiclesInUse;
    @Hidden
    public int vehiclesOther;

    @Schema(description = "List of file spaces used for storage and statistics about them.")
    public List<LiveStatsFileSpaceEntry> fileSpaces;

    public LiveStatsEntryAdto() {
        this.fileSpaces = new ArrayList<>();
        this.videosByDay = new ArrayList<>();
    }

    /**
     * Builds a copy of entry. With a null entry only fileSpaces is set, to an empty list, while
     * videosByDay, downloads and time stay null and every number zero.
     */
    public LiveStatsEntryAdto(LiveStatsEntryAdto entry) {
        this.fileSpaces = new ArrayList<>();
        if (entry != null) {
            if (entry.time != null) {
                // A fresh Date, so the copy's time is independent of the source's.
                this.time = new Date(entry.time.getTime());
            }

            this.devicesAvailableRfid = entry.devicesAvailableRfid;
            this.devicesAvailableManualOnly = entry.devicesAvailableManualOnly;
            this.devicesAvailableCharging = entry.devicesAvailableCharging;
            this.devicesAvailableNotCharging = entry.devicesAvailableNotCharging;
            this.devicesDownloading = entry.devicesDownloading;
            this.devicesReady = entry.devicesReady;
            this.devicesInUse = entry.devicesInUse;
            this.devicesStreamAvailable = entry.devicesStreamAvailable;
            this.devicesError = entry.devicesError;
            this.devicesOther = entry.devicesOther;
            this.devicesAllocated = entry.devicesAllocated;
            this.devicesServiceRequired = entry.devicesServiceRequired;
            this.devicesMaintenanceRequired = entry.devicesMaintenanceRequired;

            this.footageBytesWrittenTotal = entry.footageBytesWrittenTotal;
            this.footageBytesWrittenToday = entry.footageBytesWrittenToday;
            this.footageBytesWrittenSinceLastSnapshot = entry.footageBytesWrittenSinceLastSnapshot;
            this.ingestRate = entry.ingestRate;

            this.dockControllersOpenConnected = entry.dockControllersOpenConnected;
            this.dockControllersOpenDisconnected = entry.dockControllersOpenDisconnected;
            this.dockControllersConfiguredConnected = entry.dockControllersConfiguredConnected;
            this.dockControllersConfiguredDisconnected = entry.dockControllersConfiguredDisconnected;
            this.dockControllersOther = entry.dockControllersOther;

            this.sitesOnline = entry.sitesOnline;
            this.sitesConfigured = entry.sitesConfigured;

            this.webUserSessions = entry.webUserSessions;
            this.webAnonSessions = entry.webAnonSessions;
            this.apiSessions = entry.apiSessions;

            this.mediaFramesProcessedTotal = entry.mediaFramesProcessedTotal;
            this.mediaFramesProcessedSinceLastSnapshot = entry.mediaFramesProcessedSinceLastSnapshot;
            this.mediaPlaybackRate = entry.mediaPlaybackRate;

            this.videos = entry.videos;
            // A new list with the same Integer values, so adding to the copy leaves the source
            // list alone; a null videosByDay on the source throws NullPointerException here.
            this.videosByDay = new ArrayList<>(entry.videosByDay);

            // Only the reference is copied, so both entries share one downloads list and its
            // LiveStatsDownloadEntry objects, and a change made through either is seen by both.
            this.downloads = entry.downloads;
            this.totalDownloads = entry.totalDownloads;

            this.footageStoredEvidence = entry.footageStoredEvidence;
            this.footageStoredWaterfall = entry.footageStoredWaterfall;

            this.vehiclesAvailable = entry.vehiclesAvailable;
            this.vehiclesReady = entry.vehiclesReady;
            this.vehiclesInUse = entry.vehiclesInUse;
            this.vehiclesOther = entry.vehiclesOther;

            // Each file space goes through its own copy constructor, so the new list holds fresh
            // objects; a null fileSpaces list on the source, or a null element in it, throws
            // NullPointerException.
            entry.fileSpaces.forEach(s -> this.fileSpaces.add(new LiveStatsFileSpaceEntry(s)));
        }
    }
}
