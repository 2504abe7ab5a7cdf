package com.albenex.pss.manager.logic.steganography;

/**
 * Makes the message hidden in a file by steganography.
 */
@FunctionalInterface
public interface SteganographyMessageProvider {

    /**
     * @param steganographyObjectId - id of the object the file belongs to (for example an export signature)
     * @param currentUsername - the user the file is being given to
     * @return the message to hide
     */
    String execute(String steganographyObjectId, String currentUsername);
}
