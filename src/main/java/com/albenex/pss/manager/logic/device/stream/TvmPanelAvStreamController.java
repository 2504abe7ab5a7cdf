/*
 * Feeds one panel of a TV wall with a stream. A single switch is built in the constructor and kept
 * for the controller's lifetime. update only replaces the switch's source: the device stream named
 * by the panel, or a blue screen with a message when the panel is invalid or empty. Callers hold
 * the switch from getStream and see later source changes without fetching it again.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.tvm.TvmPanel;
import com.albenex.pss.manager.logic.tvm.TvmWall;

public class TvmPanelAvStreamController {
   private LiveStreamManager streamManager;
   private int panelIndex;
   private SecurableAvStreamSwitch switchStream;

   public TvmPanelAvStreamController(LiveStreamManager streamManager,
                                     TvmWall tvmWall,
                                     int panelIndex) {
      this.streamManager = streamManager;
      this.panelIndex = panelIndex;
      this.switchStream =  new SecurableAvStreamSwitch(streamManager,
                                                       "output tvm panel" + panelIndex,
                                                       null,
                                                       null);
      // Both index 0 and indexes at or above the panel count count as invalid, so with 4 panels
      // only 1 to 3 pass.
      boolean validPanel = tvmWall != null &&
                           panelIndex > 0 && panelIndex < tvmWall.getPanelCount();
      update(validPanel ? tvmWall.getPanel(panelIndex) : null);
   }

   /**
    * Declared final because the constructor calls it, so a subclass cannot change what runs during
    * construction.
    */
   public final void update(TvmPanel updatedPanel) {
      if (updatedPanel == null) {
         blueScreen(UiBundle.Key.StreamTvmPanelInvalid);
      } else if (updatedPanel.isEmpty()) {
         blueScreen(UiBundle.Key.StreamTvmPanelEmpty);
      } else {
         String deviceId = updatedPanel.getDeviceId();
         // A non-empty panel that has no device id still shows the empty-panel message.
         if (deviceId == null) {
            blueScreen(UiBundle.Key.StreamTvmPanelEmpty);
         } else {
            switchStream.setSource(streamManager.getDeviceStream(deviceId, null, null));
         }
      }
   }

   private void blueScreen(UiBundle.Key key) {
      switchStream.setSource(streamManager.getBlueScreen(key));
   }

   public SecurableAvStreamSwitch getStream() {
      return switchStream;
   }

   @Override
   public String toString() {
      return "tvm panel " + panelIndex;
   }
}
