/*
 * Decides whether the logged-in user may watch a given stream as live view or over RTSP. The
 * constructor looks up the user's relationship to the stream's operator, and the device id, once
 * and caches them. The check methods then combine these cached facts with permission lookups on
 * the provider. A later change in operator assignment therefore has no effect until a new instance
 * is built.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class StreamAllowedActions {
   public static enum StreamType {
      LIVEVIEW,
      RTSP
   };

   private UserPermissionProvider visit;
   private Long deviceId;
   private boolean isAssignedOperator;
   private boolean isAssignedOperatorSuperviser;

   public StreamAllowedActions(AvStreamWithDeviceAndOperator stream,
                               UserPermissionProvider visit) {
      // The provider must not be null. The assert only fires when assertions are enabled;
      // otherwise a null fails a few lines later at getLoggedInUser.
      assert visit != null;
      this.visit = visit;

      PssUserOrGroup operator = stream.getOperator();
      DeviceController dc = stream.getDevice();
      // deviceId stays null for a missing device or one not stored in the database, which turns
      // off the per-device live-view grant in canLiveView.
      if (dc != null && dc.isInDatabase()) {
         deviceId = dc.getDevice().getId();
      }

      int userRelationship = OwnedItemVisibility.getRelationshipToUser(visit.getLoggedInUser(), operator);
      // Relationship bit flags: 1 = assigned operator, 8 = operator's superviser.
      isAssignedOperator = (userRelationship & 1) != 0;
      isAssignedOperatorSuperviser = (userRelationship & 8) != 0;
   }

   /**
    * Any type not listed in the switch is denied.
    */
   public boolean canView(StreamType type) {
      switch (type) {
         case LIVEVIEW: return canLiveView();
         case RTSP: return canRtspView();
         default: return false;
      }
   }

   /**
    * Grants RTSP in three cases: the user holds the global permission, or is the assigned operator
    * with the owned permission, or supervises that operator with the supervised permission. Unlike
    * live view, there is no per-device grant.
    */
   public boolean canRtspView() {
      return visit.hasPermission(PssPermission.RECORDER_VIEW_RTSP_ALL) ||
            (isAssignedOperator && visit.hasPermission(PssPermission.RECORDER_VIEW_RTSP_OWNED)) ||
            (isAssignedOperatorSuperviser && visit.hasPermission(PssPermission.RECORDER_VIEW_RTSP_SUPERVISED));
   }

   /**
    * Uses the same three tiers as canRtspView, plus a specific live-view permission on this device
    * when its id is known.
    */
   public boolean canLiveView() {
      return visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_ALL) ||
            (isAssignedOperator && visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_OWNED)) ||
            (isAssignedOperatorSuperviser && visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_SUPERVISED)) ||
            (deviceId != null && visit.hasSpecificPermission(SpecificActionPermission.ObjectType.DEVICE,
                                                             deviceId,
                                                             SpecificActionPermission.ActionType.LIVE_VIEW));
   }
}
