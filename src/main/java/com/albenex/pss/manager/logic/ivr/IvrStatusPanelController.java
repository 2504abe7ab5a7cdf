/*
 * Keeps the latest status-panel text from a LiveBurninGenerator built on a textual burn-in format,
 * and fires fireIvrStatusTextChanged only when the text actually changes.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.IvrBurninConfig;
import com.albenex.pss.ivr.gpio.GpioExpressionManager;
import com.albenex.pss.ivr.gpio.LocalSensor;
import com.albenex.pss.ivr.recorder.BurninFormat;
import com.albenex.pss.ivr.recorder.LiveBurninGenerator;
import com.albenex.pss.ivr.recorder.TextualBurninFormat;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.StringUtil;

import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;

public class IvrStatusPanelController {
	/**
	 * The field is static, so a single lock is shared by every instance. Comparing and replacing
	 * the text happen as one step, so concurrent callbacks cannot fire duplicate or out-of-order
	 * changes.
	 */
	private static final Object changeMutex = new Object();

	private BurninFormat format;
	private LiveBurninGenerator generator;
	private String text;

	public IvrStatusPanelController(IvrBurninConfig statusDisplay, String ivrId, GpioExpressionManager gpioManager, ScheduledExecutorService executor, PssServerListenerSet listeners, Collection<LocalSensor> sensors) {
		format = new TextualBurninFormat(statusDisplay, gpioManager);
		generator = new LiveBurninGenerator(executor, format, ivrId);

		generator.addListener(() -> {
			synchronized (changeMutex) {
				String newText = generator.getBurninText();
				// An unchanged text, including null compared with null, fires nothing.
				if (!StringUtil.areEqual(newText, text)) {
					text = newText;
					listeners.fireIvrStatusTextChanged(text);
				}
			}
		});
		// Sets the initial text without firing an event. The lock keeps this ordered with
		// listener callbacks that may already be running.
		synchronized (changeMutex) {
			text = generator.getBurninText();
		}
	}

	public void shutdown() {
		generator.dispose();
	}

	/**
	 * Reads the field without taking changeMutex.
	 */
	public String getStatusText() {
		return text;
	}
}
