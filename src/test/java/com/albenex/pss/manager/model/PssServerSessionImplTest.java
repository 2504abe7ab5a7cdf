/*
 * Builds a server session whose only source of settings is a settings controller with a session
 * timeout of 10, then checks that the session is still valid a short while after it was made
 * without a timeout of its own.
 */
package com.albenex.pss.manager.model;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server side of an admin console session. */
class PssServerSessionImplTest {

    @Test
    void aSessionCreatedWithoutATimeoutLastsForTheSessionTimeoutSetting() throws Exception {
        Settings settings = new Settings(null);
        settings.setSessionTimeout(10);
        SettingsController controller = new SettingsController(settings, null, null);
        // The proxy answers getSettings with the controller built above and every other Logic
        // method with null, so the timeout the session uses comes only from these settings.
        Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[]{Logic.class},
                (proxy, method, args) -> method.getName().equals("getSettings") ? controller : null);
        PssServerSessionImpl session = PssServerSessionImpl.createPssServerSession(logic, null, null, null, null, null, null);
        // A 20 ms pause means the validity check is not made at the instant the session was
        // created.
        Thread.sleep(20);
        assertTrue(session.checkIfStillValid());
    }
}
