/*
 * Keeps the live set of worker and standby-core connections on the active grid core and pushes
 * configuration to them. Each kind is held twice, in a set of every connected controller and in a
 * map by id for those with one, both guarded by the set's monitor; most iteration works on
 * snapshot copies so controller calls run outside that lock. initialise loads or creates this
 * core's database entity and computes the WebSocket address list, register methods add
 * connections, and only after setReadyForWorkers stores a WorkerConfig are connections accepted,
 * whether they arrived before or after. It also tests connections to another core, moves config
 * files when redirecting the config directory, and raises or clears the frozen-worker warning.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.database.hibernate.HibernateThreadContext;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.grid.dto.ConfigChangeMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.VerifyWorkerResponseMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerHelloMsg;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.monitor.GridWorkerWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsWorkerReportAdto;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class GridActiveCoreLogic implements ReplicatableVersionNumber.ContextFactory
{
    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final GridLogic gridLogic;
    private final ScheduledExecutorService executor;
    private final InitSettings initSettings;
    /**
     * Set by shutdown and checked by both register methods, which then close the incoming socket
     * instead of tracking it.
     */
    private boolean shuttingDown;
    /**
     * Holds every connected worker, including those whose id is still null; workersById holds only
     * those with an id, and both change only under this set's monitor.
     */
    private final HashSet<GridWorkerController> workers = new HashSet<>();
    private final HashMap<Long, GridWorkerController> workersById = new HashMap<>();
    /**
     * Same scheme as the worker set and map, guarded by this set's monitor.
     */
    private final HashSet<GridStandbyCoreController> standbyMasters = new HashSet<>();
    private final HashMap<Long, GridStandbyCoreController> standbyMastersById = new HashMap<>();
    /**
     * Rebuilt from every grid core row with a non-null address and changed only under its own
     * monitor.
     */
    private final HashSet<String> wsAddresses = new HashSet<>(); // Addresses of master and all standby masters
    private final boolean gridEnabled;

    /**
     * Null until setReadyForWorkers; while null, new connections are tracked but not accepted, and
     * checkForFrozenWorkers does nothing.
     */
    private WorkerConfig workerConfig;
    /**
     * Loaded or created only when the grid is enabled, so it stays null otherwise.
     */
    private GridCore localMasterEntity;

    GridActiveCoreLogic(Logic logic, GridLogic gridLogic, ScheduledExecutorService executor, boolean gridEnabled)
    {
        this.logic = logic;
        this.gridLogic = gridLogic;
        this.executor = executor;
        this.initSettings = logic.getInitSettings();
        this.gridEnabled = gridEnabled;
    }

    void initialise() throws IOException
    {
        // Runs before the entity check below, so the list reflects the database as it was at
        // startup.
        recalculateWsAddressesAndSendToWorkers();

        if (gridEnabled)
        {
            try (PssHibernateThreadContext ctxt = logic.getContext())
            {
                Long id = gridLogic.getMasterId();

                // A null id from the master properties skips the lookup and goes straight to
                // creating a new entity.
                localMasterEntity = id == null ? null : ctxt.db.gridCore.find(gridLogic.getMasterId());

                if (localMasterEntity == null)
                {
                    LOG.warn("Grid master entity with ID %s (from master properties file) does not exist. Creating a new entity for this master.", gridLogic.getMasterId());

                    localMasterEntity = gridLogic.createNewMasterEntity(VdsSettings.guessPublicHost(null), true);
                    // Writing the new id back to the settings file lets the next startup find this
                    // entity instead of creating another.
                    gridLogic.writeMasterSettingsFile(localMasterEntity.getId(), localMasterEntity.isPrimaryNode());
                }

                ctxt.commit();
            }
        }

        // Listen for settings changes and push them to the workers that are already connected.

        logic.addServerListener(new PssServerListener.ConfigChangeListener()
        {
            @Override
            public void configurationChanged(ConfigChangeInfo changes)
            {
                // Changes that carry nothing for workers are not sent.
                if (changes.hasChangesForWorker())
                    broadcastSettingsChange(changes);
            }
        });
    }

    void shutdown(boolean restarting)
    {
        // Set first, so a connection registering while shutdown runs is closed rather than added
        // to sets that are about to be emptied.
        shuttingDown = true;

        for (GridWorkerController worker : workerListSnapshot())
            worker.release("Shutting down", false);

        SettingsController settings = logic.getSettings();

        // With no settings, standby controllers are neither notified nor released here; they are
        // only dropped from the set below.
        if (settings != null)
        {
            GridCoreSettings gridMasterSettings = settings.getGridCoreSettings();

            for (GridStandbyCoreController master : standbyListSnapshot())
            {
                // Standbys are told of the restart only when restarting and the core settings ask
                // them to await it.
                if (restarting && gridMasterSettings.awaitActiveRestart)
                    master.notifyRestart();

                master.release("Shutting down");
            }
        }

        synchronized (workers)
        {
            workers.clear();
        }

        synchronized (standbyMasters)
        {
            standbyMasters.clear();
        }
    }

    private void broadcastSettingsChange(ConfigChangeInfo changes)
    {
        // The message is built once and the same instance goes to every worker.
        ConfigChangeMsg msg = ConfigChangeMsg.from(changes);

        for (GridWorkerController worker  : workerListSnapshot())
            worker.sendSettingsChanged(msg);
    }

    GridWorkerController registerWorker(GridCoreWebSocket workerSocket, WorkerHelloMsg helloMsg, boolean isBoundaryService)
    {
        // Returns null after closing the session, so callers must handle a null controller.
        if (shuttingDown)
        {
            LOG.info("WebSocket rejected worker node connection during shutdown %s", helloMsg.hostname);
            workerSocket.session.close();
            return null;
        }

        synchronized (workers)
        {
            LOG.info("WebSocket incoming connection from worker node %s", isBoundaryService ? "boundary service" : helloMsg.hostname);

            GridWorkerController newWorker = new GridWorkerController(helloMsg, logic, gridLogic, this, executor, workerSocket, isBoundaryService);

            workers.add(newWorker);

            Long newId = newWorker.getId();

            if (newId != null)
            {
                // A worker with a known id displaces any earlier controller with the same id,
                // which is released; a worker with a null id is tracked only in the set until
                // workerIdChanged maps it.
                GridWorkerController oldWorker = workersById.put(newId, newWorker);

                if (oldWorker != null)
                    oldWorker.release("Replaced with new connection", true);
            }

            if (workerConfig != null)
            {
                // An unlicensed worker is still accepted; only the log line marks it, and the
                // local boundary service is exempt from that log.
                if (!workerConfig.licensed && !newWorker.isLocalBoundaryService())
                    LOG.info("WORKER %s WILL NOT BE USED - NO LICENCE", helloMsg.hostname);

                // Without a config the worker waits here unaccepted until setReadyForWorkers
                // accepts it.
                newWorker.accept(workerConfig);
            }

            return newWorker;
        }
    }

    GridStandbyCoreController registerStandby(StandbyHelloMsg hello, GridCoreWebSocket socket)
    {
        if (shuttingDown)
        {
            LOG.info("WebSocket rejected standby node connection during shutdown %s", hello.name);
            socket.session.close();
            return null;
        }

        synchronized (standbyMasters)
        {
            LOG.info("WebSocket incoming connection from standby node %s", hello.name);

            GridStandbyCoreController masterController = new GridStandbyCoreController(logic, gridLogic, socket, hello);

            standbyMasters.add(masterController);

            Long newId = masterController.getId();

            if (newId != null)
            {
                // A reconnecting standby with the same id replaces and releases the earlier
                // controller.
                GridStandbyCoreController oldMaster = standbyMastersById.put(newId, masterController);

                if (oldMaster != null)
                    oldMaster.release("Replaced with new connection");
            }

            if (workerConfig != null)
            {
                // The licence here comes from the optional grid feature, whereas
                // setReadyForWorkers checks workerConfig.licensed.
                if (!PssOptionalFeature.hasGrid())
                    LOG.info("STANDBY MASTER %s WILL NOT BE USED - NO LICENCE", hello.name);

                masterController.accept();
            }

            return masterController;
        }
    }

    void releaseWorker(GridWorkerController worker, String reason)
    {
        synchronized (workers)
        {
            // Returning when the worker is not in the set makes a second release of the same
            // controller do nothing.
            if (!workers.remove(worker))
                return;

            Long id = worker.getId();

            // The two-argument remove drops the mapping only if it still points to this
            // controller, so a newer connection registered under the same id keeps its entry.
            if (id != null)
                workersById.remove(id, worker);

            worker.release(reason, true);
        }

        // Runs after the lock is released, because the released worker may have been the only
        // frozen one and the warning must then clear.
        checkForFrozenWorkers();
    }

    void releaseStandby(GridStandbyCoreController standby, String reason)
    {
        synchronized (standbyMasters)
        {
            // A standby not in the set has already been released, so nothing more happens.
            if (!standbyMasters.remove(standby))
                return;

            Long id = standby.getId();

            if (id != null)
                standbyMastersById.remove(id, standby);

            standby.release(reason);
        }
    }

    public void checkForFrozenWorkers()
    {
        if (workerConfig == null)
            return;

        // This local snapshot hides the field of the same name for the rest of the method.
        ArrayList<GridWorkerController> workers = workerListSnapshot();

        boolean workerFrozen = false;

        // One frozen worker is enough: with statuses READY, FROZEN and null the warning is raised,
        // while with no workers or none frozen it is cleared.
        for (GridWorkerController worker : workers)
        {
            GridWorkerStatusAdto workerStatus = worker.getWorkerStatus(false);
            if (workerStatus != null && workerStatus.state == GridWorkerState.FROZEN)
            {
                workerFrozen = true;
            }
        }

        if (workerFrozen)
        {
            raiseSystemWarning(Warning.WarningCode.GRID_WORKER_FROZEN, UiBundle.Key.GridWorkerWarningFrozenTitle, UiBundle.Key.GridWorkerWarningFrozenDescription);
        }
        else
        {
            clearSystemWarning(Warning.WarningCode.GRID_WORKER_FROZEN);
        }
    }

    private void raiseSystemWarning(Warning.WarningCode warningCode, UiBundle.Key title, UiBundle.Key description)
    {
        // Logged at error level with the title and description rendered through the server bundle
        // before the warning is stored.
        LOG.error("raiseSystemWarning: %s, %s, %s", warningCode, logic.getServerBundle().formatString(title), logic.getServerBundle().formatString(description));

        GridWorkerWarning failure = new GridWorkerWarning(warningCode, title, description);
        logic.addWarning(failure);
    }

    private void clearSystemWarning(Warning.WarningCode warningCode)
    {
        // Only the code is set; title and description are null when clearing.
        GridWorkerWarning failure = new GridWorkerWarning(warningCode, null, null);
        logic.clearWarning(failure);
    }

    public ArrayList<GridWorkerController> workerListSnapshot()
    {
        synchronized (workers)
        {
            // A copy is returned so callers can iterate and call controllers while other threads
            // register or release workers, without holding the monitor.
            return new ArrayList<>(workers);
        }
    }

    ArrayList<GridStandbyCoreController> standbyListSnapshot()
    {
        synchronized (standbyMasters)
        {
            return new ArrayList<>(standbyMasters);
        }
    }

    /**
     * Locks the workers set, the same monitor the writers use.
     */
    GridWorkerController getWorker(long id)
    {
        synchronized (workers)
        {
            return workersById.get(id);
        }
    }

    GridStandbyCoreController getStandbyMaster(long id)
    {
        synchronized (standbyMasters)
        {
            return standbyMastersById.get(id);
        }
    }

    HashSet<String> getWsAddresses()
    {
        // Returns the live set itself, which recalculateWsAddressesAndSendToWorkers clears and
        // refills under this set's monitor.
        return wsAddresses;
    }

    void storeLearnedWsAddressIfUnknownAndNonNull(String wsAddress)
    {
        if (wsAddress == null) return;

        // The grid check comes before any use of localMasterEntity, which is loaded only when the
        // grid is enabled.
        if (!gridEnabled) return;

        // An address already stored on the entity is never overwritten; only the first learned one
        // is saved.
        if (StringUtil.isEmpty(localMasterEntity.getWsAddress()))
        {
            try (PssHibernateThreadContext ctxt = logic.getContext())
            {
                localMasterEntity.setWsAddress(wsAddress);
                ctxt.db.gridCore.update(localMasterEntity);
                ctxt.commit();
            }

            // Recalculating after the commit puts the newly stored address into the list sent to
            // workers.
            recalculateWsAddressesAndSendToWorkers();
        }
    }

    void recalculateWsAddressesAndSendToWorkers()
    {
        // Copied under the lock so the later comparison sends the list only on a real change.
        boolean changed;

        synchronized (wsAddresses)
        {
            HashSet<String> old = new HashSet<>(wsAddresses);

            // The set is emptied and refilled inside the same lock, so readers that take the
            // monitor never see a half-built list.
            wsAddresses.clear();

            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
            {
                ctxt.db.gridCore.findAll()
                    .stream()
                    .filter(gm -> gm.getWsAddress() != null)
                    .forEach(gm -> wsAddresses.add(gm.getSanitisedWsAddress()));
            }

            // Example: old set {a, b} and the database still yields a and b, so nothing is sent;
            // if it also yields c, the new list goes to every worker.
            changed = !old.equals(wsAddresses);
        }

        if (changed)
            sendWsAddressList();
    }

    private void sendWsAddressList()
    {
        HashSet<String> addresses;
        synchronized (wsAddresses)
        {
            // Copied under the lock so every worker gets the same fixed list even if a
            // recalculation runs meanwhile.
            addresses = new HashSet<>(wsAddresses);
        }
        for (GridWorkerController controller : workerListSnapshot())
            controller.sendUpdatedMasterWsAddressList(addresses);
    }

    void updateWorkerLiveStats(LiveStatsWorkerReportAdto liveStats)
    {
        logic.getLiveStatsTracker().trackWorkerStats(liveStats);
    }

    void workerIdChanged(GridWorkerController worker, Long oldId)
    {
        synchronized (workers)
        {
            // Only the mapping under the old id that still points to this worker is removed.
            if (oldId != null)
                workersById.remove(oldId, worker);

            Long newId = worker.getId();

            if (newId != null)
            {
                // Example: a worker going from id 5 to id 5 has its entry removed first, so put
                // returns null and it is not released as its own replacement; a different
                // controller under the new id is released.
                GridWorkerController oldWorker = workersById.put(newId, worker);

                if (oldWorker != null)
                    oldWorker.release("Replaced with new connection", true);
            }
        }
    }

    void setReadyForWorkers(WorkerConfig workerConfig)
    {
        // Stored before the loops, so a worker that registers during them sees the config and is
        // accepted in registerWorker.
        this.workerConfig = workerConfig;

        // Accepts every connection that arrived before the config existed; later ones are accepted
        // as they register.
        for (GridWorkerController worker : workerListSnapshot())
        {
            if (!workerConfig.licensed && !worker.isLocalBoundaryService())
                LOG.info("WORKER %s WILL NOT BE USED - NO LICENCE", worker.getWorkerName());

            worker.accept(workerConfig);
        }

        for (GridStandbyCoreController standby : standbyListSnapshot())
        {
            if (!workerConfig.licensed)
                LOG.info("STANDBY MASTER %s WILL NOT BE USED - NO LICENCE", standby.getName());

            standby.accept();
        }
    }

    long calculateDownloadLimit()
    {
        // Sums limits only over workers that report READY and are download workers; any other
        // worker counts 0, and an empty list gives 0. Example: READY download limit 10, READY
        // non-download, FROZEN download limit 5 gives 10.
        return workerListSnapshot().stream().mapToLong(w ->
        {
            GridWorkerStatusAdto workerStatus = w.getWorkerStatus(false);

            if (workerStatus != null && workerStatus.state == GridWorkerState.READY)
            {
                GridWorker worker = w.getWorker();

                if (worker != null && worker.isDownload())
                    return worker.getDownloadLimit();
            }

            return 0;

        }).sum();
    }

    /** The web address of this core's entity; null while the grid is off (there is no entity then). */
    String getMasterUrl()
    {
        return localMasterEntity == null ? null : localMasterEntity.getWebAddress();
    }

    void notifyGridSettingsUpdated()
    {
        // Before the worker config exists there is nothing to update, so the change is ignored.
        if (workerConfig != null)
        {
            GridCoreSettings gridMasterSettings = logic.getSettings().getGridCoreSettings();

            // Comparing trimmed-to-empty values means null, empty and blank hosts count as equal
            // and do not trigger a reconfiguration.
            if (!StringUtil.areEqualTrimmedToEmpty(gridMasterSettings.workerDatabaseHost, workerConfig.dbHost))
            {
                // The shared config is changed and workers notified under the worker monitor;
                // workerListSnapshot takes the same monitor again, which Java allows on one
                // thread.
                synchronized (workers)
                {
                    workerConfig.dbHost = gridMasterSettings.workerDatabaseHost;

                    for (GridWorkerController worker : workerListSnapshot())
                        worker.notifyWorkerOfReconfiguration();
                }
            }
        }
    }

    public static class RedirectConfigException extends Exception
    {
        private static final long serialVersionUID = 5308803272126411541L;

        /**
         * Carries the error kind and optional message arguments; the one-argument constructor
         * leaves args null.
         */
        public RedirectConfigError error;
        public String[] args;

        public static enum RedirectConfigError
        {
            DESTINATION_DOES_NOT_EXIST,
            DESTINATION_IS_NOT_DIRECTORY,
            DESTINATION_CONTAINS_SOURCE
        }

        public RedirectConfigException(RedirectConfigError error)
        {
            this(error, null);
        }

        public RedirectConfigException(RedirectConfigError error, String[] args)
        {
            this.error = error;
            this.args = args;
        }
    }

    void redirectConfig(String path) throws IOException, RedirectConfigException
    {
        String existingRedirect = OsUtil.getConfigRedirectPath();
        File localConfigDir = OsUtil.getNonRedirectedAppConfigDir();
        // A null path clears redirection: files in the current redirect directory are copied back
        // to the local config directory, and the middle step deletes redirect.txt, whose boolean
        // result decides whether the copy stands.
        if (path == null)
        {
            // Clearing configuration redirection
            if (existingRedirect != null)
            {
                // With no existing redirect nothing is copied, but the cached config directory is
                // still cleared below.
                List<File> srcFiles = Arrays.asList(IoUtil.listDir(new File(existingRedirect)));

                redirectConfigWithMiddleOperation(srcFiles, localConfigDir, () ->
                    IoUtil.deleteFile(new File(localConfigDir, "redirect.txt")));
            }
        }
        else
        {
            // Setting configuration redirection
            File currentSrcDir = OsUtil.getAppConfigDir();
            File dst = new File(path);

            // Redirecting to the directory already in use returns before any copy and before the
            // cache is cleared.
            if (ObjectUtil.areEqual(currentSrcDir, dst))
                return;

            List<File> srcFiles = OsUtil.getConfigFiles(initSettings.getDbPassFile());
            validateConfigPath(srcFiles, dst);

            redirectConfigWithMiddleOperation(srcFiles, dst, () ->
            {
                // The chosen path is stored as UTF-8 text in redirect.txt in the local,
                // non-redirected config directory.
                IoUtil.writeFile(path.getBytes(StandardCharsets.UTF_8), new File(localConfigDir, "redirect.txt"));
                return true;
            });
        }
        // Reached only when no step threw, so the next config-directory lookup rereads the
        // redirect.
        OsUtil.clearCachedAppConfigDir();
    }

    /** The hashed vehicle admin password that boundary services hand to vehicles. */
    String getVehicleAdminPasswordHash()
    {
        return logic.getSettings().getVehicleAdminPasswordHashed();
    }

    boolean isGridEnabled()
    {
        return gridEnabled;
    }

    /**
     * Determines whether or not this config directory is valid by the following criteria:
     * 1. Destination exists
     * 2. Destination is a directory
     * 3. Destination does not contain source
     */
    private static void validateConfigPath(List<File> srcFiles, File dst) throws RedirectConfigException
    {
        if (!dst.exists())
        {
            throw new RedirectConfigException(RedirectConfigException.RedirectConfigError.DESTINATION_DOES_NOT_EXIST);
        }
        if (!dst.isDirectory())
        {
            throw new RedirectConfigException(RedirectConfigException.RedirectConfigError.DESTINATION_IS_NOT_DIRECTORY);
        }
        // A source file's own directory counts too: source /cfg/a.txt with destination /cfg is
        // rejected with DESTINATION_CONTAINS_SOURCE.
        for (File src : srcFiles)
        {
            if (checkIfFileContainsFile(dst, src))
            {
                throw new RedirectConfigException(RedirectConfigException.RedirectConfigError.DESTINATION_CONTAINS_SOURCE);
            }
        }
    }

    /**
     * Checks if one file is a parent of another
     */
    private static boolean checkIfFileContainsFile(File dirToCheck, File container)
    {
        // Walks up from the second argument, itself included, and returns true once a level equals
        // the first; example: /a against /a/b/c checks /a/b/c, /a/b and then /a, giving true.
        while (container != null)
        {
            if (ObjectUtil.areEqual(container, dirToCheck))
            {
                return true;
            }
            container = container.getParentFile();
        }
        return false;
    }

    /**
     * Tries operations in the following order:
     *
     * 1. Copy all src files into a dst directory
     * 2. Run operation
     * 3. Delete original files
     *
     * Should the operation not throw and return true, all files will be deleted
     * from the source and written to the destination. If the operation throws, or
     * returns false, partial or full changes will be undone.
     */
    private static void redirectConfigWithMiddleOperation(List<File> srcFiles, File dst, Callable<Boolean> operation) throws IOException
    {
        ArrayList<File> copiedFiles = new ArrayList<>();
        for (File childFile : srcFiles)
        {
            // Only the file name is kept, so every source lands directly in dst, and sources with
            // the same name from different directories map to the same target.
            File destinationFile = new File(dst, childFile.getName());
            try
            {
                IoUtil.copyFile(childFile, destinationFile);
            }
            catch (IOException e)
            {
                LOG.error(e, "Failed to copy file");
                // Only files copied before this failure are removed; the failed target was never
                // added to the list.
                copiedFiles.forEach(IoUtil::deleteFile);
                throw e;
            }
            copiedFiles.add(destinationFile);
        }

        // Run operation
        try
        {
            boolean operationComplete = operation.call();
            if (!operationComplete)
            {
                // Operation was unsuccessful - will need to delete all files to ensure no state changes
                copiedFiles.forEach(IoUtil::deleteFile);
                // This exception is caught by the catch below, so the copies are deleted again and
                // the failure is rethrown wrapped as an encountered exception.
                throw new IOException("Middle operation did not complete successfully");
            }
        }
        catch (Exception e)
        {
            // Operation was unsuccessful - will need to delete all files to ensure no state changes
            copiedFiles.forEach(IoUtil::deleteFile);
            throw new IOException("Middle operation encountered an exception", e);
        }

        // Operation was successful - will now delete all original files
        for (File childFile : srcFiles)
        {
            IoUtil.deleteFile(childFile);
        }
    }

    public boolean isMasterOnline(long id)
    {
        // This core counts as online by its own entity id; any other id is online only while a
        // standby with that id is registered.
        if (localMasterEntity != null && localMasterEntity.getId() == id)
            return true;

        synchronized (standbyMasters)
        {
            return standbyMastersById.containsKey(id);
        }
    }

    GridWorkerConfigResult testMasterConnection(String masterWsUri, String password)
    {
        try
        {
            // Three outcomes: grid workers allowed gives success, a response that refuses them
            // gives failure, and no response gives a connection failure.
            VerifyWorkerResponseMsg response = verifyMasterConnection(masterWsUri, password);

            if (response != null)
            {
                if (response.gridWorkersAllowed)
                    return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.SUCCESS, null);
                else
                    return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.FAILURE, "Grid master is not enabled");
            }
            else
                return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.FAILURE, "Error connecting to grid master web socket");
        }
        catch (Throwable t)
        {
            LOG.error(t, "Failed to connect to master");
            // Any throwable, including an invalid URI, becomes a failure result carrying its
            // message rather than propagating.
            return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.FAILURE, String.format("Could not connect to master: %s", t.getMessage()));
        }
    }

    VerifyWorkerResponseMsg verifyMasterConnection(String wsAddress, String password) throws Exception
    {
        GridVerifyWebSocket webSocket = new GridVerifyWebSocket();

        URI uri = new URI(wsAddress).resolve("/grid/comms");

        ClientUpgradeRequest request = GridLogic.makeWebsocketUpgradeRequest(password);

        WebSocketClient verifyClient = new WebSocketClient();
        // Started before the try, so the finally stops it whether waiting returns a response or
        // throws.
        verifyClient.start();

        try
        {
            verifyClient.connect(webSocket, uri, request);

            return webSocket.waitForVerificationResponse();
        }
        finally
        {
            verifyClient.stop();
        }
    }

    public void handleLocalMasterUpdate(GridCoreAdto data)
    {
        // For this piece of data, we only care if the web address has changed.

        if (!StringUtil.areEqual(workerConfig.coreGridWebUri, data.webAddress))
        {
            workerConfig.coreGridWebUri = data.webAddress;

            for (GridWorkerController worker : workerListSnapshot())
            {
                // Only download and export servers are asked to reconfigure when the web address
                // changes.
                if (worker.isDownloadServer() || worker.isExportServer())
                    worker.notifyWorkerOfReconfiguration();
            }
        }
    }

    @Override
    public HibernateThreadContext createReplicatableVersionNumberContext()
    {
        // Version-number contexts are full contexts from logic.getContext, not the read-only kind.
        return logic.getContext();
    }

    // =========================================================================
    // UNIT TEST SUPPORT

    void unitTest_overrideMasterEntity(GridCore entity)
    {
        localMasterEntity = entity;
        // Keeps the config's web address in line with the replacement entity once workers have
        // been set up.
        if (workerConfig != null)
            workerConfig.coreGridWebUri = entity.getWebAddress();
    }

    public void unitTest_clearInMemoryMasterWorkerLists()
    {
        LOG.info("Clearing masters and workers (%s workers, %s standby masters", workers.size(), standbyMasters.size());
        // Clears without taking the monitors and without releasing any controller, then rebuilds
        // the address list.
        workers.clear();
        standbyMasters.clear();
        workersById.clear();
        standbyMastersById.clear();
        recalculateWsAddressesAndSendToWorkers();
    }

    public boolean unitTest_waitForBoundaryService(int msToWait) throws InterruptedException
    {
        Instant timeout = Instant.now().plusMillis(msToWait);

        boolean hasConnected;

        // Rechecks about every 200 ms until a ready boundary service appears or the deadline
        // passes, and returns the last check.
        while (!(hasConnected = hasReadyBoundaryService()) && Instant.now().isBefore(timeout))
        {
            Thread.sleep(200);
        }

        return hasConnected;
    }

    public boolean hasReadyBoundaryService()
    {
        // True when any worker in the current snapshot reports itself as a ready boundary service.
        return workerListSnapshot().stream().anyMatch(GridWorkerController::isReadyBoundaryService);
    }
}
