/*
 * Exposes an input's name, its primary and live-view managed streams, and its PTZ controller.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.avstream.ManagedAvStream;
import com.albenex.pss.ivr.input.ptz.LocalPtzController;

public interface LocalVideoInput {
    String getName();
    ManagedAvStream getPrimaryStream();
    ManagedAvStream getLiveViewStream();
    LocalPtzController getPtzController();
}
