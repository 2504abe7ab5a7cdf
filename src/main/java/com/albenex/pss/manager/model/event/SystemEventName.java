/*
 * Lists the system event names, with a video upload as the only one.
 */
package com.albenex.pss.manager.model.event;

public enum SystemEventName {
  VIDEO_UPLOADED
}
