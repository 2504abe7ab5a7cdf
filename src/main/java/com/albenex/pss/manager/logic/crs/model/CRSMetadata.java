package com.albenex.pss.manager.logic.crs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The archive recordings a CRS host offers for download: its phone calls and radio calls.
 */
public class CRSMetadata {
    public List<PhoneCall> phoneCalls;
    public List<RadioCall> radioCalls;

    /** Every call of the answer, phone calls first; empty when there are none. */
    public List<Call> getCalls() {
        List<Call> calls = new ArrayList<>();
        if (phoneCalls != null) {
            calls.addAll(phoneCalls);
        }
        if (radioCalls != null) {
            calls.addAll(radioCalls);
        }
        return calls;
    }
}
