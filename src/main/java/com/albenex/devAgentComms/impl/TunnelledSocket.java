package com.albenex.devAgentComms.impl;

import java.nio.ByteBuffer;

/**
 * One end of a tunnelled connection: data is read and written asynchronously, and each read or
 * write reports its outcome to its listener.
 */
public interface TunnelledSocket {
    /** Told the outcome of a read: data, the end of the stream, or an error. */
    interface ReadResultListener {
        void readData(ByteBuffer data);

        void readEof();

        void readError(String error);
    }

    /** Told the outcome of a write. */
    interface WriteResultListener {
        void writeComplete();

        void writeFailed(String error);
    }

    /** Starts a read; the result goes to the listener. */
    void read(ReadResultListener listener);

    /** Starts writing the data; the result goes to the listener. */
    void write(ByteBuffer data, WriteResultListener listener);

    /** The size of writes the tunnel carries best. */
    int getSuggestedWriteSize();

    /** Ends the sending side; reads continue. */
    void shutdown();

    void close();
}
