package com.albenex.pss.manager.logic.calipsa.polling;

import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.TypedProperties;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * The poller of the AI redaction projects, on a Logic that gives only the init settings.
 */
class CalipsaStatusPollerTest {

    @Test
    void aGracefulShutdownStopsTheIdleSchedulerAtOnce() {
        InitSettings settings = new InitSettings(new TypedProperties()
                .add("calipsa.redaction.configuration.polling.frequency.secs", "5"));
        Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[]{Logic.class},
                (proxy, method, args) -> method.getName().equals("getInitSettings") ? settings : null);
        CalipsaStatusPoller poller = new CalipsaStatusPoller(CalipsaRedactionLogic.create(logic, null));
        // nothing is running, so the scheduler ends at once rather than after one polling interval
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> poller.shutdown(false));
    }
}
