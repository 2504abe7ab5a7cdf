package com.albenex.pss.manager.logic.tvm;

/**
 * How much attention a TVM event or a GPIO state calls for. The GPIO interpretation rules name
 * the severities in lower case ("alert", "severe").
 */
public enum TvmEventSeverity {
    ALERT,
    SEVERE;

    /** The severity named in a rule, ignoring case; null for an empty or unknown name. */
    public static TvmEventSeverity fromRuleName(String name) {
        if (name == null) {
            return null;
        }
        for (TvmEventSeverity s : values()) {
            if (s.name().equalsIgnoreCase(name.trim())) {
                return s;
            }
        }
        return null;
    }
}
