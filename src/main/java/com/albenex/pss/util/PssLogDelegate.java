/*
 * Collects and exports log output for download as streams. initialiseLogging runs its body once:
 * it loads the logging settings and records the current log folder, the user-import log folder and
 * the SD card CSV path, so it should run before the other calls. recordSdCardInfo appends SD card
 * rows to a size-rotated CSV. createServiceResource builds a list of input streams for one log
 * type: header text, then every .log file ordered by modification time and re-encoded to UTF-8, or
 * the CSV files in order. It registers them under a unique signature until they are deleted
 * explicitly or by a timer ten minutes later.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.logic.device.SdCardId;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.version.VmexComponent;
import com.albenex.pss.service.PssServiceResourceFetchRemote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.input.ReaderInputStream;

public class PssLogDelegate {


  // Commonly used BOM encodings.
  private static final ByteOrderMark[] BYTE_ORDER_MARKS = {ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE};

  /**
   * PSS version
   */
  private final String pssVersion;
  /**
   * Boundary Service version
   */
  private final String boundaryServiceVersion;

  /**
   * The user import log folder most recently logged to.
   */
  private File userImportLogFolder;

  /**
   * Log folder history used for the special display/export of the PSS User Import Log.
   */
  private final List<File> retrieveUserImportLogFolders = new ArrayList<>();

  /**
   * List of folders used for the special display/export of the PSS Log.
   */
  private final List<File> retrieveLogFolders = new ArrayList<>();

  /**
   * The file for logging SD card info to.
   */
  private File sdCardCsvFile;

  /**
   * The size (in bytes) at which to rotate the sd cards csv file.
   */
  private long sdCardCsvFileSize;

  /**
   * The number of sd cards csv files to keep including the current one.
   */
  private int sdCardCsvFileCount;

  /**
   * Daemon timer, created lazily under the Log.class lock, that runs the delayed deletion of each
   * resource; shutdown cancels it and sets it to null so a later createServiceResource builds a
   * fresh one.
   */
  private Timer timer;

  /**
   * Live resources keyed by signature; an entry stays from createServiceResource until
   * deleteServiceResource removes it, whether the caller, getLogEntries or the timer task calls
   * it.
   */
  private final Map<String, ServiceResource.ServiceLogResource> serviceResources = Collections.synchronizedMap(new HashMap<>());

  /**
   * Guards initialiseLogging so its body runs at most once; compareAndSet lets only the first
   * caller through, even when calls are concurrent.
   */
  private final AtomicBoolean initialised = new AtomicBoolean();

  /**
   * Takes both version labels from Version; they are only written into the header of exported log
   * text.
   */
  PssLogDelegate() {
    this(Version.getApplicationVersionLabel(), Version.getComponentDetailedVersion(VmexComponent.BOUNDARY_SERVICE));
  }

  /**
   * Constructor.
   *
   * @param pssVersion             version of pss
   * @param boundaryServiceVersion version of boundary service
   */
  PssLogDelegate(String pssVersion, String boundaryServiceVersion) {
    this.pssVersion = pssVersion;
    this.boundaryServiceVersion = boundaryServiceVersion;
    // Defaults of 5 MiB (5,242,880 bytes) and five files, in force until initialiseLogging
    // replaces them with the loaded settings.
    this.sdCardCsvFileSize = 5 * 1024 * 1024L;
    this.sdCardCsvFileCount = 5;
  }

  /**
   * Initialise logging.
   * <p>
   * This modifies logging to initially use given log directory.
   */
  void initialiseLogging() {
    // Later calls, and any call that races with the first, fall straight through and leave the
    // existing state untouched.
    if (this.initialised.compareAndSet(false, true)) {
      final LoggingSetting settings = getLoggingSettings();
      this.sdCardCsvFileSize = settings.getSdCardCsvFileSize();
      this.sdCardCsvFileCount = settings.getSdCardCsvFileCount();
      TimeZoneUtil.initialize(settings.getSystemTimeZone());
      Log.initialiseLogging(settings);

      // Bootstrap logging related
      DeferredLog.initialiseAllAndFlush();
      OsUtil.logPlatformInfo();
      // The active log folder is the first entry of the PSS export history; when it is null the
      // history may stay empty and a PSS export then reports that instead of file contents.
      if (Log.getLogFolder() != null) {
        this.retrieveLogFolders.add(Log.getLogFolder());
      }
      this.userImportLogFolder = initialiseUserImportLogFolder();
      if (this.userImportLogFolder != null) {
        this.retrieveUserImportLogFolders.add(this.userImportLogFolder);
      }
      // Null when there is no log folder; recordSdCardInfo and createSdCardsInfoInputStreams retry
      // the lookup later.
      this.sdCardCsvFile = initialiseSdCardCsvFile();
    }
  }

  /**
   * Return the log folder that should be used to hold log files.
   */
  private File selectLogFolder() {
    // Maps the log.initial.dir property: empty gives null, service-auto gives pss-service-logs
    // under the app data dir, ui-auto gives pss-logs under java.io.tmpdir, and any other value is
    // used as a path, e.g. with tmpdir /tmp the ui-auto choice is /tmp/pss-logs.
    final String dirProp = System.getProperty("log.initial.dir");

    File logFolder;
    if (StringUtil.isEmpty(dirProp)) {
      logFolder = null;
    } else if (StringUtil.areEqual(dirProp, "service-auto")) {
      try {
        logFolder = new File(OsUtil.getAppDataDir(), "pss-service-logs");
      } catch (FileNotFoundException e) {
        // A failed app data lookup gives the same null result as an unset property.
        logFolder = null;
        e.printStackTrace();
      }
    } else if (StringUtil.areEqual(dirProp, "ui-auto")) {
      logFolder = new File(System.getProperty("java.io.tmpdir"), "pss-logs");
    } else {
      logFolder = new File(dirProp);
    }
    return logFolder;
  }

  /**
   * Initialise the user import log folder tracking member.
   *
   * @return a log folder in a new File instance.
   */
  private File initialiseUserImportLogFolder() {
    File directory = null;
    try {
      // Resolves to user-import-data/logs under the app data dir; stays null if that dir cannot be
      // found.
      directory = new File(new File(OsUtil.getAppDataDir(), "user-import-data"), "logs");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return directory;
  }

  /**
   * Initialise the SD cards csv file path.
   * <p>
   * if the Log folder doesn't exist, return null.
   */
  private File initialiseSdCardCsvFile() {
    final File logFolder = Log.getLogFolder();
    return (logFolder != null) ? new File(logFolder, "sd-cards.csv") : null;
  }


  /**
   * Get the current log settings.
   */
  private LoggingSetting getLoggingSettings() {
    // Defaults are built from the selected folder first and the config file, when present, is
    // applied over them; any Throwable while reading it is only logged, so startup continues.
    final LoggingSetting loggingSetting = LoggingSetting.getDefault(selectLogFolder());
    try {
      final File config = OsUtil.getAppConfigFile();
      if (config.exists()) {
        loggingSetting.loadSettings(config);
      }
    } catch (Throwable e) {
      Log.LOG_LOG.info("Could not read App config file. Using default logging settings: " + e.getMessage());
    }
    return loggingSetting;
  }


  /**
   * Cleanup the PssLog for a shutdown.
   */
  void shutdown() {
    // Same lock that createServiceResource holds while creating and scheduling on the timer, so a
    // task is never scheduled on a timer between its cancel and the null assignment.
    synchronized (Log.class) {
      if (this.timer != null) {
        this.timer.cancel();
        this.timer = null;
      }
      Log.shutdown();
    }
  }

  /**
   * Get all of the log entries for PSS.
   */
  String getLogEntries(PssServiceResourceFetchRemote serviceResourceFetch) {
    // Builds a PSS_LOG resource and drains it fully into memory; the finally block always closes
    // the buffer and unregisters the resource, and a transfer failure returns a fixed message
    // rather than throwing.
    ServiceResource.ServiceLogResource serviceResource = createServiceResource("service-logs", PssLog.LogType.PSS_LOG);
    ByteArrayOutputStream outStream = new ByteArrayOutputStream(4096);
    try {
      serviceResource.transfer(serviceResourceFetch, outStream);
    } catch (Exception t) {
      return "There was a problem exporting the log entries.";
    } finally {
      IoUtil.close(outStream);
      deleteServiceResource(serviceResource);
    }
    try {
      // Every stream in the resource is UTF-8 encoded, so the collected bytes are decoded as
      // UTF-8.
      return outStream.toString(StringUtil.UTF8.name());
    } catch (UnsupportedEncodingException e) {
      throw new Error(e);//Platform JVM should support UTF-8
    }
  }

  /**
   * Record SD card info to csv file.
   */
  synchronized void recordSdCardInfo(String aDeviceSerialNumber, List<?> aStorageInfo) {
    // Nothing is written and no file is created for a null or empty list.
    if ((aStorageInfo == null) || aStorageInfo.isEmpty()) {
      return;
    }

    if (this.sdCardCsvFile == null) {
      this.sdCardCsvFile = initialiseSdCardCsvFile();
      if (this.sdCardCsvFile == null) {
        return;
      }
    }

    try {
      // Size is checked before writing, so one call may push the file past the limit; the
      // following call then rotates it, e.g. a 4.9 MiB file gaining 0.2 MiB is left alone until
      // the next write.
      if (isSdCardFileRotationNeeded()) {
        rotateSdCardFiles();
      }
      try (final PrintWriter writer = IoUtil.utf8PrintWriter(this.sdCardCsvFile, true)) {
        for (Object info : aStorageInfo) {
          // Elements that are not SdCardId are skipped without notice.
          if (info instanceof SdCardId) {
            writer.println(((SdCardId) info).toCsv(aDeviceSerialNumber));
          }
        }
      }
    } catch (Throwable t) {
      // Any failure, including errors, is logged as a warning and not passed to the caller.
      Log.LOG_LOG.warning("Failed to record SD card info: " + t.getMessage());
    }
  }

  /**
   * Check to see if SD card file rotation is needed.
   */
  private boolean isSdCardFileRotationNeeded() {
    // True only when the file exists and its length has reached the configured size.
    return this.sdCardCsvFile.exists() && this.sdCardCsvFile.length() >= this.sdCardCsvFileSize;
  }

  /**
   * Rotate SD card files.
   */
  private void rotateSdCardFiles() {
    // With a count of one or less no history is kept: the current file is deleted so the next
    // write starts a fresh one.
    if (this.sdCardCsvFileCount <= 1) {
      try {
        Files.deleteIfExists(this.sdCardCsvFile.toPath());
      } catch (IOException e) {
        Log.LOG_LOG.warning("Failed to delete SD card file: " + e.getMessage());
      }
      return;
    }

    try {
      // Shifts from the highest index down so nothing is overwritten before it has moved: with
      // count 5 it moves 3 to 4, 2 to 3 and 1 to 2, and the old 4 is replaced, keeping at most
      // five files.
      for (int i = this.sdCardCsvFileCount - 1; i >= 2; i--) {
        File source = getSdCardRotatedFile(i - 1);
        File target = getSdCardRotatedFile(i);
        if (source.exists()) {
          Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      Files.move(this.sdCardCsvFile.toPath(), getSdCardRotatedFile(1).toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      // An IOException stops the shift part way; if the current file was not moved, the next write
      // appends to it.
      Log.LOG_LOG.warning("Failed to rotate SD card files: " + e.getMessage());
    }
  }

  /**
   * Create a file object representing a SD card rotated file.
   */
  private File getSdCardRotatedFile(int index) {
    // Rotated copies sit beside the current file as sd-cards.<index>.csv.
    return new File(this.sdCardCsvFile.getParentFile(), "sd-cards." + index + ".csv");
  }

  /**
   * Create a list of input streams, one per file, of the SD card files in the required order.
   */
  private List<InputStream> createSdCardsInfoInputStreams() {
    if (this.sdCardCsvFile == null) {
      this.sdCardCsvFile = initialiseSdCardCsvFile();
      if (this.sdCardCsvFile == null) {
        return Collections.emptyList();
      }
    }

    List<InputStream> sdCardsInfoInputStreams = new ArrayList<>();

    // Opens oldest first, e.g. with count 5: sd-cards.4, 3, 2, 1 and then sd-cards.csv, so the
    // joined output is in write order; missing or unopenable files are skipped.
    for (int i = this.sdCardCsvFileCount - 1; i >= 1; --i) {
      File rotatedFile = getSdCardRotatedFile(i);
      if (rotatedFile.exists()) {
        try {
          sdCardsInfoInputStreams.add(new FileInputStream(rotatedFile));
        } catch (FileNotFoundException e) {
          Log.LOG_LOG.info("Device SD card rotated file could not be read: " + e.getMessage());
        }
      }
    }

    if (this.sdCardCsvFile.exists()) {
      try {
        sdCardsInfoInputStreams.add(new FileInputStream(this.sdCardCsvFile));
      } catch (FileNotFoundException e) {
        Log.LOG_LOG.info("Device SD card file could not be read: " + e.getMessage());
      }
    }

    if (sdCardsInfoInputStreams.isEmpty()) {
      Log.LOG_LOG.info("Device SD card file does not exist");
    }
    return sdCardsInfoInputStreams;
  }

  /**
   * Get the input streams for the specified log type.
   */
  private List<InputStream> getInputStreamsForLogType(PssLog.LogType logType) {
    // The SD card CSVs are passed as raw file streams, while both log types go through the folder
    // scan with headers and UTF-8 conversion.
    return switch (logType) {
      case SD_CARDS_INFO -> createSdCardsInfoInputStreams();
      case PSS_LOG -> scanLogFolders(this.retrieveLogFolders);
      case USER_IMPORT_LOG -> scanLogFolders(this.retrieveUserImportLogFolders);
    };
  }

  /**
   * Create the first part of a serialised stream for the PSSLog for the session ID.
   */
  ServiceResource.ServiceLogResource createServiceResource(String aSessionId, PssLog.LogType logType) {
    String signature;
    // Draws signatures until one is not already registered, so no live resource is replaced.
    do {
      signature = ServiceResource.createServiceResourceSignature();
    } while (this.serviceResources.containsKey(signature));
    // Files are opened now, so the resource reflects the logs as they are at creation.
    List<InputStream> inputStreams = getInputStreamsForLogType(logType);
    final ServiceResource.ServiceLogResource resource = new ServiceResource.ServiceLogResource(signature, aSessionId, inputStreams);
    this.serviceResources.put(signature, resource);
    synchronized (Log.class) {
      if (this.timer == null) {
        this.timer = new Timer("Log-Timer", true);
      }
      // Each resource is deleted 600,000 ms (ten minutes) after creation even if it was never
      // read; if it was already deleted the task does nothing.
      this.timer.schedule(new TimerTask() {
        @Override
        public void run() {
          deleteServiceResource(resource);
        }
      }, 10 * 60 * 1000);
    }
    return resource;
  }

  /**
   * Find the PSSLog serviceResource for the given signature or null if not found.
   */
  ServiceResource findServiceLogResource(String aSignature) {
    return this.serviceResources.get(aSignature);
  }

  /**
   * Get the next chunk for the given PSSLog serviceResource and the given chunk length.
   */
  ServiceResource.ServiceResourceChunk getServiceLogChunk(ServiceResource.ServiceLogResource serviceResource, int aChunkLength) {
    // Looks the resource up by signature rather than using the given object, so an expired or
    // deleted resource gets a failure chunk.
    ServiceResource.ServiceLogResource storedResource = this.serviceResources.get(serviceResource.getSignature());
    if (storedResource != null) {
      return storedResource.getChunk(aChunkLength);
    }
    return ServiceResource.ServiceResourceChunk.makeFail("Unsupported ServiceResource: %s", serviceResource.getSignature());
  }

  /**
   * Signal that the given service resource can be (should be) deleted.
   */
  void deleteServiceResource(ServiceResource.ServiceLogResource serviceResource) {
    // Only a registered resource is deleted, so repeated calls or a late timer task are harmless.
    ServiceResource.ServiceLogResource storedResource = this.serviceResources.remove(serviceResource.getSignature());
    if (storedResource != null) {
      storedResource.delete();
    }
  }

  /**
   * Reads the modification time once at construction and orders entries by it; an unreadable time
   * becomes epoch zero, so such files sort first.
   */
  private class PathEntry implements Comparable<PathEntry> {
    Path path;
    FileTime modifyTime;

    PathEntry(Path path) {
      this.path = path;
      try {
        this.modifyTime = Files.getLastModifiedTime(path);
      } catch (IOException e) {
        Log.LOG_LOG.info("Failed to get modify time for file " + path + ": " + e.getMessage());
        this.modifyTime = FileTime.fromMillis(0);
      }
    }

    @Override
    public int compareTo(PathEntry o) {
      return this.modifyTime.compareTo(o.modifyTime);
    }
  }

  /**
   * Retrieve and append the contents of all log files for all retrieve log folders
   * to the stream as a single stream using the specifed log folders..
   */
  private List<InputStream> scanLogFolders(List<File> logFolders) {

    final List<InputStream> result;
    // An empty history yields a single message stream, without the version header.
    if (logFolders.isEmpty()) {
      result = new ArrayList<>();
      Log.LOG_LOG.warning("Cannot read log entries - history is empty");
      addStream(result, "log folder history is empty");
    } else {
      result = getStreamsForAllLogFiles(logFolders);
    }
    return result;
  }

  private List<InputStream> getStreamsForAllLogFiles(List<File> logFolders) {
    final List<InputStream> result = new ArrayList<>();

    addStream(result, "LOG FILES EXPORTED AT " + DateUtil.getNow() + OsUtil.endl);
    addStream(result, "PSS version:  " + this.pssVersion + OsUtil.endl);
    addStream(result, "Boundary Service version: " + this.boundaryServiceVersion + OsUtil.endl);

    List<PathEntry> files = new ArrayList<>();
    // Files from all folders go into one list and are sorted together, so contents interleave by
    // modification time rather than being grouped by folder.
    logFolders.forEach(logFolder -> addFilesInFolder(result, files, logFolder));
    Collections.sort(files);

    if (files.size() == 0) {
      addStream(result, "No log files found." + OsUtil.endl);
    } else {
      files.forEach(file -> addFileContentsStream(result, file));
    }

    return result;
  }

  private void addFilesInFolder(final List<InputStream> addTo, List<PathEntry> files, File logFolder) {
    // Lists only *.log entries directly inside the folder; a missing or unreadable folder adds a
    // note to the output in place of its files.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(logFolder.toPath(), "*.log")) {
      stream.forEach(s -> files.add(new PathEntry(s)));
    } catch (IOException e) {
      Log.LOG_LOG.warning(e.getMessage());
      addStream(addTo, "Unable to list log folder: " + logFolder.getAbsolutePath() + OsUtil.endl);
    }
  }

  private void addFileContentsStream(final List<InputStream> addTo, PathEntry file) {
    Log.LOG_LOG.info("appending contents of logfile " + file.path);
    // Each file is framed by start and end marker lines with blank lines around them, so files can
    // be told apart in the joined text.
    addStream(addTo, OsUtil.endl + OsUtil.endl + "LOG FILE: " + file.path + OsUtil.endl + OsUtil.endl);
    addStream(addTo, file.path.toFile());
    addStream(addTo, OsUtil.endl + OsUtil.endl + "END OF LOG FILE: " + file.path + OsUtil.endl + OsUtil.endl);
  }

  // Adds the given text as a UTF-8 encoded stream.
  private void addStream(final List<InputStream> addTo, final String text) {
    try {
      addTo.add(BOMInputStream.builder().setInputStream(new ByteArrayInputStream(text.getBytes(StringUtil.UTF8))).get());
    } catch (IOException e) {
      Log.LOG_LOG.warning("unable to append stream : " + e.getMessage());
    }
  }

  // Adds the file's contents, with its character encoding detected and mapped to UTF-8.
  private void addStream(final List<InputStream> addTo, final File file) {
    try {
      addTo.add(mapStreamToBeUtf8(file));
    } catch (IOException e) {
      Log.LOG_LOG.warning("Error loading logfile: " + file);
      Log.LOG_LOG.warning("Error: " + e);
      // A file that cannot be opened becomes an error line in the export instead of ending it.
      addStream(addTo, "Error loading logfile. - " + e + OsUtil.endl);
    }
  }

  // Maps the given file InputStream to be UTF-8.
  private InputStream mapStreamToBeUtf8(File file) throws IOException {
    // setInclude(false) strips the detected mark so it is not re-encoded into the UTF-8 output.
    BOMInputStream bomStream = BOMInputStream.builder().setInputStream(new FileInputStream(file)).setByteOrderMarks(BYTE_ORDER_MARKS).setInclude(false).get();

    Charset sourceEncode;
    if (bomStream.getBOM() != null) {
      sourceEncode = Charset.forName(bomStream.getBOMCharsetName());
    } else {
      sourceEncode = Charset.defaultCharset();
    }
    // Characters are decoded with the source charset and re-encoded to UTF-8 as the stream is
    // read; the file stays open until this stream is closed.
    return ReaderInputStream.builder().setReader(new InputStreamReader(bomStream, sourceEncode)).setCharset(StringUtil.UTF8).get();
  }

  // Adds a legacy logging dir to the log folder history.
  void addLegacyLoggingDir(final File legacyLoggingDir) {
    // A folder already in the history is not added again, so it is never scanned twice;
    // File.equals compares paths, so two spellings of one directory count as different.
    if (!this.retrieveLogFolders.contains(legacyLoggingDir)) {
      this.retrieveLogFolders.add(legacyLoggingDir);
    }
  }

  /**
   * Returns the user import log folder given at last initialisation.
   */
  File getUserImportLogFolder() {
    // Null before initialisation or when the app data dir could not be found.
    return this.userImportLogFolder;
  }

}
