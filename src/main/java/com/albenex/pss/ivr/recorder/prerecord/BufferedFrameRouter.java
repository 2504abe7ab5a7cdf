package com.albenex.pss.ivr.recorder.prerecord;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Passes each buffered frame along a chain of receivers, oldest first. A receiver that does not
 * take a frame (addFrame returns false, for example a stopped recording given a frame past its
 * end) passes it on to the next one; a frame that no receiver takes is released. The newest
 * receiver is the current one: the pre-record buffer, or the running recording.
 */
class BufferedFrameRouter {
    private static final Log LOG = Log.makeLog();

    private final List<BufferedFrameReceiver> receivers = new ArrayList<>();
    private final DrainBlocker drainBlocker = new DrainBlocker();
    private boolean shutdown;

    BufferedFrameRouter(BufferedFrameReceiver initial) {
        receivers.add(initial);
    }

    synchronized void addFrame(BufferedFrame frame) {
        offer(0, frame);
    }

    /**
     * Offers a frame held by the given receiver to the receivers that follow it; used by a
     * receiver passing on the frames it buffered.
     */
    synchronized void addFrameAfter(BufferedFrameReceiver from, BufferedFrame frame) {
        offer(receivers.indexOf(from) + 1, frame);
    }

    private void offer(int start, BufferedFrame frame) {
        if (!shutdown) {
            for (int i = start; i < receivers.size(); ++i) {
                if (receivers.get(i).addFrame(frame)) {
                    return;
                }
            }
        }
        frame.release();
    }

    /**
     * Replaces the current receiver with the one the factory makes from the start times the
     * current receiver gives. The replaced receiver is drained at once when drainNow is set (it
     * passes its buffered frames on to the new receiver before any later frame arrives);
     * otherwise it stays in the chain, taking the frames that belong to it, and is drained on a
     * thread of its own, then removed.
     */
    synchronized BufferedFrameReceiver replaceCurrent(Function<RecordingStartTime, BufferedFrameReceiver> factory,
            long videoPrefixMillis, long audioPrefixMillis, boolean drainNow) {
        if (shutdown) {
            return null;
        }
        BufferedFrameReceiver old = receivers.get(receivers.size() - 1);
        RecordingStartTime startTime = old.replaceWithNewRecording(videoPrefixMillis, audioPrefixMillis);
        BufferedFrameReceiver receiver = factory.apply(startTime);
        receivers.add(receiver);
        LOG.info("Replaced %s with %s", old, receiver);

        if (drainNow) {
            try {
                old.drain(this, false, null);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            receivers.remove(old);
        } else {
            Thread t = new Thread(() -> drainAndRemove(old));
            t.setName("recording-drain");
            t.start();
        }
        return receiver;
    }

    private void drainAndRemove(BufferedFrameReceiver receiver) {
        try {
            receiver.drain(this, false, drainBlocker);
        } catch (InterruptedException e) {
            LOG.warn("Interrupted draining %s", receiver);
        } catch (Throwable t) {
            LOG.error(t, "Error draining %s", receiver);
        }
        synchronized (this) {
            receivers.remove(receiver);
        }
    }

    /**
     * Stops the current recording, if any, and drains every receiver without waiting; no frame is
     * taken afterwards.
     */
    synchronized void shutdown() {
        if (shutdown) {
            return;
        }
        shutdown = true;
        for (BufferedFrameReceiver receiver : receivers) {
            receiver.aboutToShutdown();
        }
        receivers.get(receivers.size() - 1).stopRecording();
        for (BufferedFrameReceiver receiver : new ArrayList<>(receivers)) {
            try {
                receiver.drain(this, receiver == receivers.get(receivers.size() - 1), null);
            } catch (Throwable t) {
                LOG.error(t, "Error draining %s", receiver);
            }
        }
        receivers.clear();
    }
}
