/*
 * Keeps a small text file in the application data directory in step with licence and version
 * state. The constructor loads any existing contents, writes new text if the generated text
 * differs, and then registers a listener that repeats this check whenever licence state changes.
 * shutdown unregisters that listener. The file is written only when the generated text differs
 * from what was last read or written.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.db.LegacySchemaUpgradePath;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class InstallerSwAssuranceHintFileManager {
  private static final Log LOG = Log.makeLog();

  private static final String FILE_NAME = "swinfo.txt";

  private Logic logic;
  private LicenceLogic licenceLogic;
  private File file;
  private String fileContents;
  /**
   * Kept in a field so the same listener object is passed to both addServerListener and
   * removeServerListener.
   */
  private PssServerListener.DynamicLicenceStateListener listener = this::updateFileContents;

  public InstallerSwAssuranceHintFileManager(Logic logic, LicenceLogic licenceLogic) throws FileNotFoundException {
    this.logic = logic;
    this.licenceLogic = licenceLogic;

    file = new File(OsUtil.getAppDataDir(), FILE_NAME);
    if (file.exists()) {
      try {
        // Caching the existing text lets an unchanged file be left alone. If the read fails,
        // fileContents stays null, so updateFileContents compares against no previous text.
        fileContents = IoUtil.readUtf8File(file);
      } catch (IOException e) {
        LOG.error(e, "Error reading SW assurance file %s", file);
      }
    }
    updateFileContents();
    logic.addServerListener(listener);
  }

  public void shutdown() {
    logic.removeServerListener(listener);
  }

  /**
   * Synchronized so that concurrent calls cannot interleave the compare, the write and the cache
   * update. fileContents changes only after a successful write, so a failed write is tried again
   * on the next change.
   */
  private synchronized void updateFileContents() {
    var newContents = generateFileContents();
    if (!StringUtil.areEqual(newContents, fileContents)) {
      try {
        LOG.info("Writing SW assurance file %s for %s", file, licenceLogic.getSoftwareAssuranceEndDate());
        IoUtil.writeFile(newContents.getBytes(StandardCharsets.UTF_8), file);
        fileContents = newContents;
      } catch (IOException e) {
        LOG.error(e, "Error writing SW assurance file %s", file);
      }
    }
  }

  private String generateFileContents() {
    long swaEndDateTicks;
    // A worker writes -2 instead of a date, and a server with no assurance end date writes 0.
    // Otherwise the value is the date in epoch milliseconds.
    if (logic.gridLogic().isWorker()) swaEndDateTicks = -2;
    else {
      var swAssuranceEndDate = licenceLogic.getSoftwareAssuranceEndDate();
      swaEndDateTicks = (swAssuranceEndDate == null)? 0 : swAssuranceEndDate.getTime();
    }
    try (var sw = new StringWriter()) {
      // Each value goes on its own line ending in \n on every platform, in a fixed order: end
      // date, effective build date, upgrader fingerprint, version description.
      sw.write(String.format("%s\n", swaEndDateTicks));
      sw.write(String.format("%s\n", Version.getSoftwareAssuranceEffectiveBuildDate().getTime()));
      sw.write(String.format("%s\n", LegacySchemaUpgradePath.getLastUpgraderFingerprint()));
      sw.write(String.format("%s\n", Version.desc(null)));
      return sw.toString();
    } catch (IOException e) { throw new Error(e); }
  }
}
