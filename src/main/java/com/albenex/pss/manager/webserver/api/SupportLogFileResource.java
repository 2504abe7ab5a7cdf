/*
 * Builds support downloads: a zip of the local service log, thread dump and system-info JSON (plus
 * an SD-card CSV on the grid path), or, when a device id is set, a zip of that device's recent
 * audit entries and aux files. With includeWorkers the zip also gets one folder per grid worker
 * and standby core. Their logs are fetched over HTTP from each node's gridservice and gridthread
 * URLs, whose names match the grid-only endpoints in this class. Each download hands a writer
 * callback to the download logic's hashing stream, so the zip is produced only when that callback
 * runs. Most failures inside the callbacks are logged rather than rethrown, so a bundle can arrive
 * incomplete.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.grid.GridStandbyCoreController;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.systeminfo.SystemInfo;
import com.albenex.pss.manager.model.systeminfo.SystemInfoProvider;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Per-request sub-resource whose did and isVehicle fields pick between the system bundle and the
 * device bundle.
 */
@IncludeInOpenApi
public class SupportLogFileResource extends PssSubResource {

   private static final Log LOG = Log.makeLog();

   /**
    * Logged when a zip or log callback fails with anything other than a client disconnect.
    */
   private static final String ERROR_GENERATING_LOG_FILE = "Error generating log file";
   /**
    * Logged instead of rethrowing when writing fails with EOFException or SocketTimeoutException.
    */
   private static final String CLIENT_DISCONNECTED_DURING_DOWNLOAD = "Client disconnected during download";
   /**
    * Ends each line of the device audit report, so line endings follow the server platform.
    */
   private static final String LINE_SEPARATOR = System.lineSeparator();

   /**
    * Gives a 15-character file-name suffix: an 8-digit date, an underscore, then a 6-digit time.
    */
   private static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

   /**
    * Row limit handed to the audit query, so a device report has at most this many lines.
    */
   private static final int MAX_AUDIT_LOG_ENTRIES = 20000;

   /**
    * Limit on how many recent aux files one device contributes to its folder.
    */
   private static final int MAX_AUX_FILES = 1550;

   /**
    * The device report covers audit entries from this many months before now.
    */
   private static final long DEVICE_AUDIT_LOG_ENTRIES_REPORT_MONTHS = 6;

   private final SystemInfoProvider systemInfoProvider;
   /**
    * Null for system logs. Otherwise it names the device whose logs are zipped and whose serial
    * goes into the file name.
    */
   private final String did;
   /**
    * Only read by retrieve, to choose between the device and vehicle permission checks.
    */
   private final boolean isVehicle;

   public SupportLogFileResource(PssResourceContext resourceContext, SystemInfoProvider systemInfoProvider, String did, boolean isVehicle) {
      super(resourceContext);
      this.systemInfoProvider = systemInfoProvider;
      this.did = did;
      this.isVehicle = isVehicle;
   }

   /**
    * The annotation admits any one of three permissions, so the body re-checks for the single
    * permission the request needs. With did set, isVehicle picks device or vehicle; without did,
    * the system-log permission is needed. includeWorkers is forwarded only for system logs, and
    * audit is always on. For example did set with includeWorkers=true becomes doRetrieve(false,
    * false, true).
    */
   @GET
   @Produces(MediaType.APPLICATION_OCTET_STREAM)
   @PssPermissionRequired({PssPermission.DOWNLOAD_SYSTEM_LOG, PssPermission.DEVICE_AUDIT_LOGS_DOWNLOAD,
         PssPermission.VEHICLE_AUDIT_LOGS_DOWNLOAD})
   @Operation(summary = "Downloads a zip file containing the device, vehicle or the system logs.",
         description = "Downloads a zip file containing the device, vehicle or the system logs, dependent on the path or query parameter." +
               " Use includeWorkers parameter to include workers logs.",
         responses = {
               @ApiResponse(responseCode = "200", description = "Logs downloaded successfully.", content = {
                     @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)
               }),
               @ApiResponse(responseCode = "401", description = "Missing authentication header."),
               @ApiResponse(responseCode = "403", description = "Expired or invalid session token or insufficient permissions.")
         })
   public Response retrieve(@QueryParam("includeWorkers") @Parameter(description = "Include workers' logs.") boolean includeWorkers) {
      // Uses isEmpty here, so both null and empty did count as a system-log request for the
      // permission check.
      if (!StringUtil.isEmpty(did)) {
         if (!isVehicle && !hasPermission(PssPermission.DEVICE_AUDIT_LOGS_DOWNLOAD)) {
            throw new WebApplicationException(Response
                  .status(Response.Status.FORBIDDEN)
                  .entity("you don't have permission to download device logs")
                  .build());
         } else if (isVehicle && !hasPermission(PssPermission.VEHICLE_AUDIT_LOGS_DOWNLOAD)) {
            throw new WebApplicationException(Response
                  .status(Response.Status.FORBIDDEN)
                  .entity("you don't have permission to download vehicle logs")
                  .build());
         }
      } else {
         // Reached for system logs only; the device and vehicle permissions alone don't allow this
         // bundle.
         if (!hasPermission(PssPermission.DOWNLOAD_SYSTEM_LOG)) {
            throw new WebApplicationException(Response
                  .status(Response.Status.FORBIDDEN)
                  .entity("you don't have permission to download system logs")
                  .build());
         }
      }

      // SD-card info is never part of this user download; only the grid path asks for it.
      return doRetrieve(includeWorkers && StringUtil.isEmpty(did), false, true);
   }

   /**
    * Builds the download name, picks the audit template, and wraps the zip writer in the hashing
    * stream. System logs give pss_logs_<suffix>. A device gives
    * pss_dev_<dirName>_<serial>_<suffix>. The same name is used for the zip's root folder, the
    * file name plus .zip, and the audit info. With audit false (the grid endpoint), the type and
    * info stay null.
    */
   private Response doRetrieve(boolean includeWorkers, boolean includeSdCards, boolean audit) {
      StringBuilder resourceNameBuilder = new StringBuilder("pss_");
      if (did == null) {
         resourceNameBuilder.append("logs_");
      } else {
         resourceNameBuilder.append("dev_");
         resourceNameBuilder.append(Device.getDeviceDirName(did)).append("_");
         // Looks up the device controller only to put its serial number into the name.
         DeviceController dc = BaseDeviceResource.getDeviceController(this, did);
         resourceNameBuilder.append(dc.getSerialNumber());
         resourceNameBuilder.append("_");
      }
      resourceNameBuilder.append(getFileDateSuffix());
      String resourceName = resourceNameBuilder.toString();

      String auditInfo = null;
      AuditTemplateType type = null;
      if (audit) {
         auditInfo = resourceName;
         if (did == null) {
            type = AuditTemplateType.DOWNLOAD_SYSTEM_LOG;
         } else {
            type = AuditTemplateType.DOWNLOAD_DEVICE_LOGS;
         }
      }

      // The lambda below doesn't run here; it runs when the returned stream is written to the
      // response.
      var hashingStream = getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(),
                      (OutputStream output) -> {

                         // includeWorkers is only true for system logs, so the device branch never
                         // collects grid nodes.
                         if (includeWorkers) {
                            // fetches the logs of the workers and standby cores, then the local backend logs
                            generateCoreAndWorkerLogs(resourceName, output);
                         } else {
                            // fetches the local backend logs, or the device logs when a device id is set
                            generateResult(resourceName, output, includeSdCards);
                         }
                      }
            );

      // Passes the null type and info straight through when audit is off.
      return createFileDownloadResponseWithAuditTemplateAndParams(hashingStream, resourceName + ".zip", type, auditInfo);
   }

   /**
    * Grid-authenticated, hidden endpoint a core calls to fetch this node's service log as plain
    * text, not a zip. A disconnect mid-stream is only logged. Any other failure is logged and
    * rethrown as a bad request.
    */
   @GET
   @Path("gridservice")
   @PssPermissionRequired(type = ApiAuthType.GRID)
   @Hidden
   public Response getServiceLogForGrid() {
      // This name labels the temporary service log resource; it isn't used as a file name here.
      String resourceName = "pss_logs_" + getFileDateSuffix();
      return Response.ok(createHashingStream(output -> {
         try {
            generateServiceLog(resourceName, output);
         } catch (EOFException | SocketTimeoutException e) {
            LOG.error(CLIENT_DISCONNECTED_DURING_DOWNLOAD);
         } catch (Exception e) {
            LOG.error(e, "Worker log download failed to generate service logs");
            throw badRequest("Worker log download failed to generate service logs");
         }
      }
      )).build();
   }

   /**
    * Streams the thread dump as the response body rather than as an attachment.
    */
   @GET
   @Path("thread")
   @PssPermissionRequired(PssPermission.DOWNLOAD_SYSTEM_LOG)
   public Response getThreadDump() {
      //return the thread dump to the browser, via streaming
      return getThreadDumpResponse();
   }

   /**
    * Same dump, sent as a named .txt attachment. The null argument leaves the download without an
    * audit template.
    */
   @GET
   @Path("thread-file")
   @PssPermissionRequired(PssPermission.DOWNLOAD_SYSTEM_LOG)
   public Response getThreadDumpFile() {
      //stream the thread dump to the browser as a downloadable file
      StreamingOutput streamingOutput = this::generateThreadDump;
      // Any IOException from generateThreadDump escapes the method reference to the streaming
      // layer, since nothing here catches it.
      return createFileDownloadResponse(streamingOutput, "thread-dump_" + getFileDateSuffix() + ".txt", null);
   }

   /**
    * CSV of SD-card info as an attachment. It uses the safe variant, so a failure is logged and
    * the file may be empty or cut short.
    */
   @GET
   @Path("sd-cards-file")
   @PssPermissionRequired(PssPermission.DOWNLOAD_SYSTEM_LOG)
   public Response getSdCardFile() {
      StreamingOutput streamingOutput = this::generateSdCardInfoSafe;
      return createFileDownloadResponse(streamingOutput, "sd-cards_" + getFileDateSuffix() + ".csv", null);
   }

   /**
    * Grid-authenticated twin of getThreadDump, which core nodes fetch into thread-info.txt.
    */
   @GET
   @Path("gridthread")
   @PssPermissionRequired(type = ApiAuthType.GRID)
   @Hidden
   public Response getThreadDumpForGrid() {
      return getThreadDumpResponse();
   }

   /**
    * Shared by the browser and grid thread endpoints. A disconnect is only logged; other failures
    * are logged and rethrown as a bad request.
    */
   private Response getThreadDumpResponse() {
      return Response.ok(getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(),
            (OutputStream output) -> {
               try {
                  generateThreadDump(output);
               } catch (EOFException | SocketTimeoutException e) {
                  LOG.error(CLIENT_DISCONNECTED_DURING_DOWNLOAD);
               } catch (Exception e) {
                  LOG.error(e, "Log download failed to generate thread logs");
                  throw badRequest("Log download failed to generate thread logs");
               }

            }
      )).build();
   }

   /**
    * Grid-authenticated SD-card CSV. Unlike the other grid endpoints, a generation failure maps to
    * 503 rather than 400.
    */
   @GET
   @Path("gridsdcardsinfo")
   @PssPermissionRequired(type = ApiAuthType.GRID)
   @Hidden
   public Response getSdCardCsvFileForGrid() {
      return Response.ok(getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(),
            (OutputStream output) -> {
               try {
                  generateSdCardInfo(output);
               } catch (EOFException | SocketTimeoutException e) {
                  LOG.error(CLIENT_DISCONNECTED_DURING_DOWNLOAD);
               } catch (Exception e) {
                  String message = "Worker log download failed to generate sd card csv";
                  LOG.error(e, message);
                  throw webException(Response.Status.SERVICE_UNAVAILABLE, message);
               }

            }
      )).build();
   }

   /**
    * Lets a core fetch this node's own bundle: no workers, SD-card info included, and no audit
    * entry recorded.
    */
   @GET
   @Path("grid")
   @PssPermissionRequired(type = ApiAuthType.GRID)
   @Hidden
   public Response getWorkerLog() {
      return doRetrieve(false, true, false);
   }

   /**
    * Streams the user import tool log as a .txt attachment recorded under the user import audit
    * template.
    */
   @GET
   @Path("user-import-tool")
   @Produces(MediaType.APPLICATION_OCTET_STREAM)
   @PssPermissionRequired(PssPermission.USER_IMPORT_TOOL_SETTINGS_VIEW)
   @Operation(summary = "Downloads user import tool logs.",
         description = "Downloads user import tool logs. Use includeWorkers parameter to include workers logs.",
         responses = {
               @ApiResponse(responseCode = "200", description = "User import tool logs downloaded successfully.", content = {
                     @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)
               }),
               @ApiResponse(responseCode = "401", description = "Missing authentication header."),
               @ApiResponse(responseCode = "403", description = "Expired or invalid session token or insufficient permissions.")
         })

   public Response retrieve() {
      // Re-checks the permission the annotation already demands, answering 403 with a specific
      // message.
      if (!hasPermission(PssPermission.USER_IMPORT_TOOL_SETTINGS_VIEW)) {
         throw new WebApplicationException(Response
               .status(Response.Status.FORBIDDEN)
               .entity("you don't have permission to download user import tool logs")
               .build());
      }
      String resourceName = "pss_user-import-tool_" + getFileDateSuffix();

      return createFileDownloadResponse(
            getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(),
                  this::generateUserImportLog
            ),
            resourceName + ".txt",
            AuditTemplateType.USER_IMPORT_LOG_DOWNLOAD
      );
   }

   /**
    * Writes the multi-node zip in this order: the root folder, then one subfolder per worker, then
    * one per standby core, then the local service log, thread dump and system info at the root.
    * SD-card info is left out. The zip stream is closed before either catch runs, and errors are
    * logged, not rethrown.
    */
   private void generateCoreAndWorkerLogs(String resourceName, OutputStream output) {
      try (ZipOutputStream zipOutputStream = new ZipOutputStream(output)) {

         // A zip entry name ending in "/" marks a directory, so the root folder shows up even when
         // empty.
         ZipEntry rootFolder = new ZipEntry(resourceName + "/");
         zipOutputStream.putNextEntry(rootFolder);
         zipOutputStream.closeEntry();

         addWorkersLogs(zipOutputStream, resourceName);

         addStandbyCoreLogs(zipOutputStream, resourceName);

         boolean includeSdCards = false;
         addBackendLogs(resourceName, zipOutputStream, includeSdCards);
      } catch (EOFException | SocketTimeoutException e) {
         LOG.error(CLIENT_DISCONNECTED_DURING_DOWNLOAD);
      } catch (Exception exception) {
         LOG.error(exception, ERROR_GENERATING_LOG_FILE);
      }
   }

   /**
    * Groups workers by name so a folder name only gets an id suffix when names collide. Two
    * workers named w with ids 3 and 7 give folders w_3 and w_7, and a lone worker gets plain w.
    * Boundary services are skipped but still count toward their group size. Each worker has its
    * own catch, so one failure doesn't stop the others.
    */
   private void addWorkersLogs(ZipOutputStream zipOutputStream, String resourceName) {
      List<GridWorkerController> workers = getLogic().gridLogic().workerListSnapshot();
      Map<String, List<GridWorkerController>> workerNameMap = workers.stream().collect(Collectors.groupingBy(GridWorkerController::getWorkerName));
      for (Map.Entry<String, List<GridWorkerController>> workerEntry: workerNameMap.entrySet()) {
         for (GridWorkerController worker : workerEntry.getValue()) {
            try {
               if (worker.isBoundaryService()) {
                  // boundary services are skipped
                  continue;
               }
               // The suffix is decided by group size, not by position, so both members of a
               // collision are renamed.
               String nodeName = workerNameMap.get(workerEntry.getKey()).size() == 1 ?
                     worker.getWorkerName() : worker.getWorkerName() + "_" + worker.getId();
               addZipEntriesForNode(zipOutputStream, resourceName, worker.getGridWebUri(), nodeName);
            } catch (Throwable t) {
               LOG.error(t, "Failed to download logs for worker '%s'", workerEntry.getKey());
            }
         }
      }
   }

   /**
    * Same naming rule as for workers, keyed on the standby core name. Here the catch wraps a whole
    * name group, so a failure stops the remaining cores that share that name.
    */
   private void addStandbyCoreLogs(ZipOutputStream zipOutputStream, String resourceName) {
      List<GridStandbyCoreController> standbyCores = getLogic().gridLogic().standbyListSnapshot();
      Map<String, List<GridStandbyCoreController>> standbyCoresMap = standbyCores.stream().collect(Collectors.groupingBy(GridStandbyCoreController::getName));
      for (Map.Entry<String, List<GridStandbyCoreController>> standbyCoreEntry: standbyCoresMap.entrySet()) {
         try {
            for (GridStandbyCoreController standby : standbyCoreEntry.getValue()) {
               String nodeName = standbyCoresMap.get(standbyCoreEntry.getKey()).size() == 1 ?
                     standby.getName() : standby.getName() + "_" + standby.getId();
               addZipEntriesForNode(zipOutputStream, resourceName, standby.getWebAddress(), nodeName);
            }
         } catch (Throwable t) {
            LOG.error(t, "Failed to download logs for core '%s'", standbyCoreEntry.getKey());
         }
      }
   }

   /**
    * Applied by HttpUtil as the timeout for each node fetch.
    */
   private static final int NETWORK_TIMEOUT = 30; // seconds

   /**
    * Streams a remote node's response into the current zip entry in 8192-byte chunks. If opening
    * or reading fails with an IOException, an error line is appended to that same entry after any
    * bytes already copied. That leaves the failure visible in the bundle instead of aborting it.
    */
   private void copyContentFromGridNode(String nodeName, String url, String description, OutputStream output) throws IOException {
      try {
         try (InputStream serviceInput = HttpUtil.getContentAsInputStream(
               url,
               getLogic().gridLogic().getGridAuthHeader(),
               NETWORK_TIMEOUT,
               TimeUnit.SECONDS
         )) {
            IoUtil.copyInputStreamToOutputStream(serviceInput, output, 8192);
         }
      } catch (IOException e) {
         String failedServiceLogs = "\n\nError fetching " + description + " for worker " + nodeName + ": " + e.getMessage();
         LOG.error(e, failedServiceLogs);
         IoUtil.writeOutputStream(failedServiceLogs.getBytes(StandardCharsets.UTF_8), output);
      }
   }

   /**
    * Opens root/node/filename, fills it from the node, then closes it. Fetch errors become text
    * inside the entry. IOExceptions from opening or closing the entry still propagate to the
    * caller's per-node catch.
    */
   private void addZipEntryForNode(String resourceName, String nodeName, String filename, String url, String description, ZipOutputStream zipOutputStream) throws IOException {
      ZipEntry entry = new ZipEntry(resourceName + "/" + nodeName + "/" + filename);
      zipOutputStream.putNextEntry(entry);
      copyContentFromGridNode(nodeName, url, description, zipOutputStream);
      zipOutputStream.closeEntry();
   }

   /**
    * With no node URL, writes a root-level <node>-unavailable.txt explaining why and adds no node
    * folder. Otherwise it adds two entries from URL U: service-logs.txt from
    * U/api/support/logfile/gridservice, and thread-info.txt from U/api/support/logfile/gridthread.
    */
   private void addZipEntriesForNode(ZipOutputStream zipOutputStream, String resourceName, String nodeUrl, String nodeName) throws IOException {
      if (StringUtil.isEmpty(nodeUrl)) {
         String noWebUrl = "Cannot download logs for node " + nodeName + " as grid.web.url is not configured for this worker.";
         LOG.info(noWebUrl);
         ZipEntry serviceZipEntry = new ZipEntry(resourceName + "/" + nodeName + "-unavailable.txt");
         zipOutputStream.putNextEntry(serviceZipEntry);
         IoUtil.writeOutputStream(noWebUrl.getBytes(StandardCharsets.UTF_8), zipOutputStream);
         zipOutputStream.closeEntry();
         return;
      }
      String nodeUrlResourcePrefix = nodeUrl + "/api/support/logfile/";
      addZipEntryForNode(resourceName, nodeName, "service-logs.txt", nodeUrlResourcePrefix + "gridservice", "service logs", zipOutputStream);
      addZipEntryForNode(resourceName, nodeName, "thread-info.txt", nodeUrlResourcePrefix + "gridthread", "thread dump", zipOutputStream);
   }

   /**
    * Adds the local entries in a fixed order: service-logs.txt, thread-info.txt, system-info.json,
    * then sd-cards.csv when asked. An exception stops the remaining parts.
    */
   private void addBackendLogs(String resourceName, ZipOutputStream zipOutputStream, boolean includeSdCards) throws Exception {
      addServiceLog(resourceName, zipOutputStream);
      addThreadDump(resourceName, zipOutputStream);
      addSystemInfo(resourceName, zipOutputStream);

      if (includeSdCards) {
         addSdCardInfo(resourceName, zipOutputStream);
      }
   }

   /**
    * Writes the requested logs as a zip file - where the requested logs depend on the presence of a device id parameter.
    *
    * @param resourceName The name of the parent folder to be contained in the zip file
    * @param result The stream the zip file is written to
    * @param includeSdCards Whether sd card info should also be logged
    */
   void generateResult(String resourceName, OutputStream result, boolean includeSdCards) {
      // Closing the ZipOutputStream finishes the archive and also closes the response stream it
      // wraps.
      try (ZipOutputStream zipOutputStream = new ZipOutputStream(result)) {

         ZipEntry rootFolder = new ZipEntry(resourceName + "/");
         zipOutputStream.putNextEntry(rootFolder);
         zipOutputStream.closeEntry();

         // Tests null, unlike retrieve's isEmpty check, so only a null did selects backend logs
         // here.
         if (did == null) {
            addBackendLogs(resourceName, zipOutputStream, includeSdCards);
         } else {
            addDeviceLogs(resourceName, zipOutputStream);
         }

      } catch (EOFException | SocketTimeoutException e) {
         LOG.error(CLIENT_DISCONNECTED_DURING_DOWNLOAD);
      } catch (Exception exception) {
         LOG.error(exception, ERROR_GENERATING_LOG_FILE);
      }
   }

   /**
    * Swallows every failure after logging it, because it feeds an attachment with no error path.
    */
   private void generateSdCardInfoSafe(OutputStream outputStream) {
      try {
         generateSdCardInfo(outputStream);
      } catch (Exception e) {
         LOG.error(e, "Failed to generate SD card info");
      }
   }

   /**
    * Copies a temporary SD_CARDS_INFO service log resource into the stream.
    */
   private void generateSdCardInfo(OutputStream outputStream) throws Exception {
      // The temporary service resource is deleted once the transfer ends, whether or not it
      // succeeds.
      ServiceResource.ServiceLogResource serviceLogResource = getLogic().createServiceLogResource("sd-cards-info", PssLog.LogType.SD_CARDS_INFO);
      try {
         serviceLogResource.transfer(outputStream);
      } finally {
         getLogic().deleteServiceResource(serviceLogResource, true);
      }
      // Reached only after a successful transfer. On failure the exception propagates once the
      // resource has been deleted.
      outputStream.flush();
   }

   /**
    * Appends the sd card info to the provided zip file stream
    *
    *
    * @param rootFolderName the root folder name for all logs
    * @param zipOutputStream the destination zip file stream
    * @throws Exception if an error is encountered whilst exporting the sd card info
    */
   void addSdCardInfo(String rootFolderName, ZipOutputStream zipOutputStream) throws Exception {
      // Puts the CSV at the zip root next to the other backend files.
      ZipEntry zipEntry = new ZipEntry(rootFolderName + "/sd-cards.csv");
      zipOutputStream.putNextEntry(zipEntry);
      generateSdCardInfo(zipOutputStream);
      zipOutputStream.closeEntry();
   }

   /**
    * Appends the System Info JSON file to the provided zip file stream
    *
    * @param rootFolderName the root folder name for all logs
    * @param zipOutputStream the destination zip file stream
    * @throws IOException if writing to the zip file stream fails
    */
   void addSystemInfo(String rootFolderName, ZipOutputStream zipOutputStream) throws IOException {
      // Serialises the provider's current snapshot as JSON under the root folder.
      ZipEntry zipEntry = new ZipEntry(rootFolderName + "/system-info.json");
      zipOutputStream.putNextEntry(zipEntry);
      SystemInfo systemInfo = systemInfoProvider.get();
      // Uses the platform default charset, and is flushed rather than closed, because closing it
      // would also close the zip stream.
      OutputStreamWriter writer = new OutputStreamWriter(zipOutputStream);
      writer.write(MetadataGsonBuilder.createSimpleGson().toJson(systemInfo));
      // Without this flush, buffered characters would land after closeEntry or be lost.
      writer.flush();
      zipOutputStream.closeEntry();
   }

   /**
    * @return A list holding the device for the did parameter, or an empty list if did is null or the device is not in the database.
    */
   private List<Device> getDevices() {
      // Only the local device controller is used. If the device is unknown or not persisted, the
      // list is empty and the zip holds just the devices/ folder.
      if (did != null) {
         DeviceController dc = getLogic().deviceLogic().findDeviceController(did);
         if (dc != null && dc.isInDatabase()) {
            return CollectionUtil.list(dc.getDevice());
         }
      }
      return Collections.emptyList();
   }

   /**
    * Appends the audit log and aux files of the did parameter device to the provided zip file stream.
    * Aux files will be appended as separate files to the device log folder, with a maximum number of entries not to exceed MAX_AUX_FILES.
    *
    *
    * @param rootFolderName the root folder name for all logs
    * @param zipOutputStream the destination zip file stream
    * @throws IOException if an error occurs when transferring the logs of the deviceLogs zip file entry
    */
   void addDeviceLogs(String rootFolderName, ZipOutputStream zipOutputStream) throws IOException {
      // Written even when getDevices is empty, so a device zip always contains this folder.
      zipOutputStream.putNextEntry(new ZipEntry(rootFolderName + "/devices/"));
      zipOutputStream.closeEntry();

      for (Device device : getDevices()) {
         // For root R and directory name D, this makes the folder R/devices/D/. The log file below
         // is R/devices/D/device_D.log.
         String logFileName = String.format("%s/devices/%s/", rootFolderName, Device.getDeviceDirName(device.getLongId()));
         ZipEntry zipEntry = new ZipEntry(logFileName);
         zipOutputStream.putNextEntry(zipEntry);
         zipOutputStream.closeEntry();

         logFileName = String.format("%1$s/devices/%2$s/device_%2$s.log", rootFolderName, Device.getDeviceDirName(device.getLongId()));
         zipEntry = new ZipEntry(logFileName);
         zipOutputStream.putNextEntry(zipEntry);
         // getBytes() without a charset encodes the report in the platform default charset.
         zipOutputStream.write(getDeviceLogString(device).getBytes());
         zipOutputStream.closeEntry();

         addDeviceAuxFiles(device, rootFolderName, zipOutputStream);
      }
   }

   /**
    * Adds up to MAX_AUX_FILES recent aux files of the device into its folder, each named after the
    * file. Each file has its own catch, so a failure to open or copy one is logged and the next
    * file goes on. If the copy fails mid-file, the next putNextEntry closes that entry.
    */
   private void addDeviceAuxFiles(Device d, String rootFolderName, ZipOutputStream zipOutputStream) {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         List<DeviceAuxFile> auxillaryFiles = ctxt.db.deviceAuxFiles.getRecentAuxillaryFiles(d, MAX_AUX_FILES);
         for (DeviceAuxFile daf : auxillaryFiles) {
            Device device = daf.getDevice();

            String dumpFileName = String.format("%s/devices/%s/%s", rootFolderName, Device.getDeviceDirName(device.getLongId()), daf.getName());
            LOG.info("Appending device file %s", dumpFileName);
            ZipEntry zipEntry = new ZipEntry(dumpFileName);

            // With no download time set, ZipOutputStream stamps the entry with the current time
            // instead.
            Date dafDownloadTime = daf.getDownloadTimeStamp();
            if (dafDownloadTime != null) {
               zipEntry.setLastModifiedTime(FileTime.fromMillis(dafDownloadTime.getTime()));
            }

            try (LockedFileStoreFile file = getLogic().getLockedFileStoreFile(daf);
                 InputStream is = file.read();) {
               // The entry is opened only after the file opens, so a file that can't be opened
               // leaves no empty entry behind.
               zipOutputStream.putNextEntry(zipEntry);
               IoUtil.copyInputStreamToOutputStream(is, zipOutputStream, 4096);
               zipOutputStream.closeEntry();
            } catch (Throwable t) {
               // Only the throwable's string form is logged here, without a stack trace.
               LOG.error("Failed to store device aux file %s: %s", dumpFileName, t.toString());
            }

         }
      }
   }

   /**
    * Wraps a writer in the download logic's hashing stream for this request's HTTP response.
    */
   StreamingOutput createHashingStream(StreamingOutput delegate) {
      return getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), delegate);
   }

   /**
    * Writes the PSS logs to the provided stream
    *
    * @param name name of the service log resource
    * @param outputStream Stream to write the log content to
    * @throws Exception if an error is encountered whilst exporting PSS logs
    */
   void generateServiceLog(String name, OutputStream outputStream) throws Exception {
      // The name only labels the temporary PSS_LOG resource, which is always deleted in finally.
      // The flush below runs only when the transfer succeeds.
      ServiceResource.ServiceLogResource serviceLogResource = getLogic().createServiceLogResource(name, PssLog.LogType.PSS_LOG);
      try {
         serviceLogResource.transfer(outputStream);
      } finally {
         getLogic().deleteServiceResource(serviceLogResource, true);
      }
      outputStream.flush();
   }

   /**
    * Appends the PSS logs to the provided zip file stream
    *
    *
    * @param rootFolderName the root folder name for all logs
    * @param zipOutputStream the destination zip file stream
    * @throws IOException if calling closeEntry() results in an error
    * @throws Exception if an error is encountered whilst exporting PSS logs
    */
   void addServiceLog(String rootFolderName, ZipOutputStream zipOutputStream) throws Exception {
      // Writes the log under the fixed entry service-logs.txt, with "service-logs" as the resource
      // label.
      ZipEntry zipEntry = new ZipEntry(rootFolderName + "/service-logs.txt");
      zipOutputStream.putNextEntry(zipEntry);
      generateServiceLog("service-logs", zipOutputStream);
      zipOutputStream.closeEntry();
   }

   /**
    * Appends the thread dump information to the provided zip file stream
    *
    *
    * @param rootFolderName the root folder name for all logs
    * @param zipOutputStream the destination zip file stream
    * @throws IOException if calling closeEntry() results in an error
    */
   void addThreadDump(String rootFolderName, ZipOutputStream zipOutputStream) throws IOException {
      // Fills thread-info.txt at the root of the zip.
      ZipEntry zipEntry = new ZipEntry(rootFolderName + "/thread-info.txt");
      zipOutputStream.putNextEntry(zipEntry);
      generateThreadDump(zipOutputStream);
      zipOutputStream.closeEntry();
   }

   /**
    * The writer wraps the caller's stream without closing it, so zip entries can follow. Warnings
    * and errors are routed to info, so every message lands in the text with a CRLF ending. A write
    * failure inside info is swallowed and logged only when trace is on, so the dump can be cut
    * short without error. Only the header and the final flush can throw.
    */
   void generateThreadDump(OutputStream outputStream) throws IOException {
      OutputStreamWriter writer = new OutputStreamWriter(outputStream);
      ThreadUtil.ThreadInfoWriter log = new ThreadUtil.ThreadInfoWriter() {
         @Override public void warn(String str) { info(str); }
         @Override public void error(String str) { info(str); }

         @Override
         public void info(String str) {
            try {
               writer.write(str);
               writer.write("\r\n");
            } catch (IOException e) {
               if (LOG.doTrace())
                  LOG.error(e, "Failure while writing thread dump");
            }
         }
      };

      writer.write("Thread information at " + new Date() + ":\r\n\r\n");
      // Writes all thread status lines through the writer above; the dump is only in the stream
      // once the flush below runs.
      ThreadUtil.writeThreadStatusInfo(log, false);
      writer.flush();
   }

   /**
    * Gets the log string for the provided device.
    * The log string contains the recent audit log entries of the device.
    *
    * @param device the device whose logs string is returned
    * @return device log string
    */
   private String getDeviceLogString(Device device) {
      // Kept as the documented entry point; all the work happens in getDeviceLogReport.
      return getDeviceLogReport(device);
   }

   /**
    * Reads up to MAX_AUDIT_LOG_ENTRIES local audit entries for this device from the last six
    * months, through a read-only context. It writes one comma-separated line per entry, padded to
    * widths 23, 24, 14 and 60 before the free text. Lines appear in the reverse of the order the
    * query returns.
    */
   private String getDeviceLogReport(Device device) {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         // minusMonths clamps the day, so a start on the 31st can land on the last day of a
         // shorter month. The start uses the server's default zone.
         Date startDate = Date.from(ZonedDateTime
               .ofInstant(DateUtil.getInstant(), ZoneId.systemDefault())
               .minusMonths(DEVICE_AUDIT_LOG_ENTRIES_REPORT_MONTHS)
               .toInstant()
         );
         List<AuditEntry> entries = ctxt.db.auditEntries.find(startDate, null,
               Basestation.LOCAL, List.of(device), false, null, null, null, null, null,
               null, null, null, null, MAX_AUDIT_LOG_ENTRIES, false);
         StringBuilder sb = new StringBuilder();
         // reversed() gives a reversed view of the list, so the query result itself is left
         // unchanged.
         for (AuditEntry entry : entries.reversed()) {
            String s = String.format("%-23s, %-24s, %-14s, %-60s, %s", entry.getTimestamp(),
                  entry.getEventType(), entry.getUser().getFullUsername(true),
                  entry.getDetailsReport(), entry.getText());
            sb.append(s).append(LINE_SEPARATOR);
         }
         return sb.toString();
      }
   }

   /**
    * Copies a temporary USER_IMPORT_LOG resource, always deleting it afterwards. Every failure is
    * only logged, because the attachment has no error path.
    */
   void generateUserImportLog(OutputStream outputStream) {
      try {
         ServiceResource.ServiceLogResource serviceLogResource = getLogic().createServiceLogResource("user-import-logs", PssLog.LogType.USER_IMPORT_LOG);
         try {
            serviceLogResource.transfer(outputStream);
         } finally {
            getLogic().deleteServiceResource(serviceLogResource, true);
         }
         outputStream.flush();
      } catch (EOFException | SocketTimeoutException e) {
         LOG.error(CLIENT_DISCONNECTED_DURING_DOWNLOAD);
      } catch (Exception exception) {
         LOG.error(exception, ERROR_GENERATING_LOG_FILE);
      }
   }

   /**
    * Builds a new SimpleDateFormat per call, since that class is not thread-safe. It formats in
    * the JVM default time zone.
    */
   private static String getFileDateSuffix() {
      return new SimpleDateFormat(DATE_FORMAT).format(DateUtil.getNow());
   }
}
