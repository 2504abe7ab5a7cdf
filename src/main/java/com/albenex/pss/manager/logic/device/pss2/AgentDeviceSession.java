/*
 * Runs a device session that, once SSH is connected, opens a reverse port forward from the device
 * back to a local server port and starts an agent on the device that connects back through it.
 * That connection attaches by presenting the tunnelSessionId written into the location at
 * construction, and a 15-second timer stops the session if nothing has attached by then. A refusal
 * because another basestation holds the device is retried on a timer, and quickly while the
 * refusal names this host. Shared state is guarded by mutex. Stopping first asks any attached
 * tunnelled session to end, then waits for tunnelledSessionDisconnected to clear it.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.model.DownloadProtocol;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.ssh.SshCheckAlive;
import com.albenex.pss.manager.ssh.StartTunnelledAgent;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.TunnelledAgentLocationAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

/**
 * Device session that starts a tunnelled agent on the device over a reverse port forward.
 */
public class AgentDeviceSession extends DeviceSession {

   private static final Log LOG = Log.makeLog();

   // === Types ===

   public interface AgentDeviceSessionTunnelledSession {

      /**
       * Called when the device session is terminating.
       */
      void agentDeviceSessionTerminating();

   }

   private class TunnelledConnectionTimeoutEvent extends Task {

      @Override public TaskResult call()
      throws Exception {
         synchronized (mutex) {
            LOG.info("Tunnelled dev agent connection not receiving with %sms", TUNNELLED_AGENT_NO_CONNECTION_TIMEOUT_MS);
            // Runs once the no-connection timer fires. It returns STOP when no tunnelled session
            // has attached by then; otherwise the session keeps running.
            if (tunnelledSession == null) return TaskResult.STOP;

            return TaskResult.CONTINUE;
         }
      }

   }

   private class CheckAliveEvent extends Task {

      @Override public TaskResult call()
      throws Exception {
         try {
            // A successful probe keeps the session going; any IOException from it returns STOP.
            new SshCheckAlive(connection).run();
            return TaskResult.CONTINUE;
         }
         catch (IOException e) {
            LOG.info("Check alive on agent session failed; closing");
            return TaskResult.STOP;
         }
      }

   }

   private class RetryTunnelledAgentEvent extends Task {
      @Override public TaskResult call()
         throws Exception
      {
         // The count is incremented before each retry is scheduled, so only retries at counts 1 to
         // 10 are logged. This keeps a long 30-second retry loop quiet.
         if (reconnectAttemptCount < MAX_FAST_RECONNECT_ATTEMPTS + 2) {
            LOG.info("Retry tunnelled agent to remote port %s", remotePort);
         }

         return startTunnelledAgent();
      }
   }

   // === Constants ===

   private static final long TUNNELLED_AGENT_NO_CONNECTION_TIMEOUT_MS = 15000;
   private static final long CONNECT_TUNNEL_MANAGED_BY_ANOTHER_BASESTATION_RETRY_TIME_MS = 30000;
   private static final long CONNECT_TUNNEL_MANAGED_BY_THIS_BASESTATION_RETRY_TIME_MS = 2000;
   private static final int MAX_FAST_RECONNECT_ATTEMPTS = 9; // The maximum count of reconnection attempts when the blocking session is created by this basestation PC

   // === Attributes ===

   private final Object mutex = new Object();
   private Key key;
   private int localServerPort;
   private String preAuthCookie;
   /**
    * Device-side port chosen by the SSH server for the reverse forward; it is passed to the agent
    * and reused on every retry.
    */
   private int remotePort;
   private TunnelledAgentLocationAdto location;
   private boolean allowHttpDownloads;
   /**
    * Non-null from a successful attach until tunnelledSessionDisconnected;
    * waitForTunnelSessionToDie blocks while it is set.
    */
   private AgentDeviceSessionTunnelledSession tunnelledSession;
   private boolean disconnect;
   /**
    * The timer task to terminate an agent session with no tunnelled connection.
    */
   private TimerTask waitForTunnelledSessionTask;
   private Timer timer;
   private TimerTask retryTunnelAgentTask;

   private String thisBasestationHostname;

   /**
    * Counts otherBasestation refusals and is never reset here. The first nine refusals naming this
    * host retry after 2 seconds; later ones retry after 30.
    */
   private int reconnectAttemptCount;

   /**
    * Last other-basestation host pushed to the device controller, so the status is set once per
    * change of host rather than on every retry.
    */
   private String reportedOtherBasestationHostname;

   // === Constructor ===

   public AgentDeviceSession(
         DeviceConnectionData connectionData,
         Pss2DeviceController deviceController,
         Logic logic, PssServerListenerSet listenerSet,
         ExecutorService executor,
         Key key, int serverPort, String preAuthCookie,
         TunnelledAgentLocationAdto location
   ) {
      super(connectionData, deviceController, logic, listenerSet, executor);

      this.key = key;
      this.localServerPort = serverPort;
      this.preAuthCookie = preAuthCookie;
      this.timer = logic.getSystemEventTimer();
      this.location = location;
      // Writes this session's hashCode, as text, into the caller's location object; attach accepts
      // only a connection presenting the same id.
      location.tunnelSessionId = "" + hashCode();
      SettingsController settings = logic.getSettings();
      DownloadProtocol protocol = settings.getDownloadProtocol();
      this.allowHttpDownloads = protocol == DownloadProtocol.HTTP;
   }

   // === Public Methods ===

   public void checkConnectionAlive() {
      submitTask(new CheckAliveEvent());
   }

   /**
    * Accept a tunnelled session.
    */
   public boolean attach(String tunnelSessionId, AgentDeviceSessionTunnelledSession tunnelledSession) {
      synchronized (mutex) {
         // Rejects when the session is already terminating or the id differs from the one set in
         // the constructor. On success the no-connection timeout is cancelled.
         if (disconnect || ! StringUtil.areEqual(tunnelSessionId, location.tunnelSessionId)) return false;

         cancelTimeoutTimer();
         this.tunnelledSession = tunnelledSession;
         return true;
      }
   }

   public void tunnelledSessionDisconnected() {
      synchronized (mutex) {
         disconnect = true;
         tunnelledSession = null;
         // Wakes stopped(), which may be blocked in waitForTunnelSessionToDie until this field
         // becomes null.
         mutex.notify();
         super.terminate();
      }
   }

   // === Protected Methods ===

   @Override protected TaskResult connected()
   throws IOException, InterruptedException {

      LOG.info("Opening reverse tunnel to localhost port %s", localServerPort);
      // Binding remote port 0 lets the SSH server pick a free port; that port is returned and
      // stored for the agent.
      remotePort = connection.requestRemotePortForwarding(
         "127.0.0.1", 0, "127.0.0.1", localServerPort
      );

      // Compared later against the host named in an otherBasestation refusal, to tell a stale
      // session from this PC apart from another basestation.
      thisBasestationHostname = Hostname.getHostname();
      LOG.info("Starting tunnelled agent to remote port %s",  remotePort);
      return startTunnelledAgent();
   }

   TaskResult startTunnelledAgent() throws IOException, InterruptedException {
      // Armed before every start attempt, including retries. A successful attach cancels it; when
      // it fires, it clears the field under mutex and queues the timeout check.
      waitForTunnelledSessionTask = new TimerTask() {
         @Override public void run() {
            synchronized (mutex) {
               waitForTunnelledSessionTask = null;
            }
            submitTask(new TunnelledConnectionTimeoutEvent());
         }
      };
      timer.schedule(waitForTunnelledSessionTask, TUNNELLED_AGENT_NO_CONNECTION_TIMEOUT_MS);

      TaskResult result = TaskResult.CONTINUE;
      ErrorAdto e = new StartTunnelledAgent(
            connection, key, remotePort, preAuthCookie,
            location, allowHttpDownloads, thisBasestationHostname
      ).run().getError();

      // Any error cancels the no-connection timer, since no agent will connect for this attempt.
      if (e != null) {
         cancelTimeoutTimer();
         // Only an otherBasestation refusal that carries the host as its first argument is
         // retried; every other error returns STOP.
         if (   e.errorCode == ErrorAdto.Code.TUNNELLED_AGENT_FAILED
             && "otherBasestation".equals(e.errorKey)
             && e.errorArgs.length > 0
         ) {
            String otherBasestationHost = e.errorArgs[0];
            long retryTimeMs;
            // Example: if the refusal names this host and the count is 0 to 8, the retry comes
            // after 2000 ms. At count 9, or for any other host, the status is reported and the
            // retry comes after 30000 ms.
            if (StringUtil.areEqual(thisBasestationHostname, otherBasestationHost)
                  && reconnectAttemptCount < MAX_FAST_RECONNECT_ATTEMPTS)
            {
                  LOG.info("Old session from this basestation: %s", otherBasestationHost);
                  retryTimeMs = CONNECT_TUNNEL_MANAGED_BY_THIS_BASESTATION_RETRY_TIME_MS;
            }
            else {
               if (! StringUtil.areEqual(reportedOtherBasestationHostname, otherBasestationHost))
               {
                  LOG.info("Other basestation: %s", otherBasestationHost);
                  deviceController.setManagedByAnotherBasestationStatus(otherBasestationHost);
                  reportedOtherBasestationHostname = otherBasestationHost;
               }
               retryTimeMs = CONNECT_TUNNEL_MANAGED_BY_ANOTHER_BASESTATION_RETRY_TIME_MS;
            }

            reconnectAttemptCount++;
            retryTunnelAgentTask = new TimerTask() {
               @Override public void run() {
                  retryTunnelAgentTask = null;
                  submitTask(new RetryTunnelledAgentEvent());
               }
            };
            timer.schedule(retryTunnelAgentTask, retryTimeMs);
         }
         else {
            LOG.warn("Failed to start tunnelled agent: %s", e);
            result = TaskResult.STOP;
         }
      }

      return result;
   }

   @Override protected Key getConnectionKey() {
      return key;
   }

   @Override protected void disconnect() {
      cancelTimeoutTimer();
      cancelRetryTimer();

      askTunnelSessionToDie();
      super.disconnect();
   }

   /**
    * Cancels both timers and asks the tunnelled session to end, then blocks until it has gone, so
    * the base class's stop handling runs only after the tunnel is down.
    */
   @Override protected void stopped() {
      cancelTimeoutTimer();
      cancelRetryTimer();

      askTunnelSessionToDie();
      waitForTunnelSessionToDie();

      super.stopped();
   }

   // === Private Methods ===

   private void askTunnelSessionToDie() {
      synchronized (mutex) {
         if (! disconnect) {
            LOG.info("Tunnelled dev agent connection requested termination");
            disconnect = true;
            if (tunnelledSession != null ) {
               // Reached at most once per session, because disconnect is set first.
               tunnelledSession.agentDeviceSessionTerminating();
            }
         }
      }
   }

   private void waitForTunnelSessionToDie() {
      synchronized (mutex) {
         while (tunnelledSession != null) {
            try {
               LOG.info("Waiting for dev agent connection termination");
               // Releases mutex while waiting; tunnelledSessionDisconnected clears the field and
               // notifies. An interrupt abandons the wait without clearing the field.
               mutex.wait();
            }
            catch (InterruptedException e) {
               break;
            }
         }
      }
   }

   private void cancelTimeoutTimer() {
      if (waitForTunnelledSessionTask != null) {
         waitForTunnelledSessionTask.cancel();
         waitForTunnelledSessionTask = null;
      }
   }

   private void cancelRetryTimer() {
      if (retryTunnelAgentTask != null) {
         retryTunnelAgentTask.cancel();
         retryTunnelAgentTask = null;
      }
   }
}
