package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletInputStream;

import java.util.HashMap;

/**
 * We have a device and we want to suck its bytes into the server so we create this
 * little unique url and tell the device to upload to it. Then when the device does we
 * win all the bytes.
 */
public class ExternalAgentDownloadStreamManager
{
    private static final Log LOG = Log.makeLog();

    private final String baseUploadUri;
    private final HashMap<String, FileReadRequest> streamsById = new HashMap<>();

    public ExternalAgentDownloadStreamManager(String baseUploadUri)
    {
        this.baseUploadUri = baseUploadUri;
    }

    public synchronized void register(String downloadId, FileReadRequest stream)
    {
        this.streamsById.put(downloadId, stream);
    }

    public String getUrl(String downloadId)
    {
        // The id is appended as is, so baseUploadUri must already end with any separator it needs.
        return baseUploadUri + downloadId;
    }

    public synchronized void unregister(String downloadId, FileReadRequest stream)
    {
        this.streamsById.remove(downloadId);
    }

    public void handleUpload(String id, ServletInputStream stream, Runnable finishedCallback)
    {
        StreamManagerFileReadRequest readRequest;
        synchronized (this)
        {
            // The cast assumes every registered request is a StreamManagerFileReadRequest.
            readRequest = (StreamManagerFileReadRequest) this.streamsById.get(id);
        }

        // An upload nobody takes still has its callback run and its stream closed, so the device
        // side is not left hanging.
        if (readRequest == null || !readRequest.handleUpload(stream, finishedCallback))
        {
            // be nice to our friend device
            try
            {
                if (finishedCallback != null) finishedCallback.run();
            }
            catch (Throwable t)
            {
                LOG.error(t, "Error calling upload handler finishedCallback");
            }
            IoUtil.close(stream);
        }
    }
}
