package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.security.SecureRandom;

/**
 * Makes the one-time codes transfer agents register with: 20 random characters from an alphabet
 * without look-alike letters and digits (about 100 bits).
 */
public class TransferAgentRegistrationCodeGenerator {
    private static final char[] ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    private static final int LENGTH = 20;
    private final SecureRandom random = new SecureRandom();

    public String generate() {
        char[] code = new char[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            code[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        }
        return new String(code);
    }
}
