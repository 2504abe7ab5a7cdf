package com.albenex.pss.util;

/**
 * A yes/no answer that may not be known yet (OTHER).
 */
public enum Ternary {
    FALSE,
    TRUE,
    OTHER
}
