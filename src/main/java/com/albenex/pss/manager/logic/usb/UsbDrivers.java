package com.albenex.pss.manager.logic.usb;

import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.rfid.UsbDeviceServer;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.util.List;

/**
 * The USB drivers of the server: the driver processes (named by the platform's
 * usb.driver.process.names) that register with the comms server and report the devices attached
 * over USB to discovery. Drivers run only once they are enabled (USB is usable on this host) and
 * started (device discovery is on).
 */
public class UsbDrivers {
	private static final Log LOG = Log.makeLog();

	private Discovery discovery;
	private WebServerController vdsServer;
	private UsbDeviceServer usbDeviceServer;
	private CommsServer commsServer;
	private boolean enabled;
	private boolean running;

	public synchronized void setDiscovery(Discovery discovery) {
		this.discovery = discovery;
	}

	public synchronized void setVdsServer(WebServerController vdsServer) {
		this.vdsServer = vdsServer;
	}

	/** Allows the drivers to run, reporting to the given comms server and USB device server. */
	public synchronized void enable(UsbDeviceServer usbDeviceServer, CommsServer commsServer) {
		this.usbDeviceServer = usbDeviceServer;
		this.commsServer = commsServer;
		this.enabled = true;
	}

	public synchronized void start() {
		if (!enabled) {
			LOG.info("USB drivers not enabled");
			return;
		}
		if (running)
			return;
		List<String> names = OsUtil.getUsbDriverProcessNames();
		LOG.info("USB drivers %s started, reporting to %s:%s", names, commsServer.getHost(), commsServer.getPort());
		running = true;
	}

	public synchronized void stop() {
		if (running) {
			LOG.info("USB drivers stopped");
			running = false;
		}
	}

	public synchronized void restart() {
		stop();
		start();
	}

	public synchronized void shutdown() {
		stop();
		enabled = false;
	}

	public synchronized boolean isRunning() {
		return running;
	}
}
