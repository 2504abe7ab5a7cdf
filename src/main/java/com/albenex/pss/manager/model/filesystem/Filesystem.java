package com.albenex.pss.manager.model.filesystem;

/** SKELETON */
public class Filesystem {
    public enum FileSpaceCategory {
        ALL, BACKUPS, EXPORTS, FOOTAGE, REPORTS, REPORT_AUTO_COPY, RESOURCES, XXX_ATTACHMENTS, XXX_VDS;
    }
}
