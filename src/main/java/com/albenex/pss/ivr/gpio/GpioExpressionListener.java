/*
 * Callback that receives an array of GpioValue results when the expressions it watches change.
 */
package com.albenex.pss.ivr.gpio;

public interface GpioExpressionListener {
    public void expressionsChanged(GpioValue[] values);
}
