package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.util.ObjectUtil;

import java.util.Map;

/**
 * Warning to be displayed when the Manager Server tries to copy footage and/or
 * metadata from a device, but fails.
 */
public abstract class DeviceDownloadFailWarning extends AbstractWarning implements DeviceWarning
{

  private static final long serialVersionUID = 6857388092811219995L;
  private final DeviceShim device;
  /**
   * Not final: the scope can change after the warning is raised.
   */
  private boolean metadataOnly;

  public DeviceDownloadFailWarning(final WarningCode code,
                                   final DeviceShim device,
                                   final boolean metadataOnly)
  {
    super(code);
    this.device = device;
    this.metadataOnly = metadataOnly;
  }

  /**
   * Generate a message naming the device by its display id.
   */
  protected UiBundle.MessageFormatArgs getDeviceName()
  {
    // device must be non-null here, as in hashCode.
    return UiBundle.Key.DeviceDownloadFailWarningDeviceName.addArgs(device.getDisplayId());
  }

  /**
   * Flag whether the warning is relating to just metadata or metadata +
   * footage.
   *
   * @return see {@link #setMetadataOnly(boolean)}
   */
  public boolean isMetadataOnly()
  {
    return metadataOnly;
  }

  /**
   * Method allowing changing the state of whether the warning is about metadata only or metadata + footage.
   * @param metadataOnly {@code true} if the warning is about metadata only, {@code false} if it is about footage.
   */
  public void setMetadataOnly(final boolean metadataOnly)
  {
    this.metadataOnly = metadataOnly;
  }

  /**
   * Generate a phrase describing the files whose transfer has failed.
   */
  public UiBundle.MessageFormatArgs getFilesDesc(final boolean verbose)
  {
    // The verbose flag only affects the metadata-only wording; footage uses one phrase.
    if (metadataOnly)
    {
      if (verbose)
      {
        return UiBundle.Key.DeviceDownloadFailWarningFilesDescMetadataVerbose.noArgs();
      }
      else
      {
        return UiBundle.Key.DeviceDownloadFailWarningFilesDescMetadata.noArgs();
      }
    }
    else
    {
      return UiBundle.Key.DeviceDownloadFailWarningFilesDescFootage.noArgs();
    }
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    // Equal warnings share class and device, so they also share this hash.
    return getClass().hashCode() * 13 + device.hashCode();
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(final Object o)
  {
    // The exact-class check keeps different subclasses for the same device unequal.
    return o instanceof DeviceDownloadFailWarning && o.getClass() == getClass()
        && ObjectUtil.areEqual(device, ((DeviceDownloadFailWarning) o).device);
  }

  @Override
  public WarningSemanticKey getSemanticKey()
  {
    // The key includes the device id, so each device keeps its own warning of each code and class.
    return WarningSemanticKey.with(getWarningCode(), this, Map.of("deviceDid", device.getDid()));
  }

}
