/*
 * Declares six button positions as constants, in fixed declaration order.
 */
package com.albenex.pss.ivr.input;

public enum ChannelPickerButtonType {
    FRONT,
    FRONT_PASSENGER,
    BACK,
    BACK_PASSENGER,
    SIDE_LEFT,
    SIDE_RIGHT
}
