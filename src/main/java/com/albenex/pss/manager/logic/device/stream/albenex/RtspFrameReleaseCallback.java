/*
 * Runs the wrapped release action when succeed is called.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

public record RtspFrameReleaseCallback(Runnable runnable) {
   public void succeed() {
      runnable.run();
   }
}
