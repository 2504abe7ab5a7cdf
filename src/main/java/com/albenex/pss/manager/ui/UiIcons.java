package com.albenex.pss.manager.ui;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The status icons of the console, loaded from the images beside this class; an icon whose image
 * is not packaged is null, and callers then show text only.
 */
public final class UiIcons {

    public static final Icon ICON_OKAY = load("okay.png");
    public static final Icon ICON_WARNING = load("warning.png");
    public static final Icon ICON_EMPTY = load("empty.png");

    private UiIcons() {
    }

    private static Icon load(String name) {
        URL url = UiIcons.class.getResource("icons/" + name);
        return url == null ? null : new ImageIcon(url);
    }
}
