/*
 * Runs a device session that connects with the device controller's matching shareable key and then
 * associates the device with this basestation by sending the basestation key, host name and user
 * name. connected always returns STOP, so each session makes one attempt. The outcome is kept in
 * okay and error for restoreDisconnectedStatus, which sets AssociateError, Associated or the base
 * status.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.ssh.Associate;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.util.Log;

import java.util.concurrent.ExecutorService;

public class AssociateSession extends DeviceSession {

   private static final Log LOG = Log.makeLog();

   // === Attributes ===

   private boolean useExplicitCommand;

   private Key key;

   private boolean okay;

   private Throwable error;

   // === Constructor ===

   public AssociateSession(
         DeviceConnectionData connectionData, Pss2DeviceController deviceController,
         Logic logic, PssServerListenerSet listenerSet, ExecutorService executor,
         boolean useExplicitCommand
   ) {
      super(connectionData, deviceController, logic, listenerSet, executor);

      this.useExplicitCommand = useExplicitCommand;

      key = deviceController.getMatchingShareableKey();
   }

   // === Protected Methods ===

   @Override protected Key getConnectionKey() {
      return key;
   }

   @Override protected TaskResult connected() {
      try {
         // Cleared first so that a failure anywhere below leaves okay false.
         okay = false;

         String hostname = Hostname.getHostname();
         // A null host name is sent as "unknown", and a missing user.name property as an empty
         // string.
         if (hostname == null) hostname = "unknown";
         String userName = System.getProperty("user.name", "");

         Key basestationKey = logic.shareableKeyLogic().getBasestationKey();
         deviceController.setStatus(DeviceStatus.Session.Associating);
         LOG.info("Associating: key=%s host=%s user=%s", basestationKey, hostname, userName);

         new Associate(connection, useExplicitCommand, basestationKey, hostname, userName).run();
         LOG.info("Associated");
         okay = true;
      }
      catch (Throwable e) {
         LOG.error(e, "Error after connection");
         error = e;
      }

      return TaskResult.STOP;
   }

   @Override protected void restoreDisconnectedStatus() {
      // An error outranks okay; when neither is set, the base class status is restored.
      if (error != null) {
         deviceController.setStatus(DeviceStatus.Session.AssociateError);
      }
      else if (okay) {
         deviceController.setStatus(DeviceStatus.Session.Associated);
      }
      else {
         super.restoreDisconnectedStatus();
      }
   }
}
