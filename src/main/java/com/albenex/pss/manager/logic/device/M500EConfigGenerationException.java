/*
 * Checked exception thrown when a bootstrap QR code configuration for an M500E device can't be
 * generated. It carries a reason whose error key string is returned by getExceptionReason.
 */
package com.albenex.pss.manager.logic.device;

public class M500EConfigGenerationException extends Exception {

  private static final long serialVersionUID = -6321783489388043585L;

  /**
   * Each reason maps to one fixed error key string.
   */
  public static enum M500EConfigGenerationExceptionReason {
    NO_BOUNDARY_SERVICE_URL("m500EBootstrapQRCodeNoBoundaryServiceUrl"),
    NO_DEVICE_ID("m500EBootstrapQRCodeNoDeviceId"),
    INVALID_DEVICE_ID("m500EBootstrapQRCodeGenerationInvalidDeviceId"),
    QR_CODE_GENERATION_FAILURE("m500EBootstrapQRCodeGenerationFailed"),
    TOO_MANY_DEVICES("m500EBootstrapQRCodeTooManyDevices"),
    MULTIPLE_DEVICE_PROFILES("m500EBootstrapQRCodeMultipleDeviceProfiles"),
    NO_DNS("m500EBootstrapQRCodeNoDns");

    private final String errorType;

    private M500EConfigGenerationExceptionReason(String errorType) {
      this.errorType = errorType;
    }

    public String getErrorType() {
      return this.errorType;
    }
  }

  private final M500EConfigGenerationExceptionReason reason;

  /**
   * Sets no message or cause; the reason is the only detail carried.
   */
  public M500EConfigGenerationException(M500EConfigGenerationExceptionReason reason) {
    this.reason = reason;
  }

  /**
   * Throws NullPointerException if the exception was built with a null reason.
   */
  public String getExceptionReason() {
    return this.reason.getErrorType();
  }
}
