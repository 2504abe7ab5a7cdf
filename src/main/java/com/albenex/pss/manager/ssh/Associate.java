/*
 * Runs the pss-associate program on the device over SSH and gives it, as input, a
 * newline-separated record of host, user, public key text and key fingerprint. The explicit flag
 * adds the associate argument to the command line. run executes the command and then calls check
 * with an empty prefix.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.manager.model.Key;
import com.albenex.pss.util.StringUtil;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.util.Arrays;

public class Associate extends RemoteDeviceCommand {
    private static final String CMD = "/sbin/pss-associate";
    private static final String EXPLICIT_CMD = "/sbin/pss-associate associate";

    public Associate(Connection connection, boolean explicit, Key key, String host, String user) {
        super(connection, explicit ? EXPLICIT_CMD : CMD, input(key, host, user));
    }

    /**
     * Each field is followed by one newline, including the last. Host and user are UTF-8 and cut
     * to at most 40 bytes; key text and fingerprint are ASCII and are not shortened.
     */
    private static byte[] input(Key key, String host, String user) {
        byte[] hostBytes = StringUtil.toUtf8(host);
        if (hostBytes.length > 40) {
            hostBytes = Arrays.copyOf(hostBytes, 40);
        }
        byte[] userBytes = StringUtil.toUtf8(user);
        if (userBytes.length > 40) {
            userBytes = Arrays.copyOf(userBytes, 40);
        }
        byte[] keyBytes = StringUtil.toAscii(key.getPublicKeyText());
        byte[] fingerprintBytes = StringUtil.toAscii(key.getFingerprint());
        // Example: host cam01 and user admin (5 bytes each), 380-byte key text and a 47-byte
        // fingerprint give 5+1+5+1+380+1+47+1 = 441 bytes.
        byte[] bytes = new byte[hostBytes.length +
                               1             +
                               userBytes.length +
                               1             +
                               keyBytes.length +
                               1             +
                               fingerprintBytes.length +
                               1];
        int i = 0;
        System.arraycopy(hostBytes, 0, bytes, i, hostBytes.length);
        i += hostBytes.length;
        bytes[i++] = '\n';
        System.arraycopy(userBytes, 0, bytes, i, userBytes.length);
        i += userBytes.length;
        bytes[i++] = '\n';
        System.arraycopy(keyBytes, 0, bytes, i, keyBytes.length);
        i += keyBytes.length;
        bytes[i++] = '\n';
        System.arraycopy(fingerprintBytes, 0, bytes, i, fingerprintBytes.length);
        i += fingerprintBytes.length;
        bytes[i++] = '\n';
        assert i == bytes.length;
        return bytes;
    }

    @Override
    public Associate run() throws IOException, InterruptedException {
        super.run();
        check("");
        return this;
    }
}
