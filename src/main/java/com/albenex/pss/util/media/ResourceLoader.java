package com.albenex.pss.util.media;

import com.albenex.pss.util.Log;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads images for the user interface from the class path.
 */
public class ResourceLoader {

    private static final Log LOG = Log.makeLog();

    /** The icon at the class path location (such as "com/albenex/.../warning_16.png"); null if it is not there. */
    public static ImageIcon createIcon(String path) {
        URL url = ResourceLoader.class.getClassLoader().getResource(path);
        if (url == null) {
            LOG.warn("Icon resource not found: %s", path);
            return null;
        }
        return new ImageIcon(url);
    }
}
