package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;

import java.util.List;

/**
 * Warning to be displayed if the crypto key file has not been supplied,
 * or was invalid.
 */
public class CryptoKeyUnavailableWarning extends AbstractWarning implements SystemWarning
{
  private static final long serialVersionUID = -5788964915940015624L;

  /**
   * The reason the crypto key file is not available.
   */
  private final UiBundle.MessageFormatArgs description;

  public CryptoKeyUnavailableWarning(final Object keyfile, final boolean missing)
  {
    // The missing flag picks both the warning code and the description wording; the level is
    // always HIGH.
    super(missing ? WarningCode.CRYPTO_KEY_MISSING
                  : WarningCode.CRYPTO_KEY_INVALID, WarningLevel.HIGH);
    this.description = UiBundle.Key.CryptoKeyUnavailableWarningDescription
        .addArgs(keyfile,
                 missing ? UiBundle.Key.CryptoKeyUnavailableWarningMissing.noArgs()
                         : UiBundle.Key.CryptoKeyUnavailableWarningInvalid.noArgs(),
                 Brand.getCompanionAppName(),
                 Brand.getVideoBadgePss4Name());
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(final Object o)
  {
    // every CryptoKeyUnavailableWarning equals all other instances
    return (o instanceof CryptoKeyUnavailableWarning);
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    // Constant so that equal instances share a hash, as equals requires.
    return 28395732; // same for all instances
  }

  /** {@inheritDoc} */
  @Override
  public UiBundle.MessageFormatArgs getTitle()
  {
    return UiBundle.Key.CryptoKeyUnavailableWarningTitle.noArgs();
  }

  /** {@inheritDoc} */
  @Override
  public UiBundle.MessageFormatArgs getDescription()
  {
    return description;
  }

  /** {@inheritDoc} */
  @Override
  public List<String> getSuggestions()
  {
    // Returns null rather than an empty list; callers must allow for that.
    return null;
  }

  @Override
  public WarningSemanticKey getSemanticKey()
  {
    return WarningSemanticKey.withClassOnly(this);
  }

}
