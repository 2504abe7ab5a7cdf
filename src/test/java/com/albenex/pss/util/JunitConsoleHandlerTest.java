/*
 * Swaps System.err for a print stream over an in-memory buffer, builds a JunitConsoleHandler, and
 * checks that the stream still accepts writes.
 */
package com.albenex.pss.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Setting up a JunitConsoleHandler leaves standard error open.
 */
class JunitConsoleHandlerTest {

    @Test
    void standardErrorStillTakesOutputAfterTheHandlerIsMade() {
        PrintStream originalErr = System.err;
        PrintStream err = new PrintStream(new ByteArrayOutputStream());
        System.setErr(err);
        try {
            new JunitConsoleHandler();
            err.print("still open");
            // checkError turns true once a write has failed, so false means the stream stayed
            // usable.
            assertFalse(err.checkError());
        } finally {
            // Restored so later tests write to the real standard error.
            System.setErr(originalErr);
        }
    }
}
