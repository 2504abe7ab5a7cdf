/*
 * Keeps the current default view for the recorder and switches it when GPIO events fire. The
 * constructor resolves the default view and each rule's view against the channel list by name. It
 * then subscribes one listener to all rule events. When the listener fires, the first active event
 * in rule order selects the new view, and listeners are notified. An invalid event expression or
 * an unknown channel name fails construction with an IOException.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.gpio.GpioExpressionManager;
import com.albenex.pss.ivr.gpio.InvalidGpioExpressionException;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.webserver.api.dto.IvrViewSpecAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IvrAutoViewChangeController {

	private static final Log LOG = Log.makeLog();
	
	private IvrViewSpecAdto currentView;
	
	public IvrAutoViewChangeController(IvrBehaviourConfigDto.AutoViewChangeConfigDto config, List<LocalVideoChannel> channels, GpioExpressionManager gpioManager, PssServerListenerSet listeners) throws IOException {
		ViewSpecResolver resolver = new ViewSpecResolver(channels);
		currentView = resolver.parseViewSpec(config.defaultView);
		if(config.rules != null) {
			ArrayList<GpioExpressionManager.Expression> eventExpressions = new ArrayList<>();
			ArrayList<IvrViewSpecAdto> viewForEvent = new ArrayList<>();
			for(IvrBehaviourConfigDto.AutoViewChangeRuleDto rule : config.rules) {
				try {
					GpioExpressionManager.Expression e = gpioManager.getEvent(rule.event);
					IvrViewSpecAdto v = resolver.parseViewSpec(rule.view);
					LOG.info("Auto view change subscription: %s -> %s", e, v.channelIndex);
					eventExpressions.add(e);
					viewForEvent.add(v);
				} catch (InvalidGpioExpressionException ex) {
					throw new IOException("Invalid auto view change event '" + rule.event + "': " + ex.getMessage());
				}
			}
			gpioManager.addListener(vals -> {
				for(int i = 0; i < vals.length; i++) {
					// The vals index matches the rule index because both lists were filled in the
					// same order. The break makes an earlier rule win when several events are
					// active together.
					if(vals[i].isActive()) {
						IvrViewSpecAdto newView = viewForEvent.get(i);
						LOG.info("Auto view change to %s", newView.channelIndex);
						currentView = newView;
						listeners.fireIvrAutoViewChange(currentView);
						break;
					}
				}
			}, eventExpressions.toArray(new GpioExpressionManager.Expression[eventExpressions.size()]));
		}
	}
	
	public IvrViewSpecAdto getCurrentDefaultView() {
		return currentView;
	}
	
	/**
	 * Caches resolved specs by channel index, so rules naming the same channel share one
	 * IvrViewSpecAdto instance.
	 */
	private class ViewSpecResolver {
		
		private List<LocalVideoChannel> channels;
		private HashMap<Integer, IvrViewSpecAdto> views = new HashMap<>();
		
		public ViewSpecResolver(List<LocalVideoChannel> channels) {
			this.channels = channels;
		}
		
		private IvrViewSpecAdto parseViewSpec(String viewSpec) throws IOException {
			int index = -1;
			// An empty or null spec, or "all" in any case, keeps index -1 and yields a spec with
			// no channelIndex set. With channels "Front" and "Rear", the spec "rear" matches index
			// 1, because matching ignores case and the first match wins.
			if(!StringUtil.isEmpty(viewSpec) && !viewSpec.equalsIgnoreCase("all")) {
				for(int i = 0; i < channels.size(); i++) {
					if(channels.get(i).getName().equalsIgnoreCase(viewSpec)) {
						index = i;
						break;
					}
				}
				if(index == -1) {
					throw new IOException("Unknown channel name '" + viewSpec + "' in auto view change rule");
				}
			}
			return views.computeIfAbsent(index, i -> {
				IvrViewSpecAdto result = new IvrViewSpecAdto();
				if(i != -1) {
					result.channelIndex = i;
				}
				return result;
			});
		}
	}
}
