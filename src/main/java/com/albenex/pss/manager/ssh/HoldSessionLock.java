/*
 * Takes a device session lock by running pss-session on a background thread that keeps the command
 * open. obtainLock blocks on a latch, which readOutput releases once stderr starts with LOCKED, or
 * which the thread releases when the command ends. locked, ex, exitStatus and err carry the
 * outcome from that thread back to the caller.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.PssThreadUtil;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class HoldSessionLock extends RemoteDeviceCommand {
    private static final String CMD = "/sbin/pss-session";
    private static final String LOCKED_PREFIX = "LOCKED";
    private static final String FAILED_PREFIX = "FAILED: ";
    private static final int LOCK_FAILED_STATUS = 1;

    private CountDownLatch latch;
    private volatile boolean locked;
    private volatile Throwable ex;

    String uniqueThreadName;

    public HoldSessionLock(Connection connection, String uniqueThreadName)
    {
        super(connection, CMD);
        this.latch = new CountDownLatch(1);
        this.locked = false;
        this.uniqueThreadName = uniqueThreadName;
    }

    @Override
    protected void readOutput(Streams streams) throws IOException {
        // Reads exactly as many bytes as LOCKED has before the rest of stderr, so the waiter is
        // released while the command keeps running. The consumed bytes are put back in front of
        // err so the message stays whole.
        byte[] buf = new byte[LOCKED_PREFIX.length()];
        IoUtil.readAll(streams.stderr, LOCKED_PREFIX, buf);
        String str = new String(buf, "ISO-8859-1");
        locked = str.equals(LOCKED_PREFIX);
        if (locked) {
            latch.countDown();
        }
        super.readOutput(streams);
        err = str + err;
    }

    public boolean obtainLock() throws InterruptedException, IOException {
        Thread thread = new Thread(null, new Runnable() {
            @Override
            public void run() {
                try {
                    HoldSessionLock.super.run();
                } catch (Throwable e) {
                    ex = e;
                } finally {
                    // Released in finally so a failed run still wakes the caller.
                    latch.countDown();
                }
            }
        }, "?", PssThreadUtil.SMALL_STACK_SIZE);
        // Give the lock thread a unique name so it can be identified when debugging
        thread.setName(thread.getId() + "-" + uniqueThreadName + "-lock");
        thread.start();
        // Wait until the lock is obtained, or it fails to be obtained
        latch.await();
        // When locked is false, the latch was released only after run ended, so ex, exitStatus and
        // err are settled.
        if (locked) {
            return true;
        } else if (ex instanceof IOException) {
            throw (IOException)ex;
        } else if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
        } else if (ex instanceof Error) {
            throw (Error)ex;
        } else if (ex != null) {
            throw new Error(ex);
        } else if (exitStatus == LOCK_FAILED_STATUS) {
            // Couldn't obtain the lock
            return false;
        } else {
            // Something else unexpected happened
            if (err.startsWith(FAILED_PREFIX)) {
                // Example: stderr FAILED: busy with exit status 2 throws IOException(busy).
                err = err.substring(FAILED_PREFIX.length());
            }
            throw new IOException(err);
        }
    }
}
