/*
 * Holds the connection settings for image analysis as public fields, compared by exact class and
 * all four fields. It also parses the host field into a host name and port, with a validation
 * message.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.imageanalysis.ImageScanHandlerType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class ImageAnalysisSettings implements Serializable {

  private static final long serialVersionUID = -2196766576720671608L;

  public boolean enabled;
  public String host;
  public String username;
  @JsonRedact
  public String password;
  
  public static class ImageAnalysisSettingsUserType extends JsonUserType<ImageAnalysisSettings> {
    public ImageAnalysisSettingsUserType() {
      super(ImageAnalysisSettings.class);
    }
  }
  
  @Override
  public boolean equals(Object o) {
    // Uses getClass rather than instanceof, so a subclass instance never equals a base instance.
    if (o == null || getClass() != o.getClass())
      return false;
    
    ImageAnalysisSettings that = (ImageAnalysisSettings)o;
    return enabled == that.enabled &&
      Objects.equals(host, that.host) &&
      Objects.equals(username, that.username) &&
      Objects.equals(password, that.password);
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, host, username, password);
  }

  /**
   * Requires only host and username; enabled and password are not checked.
   */
  public boolean isConfigured() {
    return !StringUtil.isEmpty(this.host) && !StringUtil.isEmpty(this.username); 
  }

  public static ImageAnalysisSettings of(boolean enabled, String host, String username, String password) {
    ImageAnalysisSettings settings = new ImageAnalysisSettings();
    settings.enabled = enabled;
    settings.host = host;
    settings.username = username;
    settings.password = password;
    return settings;
  }

  /**
   * Result of parsing the "host" setting, validating the port, and returning an error message if needed.
   */
  public record HostAndPort(String host, int port, String message) {}

  /**
   * Parses the "host" setting into host and port number, validating the port number. Returns an error if needed.
   */
  public HostAndPort getHostAndPort(ImageScanHandlerType type, UiBundle.Accessor uiBundle) {
    // An empty host returns port -1 and the host-required message without any parsing.
    if(StringUtil.isEmpty(this.host)) {
      return new HostAndPort("", -1, uiBundle.formatString(UiBundle.Key.ImageAnalysisErrorHostRequired));
    }
    else {
      // Splits on every colon, and only a two-part result is read as host plus port, so "a:b:c"
      // keeps host "a" and the default port with no message.
      String[] hostAndPort = this.host.split(":");
      String host = hostAndPort[0];

      String message = "";
      // The default port depends on type: 21 for ftp and 22 for any other handler type.
      int port = type.equals(ImageScanHandlerType.ftp) ? 21 : 22;
      String portVal = "";
      if (hostAndPort.length == 2) {
        try {
          portVal = hostAndPort[1];
          port = Integer.parseInt(portVal);
          // An out-of-range number still ends up in port, so "h:70000" returns port 70000 together
          // with the invalid-port message.
          if (port < 1 || port > 65535) {
            message = uiBundle.formatString(UiBundle.Key.ImageAnalysisErrorInvalidPort, portVal);
          }
        } catch (NumberFormatException e) {
          // A non-numeric port such as "h:abc" keeps the default port and sets the message.
          message = uiBundle.formatString(UiBundle.Key.ImageAnalysisErrorInvalidPort, portVal);
        }
      }
      // An empty message means the value passed validation; for example, "scan:2222" gives host
      // "scan", port 2222 and "".
      return new HostAndPort(host, port, message);
    }
  }
}
