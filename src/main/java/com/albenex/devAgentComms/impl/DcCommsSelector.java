/*
 * Runs one background thread that owns a NIO Selector and hands each ready key to the
 * SelectorHandler attached when it was registered. Other threads never touch the Selector or its
 * keys directly: every MySelectKey operation is wrapped as a Runnable and passed to
 * doSelectorTask, which runs it inline on the selector thread or queues it and wakes the select.
 * Each loop pass first drains the queue in order, then blocks in select, then dispatches the
 * selected keys. Because of this, a registration queued before an updateOps from the same thread
 * takes effect first. shutdown sets stopped and closes the selector, which ends the loop.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/** This class implements a single-threaded selector: channel registration,
 *  interest changes and queued tasks all run on the selector's own thread.
 *  It is used, among others, by the TCP relay. */
class DcCommsSelector {
    private boolean stopped;
    private Selector selector;
    private Thread thread;
    /**
     * Pending cross-thread tasks, guarded by this object's monitor; doSelectorTask appends and
     * threadProc swaps them out.
     */
    private ArrayList<Runnable> tasks = new ArrayList<Runnable>();
    private DevAgentLogger log;
    
    public interface SelectorHandler {
        public void selected(SelectionKey key);
    }
    
    public interface SelectKey {
        public void run(Runnable r);
        public void updateOps(int add, int remove);
        public void cancelAndCloseSocket();
    }
    
    
    private class MySelectKey implements SelectKey {
        /**
         * Desired interest set, kept here so it survives while key is still null and is the value
         * used when registration runs.
         */
        int ops;
        AbstractSelectableChannel channel;
        /**
         * Null until the queued registration task runs, and reset to null on cancel; only read or
         * written on the selector thread.
         */
        SelectionKey key;
        
        /**
         * Registration is deferred to the selector thread because SelectableChannel.register can
         * block while another thread sits in select.
         */
        MySelectKey(final AbstractSelectableChannel channel, final SelectorHandler handler) {
            this.channel = channel;
            doSelectorTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        key = channel.register(selector, ops, handler);
                    } catch (ClosedChannelException e) {
                        log.error(e, "registering closed channel");
                    }
                }});
        }
        
        @Override
        public void cancelAndCloseSocket() {
            doSelectorTask(new Runnable() {
                @Override
                public void run() { 
                    if (key != null) {
                        key.cancel();
                        key = null;
                    }
                    try {
                        channel.close();
                    } catch (Throwable t) {}
                }
            });
        }

        @Override
        public void updateOps(final int add, final int remove) {
            doSelectorTask(new Runnable() {
                @Override
                public void run() {
                    // Touches the key only when something changes: with ops = OP_READ (1), add
                    // OP_WRITE (4) and remove 0, (1 & 4) != 4 holds, so ops becomes 5.
                    if (((ops & add) != add) || ((ops & remove) != 0)) {
                        ops |= add;
                        ops &= ~remove;
                        
                        if (key != null) {
                            key.interestOps(ops);
                        }
                    }
                }});
        }

        @Override
        public void run(Runnable r) {
            doSelectorTask(r);
        }
    }
    
    
    public DcCommsSelector(DevAgentLogger log) throws IOException {
        this.log = log;
        this.selector = Selector.open();
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                threadProc();            
            }});
        this.thread.start();
    }
    
    
    /**
     * Closing the selector makes a blocked select return; the loop then stops, or fails with an
     * exception that is not logged because stopped is set.
     */
    public void shutdown() throws IOException {
        stopped = true;
        selector.close();
    }
    
    
    public SelectKey register(AbstractSelectableChannel c, SelectorHandler handler) throws ClosedChannelException {
        return new MySelectKey(c, handler);
    }
    
    
    @SuppressWarnings("resource")
    private synchronized void doSelectorTask(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
            selector.wakeup();
        }
    }
    
    
    @SuppressWarnings("resource")
    private void threadProc() {
        try {
            while (!stopped) {
                ArrayList<Runnable> tasks;
                synchronized (this) {
                    if (this.tasks.isEmpty()) {
                        tasks = null;
                    } else {
                        // Copies and clears under the lock so the tasks run without holding the
                        // monitor, letting other threads keep queueing meanwhile.
                        tasks = new ArrayList<Runnable>(this.tasks);
                        this.tasks.clear();
                    }
                }
                if (tasks != null) {
                    for (Runnable t: tasks) {
                        t.run();
                    }
                }
                
                try {
                    selector.select();
                } catch (IOException e) {
                    log.error("error selecting from tunnel sockets");
                    try {
                        // Pauses after a select failure so a persistent error does not spin the
                        // loop.
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                    }
                }
                Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    // A handler earlier in this batch may already have cancelled this key, for
                    // example by closing its forwarder.
                    if (key.isValid()) {
                        ((SelectorHandler) key.attachment()).selected(key);
                    }
                    // Selected keys stay in the set until removed; without this the same key would
                    // be reported again on the next pass.
                    keyIterator.remove();
                }
            }
        } catch (Throwable t) {
            if (!stopped) {
                log.error(t, "Fatal error on DC comms selector thread");
            }
        } finally {
            try {
                selector.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
