/*
 * Builds one live-statistics snapshot per run: starts from the tracker's latest entry, recounts
 * device, dock controller, download and vehicle buckets when the devices feature is on, and
 * recomputes footage ingest, sites, web sessions, playback rate, file-space usage and weekly video
 * counts on every run, then hands the entry back to the tracker. Rates come from differencing
 * cumulative counters and timestamps against the previous entry, so they depend on the previous
 * entry being the one stored by the last successful run. All collection happens inside one
 * read-only database context, and device availability is gathered after that context closes. A
 * failure anywhere is logged unless the logic is shutting down, and that run's entry is then not
 * stored.
 */
package com.albenex.pss.manager.logic.livestats;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.db.dao.FileSpaceDao;
import com.albenex.pss.manager.logic.device.DeviceAvailabilityTracker;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.model.vds.PssActiveWebSessionSummary;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.manager.webserver.api.dto.livestats.LiveStatsDownloadEntry;
import com.albenex.pss.manager.webserver.api.dto.livestats.LiveStatsEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.livestats.LiveStatsFileSpaceEntry;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runnable run repeatedly on the tracker's single scheduler thread; its only fields are set in the
 * constructor.
 */
class LiveStatCollator implements Runnable {
    private static final Log LOG = Log.makeLog();

    private final LiveStatsTracker liveStatsTracker;
    private final Logic logic;
    private final DeviceAvailabilityTracker deviceAvailabilityTracker;

    public LiveStatCollator(LiveStatsTracker liveStatsTracker, Logic logic) {
        this.liveStatsTracker = liveStatsTracker;
        this.logic = logic;
        // Created once per collator, so the availability tracker lives across runs; it is driven
        // by the call at the end of each run.
        this.deviceAvailabilityTracker = new DeviceAvailabilityTracker(logic);
    }

    @Override
    public void run() {
        // Catching every Throwable keeps the fixed-rate schedule alive, because a task that throws
        // out of scheduleAtFixedRate is never run again.
        try {
            // The context supplies ctxt.db to the file-space and video-count collectors and is
            // closed before availability collection starts.
            try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                LiveStatsEntryAdto previousEntry = liveStatsTracker.getPreviousEntry();
                // The new entry is built from the previous one; footageBytesWrittenToday is then
                // incremented from whatever value it starts with here, while the other collectors
                // reset their own fields first.
                LiveStatsEntryAdto entry = new LiveStatsEntryAdto(previousEntry);
                // The time must be set before any collector runs, because every interval is
                // measured as entry.time minus previousEntry.time.
                entry.time = new Date();

                // Device, dock controller, download and vehicle counters are recomputed only when
                // the devices feature is on.
                if (PssOptionalFeature.hasDevices()) {
                    collectDeviceStats(entry);
                    collectDockControllerStats(entry);
                    collectDownloadStats(entry, previousEntry);
                    collectVehicleStats(entry);
                }

                collectFootageBytesWritten(entry, previousEntry);
                collectSitesStats(entry);
                collectUserSessionStats(entry);
                collectPlaybackRate(entry, previousEntry);
                collectFileSpaceStats(entry, ctxt);
                collectVideoFileCounts(entry, ctxt);

                // Reached only when every collector succeeded; after an exception, the next run
                // differences against the older stored entry, so its rates cover the longer gap.
                liveStatsTracker.receiveNewEntry(entry);
            }
            // Runs outside the read-only context and after the entry is stored, so a failure here
            // does not lose the snapshot.
            deviceAvailabilityTracker.collectAvailabilityData();
        } catch (Throwable t) {
            if(!logic.isShuttingDown()) {
                LOG.error(t, "Error collating Live Stats");
            }
        }
    }

    /**
     * Ingest rate is in bytes per second, with the multiply done before the integer divide to keep
     * precision: 5,000,000 bytes over 10,000 ms gives 5,000,000 * 1000 / 10,000 = 500,000. An
     * interval of zero or less gives a rate of 0.
     */
    private void collectFootageBytesWritten(LiveStatsEntryAdto entry, LiveStatsEntryAdto previousEntry) {
        entry.footageBytesWrittenTotal = liveStatsTracker.getFootageBytesWritten();

        long diff = entry.footageBytesWrittenTotal - previousEntry.footageBytesWrittenTotal;
        long interval = entry.time.getTime() - previousEntry.time.getTime();

        entry.footageBytesWrittenSinceLastSnapshot = diff;
        entry.ingestRate = interval > 0 ? diff * 1000 / interval : 0;

        LocalDate previousDate = DateUtil.toServerLocalDate(previousEntry.time);
        LocalDate dt = LocalDate.now();

        // A new day is detected by comparing the day of week of the previous snapshot's
        // server-local date with today's; on the first snapshot of a new day the counter is set to
        // 0, and that snapshot's diff is not added.
        if(dt.getDayOfWeek() != previousDate.getDayOfWeek()) {
            // roll over to new day
            entry.footageBytesWrittenToday = 0;
        } else {
            // still today
            entry.footageBytesWrittenToday += diff;
        }
    }

    /**
     * The rate is seconds of video per second of wall time: 2,750 frames over 10,000 ms gives
     * (2,750 / 27.5) / 10.0 = 100 / 10 = 10.0. An interval of zero or less gives 0.
     */
    private void collectPlaybackRate(LiveStatsEntryAdto entry, LiveStatsEntryAdto previousEntry) {
        entry.mediaFramesProcessedTotal = liveStatsTracker.getMediaFramesProcessed();

        long diff = entry.mediaFramesProcessedTotal - previousEntry.mediaFramesProcessedTotal;
        long interval = entry.time.getTime() - previousEntry.time.getTime();

        if(interval > 0) {
            // frames are converted to seconds of video at 27.5 frames per second
            entry.mediaPlaybackRate = ( ( (double) diff ) / 27.5 ) / ( ( (double) interval) / 1000.0 );
        } else {
            entry.mediaPlaybackRate = 0;
        }

        entry.mediaFramesProcessedSinceLastSnapshot = diff;
    }

    /**
     * All counters are zeroed first because the entry starts from the previous snapshot; each
     * non-vehicle device then increments at most one bucket, chosen by its simple web status.
     */
    private void collectDeviceStats(LiveStatsEntryAdto entry) {
        entry.devicesAvailableRfid = 0;
        entry.devicesAvailableManualOnly = 0;
        entry.devicesAvailableCharging = 0;
        entry.devicesAvailableNotCharging = 0;
        entry.devicesDownloading = 0;
        entry.devicesReady = 0;
        entry.devicesInUse = 0;
        entry.devicesStreamAvailable = 0;
        entry.devicesOther = 0;
        entry.devicesError = 0;
        entry.devicesAllocated = 0;
        entry.devicesServiceRequired = 0;
        entry.devicesMaintenanceRequired = 0;

        logic.deviceLogic().getAllNonVehicles().forEach(controller -> {
            DeviceStatus.SimpleWebStatus stat = controller.getStatus().getSimpleWebStatus();
            switch (stat) {
                case Unassigned:
                    // Unassigned devices are split further by charge state: ready charge states go
                    // to RFID or manual-only depending on whether touch assign is enabled.
                    switch (controller.getChargeStatus().getSimpleWebStatus()) {
                        case Charged:
                        case ChargingReady:
                        case NotChargingDockedReady:
                        case OldSite:
                            if( controller.getTouchAssignEnabled()) {
                                entry.devicesAvailableRfid++;
                            } else {
                                entry.devicesAvailableManualOnly++;
                            }
                            break;
                        case ChargingNotReady:
                            entry.devicesAvailableCharging++;
                            break;
                        // Any other charge state counts as available but not charging.
                        default:
                            entry.devicesAvailableNotCharging++;
                            break;
                    }
                    break;
                case Ready:
                    entry.devicesReady++;
                    break;
                case Downloading:
                    entry.devicesDownloading++;
                    break;
                case InUse:
                case InUseConnected:
                    // An in-use device that has a stream available is counted only under
                    // devicesStreamAvailable, never also under devicesInUse.
                    if(controller.hasStreamAvailable()) {
                        entry.devicesStreamAvailable++;
                    } else {
                        entry.devicesInUse++;
                    }
                    break;
                case Error:
                    entry.devicesError++;
                    break;
                case Unavailable:
                case UnconfiguredDevice:
                case Unknown:
                case UpgradeComplete:
                case Busy:
                    entry.devicesOther++;
                    break;
                case Allocated:
                    entry.devicesAllocated++;
                    break;
                case ServiceRequired:
                    entry.devicesServiceRequired++;
                    break;
                case MaintenanceRequired:
                    entry.devicesMaintenanceRequired++;
                    break;
            }
        });
    }

    private void collectVehicleStats(LiveStatsEntryAdto entry) {
        // Every vehicle is counted in exactly one bucket; statuses not handled below count as other.
        entry.vehiclesAvailable = 0;
        entry.vehiclesReady = 0;
        entry.vehiclesInUse = 0;
        entry.vehiclesOther = 0;

        // Vehicles get a coarser split than other devices: there are no charge or stream
        // sub-buckets.
        logic.deviceLogic().getAllVehicles().forEach(controller -> {
            DeviceStatus.SimpleWebStatus stat = controller.getStatus().getSimpleWebStatus();
            switch (stat) {
                case Unassigned:
                    entry.vehiclesAvailable++;
                    break;
                case Ready:
                    entry.vehiclesReady++;
                    break;
                case InUse:
                case InUseConnected:
                    entry.vehiclesInUse++;
                    break;
                case Unknown:
                default:
                    entry.vehiclesOther++;
                    break;
            }
        });
    }

    private void collectDockControllerStats(LiveStatsEntryAdto entry) {
        entry.dockControllersConfiguredConnected = 0;
        entry.dockControllersConfiguredDisconnected = 0;
        entry.dockControllersOpenConnected = 0;
        entry.dockControllersOpenDisconnected = 0;
        entry.dockControllersOther = 0;

        // Only controllers that are visible and not FORGOTTEN are counted.
        logic.dockControllerLogic().getAllDockControllers().stream()
                .filter(dc -> dc.isVisible() && dc.getDockController().getDeleted() != DeviceDeleted.FORGOTTEN)
                .forEach(controller -> {
                    switch (controller.getStatus()) {
                        // ConfigFailed is grouped with open connected, and ConfigStarted and
                        // ConfigComplete with configured connected.
                        case OpenConnected:
                        case ConfigFailed:
                            entry.dockControllersOpenConnected++;
                            break;
                        case OpenDisconnected:
                            entry.dockControllersOpenDisconnected++;
                            break;
                        case ConfiguredConnected:
                        case ConfigStarted:
                        case ConfigComplete:
                            entry.dockControllersConfiguredConnected++;
                            break;
                        case ConfiguredDisconnected:
                            entry.dockControllersConfiguredDisconnected++;
                            break;
                        default:
                            entry.dockControllersOther++;
                            break;
                    }
                });
    }

    /**
     * Site counts stay 0 unless a web server controller exists and this server is a central
     * manager.
     */
    private void collectSitesStats(LiveStatsEntryAdto entry) {
        entry.sitesConfigured = 0;
        entry.sitesOnline = 0;

        WebServerController webServerController = logic.getWebServerController();

        if(webServerController != null) {
            if(logic.getSettings().isCentralManager()) {
                entry.sitesConfigured = logic.vdsLogic().getSiteManager().getSiteCount();
                entry.sitesOnline = logic.vdsLogic().getSiteManager().getOnlineSiteCount();
            }
        }
    }

    private void collectUserSessionStats(LiveStatsEntryAdto entry) {
        entry.webUserSessions = 0;
        entry.webAnonSessions = 0;
        entry.apiSessions = 0;

        WebServerController webServerController = logic.getWebServerController();

        if (webServerController != null) {
            // The summary is requested with the tracker's five-minute idle timeout.
            PssActiveWebSessionSummary summary = webServerController.getActiveWebSessionSummary(LiveStatsTracker.USERS_IDLE_TIMEOUT);
            entry.apiSessions += summary.apiSessionCount;
            entry.webUserSessions += summary.webUserSessionCount;
            entry.webAnonSessions += summary.anonSessionCount;
        }
    }

    /**
     * The file-space list is rebuilt on every run. Waterfall usage is video plus original file use
     * minus both evidence uses: 800 + 200 - (300 + 100) = 600. Only FOOTAGE spaces add to the
     * footage totals, while both FOOTAGE and EXPORTS spaces get a per-space entry.
     */
    private void collectFileSpaceStats(LiveStatsEntryAdto entry, PssHibernateThreadContext ctxt) {
        entry.fileSpaces = new ArrayList<>();

        entry.footageStoredEvidence = 0;
        entry.footageStoredWaterfall = 0;

        List<FileSpaceDao.FileSpaceSummaryRow> fileSpaceSummaries = ctxt.db.fileSpaces.fetchFileSpaceSummaries();
        FileStorageLogic fsLogic = logic.fileStorageLogic();

        fileSpaceSummaries.forEach(fss -> {
            Filesystem.FileSpaceCategory category = fss.category;
            long footageStoredWaterfall = (fss.videoFileUse + fss.originalFileUse)
                    - (fss.evidenceUse + fss.evidenceOriginalFileUse);

            if(category == Filesystem.FileSpaceCategory.FOOTAGE) {
                entry.footageStoredEvidence += fss.evidenceUse + fss.evidenceOriginalFileUse;
                entry.footageStoredWaterfall += footageStoredWaterfall;
            }

            if(category == Filesystem.FileSpaceCategory.FOOTAGE || category == Filesystem.FileSpaceCategory.EXPORTS) {
                LiveStatsFileSpaceEntry fsEntry = new LiveStatsFileSpaceEntry();
                fsEntry.name = fss.name;
                fsEntry.id = fss.fileSpaceId;
                fsEntry.category = category;

                fsEntry.maxBytes = fss.allocated;
                fsEntry.evidenceBytes = fss.evidenceUse + fss.evidenceOriginalFileUse;
                fsEntry.waterfallBytes = footageStoredWaterfall;
                fsEntry.attachmentBytes = fss.attachedFileUse;
                fsEntry.reportJobBytes = fss.reportJobUse;
                fsEntry.exportJobBytes = fss.exportJobUse;
                fsEntry.backupBytes = fss.backupUse;
                fsEntry.otherBytes = fss.deviceAuxFileUse;

                fsEntry.path = fss.path;
                fsEntry.containerName = fss.containerName;
                fsEntry.containerType = fss.containerType;

                // Evacuate takes precedence over every other state; an active read-only space is
                // OBSOLETE, an active writable one is ONLINE, and an inactive one is OFFLINE.
                if(fss.evacuate) {
                    fsEntry.state = FileSpaceAdto.FileSpaceState.EVACUATE;
                } else if(fss.active) {
                    fsEntry.state = fss.readOnly ? FileSpaceAdto.FileSpaceState.OBSOLETE : FileSpaceAdto.FileSpaceState.ONLINE;
                } else {
                    fsEntry.state = FileSpaceAdto.FileSpaceState.OFFLINE;
                }

                // If no validation result exists yet, status and statusDetail are left unset; the
                // detail message is filled only when validation failed.
                FileSpaceValidationResult validation = fsLogic.getLastValidationResult(fsEntry.id);

                if(validation != null) {
                    fsEntry.status = validation.getFileSpaceStatus();

                    ValidationResult valResult = validation.getValidationResult();
                    if(valResult.isFail()) {
                        fsEntry.statusDetail = valResult.getResultMessage();
                    }
                }

                entry.fileSpaces.add(fsEntry);
            }
        });
    }

    /**
     * The window is 7 * 86,400,000 = 604,800,000 ms back from now. List index 0 is today and index
     * 6 is six days ago, with dates missing from the query result recorded as 0.
     */
    private void collectVideoFileCounts(LiveStatsEntryAdto entry, PssHibernateThreadContext ctxt) {
        entry.videosByDay = new ArrayList<>();
        int days = 7;

        Date endDate = new Date();
        Date startDate = new Date(endDate.getTime() - (days*24*60*60*1000L));

        Map<LocalDate, Integer> videoCounts = ctxt.db.videoFiles.countVideoFilesByDate(startDate, endDate);

        LocalDate date = LocalDate.now();

        for(int d = 0; d < days; d++) {
            Integer count = videoCounts.get(date);
            entry.videosByDay.add(count == null ? 0 : count.intValue());
            date = date.minusDays(1);
        }

        entry.videos = ctxt.db.videoFiles.count(null, null, false, false);
    }

    /**
     * totalDownloads counts every media download, including those with no location; those without
     * a location are left out of the per-location list.
     */
    private void collectDownloadStats(LiveStatsEntryAdto entry, LiveStatsEntryAdto previousEntry) {
        List<DownloadImpl> downloads = logic.getDownloadManager().getDownloads();

        HashMap<AuditLocation, LiveStatsDownloadEntry> entryByLocation = new HashMap<>();

        entry.totalDownloads = 0;

        for( DownloadImpl download : downloads ) {
            if(download.isMedia()) {
                entry.totalDownloads++;

                AuditLocation location = download.getDownloadLocation();

                if(location == null) {
                    continue;
                }

                LiveStatsDownloadEntry locationEntry = entryByLocation.computeIfAbsent(location, LiveStatsDownloadEntry::new);

                locationEntry.downloadCount++;
                locationEntry.bytesRemaining += download.getBytesRemaining();

                if(download.isActive()) {
                    locationEntry.activeDownloads++;
                }
            }
        }


        // If the interval is not positive, the fetched byte counts are not used. Otherwise bitRate
        // is in bits per second: 1,250,000 bytes over 10,000 ms gives 1,250,000 * 8 * 1000 /
        // 10,000 = 1,000,000. A location with received bytes but no current download still gets an
        // entry.
        Map<AuditLocation, Long> bytesReceived = logic.getDownloadManager().getAndResetDownloadBytesReceived();
        long interval = entry.time.getTime() - previousEntry.time.getTime();

        if(interval > 0) {
            for( Map.Entry<AuditLocation, Long> mapEntry : bytesReceived.entrySet() ) {
                LiveStatsDownloadEntry e = entryByLocation.computeIfAbsent(mapEntry.getKey(), LiveStatsDownloadEntry::new);
                e.bitRate = mapEntry.getValue()*8*1000/interval;
            }
        }

        // Locations are ordered by download count, highest first.
        entry.downloads = entryByLocation.values().stream().sorted(((e1, e2) -> Integer.compare(e2.downloadCount, e1.downloadCount))).toList();
    }
}
