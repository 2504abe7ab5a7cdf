/*
 * Streams a remote file from a byte offset by running dd over its own SSH session. The caller
 * calls start to get the stream and close when done; run is not supported. dd skips whole
 * 32768-byte blocks, and the first stream layer drops the rest of the offset. close either stops
 * dd early or, after EOF, collects stderr and the exit status.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.util.EofInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TailInputStream;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import java.io.IOException;
import java.io.InputStream;

public class DownloadRemoteFile extends RemoteDeviceCommand {
    private static final Log LOG = Log.makeLog();
    private static final long BLOCK_SIZE = 32768;
    private long discard;

    private Session session;
    private Streams streams;
    private EofInputStream stdoutFilter;

    public DownloadRemoteFile(Connection connection, String fileName, long offset) throws IOException {
        super(connection,
              String.format("dd if=%s bs=%s skip=%s",
                            addQuotes(fileName),
                            BLOCK_SIZE,
                            offset / BLOCK_SIZE));
        // Example: offset 100000 gives skip=3 (98304 bytes) and discard 1696.
        discard = offset % BLOCK_SIZE;
    }

    @Override
    public DownloadRemoteFile run() throws IOException, InterruptedException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is expected to be used with its start/close API");
    }

    /**
     * Expects a fresh or closed instance, as the asserts check; an IllegalStateException from the
     * SSH library is rethrown as SshConnectionLost.
     */
    public InputStream start() throws IOException {
        assert connection != null;
        assert session == null;
        assert streams == null;
        assert stdoutFilter == null;
        try {
            session = connection.openSession();
            LOG.trace("Starting: %s [discard %s]", command, discard);
            session.execCommand(command.getCommand());
            streams = new Streams(session, false, true);
            // Skip the bytes before the offset within the first block
            InputStream stdoutTail = new TailInputStream(streams.stdout, discard);
            InputStream stdoutSsh = new SshInputStream(stdoutTail);
            // EofInputStream records whether the caller read to the end, and close uses that to
            // pick its path.
            stdoutFilter = new EofInputStream(stdoutSsh);
            return stdoutFilter;
        } catch (IllegalStateException e) {
            throw new SshConnectionLost(e);
        }

    }

    // Might be called when session errors
    public void close() {
        if (stdoutFilter != null) {
            assert streams != null;
            assert session != null;
            try {
                // If EOF was not reached, dd may still be writing, so its output is stopped and
                // drained instead of checked.
                if (!stdoutFilter.isEof()) {
                    // Interrupt remote dd
                    LOG.trace("No EOF before close: interrupting");
                    session.close(); // the SSH library sends no signals: closing the channel ends the remote command
                    streams.gobbleStdOut();
                } else {
                    LOG.trace("EOF before close: reading stderr/status");
                    // We hit the end of dd output.  See what happens next
                    readStderr(streams);
                    handleExit(session);
                    // Check the exit status and stderr
                    check("Download command failed: ", false);
                }
            } catch (IOException | InterruptedException | IllegalStateException e) {
                LOG.error(e, "Error closing download command");
            }
            stdoutFilter = null;
        }
        // Released whatever happened above; because each field is nulled, a repeated close does
        // nothing.
        if (streams != null) {
            streams.close();
            streams = null;
        }
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
