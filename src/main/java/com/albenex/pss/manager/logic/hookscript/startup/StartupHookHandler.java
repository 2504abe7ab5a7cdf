/*
 * Runs the service start-up hook script, first fetching the VDS site secret when the settings ask
 * for it. The secret is written to a temporary file whose absolute path is handed to the script in
 * the PSS_VDS_SITE_SECRET_FILE environment variable, and the file is deleted once the script
 * returns or throws. Progress and failures are reported through StartupHookHandlerActions, and a
 * failed fetch or write only drops the variable rather than stopping the script from running.
 */
package com.albenex.pss.manager.logic.hookscript.startup;

import com.albenex.pss.manager.logic.hookscript.HookScriptManager;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.LogicInitDetails;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.monitor.VdsSiteSecretWarning;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * High level logic to fetch site secret files, get paths and call the {@link HookScriptManager} to run the script.
 */
public class StartupHookHandler {

    private static final Log LOG = Log.makeLog();

    private final SettingsLogic settingsLogic;
    private final StartupHookHandlerActions startupHookHandlerActions;
    private final VdsSiteSecretRetriever vdsSiteSecretRetriever;
    private final HookScriptManager hookScriptManager;
    private final StartupHookTmpFileHandler tmpFileHandler;

    public StartupHookHandler(SettingsLogic settingsLogic, StartupHookHandlerActions startupHookHandlerActions,
        VdsSiteSecretRetriever vdsSiteSecretRetriever, HookScriptManager hookScriptManager,
        StartupHookTmpFileHandler tmpFileHandler) {
        this.settingsLogic = settingsLogic;
        this.startupHookHandlerActions = startupHookHandlerActions;
        this.vdsSiteSecretRetriever = vdsSiteSecretRetriever;
        this.hookScriptManager = hookScriptManager;
        this.tmpFileHandler = tmpFileHandler;
    }

    public void runStartupHook() {
        // Without a script nothing is fetched, so no secret is requested or written to disk.
        if (hookScriptManager.findHookScriptFileIfExists(OsUtil.Hook.SVC_START, true) == null) {
            return;
        }

        // Fetch the site secret if connected to a VDS server and configured to do so.
        VdsSettings vds = settingsLogic.getSettings().vdsSettings();
        Path secretPath = null;
        // Both flags must be set; otherwise secretPath stays null and the script gets no
        // environment map.
        if (vds.vdsConnectToServer() && vds.getFetchSiteSecret()) {
            secretPath = getTempPathWithSecretBytes(vds);
        }

        try {
            // Stays null when no secret file exists, so runHookScript receives null rather than an
            // empty map.
            Map<String, String> env = null;
            if (secretPath != null) {
                env = Collections.singletonMap("PSS_VDS_SITE_SECRET_FILE", secretPath.toAbsolutePath().toString());
            }

            startupHookHandlerActions.updateInitDetails(LogicInitDetails.InitDetailsStatus.RUNNING_STARTUP_HOOK_SCRIPT,
                "Running start-up hook script");
            hookScriptManager.runHookScript(OsUtil.Hook.SVC_START, env);
        } finally {
            // Deleting in finally removes the secret file even when the script run throws.
            if (secretPath != null) {
                tmpFileHandler.deleteFile(secretPath);
            }
        }
    }

    /**
     * Returns the path of a temporary file holding the site secret, or null after logging when
     * fetching or writing fails. Any fetch exception also adds a VdsSiteSecretWarning; a write
     * failure does not.
     */
    private Path getTempPathWithSecretBytes(VdsSettings vds) {
        startupHookHandlerActions.updateInitDetails(LogicInitDetails.InitDetailsStatus.FETCH_VDS_SITE_SECRET,
            "Fetching site secret");
        byte[] secretBytes;
        try {
            secretBytes = vdsSiteSecretRetriever.fetchSiteSecret(vds, Basestation.LOCAL);
        } catch (Exception e) {
            LOG.error(e, "Error fetching site secret");
            startupHookHandlerActions.addWarning(new VdsSiteSecretWarning());
            return null;
        }

        // The finally overwrites the byte array with -1 on both success and failure, after the
        // write has been attempted.
        try {
            return tmpFileHandler.writeBytesToTmpPath(secretBytes);
        } catch (IOException e) {
            LOG.error(e, "Error creating temporary site secret file");
        } finally {
            // Try to ensure secret isn't left in memory
            Arrays.fill(secretBytes, (byte) -1);
        }
        // Reached only when the write threw IOException.
        return null;
    }
}
