/*
 * Three retention types: global, permanent and custom.
 */
package com.albenex.pss.manager.model.evidence.tag;

public enum RetentionTypeAdto {
    global,
    permanent,
    custom,
}
