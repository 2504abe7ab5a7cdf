package com.albenex.pss.manager.logic.crs.model;

import java.util.ArrayList;

/* complete meta data of phone call */
public class PhoneCallMetadata {
    /**
     * Times are kept as the raw strings received; durations are whole milliseconds in an int.
     */
    public String startTime;
    public String endTime;
    public int ringingDurationInMs;
    public int callDurationInMs;
    public Object lineId; /* TODO: needs type */
    public String callerName;
    public String callerNumber;
    public String answererName;
    public String answererNumber;
    public String callPriority;
    public String callType;
    public Object callCategoryId; /* TODO: needs type */
    public Object callCategoryName; /* TODO: needs type */
    public boolean rebuiltHistoryAfterFailure;
    public boolean callRecovered;
    /**
     * Lists may be null when the source omits them.
     */
    public ArrayList<AdditionalInfo> additionalInfo;
    public ArrayList<Channel> channels;
    public ArrayList<String> conferenceIds;
    public Object token; /* TODO: needs type */
    public String callId;
    public Object consoleName;
}
