package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushMetadataAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

import java.util.Date;
import java.util.Optional;

public class ExternalAgentFilePushUploadManager
{
    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    // so we can do something after a complete has been "received"
    private final TracingExecutor executor;

    public ExternalAgentFilePushUploadManager(Logic logic, TracingExecutor executor)
    {
        this.logic = logic;
        this.executor = executor;
    }

    public PushUploadFile createNewUpload(String did, ExternalAgentFileAdto file, ExternalAgentFilePushMetadataAdto metadata) throws PushUploadFile.PushUploadSetupException
    {
        DeviceController deviceController = logic.deviceLogic().findDeviceController(did);
        PssFileType fileType = PssFileType.fromFileName(file.deviceFile);
        // Media files must arrive as multiple elements and other files as a single one; any other
        // mix throws an Error rather than a checked exception.
        if (fileType.isMedia())
        {
            // multi-file upload
            if (file.elements != null)
            {
                // The tick count is divided by 90 to give milliseconds, so 90 ticks is 1 ms; for
                // example 900,000 ticks gives an end 10,000 ms after the start.
                Date endTimestamp = file.startTimestamp == null || file.durationInTicks == null ? null
                        : new Date(file.startTimestamp.getTime() + (file.durationInTicks / 90L)); // perform a quick time calculation using ticks

                PssUserOrGroup owner = null;

                PssUserOrGroup assignedOperator = null;

                if (file.operator != null)
                    assignedOperator = logic.importDeviceOperatorMetadata(file.operator, new MetadataImportCache());

                // if the file names no operator, the owner falls back to the device controller's
                // default owner, then its assigned operator, then the default owner group.
                owner = calculateOwner(deviceController, assignedOperator);
                // This fallback runs after the owner is chosen, so the owner order from
                // calculateOwner still puts the default owner before the assigned operator.
                if (assignedOperator == null) assignedOperator = deviceController.getAssignedOperator(); // files without an operator get the device's assigned operator

                VideoFileUpdater videoFileUpdater = logic.dependencyResolver().getInstanceOf(VideoFileUpdater.class);

                VideoFile videoFile = videoFileUpdater.saveForExternalAgent(
                        // Device
                        deviceController.getDevice(),
                        //Full import File
                        file.importFile,
                        //Source Id
                        file.deviceFile,
                        //Is Complete == true (multi-part only)
                        true,
                        //Assigned operator (device assigned corrrected for null)
                        assignedOperator,
                        //Operator
                        file.operator,
                        //Recording File Source
                        file.startTimestamp,
                        //Recording End Date
                        endTimestamp,
                        //Recording Start Date (actual)
                        file.startTimestamp,
                        //Duration in ticks
                        Optional.ofNullable(file.durationInTicks).orElse(0L),
                        //pre-record
                        Boolean.TRUE == file.preRecording,
                        //PreRecordSecs
                        file.cfgPreRecordSecs != null ? file.cfgPreRecordSecs.intValue() : 0,
                        file.getRecordingUuid(),
                        Optional.ofNullable(file.fileIndex).orElse(0),
                        //Contains Bookmarks
                        Boolean.TRUE == file.containsBookmarks,
                        //(metadata) owner user group
                        owner,
                        file.isRoutineRecording());

                return PushUploadMultiFileVideoFile.create(logic, deviceController, file, fileType, videoFile, metadata);
            }
            // single file upload not supported
            else throw new Error("Single file video upload not supported");
        }
        else
        {
            // Device Aux File Upload
            if (file.elements != null)
            {
                throw new Error("Multi file device aux upload not supported");
            }
            else
            {
                return PushUploadDeviceAuxFile.create(logic, deviceController, file, fileType);
            }
        }
    }

    private PssUserOrGroup calculateOwner(DeviceController deviceController, PssUserOrGroup operator)
    {
        // The owner falls back in this order: the file's operator, the controller's default owner,
        // the controller's operator, then the global default owner.
        if (operator != null) return operator;
        else if (deviceController.getAssignedDefaultOwner() != null) return deviceController.getAssignedDefaultOwner();
        else if (deviceController.getAssignedOperator() != null) return deviceController.getAssignedOperator();
        else return logic.userAndGroupLogic().getDefaultOwner(); // nothing else known, use the default owner
    }

    public boolean tryCompletePushUpload(ExternalAgentSession agentSession, AuditSession auditSession, PushUploadFile pushUpload,
                                         String did, String eventId, Runnable completeCallback)
    {
        // completeIfReady decides whether the action runs; the device command is then sent on the
        // executor, not on the caller's thread.
        return pushUpload.completeIfReady(() -> executor.execute("complete-file-push", () ->
        {
            // Agents without file-push capability get no completion command; the callback then
            // runs at once.
            if (agentSession.isCapabilityRegistered(ExternalAgentCapability.upload_file_push))
            {
                // tell the device the upload is complete, and run the callback once it responds
                agentSession.sendCommand(new ExternalAgentCommand(executor,
                        ExternalAgentCommandAdto.FileUploadComplete(did, eventId))
                {
                    @Override
                    public void finished(Result result, ExternalAgentCommandResponseAdto response)
                    {
                        LOG.info("Device %s responded to file upload complete for %s: result = %s", did, eventId, result);
                        completeCallback.run();
                    }
                });
            }
            else completeCallback.run();
        }), auditSession);
    }

}
