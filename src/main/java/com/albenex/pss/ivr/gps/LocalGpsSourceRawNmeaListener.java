/*
 * Callback for raw NMEA lines, bracketed by start and end block calls.
 */
package com.albenex.pss.ivr.gps;

public interface LocalGpsSourceRawNmeaListener {
    void startNmeaBlock();

    void receiveNmeaLine(String line);

    void endNmeaBlock();
}
