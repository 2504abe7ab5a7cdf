package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.PssxGestureAdto;

import java.util.List;

/**
 * The input side of a device's user interface settings (the counterpart of PssxOutputAdto): the
 * gestures its buttons answer to; sent only when a profile sets them.
 */
public class PssxInputAdto {
	public List<PssxGestureAdto> gestures;
}
