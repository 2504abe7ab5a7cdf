/*
 * Logs in over RMI to the service StartedService runs, as the administrator. It checks the
 * session's validity, permissions and settings. It checks that a second console login is refused
 * with MultipleConnectionsException while a wrong password gets a PssLoginException of another
 * kind. adminSession and connect are public static so that other tests can reuse the one admin
 * session and the lookup.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin console's RMI client: it finds "pss-server" on the started service and logs in there. */
public class RmiUiClientTest {

    /**
     * Set on the first adminSession call and never cleared, so it lives for the whole test JVM.
     */
    private static PssServerSession session;

    /** The administrator's console session; the server holds one console session at a time, so the tests share it. */
    public static synchronized PssServerSession adminSession() throws Exception {
        // The method is synchronized, so concurrent first callers still create only one session.
        if (session == null) {
            session = connect().getServerSession(Credentials.forAppUser(StartedService.ADMIN, StartedService.ADMIN_PASSWORD.toCharArray()), CLIENT);
        }
        return session;
    }

    /**
     * Although declared below adminSession, the field is set during class initialization, before
     * any static method can run.
     */
    private static final ClientConnectInfo CLIENT = new ClientConnectInfo(new DomainUser("console-test", null), "127.0.0.1", "Linux");

    public static PssServerRemote connect() throws Exception {
        // Makes sure the service is up before the registry lookup.
        StartedService.get();
        RmiOverrideSocketFactory socketFactory = new RmiOverrideSocketFactory(null);
        // Port 1099 is the standard RMI registry port.
        PssServerRemote server = RmiUiClient.connectToPssServer(new ServerAddress("127.0.0.1", 1099, false), socketFactory, new RmiHelper(socketFactory));
        assertNotNull(server, "pss-server not found on 127.0.0.1:1099");
        return server;
    }

    @Test
    void consoleLogsInAndIsTheOnlyConsoleSession() throws Exception {
        PssServerSession admin = adminSession();
        assertTrue(admin.checkIfStillValid());
        assertTrue(admin.hasPermission(PssPermission.AUDIT_VIEW_ALL));
        assertNotNull(admin.getSettings().getSettings());
        // Run while the shared admin session is held, so a second console login must be refused.
        assertThrows(MultipleConnectionsException.class, () -> connect().getServerSession(
                Credentials.forAppUser(StartedService.ADMIN, StartedService.ADMIN_PASSWORD.toCharArray()), CLIENT));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        PssLoginException refused = assertThrows(PssLoginException.class, () -> connect().getServerSession(
                Credentials.forAppUser(StartedService.ADMIN, "wrong".toCharArray()), CLIENT));
        // assertThrows accepts any subtype, so this rules out a MultipleConnectionsException. The
        // wrong password must be refused as such, whether or not the shared admin session is open.
        assertFalse(refused instanceof MultipleConnectionsException, refused.toString());
    }
}
