package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.UploadInitiation;

import java.util.function.Consumer;

/**
 * Starts the transfer of one file from its source (a device agent, an HTTP or SSH fetch) into a
 * download pipe, and fetches the file's signature.
 */
public interface DownloaderFileFetchInitiator {

    /**
     * Starts sending the file from the initiation's resume point into its pipe. closed is called
     * once the request has ended, with a fatal error message or null.
     */
    void initiateUploadAsync(UploadInitiation initiation, Consumer<String> closed);

    /**
     * Asks the source for the file's signature; the result goes to signatureConsumer.
     */
    void retrieveSignature(Consumer<DownloadSignatureRetrievalResult> signatureConsumer);

    /**
     * Whether an interrupted transfer can continue from where it stopped.
     */
    boolean canResume();
}
