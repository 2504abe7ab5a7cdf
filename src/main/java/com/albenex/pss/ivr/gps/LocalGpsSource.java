/*
 * Contract for a GPS source: register or remove raw and parsed NMEA listeners, and stop it.
 */
package com.albenex.pss.ivr.gps;

public interface LocalGpsSource {
    void addRawListener(LocalGpsSourceRawNmeaListener l);

    void removeRawListener(LocalGpsSourceRawNmeaListener l);

    void addParsedListener(LocalGpsSourceParsedNmeaListener l);

    void removeParsedListener(LocalGpsSourceParsedNmeaListener l);

    void shutdown();
}
