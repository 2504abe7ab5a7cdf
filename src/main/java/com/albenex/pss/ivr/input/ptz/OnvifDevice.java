/*
 * Keeps a connection to one ONVIF camera alive on a daemon thread and runs queued camera actions
 * against it one at a time. The runner probes the camera's TCP port until it answers, then builds
 * SOAP 1.2 proxies for the device, media and PTZ services, each signing requests with a
 * WS-Security username token using a password digest. Once connected it marks itself online, tells
 * every registered controller, and executes actions from the queue until one throws or shutdown is
 * requested. It then marks itself offline, tells the controllers, drops pending actions and starts
 * the probe-and-connect cycle again. The online and shutdown flags and the action queue are shared
 * with the threads that enqueue actions and call shutdown.
 */
package com.albenex.pss.ivr.input.ptz;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.soap.SOAPException;
import javax.xml.ws.BindingProvider;

import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapBindingConfiguration;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.frontend.ClientProxyFactoryBean;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.onvif.ver10.device.wsdl.Device;
import org.onvif.ver10.device.wsdl.DeviceService;
import org.onvif.ver10.device.wsdl.MediaService;
import org.onvif.ver10.media.wsdl.Media;
import org.onvif.ver10.schema.Capabilities;
import org.onvif.ver10.schema.CapabilityCategory;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver20.ptz.wsdl.PTZ;
import org.onvif.ver20.ptz.wsdl.PtzService;

public class OnvifDevice {
	private static final Log LOG = Log.makeLog();

	private String deviceName, username, password, deviceIp;
	private String deviceUri, profile;

	private UTPasswordCallback callback;
	private PTZConfiguration config;
	/**
	 * Volatile because the runner thread writes online and other threads read it, while shutdown
	 * is written by other threads and read by the runner.
	 */
	private volatile boolean online, shutdown;
	/**
	 * Actions run in FIFO order on the runner thread. The queue is cleared on every online and
	 * offline transition, so moves queued for an earlier session are never replayed.
	 */
	private BlockingQueue<OnvifCameraAction> actionQueue;

	private ArrayList<OnvifController> controllers = new ArrayList<>();

	private Device device;
	private Media media;
	private PTZ ptz;

	Thread onvifThread;

	public OnvifDevice(String deviceName, String deviceIp, IvrPlatformConfigDto.Auth auth) {
		this.deviceName = deviceName;
		this.deviceIp = deviceIp;
		deviceUri = "http://" + deviceIp + "/onvif/device_service";

		this.username = auth.user;
		this.password = auth.password;

		shutdown = false;

		actionQueue = new LinkedBlockingQueue<>();

		callback = new UTPasswordCallback();
		callback.setAliasPassword(username, password);
	}

	public void start() {
		onvifThread = new Thread(this::runner);
		// Daemon, so a runner stuck retrying does not keep the JVM from exiting.
		onvifThread.setDaemon(true);
		onvifThread.setName("OnvifPtzThread");
		onvifThread.start();
	}

	public void addController(OnvifController c) {
		controllers.add(c);
	}

	// Blocking call to connect to onvif device
	private void init() throws ConnectException, SOAPException, MalformedURLException {
		// The WSDL is loaded as a class resource, resolved relative to this class's package.
		BindingProvider deviceServicePort = (BindingProvider) new DeviceService(
				getClass().getResource("wsdl/ver10/device/wsdl/devicemgmt.wsdl")).getDevicePort();

		device = getServiceProxy(deviceServicePort, deviceUri, username).create(Device.class);
		Capabilities capabilities = device.getCapabilities(Arrays.asList(CapabilityCategory.ALL));

		// The runner catches this ConnectException and goes back to probing the device.
		if (capabilities == null)
			throw new ConnectException("Capabilities not reachable.");

		if ((capabilities.getMedia() != null) && (capabilities.getMedia().getXAddr() != null)) {
			media = new MediaService(getClass().getResource("wsdl/ver10/media/wsdl/media.wsdl")).getMediaPort();
			media = getServiceProxy((BindingProvider) media, capabilities.getMedia().getXAddr(), username)
					.create(Media.class);
			// The token of the first media profile is the one passed to every PTZ command. An
			// empty profile list throws here, and the runner catches that as a generic connection
			// error.
			profile = media.getProfiles().get(0).getToken();
		}

		if ((capabilities.getPTZ() != null) && (capabilities.getPTZ().getXAddr() != null)) {
			ptz = new PtzService(getClass().getResource("wsdl/ver20/ptz/wsdl/ptz.wsdl")).getPtzPort();
			ptz = getServiceProxy((BindingProvider) ptz, capabilities.getPTZ().getXAddr(), username).create(PTZ.class);
			// The first PTZ configuration is kept only when the list is non-empty. supportsPanTilt
			// and supportsZoom read it.
			if ((ptz.getConfigurations() != null) && (!ptz.getConfigurations().isEmpty()))
				config = ptz.getConfigurations().get(0);
		}
	}

	// Blocking call to wait for a device to come back online
	private void waitForLife() throws InterruptedException {
		// For example "cam.local:8000" splits into ip "cam.local" and port "8000". Without a colon
		// the port defaults to 80.
		String port = deviceIp.contains(":") ? deviceIp.substring(deviceIp.indexOf(':') + 1) : "80";
		String ip = deviceIp.contains(":") ? deviceIp.substring(0, deviceIp.indexOf(':')) : deviceIp;
		Socket socket = null;
		// Each failed connect waits 10 seconds before retrying. An interrupt from shutdown makes
		// sleep throw InterruptedException out to runner, which ends the thread.
		while (!shutdown && socket == null) {
			SocketAddress sockaddr = new InetSocketAddress(ip, Integer.valueOf(port));
			socket = new Socket();
			try {
				socket.connect(sockaddr, 5000);
			} catch (IOException e) {
				socket = null;
				Thread.sleep(10000);
				LOG.error(e, "Could not find ONVIF device: "+deviceName+" Retrying in 10 seconds");
			}
		}
		// The socket is only a reachability probe, so it is closed at once.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {}
		}
	}

	private void runner() {
		try {
			while (!shutdown) {
				waitForLife();
				try {
					init();
				} catch (ConnectException e) {
					LOG.error(e, "Could not connect to ONVIF device: "+deviceName);
					// Both catches loop back to waitForLife, so every failed init is followed by a
					// fresh reachability probe.
					continue;
				} catch (Exception e) {
					LOG.error(e, "Encountered an error while connecting to ONVIF device: "+deviceName);
					continue;
				}
				online = true;
				// The queue is cleared before controllers are notified, so the commands they
				// enqueue in deviceOnline survive.
				actionQueue.clear();
				try {
					for (OnvifController c : controllers)
						c.deviceOnline();
					while (!shutdown) {
						// take blocks until an action arrives. An interrupt from shutdown lands in
						// the Throwable catch, so controllers still get deviceOffline and the
						// outer loop then exits on the flag.
						OnvifCameraAction action = actionQueue.take();
						action.performAction(this);
					}

				} catch (Throwable t) {
					LOG.error(t, "Error communicating with ONVIF device: "+deviceName);
				}
				// Any exception from an action ends the session here, leading to offline
				// notification, a cleared queue and a reconnect attempt.
				online = false;
				for (OnvifController c : controllers)
					c.deviceOffline();
				actionQueue.clear();
			}
		} catch (InterruptedException e) {}
	}

	/**
	 * Non-blocking, and callable from any thread. The queue is unbounded.
	 */
	void enqueue(OnvifCameraAction action) {
		actionQueue.add(action);
	}

	/**
	 * Returns a factory configured with the address, SOAP 1.2 binding and username-token
	 * interceptor; callers then call create. The timeouts and chunking setting go on the HTTP
	 * conduit of the client behind the port that was passed in.
	 */
	public ClientProxyFactoryBean getServiceProxy(BindingProvider servicePort, String serviceAddr, String username) {
		ClientProxyFactoryBean proxyFactory = new JaxWsProxyFactoryBean();
		if (serviceAddr != null) {
			proxyFactory.setAddress(serviceAddr);
		}
		proxyFactory.setServiceClass(servicePort.getClass());

		SoapBindingConfiguration config = new SoapBindingConfiguration();
		config.setVersion(Soap12.getInstance());
		proxyFactory.setBindingConfig(config);

		Client deviceClient = ClientProxy.getClient(servicePort);
		Endpoint deviceEndPoint = deviceClient.getEndpoint();

		WSS4JOutInterceptor handler = configureEndPoint(deviceEndPoint, username);
		proxyFactory.getOutInterceptors().add(handler);

		HTTPConduit http = (HTTPConduit) deviceClient.getConduit();

		HTTPClientPolicy httpClientPolicy = http.getClient();
		httpClientPolicy.setConnectionTimeout(10000); // HTTP connect timeout 10 seconds
		httpClientPolicy.setReceiveTimeout(5000); // HTTP receive timeout 5 second
		httpClientPolicy.setAllowChunking(false);

		return proxyFactory;
	}

	/**
	 * The password is not placed in these properties. WSS4J obtains it through the callback, which
	 * the constructor registered for this username.
	 */
	private WSS4JOutInterceptor configureEndPoint(Endpoint deviceEndPoint, String username) {
		Map<String, Object> outProps = new HashMap<>();

		outProps.put("action", "UsernameToken");
		outProps.put("passwordType", "PasswordDigest");
		outProps.put("user", username);
		outProps.put("passwordCallbackRef", callback);

		return new WSSUsernameTokenInterceptor(outProps);
	}

	/**
	 * Only delegates to WSS4JOutInterceptor.
	 */
	static class WSSUsernameTokenInterceptor extends WSS4JOutInterceptor {
		public WSSUsernameTokenInterceptor(Map<String, Object> props) {
			super(props);
		}

		@Override
		public void handleMessage(SoapMessage mc) throws Fault {
			super.handleMessage(mc);
		}
	}

	boolean isOnline() { return online; }

	public Device getDevice() {
		return device;
	}

	public PTZ getPtz() {
		return ptz;
	}

	/**
	 * Makes a remote GetHostname call on each use and needs a successful init to have set device.
	 */
	public String getHostname() {
		return device.getHostname().getName();
	}

	public String getProfile() {
		return profile;
	}

	public boolean supportsPanTilt() {
		// Pan/tilt counts as supported only when the PTZ configuration names a default continuous
		// pan/tilt velocity space.
		if (config != null)
			return (config.getDefaultContinuousPanTiltVelocitySpace() != null);
		return false;
	}

	public boolean supportsZoom() {
		if (config != null)
			return (config.getDefaultContinuousZoomVelocitySpace() != null);
		return false;
	}

	public String getAddress() { return deviceIp; }

	/**
	 * Sets a flag and interrupts the runner so it stops waiting.
	 */
	public void shutdown() {
		// The flag is set before the interrupt so that the runner's loops see it once woken.
		shutdown = true;
		if (onvifThread != null)
			onvifThread.interrupt();
	}
}
