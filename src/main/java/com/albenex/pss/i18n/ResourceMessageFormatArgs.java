package com.albenex.pss.i18n;

/**
 * A resource key together with the arguments for its message, to be formatted later in the
 * reader's locale.
 */
public interface ResourceMessageFormatArgs<K> {

    K getKey();

    Object[] getArgs();

    boolean hasArgs();
}
