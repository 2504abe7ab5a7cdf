/*
 * Provides a worker connection for unit tests that runs the worker side of the connect handshake
 * with the core. On open it sends the hello message given at construction. When the core answers
 * with WORKER_ACCEPT, it replies with WORKER_READY. Any other message type is only logged as UTF-8
 * text. The hello payload is fixed per instance, so every connection from that instance introduces
 * itself the same way.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.grid.GridConnectToCoreSocket;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.websocket.api.Session;

public class GridWorkerTestWebSocket extends GridConnectToCoreSocket {
    private static final Log LOG = Log.makeLog();
    
    private final WorkerHelloMsg helloMsg;
    
    public GridWorkerTestWebSocket(
            Logic logic,
            GridLogic gridLogic,
            ClosedCallback closeCallback,
            String wsAddress,
            WorkerHelloMsg helloMsg) {
        super(logic, gridLogic, closeCallback, wsAddress);
        this.helloMsg = helloMsg;
    }

    @Override
    public void onWebSocketOpen(Session session) {
        LOG.info("Unit Test WebSocket connect");
        super.onWebSocketOpen(session);
        
        sendJson(GridMessageType.WORKER_HELLO, helloMsg);
    }

    @Override
    protected void handleMessage(GridMessageType messageType, ByteBuffer buffer) {
        switch (messageType) {
        case WORKER_ACCEPT:
            WorkerAcceptMsg acceptMsg = decodeJson(WorkerAcceptMsg.class, buffer);
            workerAccepted(acceptMsg);
            break;
        default:
            // Decoding reads the buffer's remaining bytes and advances its position, so this log
            // call consumes the buffer.
            LOG.info("Unexpected message %s: %s", messageType, StandardCharsets.UTF_8.decode(buffer).toString());
            break;
        }
    }

    private void workerAccepted(WorkerAcceptMsg acceptMsg) {
        LOG.info("accepted: %s", acceptMsg);
        // The ready message is always sent empty, whatever the accept message contains.
        sendJson(GridMessageType.WORKER_READY, new WorkerReadyMsg());
    }
}
