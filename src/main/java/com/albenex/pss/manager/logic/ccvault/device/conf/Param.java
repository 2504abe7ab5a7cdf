/*
 * Marker type for the configuration and QR parameter classes; it has no members.
 */
package com.albenex.pss.manager.logic.ccvault.device.conf;

public interface Param {

}
