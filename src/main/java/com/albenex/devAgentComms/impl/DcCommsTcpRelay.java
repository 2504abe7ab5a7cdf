/*
 * Accepts TCP connections on a loopback port and pairs each with a tunnelled socket from the
 * factory, copying bytes both ways on one DcCommsSelector thread. Each TunnelForwarder keeps at
 * most one chunk in flight per direction. Socket reads pause while a chunk is written to the
 * tunnel and resume on writeComplete. Tunnel reads are requested one at a time, and their data is
 * held until fully written to the socket. Tunnel callbacks are moved onto the selector thread, so
 * forwarder state and the forwarder set are changed only there. EOF passes through as half-closes,
 * and shutdown tears everything down on the selector thread and waits for it.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

/** Class for relaying data between a tunnelled socket and a TCP socket. */
class DcCommsTcpRelay {
    private static final boolean TRACE = false;
    private DcCommsSelector selector;
    private DcCommsSelector.SelectKey acceptKey;
    private int listenPort;
    /**
     * Live forwarders, added in the accept handler and removed in close; both run on the selector
     * thread.
     */
    private HashSet<TunnelForwarder> tunnelForwarders = new HashSet<TunnelForwarder>();
    private DevAgentLogger LOG;
    
    private class TunnelForwarder implements DcCommsSelector.SelectorHandler, TunnelledSocket.ReadResultListener, TunnelledSocket.WriteResultListener {
        private String name;
        private SocketChannel socket;
        private TunnelledSocket tunnel;
        private DcCommsSelector.SelectKey selectKey;
        
        /**
         * Tunnel data still to be written to the socket; non-null only while OP_WRITE is enabled
         * and no further tunnel read is outstanding.
         */
        private ByteBuffer pendingToSocket; 
        
        /** Set once EOF has been read from the socket. Set and read only on the selector thread. */
        private boolean socketEof;
        
        public TunnelForwarder(SocketChannel socket, TunnelledSocket tunnel) throws ClosedChannelException {
            this.socket = socket;
            this.tunnel = tunnel;
            try {
                this.name = "tunnel socket " + ((InetSocketAddress) socket.socket().getRemoteSocketAddress()).getPort();
            } catch (Throwable t) {
                name = "socket ?";
            }
            LOG.info(name + ": connected");
            
            // The key starts with no interest ops; nothing is read until start enables OP_READ.
            selectKey = selector.register(socket, this);
        }
        
        
        /**
         * Starts both directions: socket to tunnel through OP_READ, and tunnel to socket through
         * the first tunnel read.
         */
        public void start() {
            selectKey.updateOps(SelectionKey.OP_READ, 0x00);
            tunnel.read(TunnelForwarder.this);
        }
        
        
        @Override
        public void selected(SelectionKey key) {
            String activity = "";
            try {
                if (key.isReadable()) {
                    activity = "reading socket";
                    
                    // Reads at most one tunnel-sized chunk, so a single tunnel write carries
                    // everything read.
                    ByteBuffer data = ByteBuffer.allocate(tunnel.getSuggestedWriteSize());
                    int n = socket.read(data);
                    // A read of -1 means the peer closed its output. The tunnel is only shut down,
                    // not closed, so data still arriving from the tunnel can reach the socket.
                    if (n == -1) {
                        // stop reading and pass the EOF on through the tunnel
                        selectKey.updateOps(0, SelectionKey.OP_READ);
                        socketEof = true;
                        tunnel.shutdown();
                        
                    } else if (n > 0) {
                        // cease reading while we push data through the tunnel
                        selectKey.updateOps(0, SelectionKey.OP_READ);
                        data.flip();
                        
                        // The buffer is handed over in full; OP_READ comes back only through
                        // writeComplete, which throttles the socket to the tunnel's pace.
                        tunnel.write(data, TunnelForwarder.this);
                    }
                }
                
                // The read branch can end with this forwarder closed and its key cancelled, in
                // which case isWritable would throw.
                if (key.isValid() && key.isWritable()) {
                    if (pendingToSocket != null) {
                        activity = "writing socket";
                        pendingToSocket.remaining();
                        // A non-blocking write may be partial; the rest stays pending and OP_WRITE
                        // stays set until the buffer drains. Only then is the next tunnel read
                        // requested.
                        socket.write(pendingToSocket);
                        if (!pendingToSocket.hasRemaining()) {
                            pendingToSocket = null;
                            selectKey.updateOps(0, SelectionKey.OP_WRITE);
                            tunnel.read(this);
                        }
                    }
                }
        
            } catch (Throwable t) {
                LOG.error(t, name + ": error " + activity);
                close();
            }
        }
        
        
        @Override
        public void readData(final ByteBuffer data) {
            assert data != null;
            selectKey.run(new Runnable() {
                @Override
                public void run() {
                    pendingToSocket = data;
                
                    // now wait for the socket to become writable
                    selectKey.updateOps(SelectionKey.OP_WRITE, 0x00);
                }});
        }
        
        
        @Override
        public void readEof() {
            selectKey.run(new Runnable() {
                @Override
                public void run() {
                    LOG.info(name + ": tunnel read EOF");
                    try {
                        socket.socket().shutdownOutput();
                        if (socketEof) {
                            // Both directions have ended.
                            close();
                        }
                    } catch (IOException e) {
                        LOG.error(e, name + ": error shutting down socket output");
                        close();
                    }
                }});
        }
        
        
        @Override
        public void readError(final String error) {
            selectKey.run(new Runnable() {
                @Override
                public void run() {
                    LOG.error(name + ": tunnel read error - " + error);
                    close();
                }});
        }
        
        
        /**
         * The previous chunk is through the tunnel, so socket reading resumes.
         */
        @Override
        public void writeComplete() {
            selectKey.run(new Runnable() {
                @Override
                public void run() {
                    selectKey.updateOps(SelectionKey.OP_READ, 0x00);
                }});
        }
        
        
        @Override
        public void writeFailed(final String error) {
            selectKey.run(new Runnable() {
                @Override
                public void run() {
                    if (error != null) {
                        LOG.error(name + ": error writing to tunnel - " + error);
                    } else {
                        LOG.error(name + ": cannot write to tunnel - tunnel closed");
                    }
                    close();
                }});
        }
        
        
        /**
         * Closes the tunnel and queues the key cancel and socket close. Callers are on the
         * selector thread, so that work runs inline.
         */
        private void close() {
            LOG.info(name + ": closed");
            tunnel.close();
            selectKey.cancelAndCloseSocket();
            tunnelForwarders.remove(TunnelForwarder.this);
        }
    }
    
    
    /**
     * Binds to loopback on port 0, so the OS picks a free port, which getListenPort exposes for
     * local clients.
     */
    public DcCommsTcpRelay(DevAgentLogger log, final TunnelledSocketFactory tunnelFactory) throws IOException {
        this.LOG = log;
        this.selector = new DcCommsSelector(log);
        
        final ServerSocketChannel serverSocket = ServerSocketChannel.open();
        serverSocket.configureBlocking(false);
        serverSocket.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.listenPort = serverSocket.socket().getLocalPort();
        
        acceptKey = selector.register(serverSocket, new DcCommsSelector.SelectorHandler() {
            @Override
            public void selected(SelectionKey key) {
                if (key.isAcceptable()) {
                    SocketChannel socket = null;
                    try {
                        // A non-blocking accept returns null when no connection is actually
                        // pending.
                        socket = serverSocket.accept();
                        if (socket != null) {
                            socket.configureBlocking(false);
                            socket.socket().setTcpNoDelay(true);
                            
                            TunnelledSocket tunnel = tunnelFactory.openTunnelledSocket();
                            TunnelForwarder tunnelForwarder = new TunnelForwarder(socket, tunnel);
                            tunnelForwarders.add(tunnelForwarder);
                            // The forwarder is added before start, so a close triggered during
                            // start still finds it in the set.
                            tunnelForwarder.start();
                        }
                    } catch (Throwable t) {
                        // Closes the accepted socket if the tunnel or forwarder could not be set
                        // up, so the client is not left hanging.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                        LOG.error(t, "Failed to accept socket");
                    }
                }
            }});
        // Queued after the registration task from the same thread, so the key exists when
        // OP_ACCEPT is applied.
        acceptKey.updateOps(SelectionKey.OP_ACCEPT, 0x00);
    }
    
    
    /**
     * The teardown runs on the selector thread while this thread waits on the monitor. wait
     * releases it so the task can null acceptKey and notify. If called on the selector thread, the
     * task runs inline and the wait loop is skipped. A second call finds acceptKey null and does
     * nothing.
     */
    public synchronized void shutdown() {
        if (acceptKey != null) {
            acceptKey.run(new Runnable() {
                @Override
                public void run() {
                    acceptKey.updateOps(0x00, SelectionKey.OP_ACCEPT);
                    for (TunnelForwarder tf: new ArrayList<TunnelForwarder>(tunnelForwarders)) {
                        tf.close();
                    }
                    tunnelForwarders.clear();
                    acceptKey.cancelAndCloseSocket();
                    synchronized (DcCommsTcpRelay.this) {
                        acceptKey = null;
                        DcCommsTcpRelay.this.notifyAll();
                    }
                }});
            
            long timeout = System.currentTimeMillis() + 5000;
            // Waits in one-second slices for at most about five seconds in total, rechecking
            // acceptKey after each wakeup.
            while (acceptKey != null && System.currentTimeMillis() < timeout) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    LOG.error("Interrupted while shutting down selector");
                    Thread.currentThread().interrupt();
                }
            }
            
            if (acceptKey != null) {
                LOG.error("Failed to shutdown selector cleanly");
            }
            // The selector thread is stopped whether or not the teardown finished in time.
            if (selector != null) {
                try {
                    selector.shutdown();
                } catch (IOException e) {
                    LOG.error(e, "Error closing selector");
                }
                selector = null;
            }
        }
    }
    
    
    public int getListenPort() {
        return listenPort;
    }
}
