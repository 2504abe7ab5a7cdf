/*
 * Common contract for sending one local file to a remote directory, with startup and shutdown
 * managing the connection and results reported through callbacks.
 */
package com.albenex.pss.manager.util.uploader;

import com.albenex.pss.i18n.UiBundle;

import java.io.File;
import java.util.function.Consumer;

public interface Uploader {
    void upload(File toUpload, 
                String name, 
                String dir,
                Runnable onSuccess,
                Consumer<UiBundle.MessageFormatArgs> onFailure);
    
    boolean startup();
    
    default boolean testConnectionByLogin() {
        // Implementations that do not override this report no working connection.
        return false;
    }
    
    void shutdown();
}
