/*
 * Reports a device download that was refused because the device could not be verified. The device,
 * the metadataOnly flag and the warning code go to the base class; this class supplies only the
 * title, a description built from the base class's file description and device name, and two fixed
 * suggestions.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;

/**
 * Warning raised when footage or metadata is not copied from a device because the device could not be
 * verified as trusted.
 */
public class DeviceDownloadUnverifiedWarning extends DeviceDownloadFailWarning
{
  private static final long serialVersionUID = 1L;

  public DeviceDownloadUnverifiedWarning(final DeviceShim device, final boolean metadataOnly)
  {
    // DOWNLOAD_UNVERIFIED_ERROR is the code that tells this failure apart from communication
    // failures, which use DOWNLOAD_COMMS_WARNING.
    super(WarningCode.DOWNLOAD_UNVERIFIED_ERROR, device, metadataOnly);
  }

  @Override
  public UiBundle.MessageFormatArgs getTitle()
  {
    return UiBundle.Key.DeviceDownloadUnverifiedWarningTitle.noArgs();
  }

  @Override
  public UiBundle.MessageFormatArgs getDescription()
  {
    // Arguments are passed as the file description first, then the device name.
    return UiBundle.Key.DeviceDownloadUnverifiedWarningDescription.addArgs(getFilesDesc(true), getDeviceName());
  }

  @Override
  public List<String> getSuggestions()
  {
    return CollectionUtil.list(
        "Check that the device's security certificate is issued by a trusted authority.",
        "Reconnect the device to retry the download.");
  }
}
