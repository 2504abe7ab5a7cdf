package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import java.util.List;

/**
 * The camera channels of the in-car system, in channel order; may be null when absent from the
 * JSON.
 */
public class Channels {

  public List<VideoChannel> videoChannels;

}
