/*
 * Holds one archive search as seven immutable strings: the time window, the phone and radio
 * switches, the third-party flag filter and the page number. They are passed already formatted,
 * since nothing here converts or checks them.
 */
package com.albenex.pss.manager.logic.crs.model;

/**
 * The archive-recordings search body sent to a CRS host. Every value travels as a string.
 */
public class SearchRecordingsParams {
    public final String startTime;
    public final String endTime;
    public final String includePhoneCalls;
    public final String includeRadioCalls;
    public final String thirdPartyFlagSet;
    public final String pageNumber;
    public final String thirdPartyFlagValue;

    /**
     * All seven parameters share one type, so a swapped pair still compiles; pageNumber sits
     * between the two flag values.
     */
    public SearchRecordingsParams(String startTime, String endTime, String includePhoneCalls, String includeRadioCalls,
                                  String thirdPartyFlagSet, String pageNumber, String thirdPartyFlagValue) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.includePhoneCalls = includePhoneCalls;
        this.includeRadioCalls = includeRadioCalls;
        this.thirdPartyFlagSet = thirdPartyFlagSet;
        this.pageNumber = pageNumber;
        this.thirdPartyFlagValue = thirdPartyFlagValue;
    }
}
