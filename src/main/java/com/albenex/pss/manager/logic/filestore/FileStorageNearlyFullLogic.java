package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ConfigChangeListener;
import com.albenex.pss.manager.clientserver.PssServerListener.FilesystemUsageListener;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.monitor.FileStorageNearlyFullWarning;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

import static com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory.BACKUPS;
import static com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory.EXPORTS;
import static com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory.FOOTAGE;

/**
 * Logic class for checking whether file storage is nearly full
 *
 */
public class FileStorageNearlyFullLogic
{
    private static final Log LOG = Log.makeLog();
    public static final List<FileSpaceCategory> MONITORED_CATEGORIES = List.of(FOOTAGE, EXPORTS, BACKUPS);
    private static final int PERCENTAGE_LIMIT = 100;

    /**
     * The logic class we belong to
     */
    private final Logic logic;

    /**
     * Listener which responds to filesystem usage and configuration updates
     */
    private final PssServerListener fileStorageNearlyFullListener;

    /**
     *
     * @param logic Logic class we belong to
     */
    public FileStorageNearlyFullLogic(Logic logic)
    {
        this.logic = logic;
        logic.addServerListener(fileStorageNearlyFullListener = new FileStorageNearlyFullListener());
    }


    /**
     * Shutdown the file storage nearly full logic operations
     */
    public void shutdown()
    {
        logic.removeServerListener(fileStorageNearlyFullListener);
    }



    private final HashSet<FileSpaceCategory> warnings = new HashSet<>();


    private final Map<FileSpaceCategory,String> fsLevel = new HashMap<>();


    /**
     * Check the bytes used by each monitored file space and whether a file space may be full.
     * Fire "file space nearly full" warning notification if a file space is nearly full
     * resolve the "file space nearly full" warning for a file space that has enough space again
     */
    public synchronized void storageNearlyFullCheck(
            Map<FileSpaceCategory, FileStorageBytes> byteData)
    {
        StringBuilder notificationMessage = new StringBuilder("A File Space has exceeded the threshold:");

        MutableBoolean sendNotification = new MutableBoolean(false);

        // Levels are rebuilt on every check so only categories currently over their threshold are
        // reported.
        fsLevel.clear();

        MONITORED_CATEGORIES.forEach( category ->
                updateWarningForCategory(category,byteData.get(category), notificationMessage, sendNotification)
                );

        // One combined notification is sent per check, and only when a non-backup category newly
        // crossed its threshold.
        if (sendNotification.isTrue())
            logic.notificationLogic().fileStorageNearlyFullNotification(notificationMessage.toString());
    }



    private Integer getThreshold(FileSpaceCategory c)
    {
        SettingsController settings = logic.getSettings();
        switch (c)
        {
            case FOOTAGE: return settings.getFileSpaceFootageThresholdEnabled() ? settings.getFileSpaceFootageThreshold() : null;
            case EXPORTS: return settings.getFileSpaceExportThresholdEnabled() ?  settings.getFileSpaceExportThreshold() : null;
            // Backups are always checked; when their threshold is disabled they still warn at 100%
            // usage instead of being skipped.
            case BACKUPS: return settings.getFileSpaceBackupThresholdEnabled() ? settings.getFileSpaceBackupThreshold() : PERCENTAGE_LIMIT;
        }
        throw new Error("No threshold defined for category "+c);
    }

    private UiBundle.Key getTitle(FileSpaceCategory c)
    {
        switch (c)
        {
            case FOOTAGE: return UiBundle.Key.FileStorageWarningFootageTitle;
            case EXPORTS: return UiBundle.Key.FileStorageWarningExportTitle;
            case BACKUPS: return UiBundle.Key.FileStorageWarningBackupTitle;
        }
        throw new Error("No threshold defined for category "+c);
    }


    /**
     * check whether a file space is nearly full and fire "file space nearly full" warning notification if it is
     * @param category File Space Category
     * @param bytes File space information
     * @param notificationMessage message for notification
     * @param sendNotification Whether we should send a notification
     */
    private void updateWarningForCategory(
            FileSpaceCategory category,
            FileStorageBytes bytes,
            StringBuilder notificationMessage,
            MutableBoolean sendNotification)
    {
        Integer threshold = getThreshold(category);
        // A disabled threshold or missing usage data clears any active warning for the category
        // rather than leaving a stale one.
        if (threshold == null || bytes == null)
        {
            if (warnings.remove(category))
                logic.clearWarning(new FileStorageNearlyFullWarning(category,null,null));
            return;
        }
        checkUsageAgainstThreshold(category, bytes, notificationMessage, sendNotification, threshold);
    }


    private void checkUsageAgainstThreshold(FileSpaceCategory category, FileStorageBytes bytes,
            StringBuilder notificationMessage, MutableBoolean sendNotification, Integer threshold)
    {
        // Usage is truncated to a whole percentage, for example 950 used of 1000 gives 95. A
        // maxBytes of zero yields a float infinity or NaN before the cast, which becomes
        // Integer.MAX_VALUE or 0.
        int fsUsage = (int)((float)bytes.usedBytes / bytes.maxBytes * 100);
        boolean isOverLevel = fsUsage >= threshold;
        // Hysteresis keeps a raised warning from flapping: with threshold 90 and hysteresis 5, a
        // warning raised at 90% is cleared only once usage drops below 85%.
        boolean isOverHysterisesLevel = fsUsage >= (threshold - logic.getInitSettings().getFileStorageLevelHysteresis());
        if (isOverLevel)
            handleUsageOverThreshold(category, notificationMessage, sendNotification, fsUsage);
        else
        {
            // Between the hysteresis level and the threshold an existing warning is left in place
            // and no new one is raised.
            if ( ! isOverHysterisesLevel && warnings.remove(category))
                logic.clearWarning(new FileStorageNearlyFullWarning(category,null,null));
        }
    }


    private void handleUsageOverThreshold(FileSpaceCategory category,
            StringBuilder notificationMessage, MutableBoolean sendNotification,
            int fsUsage)
    {
        String message = category + " has reached " + fsUsage + "%";
        fsLevel.put(category, Integer.toString(fsUsage));
        // Backups raise a system warning but are never listed in the notification message.
        if (category != BACKUPS)
            notificationMessage.append("\n"+message);
        // The system warning and notification fire only on the transition into the warning state;
        // while the category stays in the set, repeat checks only refresh the level and message.
        if (warnings.add(category))
        {
            raiseSystemWarning(category,
                    getTitle(category),
                    UiBundle.Key.FileStorageWarningDescription.addArgs(category,fsUsage));
            if (sendNotificationsForCategory(category))
                sendNotification.setTrue();
        }
    }



    /**
     * raise a system warning when a fs is approaching to its capacity
     */
    private void raiseSystemWarning(FileSpaceCategory category, UiBundle.Key title,
            UiBundle.MessageFormatArgs description)
    {
        LOG.error("Raising System Warning: %s, %s",
                logic.getServerBundle().formatString(title),
                logic.getServerBundle().formatString(description));

        FileStorageNearlyFullWarning failure = new FileStorageNearlyFullWarning(category, title, description);
        logic.addWarning(failure);
    }

    private boolean sendNotificationsForCategory(FileSpaceCategory category)
    {
        return (category != BACKUPS);
    }

    public synchronized Set<FileSpaceCategory> getWarnings()
    {
        // Returns a snapshot so callers cannot change the warning state.
        return Set.copyOf(warnings);
    }

    private final class FileStorageNearlyFullListener implements FilesystemUsageListener, ConfigChangeListener
    {
        @Override
        public void filesystemBytesAltered(Map<FileSpaceCategory, FileStorageBytes> storageData)
        {
            storageNearlyFullCheck(storageData);
        }

        @Override
        public void configurationChanged(ConfigChangeInfo changes)
        {
            // Rechecks straight away with current usage so a changed threshold takes effect
            // without waiting for the next usage update.
            if (changes.fileSpaceWarningConfigurationUpdated)
                storageNearlyFullCheck(logic.fileStorageLogic().getAllStorageUse());
        }
    }

    public synchronized Map<FileSpaceCategory, String> getFsLevel()
    {
        // Returns a copy of the levels recorded by the most recent check.
        return new HashMap<>(fsLevel);
    }
}
