/*
 * Verifies a grid worker's configuration over a web socket. On connect it sends a
 * VERIFY_WORKER_CONFIG request, and a thread blocked in waitForVerificationResponse is woken
 * either by the matching response or by a close or error. The message handler, both failure
 * callbacks and the waiter all coordinate through startupMutex, which guards the verified flag and
 * the inherited error flag.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;

import org.eclipse.jetty.websocket.api.Session;

public class GridWorkerVerifyWebSocket extends GridWebSocket {

  private static final Log LOG = Log.makeLog();
  private final Object startupMutex = new Object();
  /**
   * Set once the worker config response arrives, and read or written only while holding
   * startupMutex.
   */
  private boolean verified;

  @Override
  protected void handleMessage(GridMessageType messageType, ByteArrayInputStream bais) {
    switch (messageType) {
      case VERIFY_WORKER_CONFIG_RESP:
        synchronized (startupMutex) {
          verified = true;
          // Wakes every thread blocked in waitForVerificationResponse; Object.notifyAll must be
          // called while holding the monitor or it throws IllegalMonitorStateException.
          startupMutex.notifyAll();
        }
        break;
      default:
        super.handleMessage(messageType, bais);
    }
  }

  @Override
  public void onWebSocketConnect(Session session) {
    LOG.info("WebSocket connect");
    super.onWebSocketConnect(session);
    // The request is sent only after the superclass has handled the new session.
    sendJson(GridMessageType.VERIFY_WORKER_CONFIG, null);
  }

  @Override
  public void onWebSocketClose(int statusCode, String reason) {
    LOG.info("WebSocket unexpected close %s", getStatsStr());
    synchronized (startupMutex) {
      error = true;
      abortAllRequests();
      startupMutex.notifyAll();
    }
  }

  @Override
  public void onWebSocketError(Throwable cause) {
    LOG.info("WebSocket error %s", getStatsStr());
    synchronized (startupMutex) {
      error = true;
      abortAllRequests();
      startupMutex.notifyAll();
    }
  }

  public GridWorkerConfigResult waitForVerificationResponse() throws InterruptedException {
    GridWorkerConfigResult result;
    synchronized (startupMutex) {
      // The loop re-checks both flags after each wake-up, so a spurious wake-up does not end the
      // wait early; with neither flag set, it waits with no timeout.
      while (!verified && !error) {
        startupMutex.wait();
      }
      // A response that arrived wins over a later close or error.
      result = verified
              ? GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.SUCCESS, null)
              : GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.FAILURE, "Error connecting to grid master web socket");
    }
    return result;
  }
}
