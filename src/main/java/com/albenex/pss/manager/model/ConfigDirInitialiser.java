/*
 * Prepares the current application config folder and migrates files into it from earlier
 * locations. When the folder is absent, it collects the previous config file and any non-user hook
 * scripts still present. It stops with WrongConfigFileLocationException if any exist and moving
 * was not confirmed. Otherwise it creates the folder, checks its permissions, copies each file,
 * renames the originals to .old, and throws RestartRequiredException when anything moved. A
 * failure before the copies and renames finish deletes the new folder.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.clientserver.RestartRequiredException;
import com.albenex.pss.manager.db.PssDbInitException;
import com.albenex.pss.manager.hibernate.InitInfrastructureDirError;
import com.albenex.pss.manager.util.DirPermissionCheckPolicy;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConfigDirInitialiser {

  private static final Log LOG = Log.makeLog();

  /**
   * Returns early when the config folder is the data folder, and does nothing more when the folder
   * already exists as a directory. Migration runs only when the folder is missing.
   */
  public static void initialiseConfigFolder(Site site, boolean confirmMoveConfigFiles) throws FileNotFoundException, InitInfrastructureDirError, WrongConfigFileLocationException, RestartRequiredException {

    File currentFolder = OsUtil.getAppConfigDir(OsUtil.FileLocationVersion.CURRENT);
    File dataDir = OsUtil.getAppDataDir();
    if (currentFolder.equals(dataDir)) {
      return;
    }

    try {
      if (currentFolder.exists()) {
        if (!currentFolder.isDirectory()) {
          throw new InitInfrastructureDirError(currentFolder.toString(),
            String.format("Configuration folder %s cannot be created because it is a file.", currentFolder));
        }
      } else {
        // see if there are any files to move or old config folders to accommodate
        WrongConfigFileLocationException oldFileException = findOldConfigFiles(currentFolder);
        HashMap<File, File> oldToNewMap = oldFileException.getOldFileMapping();

        if (oldToNewMap.isEmpty()) {
          LOG.info("No config file or hook scripts require relocation to new config folder");
        } else {
          LOG.warn("########################### FILE RELOCATION REQUIRED #########################");
          LOG.info("%s config file or hook scripts require relocation to new config folder", oldToNewMap.size());
          for (Map.Entry<File, File> e : oldToNewMap.entrySet()) {
            LOG.info("%s %s be relocated to %s", e.getKey(), confirmMoveConfigFiles ? "will" : "should", e.getValue());
          }
          // Without confirmation, the exception built by findOldConfigFiles is thrown as is, after
          // the planned moves are logged. The folder is not created, so the next call repeats the
          // check.
          if (!confirmMoveConfigFiles) {
            throw oldFileException;
          }
        }

        // copy across any existing files to the new config location and mark as migrated
        boolean success = false;
        try {
          // create the new config folder

          LOG.info("Creating config folder %s", currentFolder);
          // File.mkdir creates only the last path element, so a missing parent directory also
          // makes it fail.
          if (!currentFolder.mkdir()) {
            throw new PssDbInitException("Cannot create directory " + currentFolder);
          }
          DirPermissionCheckPolicy policy = site.preserveDbDirPermissions()
                                              ? DirPermissionCheckPolicy.IGNORE_ALL
                                              : DirPermissionCheckPolicy.BEST_EFFORT_FIX_ALL;
          OsUtil.checkPrivateDirPermissions(policy, currentFolder);

          // copy config files and hook scripts from the old location to the new location, dest file executable flag mirrors that of source
          for (Map.Entry<File, File> e : oldToNewMap.entrySet()) {
            try {
              LOG.info("Copying %s to %s", e.getKey(), e.getValue());
              // A failed copy aborts the migration and the finally block deletes the new folder.
              // No original has been renamed yet at this point, because the renames run only after
              // every copy.
              IoUtil.copyFile(e.getKey(), e.getValue());
            } catch (IOException copyException) {
              LOG.error(copyException, "Failed to copy %s to %s", e.getKey(), e.getValue());
              throw new InitInfrastructureDirError(currentFolder.toString(),
                "Failed to copy " + e.getKey() + " to " + e.getValue() + ": " + copyException.getMessage());
            }
            if (e.getKey().canExecute()) {
              // setExecutable(true, true) sets the execute bit for the owner only, so a copied
              // script stays runnable when its source was.
              e.getValue().setExecutable(true, true);
            }
          }

          // move source files to backup names in their directories
          for (File oldFile : oldToNewMap.keySet()) {
            // For example, a file named x is renamed to x.old in the same directory. A failed
            // rename is only logged and does not stop the migration.
            File backupFile = new File(oldFile.getParent(), oldFile.getName() + ".old");
            if (!IoUtil.moveFile(oldFile, backupFile, false)) {
              LOG.error("Failed to move file %s to %s", oldFile, backupFile);
            }
          }
          success = true;

          // if moved files then restart
          if (!oldToNewMap.isEmpty()) {
            // Thrown after success is set, so the finally block keeps the migrated folder.
            throw new RestartRequiredException();
          }
        } finally {
          if (!success) {
            if (!IoUtil.deleteDir(currentFolder)) {
              LOG.info("Failed to delete new config folder %s", currentFolder);
            }
          }
        }
      }
    } catch (DirectoryPermissionException | PssDbInitException e) {
      // When these are raised inside the inner try, its finally block has already deleted the new
      // folder before they are rewrapped here.
      throw new InitInfrastructureDirError(currentFolder.toString(), e.getMessage());
    }
  }

  /**
   * Builds the exception even when nothing needs moving; its mapping is then empty. The two flags
   * record whether the previous config file or any hook script was found.
   */
  private static WrongConfigFileLocationException findOldConfigFiles(File currentFolder) throws FileNotFoundException {

    HashMap<File, File> oldFiles = new HashMap<>();
    boolean configFile = false;
    boolean hookScripts = false;

    File newFile = OsUtil.getAppConfigFile();
    File previousConfigFile = OsUtil.findPreviousAppConfigFile();
    if (previousConfigFile.exists()) {
      configFile = true;
      oldFiles.put(previousConfigFile, newFile);
    }

    for (OsUtil.Hook hook : OsUtil.Hook.values()) {
      if (hook.isUserScript()) {
        // User scripts are skipped here, so they are never relocated.
        continue;
      }
      File newHookFile = OsUtil.getHookScriptFile(hook, OsUtil.FileLocationVersion.CURRENT);
      File oldFile = OsUtil.getHookScriptFile(hook, OsUtil.FileLocationVersion.INSECURE);
      // A hook is mapped from its INSECURE location to its CURRENT one only when the old file
      // exists.
      if (oldFile.exists()) {
        hookScripts = true;
        oldFiles.put(oldFile, newHookFile);
      }
    }

    return new WrongConfigFileLocationException(currentFolder, configFile, hookScripts, oldFiles);
  }

}
