package com.albenex.pss.manager.logic.download;

/**
 * The outcome of asking a device for the signature (JWS) of a downloaded file.
 */
public class DownloadSignatureRetrievalResult {

    public enum DownloadFileSignatureResult {
        /**
         * The device returned a signature, in jws.
         */
        SUCCESS,
        /**
         * The device does not sign files, or signing is turned off.
         */
        UNSUPPORTED,
        /**
         * The device could not answer now; ask again later.
         */
        TRY_AGAIN,
        /**
         * Asking failed.
         */
        ERROR
    }

    public DownloadFileSignatureResult result;
    public String jws;

    public DownloadSignatureRetrievalResult() {
    }

    private DownloadSignatureRetrievalResult(DownloadFileSignatureResult result, String jws) {
        this.result = result;
        this.jws = jws;
    }

    public static DownloadSignatureRetrievalResult success(String jws) {
        return new DownloadSignatureRetrievalResult(DownloadFileSignatureResult.SUCCESS, jws);
    }

    /**
     * For files that come without a signature (imports, synthesised photos, devices that do not
     * sign): the same as a device that does not support signing.
     */
    public static DownloadSignatureRetrievalResult noSignature() {
        return new DownloadSignatureRetrievalResult(DownloadFileSignatureResult.UNSUPPORTED, null);
    }

    public static DownloadSignatureRetrievalResult unsupported() {
        return new DownloadSignatureRetrievalResult(DownloadFileSignatureResult.UNSUPPORTED, null);
    }

    public static DownloadSignatureRetrievalResult error() {
        return new DownloadSignatureRetrievalResult(DownloadFileSignatureResult.ERROR, null);
    }

    public DownloadFileSignatureResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(result);
    }
}
