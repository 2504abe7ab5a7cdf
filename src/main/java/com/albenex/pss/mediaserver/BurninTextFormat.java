package com.albenex.pss.mediaserver;

/**
 * The format of the text that a device burns into its video; its signature tells the server, in
 * a device's configuration metadata, which format the device was given.
 */
public interface BurninTextFormat {

	Integer getSignature();
}
