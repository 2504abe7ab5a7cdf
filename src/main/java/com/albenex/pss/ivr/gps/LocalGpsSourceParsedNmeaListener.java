/*
 * Callback that receives each NMEA line after it has been parsed.
 */
package com.albenex.pss.ivr.gps;

import com.albenex.pss.manager.util.NMEAParsedLine;

public abstract interface LocalGpsSourceParsedNmeaListener {
    void receiveParsedNmeaLine(NMEAParsedLine line);
}
