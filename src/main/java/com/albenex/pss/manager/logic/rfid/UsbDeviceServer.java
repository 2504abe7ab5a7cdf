package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.util.Log;

import java.util.ArrayList;

/**
 * The server side for USB attached RFID readers: readers the USB drivers find are handed to the
 * RFID logic as reader controllers while this server runs; stopping it shuts their controllers
 * down.
 */
public class UsbDeviceServer {
	private static final Log LOG = Log.makeLog();

	private final RfidLogic rfidLogic;
	private boolean running;

	public UsbDeviceServer(RfidLogic rfidLogic) {
		this.rfidLogic = rfidLogic;
	}

	public synchronized void start() {
		running = true;
		LOG.info("USB device server started");
	}

	public synchronized void shutdown() {
		if (!running)
			return;
		running = false;
		for (AbstractRfidReaderController controller : new ArrayList<>(rfidLogic.getAllRfidReaderControllers())) {
			controller.shutdown();
		}
		LOG.info("USB device server stopped");
	}

	public synchronized boolean isRunning() {
		return running;
	}
}
