package com.albenex.pss.manager.logic.crs.model;

import java.util.List;

/**
 * The body that sets the third-party flag on calls at a CRS host: the flag number, its value, and
 * the phone or radio call ids it applies to.
 */
public class CRSThirdPartyFlagModel {
    public final int flagNumber;
    public final int flagValue;
    public final List<String> phoneCallIds;
    public final List<String> radioCallIds;

    public CRSThirdPartyFlagModel(int flagNumber, int flagValue, List<String> phoneCallIds, List<String> radioCallIds) {
        this.flagNumber = flagNumber;
        this.flagValue = flagValue;
        this.phoneCallIds = phoneCallIds;
        this.radioCallIds = radioCallIds;
    }
}
