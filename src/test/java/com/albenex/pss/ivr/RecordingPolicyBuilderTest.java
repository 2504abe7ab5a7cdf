package com.albenex.pss.ivr;

import com.albenex.pss.manager.webserver.api.dto.IvrSettingsAdto;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The recording policy the in-vehicle recorder is given for its recording mode. */
class RecordingPolicyBuilderTest {

    /** Always-on recording without an ignition condition records all the time. */
    @Test
    void alwaysModeWithoutIgnitionRecordsAllTheTime() {
        RecordingPolicyBuilder builder = new RecordingPolicyBuilder(IvrSettingsAdto.RecordingMode.ALWAYS, 3600);
        builder.setSensorNames(null, null, 0);
        assertEquals("true", builder.generatePolicy().autoRecord);
    }
}
