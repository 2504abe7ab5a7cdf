package com.albenex.pss.rug.freemarker;

import freemarker.template.Configuration;
import freemarker.template.Version;

/**
 * FreeMarker settings shared by the templates the server renders (reports, notifications, export
 * descriptions): the version of the template language they are written for.
 */
public class FmLayout {

    /** Template language version every FreeMarker Configuration here is created with. */
    public static final Version FREEMARKER_VERSION = Configuration.VERSION_2_3_34;

    private FmLayout() {
    }
}
