package com.albenex.pss.mediaserver.burnin;

/**
 * One named field of a frame's burn-in text, such as its date or the device serial.
 */
public record BurninField(String name, String value) {
}
