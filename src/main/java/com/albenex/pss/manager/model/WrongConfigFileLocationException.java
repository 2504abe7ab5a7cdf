/*
 * Exception that carries the details of a required config relocation: the target folder, whether a
 * config file and hook scripts were found, and a map from each old file to its new path. Its
 * message lists every pair as 'old -> new'.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.stream.Collectors;

public class WrongConfigFileLocationException extends ServerConnectionException {

  private static final long serialVersionUID = 1L;
  private File newPath;
  private boolean configFile;
  private boolean hookScripts;
  private HashMap<File, File> oldFileMapping;

  public WrongConfigFileLocationException(File newPath, boolean configFile, boolean hookScripts, HashMap<File, File> oldFileMapping) {
    // The message text is built from the mapping once, here, so later changes to the map do not
    // change the message.
    super(ServerConnectionException.ConErr.CONFIG_DIR_UPDATED, "Files in the system must be relocated before starting the service: \n" +
      StringUtil.listC(null, "", "", "  ", "\n", oldFileMapping.entrySet().stream().map(e -> e.getKey() + " -> " + e.getValue()).collect(Collectors.toList())));
    this.newPath = newPath;
    this.configFile = configFile;
    this.hookScripts = hookScripts;
    this.oldFileMapping = oldFileMapping;
  }

  public File getNewPath() {
    return newPath;
  }

  public HashMap<File, File> getOldFileMapping() {
    // Returns the stored map itself, which ConfigDirInitialiser iterates to copy and rename files.
    return oldFileMapping;
  }

  public boolean getConfigFile() {
    return configFile;
  }

  public boolean getHookScripts() {
    return hookScripts;
  }
}
