/*
 * Contract for embedding a message, supplied per object and user by a provider, into a file and
 * returning the path of the marked file.
 */
package com.albenex.pss.manager.logic.steganography;

import java.nio.file.Path;

public interface SteganographyLogic {

    Path performSteganography(String steganographyObjectId, Path inputFile, String currentUsername, SteganographyMessageProvider messageProvider);
}
