package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.GridMsgWithId;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for the worker helpers that send a request to the core over the worker's grid socket and
 * block until the core's response with the same message id arrives. The socket hands each response
 * of the helper's type to handleResponse.
 *
 * @param <R> the response message type
 */
public abstract class BaseBlockingWorkerHelper<R extends GridMsgWithId> {

    private final GridWorkerWebSocket clientSocket;

    private final AtomicInteger nextMsgId = new AtomicInteger(1);

    /** Requests waiting for a response, by message id; the value is filled when it arrives. */
    private final Map<Integer, Object[]> outstanding = new HashMap<>();

    protected BaseBlockingWorkerHelper(GridWorkerWebSocket clientSocket) {
        this.clientSocket = clientSocket;
    }

    /**
     * Sends the request with a fresh message id and waits for the response.
     *
     * @throws BlockingRequestInterrupted if the thread is interrupted or the grid socket fails while waiting
     */
    @SuppressWarnings("unchecked")
    protected R sendAndWaitForResponse(GridMessageType messageType, GridMsgWithId request) throws BlockingRequestInterrupted {
        int msgId = nextMsgId.getAndIncrement();
        Object[] slot = new Object[1];
        // Registered before sending so that a fast response finds its waiter.
        synchronized (outstanding) {
            outstanding.put(msgId, slot);
        }
        try {
            request.msgId = msgId;
            clientSocket.sendJson(messageType, request);
            synchronized (slot) {
                // nothing wakes this slot when the socket fails, so its error flag is polled
                while (slot[0] == null && !clientSocket.hasError()) {
                    slot.wait(1000);
                }
                if (slot[0] == null) {
                    throw new BlockingRequestInterrupted("Grid connection failed waiting for " + messageType + " response");
                }
                return (R) slot[0];
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BlockingRequestInterrupted("Interrupted waiting for " + messageType + " response", e);
        } finally {
            synchronized (outstanding) {
                outstanding.remove(msgId);
            }
        }
    }

    /**
     * Delivers a response from the core to the request waiting for it; a response that no request
     * waits for any more is dropped.
     */
    public void handleResponse(R response) {
        Object[] slot;
        synchronized (outstanding) {
            slot = outstanding.get(response.msgId);
        }
        if (slot != null) {
            synchronized (slot) {
                slot[0] = response;
                slot.notifyAll();
            }
        }
    }
}
