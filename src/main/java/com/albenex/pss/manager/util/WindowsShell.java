package com.albenex.pss.manager.util;

import java.io.IOException;
import java.net.URI;

/**
 * Windows shell actions.
 */
public class WindowsShell {

    /** Opens the URI in the user's default browser. */
    public static void openBrowser(URI uri) throws IOException {
        new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toString()).start();
    }
}
