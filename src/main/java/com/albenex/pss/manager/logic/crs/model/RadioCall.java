package com.albenex.pss.manager.logic.crs.model;

/**
 * A recorded radio call; its media is on the call itself.
 */
public class RadioCall extends Call {
}
