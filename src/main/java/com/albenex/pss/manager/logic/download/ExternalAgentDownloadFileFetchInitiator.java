package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.FileReadRequest;
import com.albenex.pss.manager.model.UploadInitiation;

import java.util.List;
import java.util.function.Consumer;

/**
 * Fetches a file from a device through its external agent: the agent is asked (through the
 * listener, on the device's state machine) to upload the file to the pipe's upload address, from
 * the resume point. Devices named in the grid blacklist (by long or short id) upload only to this
 * server, never to a grid worker.
 */
public class ExternalAgentDownloadFileFetchInitiator implements DownloaderFileFetchInitiator {

    /**
     * The device side of an agent download: told when the download ends, asked to have the agent
     * upload the file and to fetch the file's signature.
     */
    public interface ExternalAgentDownloadListener extends DownloadImpl.DownloadTerminatedListener {

        void initiateFileRead(FileReadRequest request);

        void retrieveSignature(Consumer<DownloadSignatureRetrievalResult> signatureConsumer);
    }

    private final ExternalAgentDownloadListener listener;
    private final boolean acceptsAbsoluteUrl;

    public ExternalAgentDownloadFileFetchInitiator(ExternalAgentDownloadListener listener, List<String> blacklistedGridDeviceNames,
            DeviceController deviceController) {
        this.listener = listener;
        this.acceptsAbsoluteUrl = blacklistedGridDeviceNames == null
                || (!blacklistedGridDeviceNames.contains(deviceController.getDid())
                        && !blacklistedGridDeviceNames.contains(deviceController.getShortId()));
    }

    @Override
    public void initiateUploadAsync(UploadInitiation initiation, Consumer<String> closed) {
        listener.initiateFileRead(new FileReadRequest(initiation.getUploadUrl(acceptsAbsoluteUrl), initiation.getElement(),
                initiation.getResumePoint(), closed));
    }

    @Override
    public void retrieveSignature(Consumer<DownloadSignatureRetrievalResult> signatureConsumer) {
        listener.retrieveSignature(signatureConsumer);
    }

    @Override
    public boolean canResume() {
        return true;
    }
}
