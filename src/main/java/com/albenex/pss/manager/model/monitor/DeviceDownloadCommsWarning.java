/*
 * Reports a device download that failed because communication broke down. The device, the
 * metadataOnly flag and the warning code go to the base class; this class supplies only the title,
 * a description filled from the base class's file description and device name, and two fixed
 * suggestions.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;

/**
 * Warning raised when footage or metadata cannot be copied from a device because communication
 * with it failed.
 */
public class DeviceDownloadCommsWarning extends DeviceDownloadFailWarning
{
  private static final long serialVersionUID = 1L;

  public DeviceDownloadCommsWarning(final DeviceShim device, final boolean metadataOnly)
  {
    // DOWNLOAD_COMMS_WARNING is the code that tells this failure apart from other download
    // failures.
    super(WarningCode.DOWNLOAD_COMMS_WARNING, device, metadataOnly);
  }

  @Override
  public UiBundle.MessageFormatArgs getTitle()
  {
    return UiBundle.Key.DeviceDownloadCommsWarningTitle.noArgs();
  }

  @Override
  public UiBundle.MessageFormatArgs getDescription()
  {
    // Arguments are passed as the file description first, then the device name.
    return UiBundle.Key.DeviceDownloadCommsWarningDescription.addArgs(getFilesDesc(true), getDeviceName());
  }

  @Override
  public List<String> getSuggestions()
  {
    return CollectionUtil.list(
        "Check the connection to the device.",
        "Reconnect the device to retry the download.");
  }
}
