/*
 * Holds one upgrade report from a device: its UpgradeState, a progress percentage and the id of
 * the image it is running. Each predicate forwards to the state, while getImageType and matchImage
 * also use the stored image id to judge an offered image file.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;

public class UpgradeStatus {
  private UpgradeState state;
  private int percent;
  private String runningImgId;
  
  /**
   * Leaves state null, which isValid then reports as false.
   */
  protected UpgradeStatus(){}
  
  public UpgradeStatus(UpgradeState state, int percent, String runningImgId) {
    this.state = state;
    this.percent = percent;
    this.runningImgId = runningImgId;
  }

  public boolean isValid() {
    return state != null;
  }
  
  /**
   * Equality covers state and percent only, so two reports that differ just in runningImgId count
   * as equal; hashCode uses the same two fields.
   */
  @Override
  public boolean equals(Object obj) {
    return obj == this || 
        (obj instanceof UpgradeStatus 
          && state == ((UpgradeStatus)obj).state
          && percent == ((UpgradeStatus)obj).percent);
  }
  
  @Override
  public int hashCode() {
    return state.hashCode() + percent;
  }
  
  /**
   * A negative percent means no progress figure: writing_filesystem with 40 gives the state text
   * plus " - 40%", while with -1 it gives the state text alone.
   */
  @Override
  public String toString() {
    return percent >= 0 ? state + " - " + percent + "%" : state.toString();
  }
  
  public UpgradeState getState() {
    return state;
  }
  
  public boolean isIdleInNonRecovery() {
    return state.isIdleInNonRecovery();
  }
  
  public boolean isIdleRecovery() {
    return state.isIdleInRecovery();
  }
  
  public boolean isInteresting() {
    return state.isInteresting();
  }
  
  public ImageType getImageType(AlbenexDeviceImageFile image) throws DeviceUpgradeError.DeviceUpgradeException {
    return state.getImageType(image, runningImgId);
   }
  public boolean matchImage(DeviceImageFile image) {
    return image.matchId(runningImgId);
  }
  
  public boolean isRestarting() {
    return state.isRestarting();
  }

  public boolean isTerminal() {
    return state.isTerminal();
  }
  
  public boolean isBadImage() {
    return state.isBadImage();
  }
  
  public int getPercent() {
    return percent;
  }

  public String getRunningImgId() {
    return runningImgId;
  }
}
