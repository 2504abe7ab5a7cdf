package com.albenex.pss.manager.model;

/** SKELETON */
public class ExportProfile {
    public enum OptionalExportBool {
        NO, NOT_APPLICABLE, NO_EDITABLE, YES, YES_EDITABLE;
    }
}
