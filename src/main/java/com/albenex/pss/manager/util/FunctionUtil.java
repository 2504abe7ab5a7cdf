/*
 * Holds two static helpers: one feeds a stream to a callback in chunks, and the other checks
 * whether a temporary URL's target entity is gone.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.TemporaryAccessUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

public class FunctionUtil {
    public static boolean applyToStream(InputStream is, Function<byte[], Boolean> f) throws IOException {
        Boolean ok = true;
        int length = -1;
        byte[] buffer = new byte[4096];
        while ((ok != null && ok) && (length = is.read(buffer)) != -1) {
            // Each chunk is copied into an array of its exact size, so the callback never sees
            // stale bytes left in the reused buffer.
            byte[] read = new byte[length];
            System.arraycopy(buffer, 0, read, 0, length);
            // A false or null reply stops reading. An empty stream makes no calls and returns
            // true.
            ok = f.apply(read);
        }
        return ok != null && ok;
    }

    public static boolean isTargetDefunct(TemporaryAccessUrl tempUrl) {
        switch (tempUrl.getType()) {
            case INCIDENT:
            case CUSTOM:
                // INCIDENT and CUSTOM URLs both depend on the incident. DOWNLOAD depends on the
                // export job, and any other type is never defunct.
                return tempUrl.getIncident() == null || tempUrl.getIncident().isDeleted();
            case DOWNLOAD:
                return tempUrl.getExportJob() == null || tempUrl.getExportJob().isDeleted();
            default:
                return false;
        }
    }

}
