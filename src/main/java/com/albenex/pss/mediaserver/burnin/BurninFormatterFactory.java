package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.timecode.TimecodeTrackElementMapperImpl;

/**
 * Makes the burn-in formatter that keeps the fields of the timecode track elements asked for.
 */
public final class BurninFormatterFactory {

    private BurninFormatterFactory() {
    }

    public static BurninFormatter create() {
        return new BurninFormatterImpl(new TimecodeTrackElementMapperImpl(), new BurninFieldSeparatorFormatterFactory());
    }
}
