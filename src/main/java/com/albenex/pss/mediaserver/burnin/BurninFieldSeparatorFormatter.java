package com.albenex.pss.mediaserver.burnin;

/**
 * Decides what follows a burn-in field in the formatted text: the separator after a field that is
 * shown, and what is left of it when the field is hidden.
 */
public interface BurninFieldSeparatorFormatter {

    /**
     * @return the text to put after a shown field with the given value
     */
    String formatMapped(String value, String separator);

    /**
     * @return the text left in place of a hidden field's separator
     */
    String formatUnmapped(String separator);
}
