/*
 * An abstract call record that extends Channel with call timing, caller and answerer details and
 * extra info. getSanitizedCallId turns the call ID into a file-name-safe string and rejects an
 * empty ID.
 */
package com.albenex.pss.manager.logic.crs.model;

import com.albenex.pss.util.StringUtil;

import java.util.List;

public abstract class Call extends Channel{
    public Type type;
    public String callId;
    public String startTime;
    public String endTime;

    /**
     * How long the call rang in ms before it was answered
     */
    public int ringingDurationInMs;

    /**
     * Duration of the call in milliseconds
     */
    public int callDurationInMs;
    public String callerName;
    public String callerNumber;
    public String answererName;
    public String answererNumber;
    public List<AdditionalInfo> additionalInfo;

    public String getSanitizedCallId() {
        if (StringUtil.isEmpty(callId)) throw new IllegalArgumentException("CRS call ID must not be empty");
        String name = StringUtil.toSafeFileName(callId);
        // A name of only "." or ".." would refer to the current or parent directory, so its dots
        // become dashes: ".." returns "--".
        if (name.equals(".") || name.equals(".."))
            name = name.replace('.', '-');
        return name;
    }
}
