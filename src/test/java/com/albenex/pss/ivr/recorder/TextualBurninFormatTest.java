/*
 * Checks that a textual burn-in with two date/time elements, one to the minute and a later one to
 * the second, reports seconds as its redraw interval.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.IvrBurninConfig;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * How often the burn-in text of a textual format has to be redrawn for its date/time elements.
 */
class TextualBurninFormatTest {

    @Test
    void aLaterDateTimeWithSecondsRefreshesEverySecond() {
        IvrBurninConfig conf = new IvrBurninConfig();
        conf.elements = List.of(element("yyyy-MM-dd HH:mm"), element("HH:mm:ss"));
        // The format is built with null as its second argument; only getTimeDisplayChangeInterval
        // is read.
        assertEquals(TimeUnit.SECONDS, new TextualBurninFormat(conf, null).getTimeDisplayChangeInterval());
    }

    /**
     * Builds a DATETIME element whose text is the date pattern.
     */
    private static IvrBurninConfig.IvrBurninElement element(String pattern) {
        IvrBurninConfig.IvrBurninElement e = new IvrBurninConfig.IvrBurninElement();
        e.type = IvrBurninConfig.DATETIME;
        e.text = pattern;
        return e;
    }
}
