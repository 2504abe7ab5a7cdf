/*
 * Checked exception thrown when a minimal bootstrap configuration for an M500 device can't be
 * generated; getExceptionReason returns the reason's error key string.
 */
package com.albenex.pss.manager.logic.device;

public class M500MinConfigGenerationException extends Exception {

  private static final long serialVersionUID = -2234315309585921394L;

  /**
   * Three reasons, each mapped to one fixed error key string.
   */
  public static enum M500MinConfigGenerationExceptionReason {
    NO_BOUNDARY_SERVICE_URL("m500BootstrapMinConfigNoBoundaryServiceUrl"),
    NO_DEVICE_ID("m500BootstrapMinConfigNoDeviceId"),
    NO_DNS("m500BootstrapMinConfigNoDns");

    private final String errorType;

    private M500MinConfigGenerationExceptionReason(String errorType) {
      this.errorType = errorType;
    }

    public String getErrorType() {
      return this.errorType;
    }
  }

  private final M500MinConfigGenerationExceptionReason reason;

  /**
   * Sets no message or cause; the reason is the only detail carried.
   */
  public M500MinConfigGenerationException(M500MinConfigGenerationExceptionReason reason) {
    this.reason = reason;
  }

  /**
   * Throws NullPointerException if the exception was built with a null reason.
   */
  public String getExceptionReason() {
    return this.reason.getErrorType();
  }
}
