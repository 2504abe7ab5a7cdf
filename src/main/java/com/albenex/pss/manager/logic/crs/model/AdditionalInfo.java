package com.albenex.pss.manager.logic.crs.model;

/**
 * One extra name/value detail that the CRS host reports with a call.
 */
public class AdditionalInfo {
    public String name;
    public String value;
}
