/*
 * Runs a remote command over SSH that carries JSON messages both ways, reads them on a dedicated
 * background thread and dispatches each one by type, mostly to the device controller. open starts
 * that thread, which runs the inherited command; readOutput then reads until end of stream, and
 * the first interfaceVersion message releases the latch that open waits on. The stored interface
 * version gates every outgoing request: each send method checks the matching support flag and
 * writes nothing, or returns false, when the version is absent or lacks the feature. Writes go
 * through a synchronized writer that closeStdin clears, so sends after closing throw EOFException.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.javaagent.ClockSync;
import com.albenex.pss.manager.json.ClockSyncStatus;
import com.albenex.pss.manager.json.Heartbeat;
import com.albenex.pss.manager.json.HeartbeatEnable;
import com.albenex.pss.manager.json.InterfaceVersion;
import com.albenex.pss.manager.json.Message;
import com.albenex.pss.manager.json.Pss2DeviceCapability;
import com.albenex.pss.manager.json.Pss2DeviceCapabilityConfiguration;
import com.albenex.pss.manager.json.ReassignConfiguration;
import com.albenex.pss.manager.json.ReassignConfigurationResponse;
import com.albenex.pss.manager.json.ReassignStatus;
import com.albenex.pss.manager.json.TouchAssignEnable;
import com.albenex.pss.manager.json.UpgradeImageWritten;
import com.albenex.pss.manager.json.UpgradeStatus;
import com.albenex.pss.manager.logic.device.pss2.Pss2DeviceCapabilities;
import com.albenex.pss.manager.logic.device.pss2.Pss2DeviceController;
import com.albenex.pss.manager.model.HeartbeatMonitor;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;
import com.albenex.pss.util.json.JsonStreamer;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class JsonConnection extends RemoteDeviceCommand
{
	private static final Log LOG = Log.makeLog();

	/**
	 * Chosen by the constructor's associated flag; the second command is used when the connection
	 * is not associated.
	 */
	private final static String ASSOCIATED_CMD = "/usr/bin/nc local:/tmp/pss-json";
	private final static String UNASSOCIATED_CMD = "/sbin/pss-associate unassociated-json-connection";


	private Thread thread;
	/**
	 * Released either by the first interfaceVersion message or when the reader thread ends; open
	 * waits on it, and its count tells the thread's catch block whether a failure happened before
	 * or after the connection was established.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Failure raised by the reader thread before the latch was released; open rethrows it on the
	 * caller's thread.
	 */
	private Throwable ex;
	/**
	 * Written by the reader thread and read by open and the check methods on caller threads.
	 */
	private AtomicReference<InterfaceVersion> interfaceVersion = new AtomicReference<>();

	// writer access is synchronized
	private JsonStreamer.MessageWriter w;
	/**
	 * Created and used only by the reader thread in readOutput; closeStdout closes it and clears
	 * it.
	 */
	private JsonStreamer.MessageReader r;

	/**
	 * Shared by the message writer and reader so both use the same registered type adapters.
	 */
	private GsonBuilder builder = new GsonBuilder();

	private Pss2DeviceController deviceController;
	/**
	 * Null until heartbeatEnable succeeds; heartbeat messages arriving before then are dropped.
	 */
	private HeartbeatMonitor heartbeatMonitor;
	private String uniqueThreadName;


	public JsonConnection(SshConnection connection, String uniqueThreadName, Pss2DeviceController deviceController,
			boolean associated)
	{
		super(connection, associated ? ASSOCIATED_CMD : UNASSOCIATED_CMD);
		this.deviceController = deviceController;
		this.uniqueThreadName = uniqueThreadName;

		// The adapters must be registered here, before open starts the thread that builds the
		// reader and writer from this builder.
		Message.registerMessageTypeAdapters(builder);
		Message.registerCommonTypeAdapters(builder);
	}


	// blocks until the connection is open, or its opening raises an exception, or the operation times out
	public boolean open() throws InterruptedException, IOException
	{
		// The thread gets a placeholder name and a small stack; the real name is set once its id
		// is known.
		thread = new Thread(null, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Qualified super call because this runs inside an anonymous Runnable; the
					// command runs entirely on this thread.
					JsonConnection.super.run();
					LOG.info("Connection terminated");
				}
				catch (Throwable e)
				{
					// A non-zero count means no interfaceVersion message has arrived yet, so the
					// failure belongs to opening and is handed back to open.
					if (latch.getCount() > 0)
					{
						// this is an exception from establishing the connection, stash it for reporting
						ex = e;
					}
					else
					{
						// this is an exception after the connection has been established, log it
						LOG.error(e, "Error after connection established");
					}
				}
				finally 
				{
					// Releases open even when the command ends without sending an interface
					// version; counting down an already released latch has no effect.
					latch.countDown();
				}
			}
		}, "?", PssThreadUtil.SMALL_STACK_SIZE);

		// For example, id 42 and unique name X give the name 42-X-json.
		thread.setName(thread.getId() + "-" + uniqueThreadName + "-json");
		thread.start();

		// On timeout open carries on: with no stored error and no version it takes the failure
		// path below and returns false.
		if (!latch.await(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS))
		{
			LOG.error("Timeout establishing JSON connection");
		}

		// turn the error into something easy to handle elsewhere
		if (ex instanceof JsonParseException)
		{
			// A JSON parse failure is logged and dropped, so open falls through to the
			// missing-version path and returns false instead of throwing.
			LOG.error(ex, ex.getMessage());
			ex = null;
		}

		if (ex instanceof IOException)
		{
			throw (IOException)ex;
		}
		if (ex instanceof RuntimeException)
		{
			throw (RuntimeException)ex;
		}
		if (ex instanceof Error)
		{
			throw (Error)ex;
		}
		// Any remaining checked throwable is wrapped in an Error because open cannot declare it.
		if (ex != null)
		{
			throw new Error(ex);
		}

		// Reading the version after await is visible here because the reader thread stores it
		// before counting down.
		InterfaceVersion ifVer = interfaceVersion.get();
		boolean okay = ifVer != null;
		if (okay)
		{
			deviceController.setJsonInterfaceVersion(ifVer);
		}
		else
		{
			// no interface version received: record an empty one
			deviceController.setJsonInterfaceVersion(InterfaceVersion.empty());

			// Shuts the connection and joins the reader thread before the command's result is
			// inspected.
			close();

			// try to get some info about why JSON is broken; the resulting exception carries the command output
			// in its message, so it is only logged
			try
			{
				check("Error establishing JSON connection: ");
			}
			catch (IOException e)
			{
				LOG.warn("%s", e.getMessage());
			}
		}

		return okay;
	}

	@Override
	protected synchronized void provideInput(Streams streams) throws FileNotFoundException, IOException
	{
		// Synchronized with writeMessage and closeStdin so senders see the writer once it is set;
		// until then writeMessage throws EOFException.
		w = new JsonStreamer.MessageWriter(new BufferedOutputStream(streams.stdin), builder);
	}

	/**
	 * Synchronized so messages from different caller threads and clockSync replies from the reader
	 * thread are never interleaved on the stream.
	 */
	private synchronized void writeMessage(Message m) throws IOException
	{
		if (w == null)
		{
			throw new EOFException();
		}
		else
		{
			w.writeMessage(m, true);
		}
	}

	/**
	 * After a successful close the writer is cleared, so repeated calls do nothing and later sends
	 * fail with EOFException.
	 */
	private synchronized void closeStdin()
	{
		try
		{
			if (w != null)
			{
				w.close();
				w = null;
			}
		}
		catch (IOException e)
		{
			LOG.error(e, "Error closing message writer");
		}
	}

	@Override
	protected void readOutput(Streams streams) throws IOException
	{
		// Handlers run on this same reader thread, so a slow handler delays every later message.
		r = new JsonStreamer.MessageReader(streams.stdout, builder);
		Message m = null;

		try
		{
			// readMessage returning null marks end of stream and ends the loop normally.
			while ((m = r.readMessage(Message.class)) != null)
			{
				handleMessage(m);
			}
		}
		finally
		{
			// Whether the loop ends normally or by exception, input is closed so later sends fail
			// fast, then the error stream is read.
			closeStdin();
			readStderr(streams);
		}
	}

	private void closeStdout()
	{
		try
		{
			if (r != null)
			{
				r.close();
				r = null;
			}
		}
		catch (IOException e)
		{
			LOG.error(e, "Error closing message reader");
		}
	}

	protected void closeStreams(Streams streams)
	{
		// Both message streams are closed before the base class closes the underlying streams.
		closeStdin();
		closeStdout();
		super.closeStreams(streams);
	}

	private void handleMessage(Message m)
	{
		// Each type is converted to its payload and passed to the matching overload; unknown types
		// are logged with their raw name and otherwise ignored.
		switch (m.getType())
		{
			case interfaceVersion:
			{
				handleMessage(m.asInterfaceVersion());
				break;
			}
			case upgradeStatus:
			{
				handleMessage(m.asUpgradeStatus());
				break;
			}
			case deviceCapabilities:
			{
				handleMessage(m.asDeviceCapabilities());
				break;
			}
			case capsConfiguration:
			{
				handleMessage(m.asCapsConfiguration());
				break;
			}
			case batteryStatus:
			{
				handleMessage(m.asBatteryStatus());
				break;
			}
			case boardOptions:
			{
				handleMessage(m.asBoardOptions());
				break;
			}
			case reassignStatus:
			{
				handleMessage(m.asReassignStatus());
				break;
			}
			case reassignConfigureResponse:
			{
				handleMessage(m.asReassignConfigurationResponse());
				break;
			}
			case heartbeat:
			{
				handleMessage(m.asHeartbeat());
				break;
			}
			case clockSync:
			{
				handleMessage(m.asClockSync());
				break;
			}
			case clockSyncStatus:
			{
				handleMessage(m.asClockSyncStatus());
				break;
			}
			case unknown:
			{
				LOG.warn("Unrecognised message type: %s", m.getUnknownType());
				break;
			}
			default:
			{
				LOG.error("Unexpected message type: %s", m.getType());
				break;
			}
		}
	}

	private void handleMessage(InterfaceVersion interfaceVersion)
	{
		LOG.info("%s", interfaceVersion);
		// The version is stored before counting down so open sees it as soon as await returns.
		this.interfaceVersion.set(interfaceVersion);
		latch.countDown();
	}

	private void handleMessage(UpgradeStatus upgradeStatus)
	{
		deviceController.upgradeStatusEvent(upgradeStatus);
	}

	private void handleMessage(Pss2DeviceCapability[] deviceCapabilities)
	{
		LOG.info(
			"%s[] value=%s", Pss2DeviceCapability.class.getSimpleName(), Pss2DeviceCapability.toString(deviceCapabilities));
		// Replaces the controller's capabilities with a new set built from the reported array and
		// the current hardware revision.
		deviceController.getController()
			.setCapabilities(new Pss2DeviceCapabilities(
				deviceController.getController().getHardwareRevision(), deviceCapabilities, null));
	}

	private void handleMessage(Pss2DeviceCapabilityConfiguration[] capsConfiguration)
	{
		deviceController.capsConfigurationEvent(capsConfiguration);
	}

	private void handleMessage(BatteryStatus batteryStatus)
	{
		deviceController.getController().setBatteryStatus(batteryStatus);
	}

	private void handleMessage(BoardOptions boardOptions)
	{
		deviceController.boardOptionsEvent(boardOptions);
	}

	private void handleMessage(ReassignStatus reassignStatus)
	{
		deviceController.reassignStatusEvent(reassignStatus);
	}

	private void handleMessage(ReassignConfigurationResponse reassignConfigurationResponse)
	{
		deviceController.reassignConfigurationEvent(reassignConfigurationResponse);
	}

	private void handleMessage(Heartbeat heartbeat)
	{
		if (heartbeatMonitor != null) // in case message arrives before heartbeats are enabled
		{
			heartbeatMonitor.heartbeat(heartbeat);
		}
	}

	private void handleMessage(ClockSync clockSync)
	{
		try
		{
			// Echoes the received clock sync payload back unchanged; a send failure is only logged
			// so the reader loop keeps running.
			writeMessage(new Message(Message.Type.clockSync, clockSync));
		}
		catch (IOException e)
		{
			LOG.error(e, "Error sending clockSync reply");
		}
	}

	private void handleMessage(ClockSyncStatus clockSyncStatus)
	{
		deviceController.clockSyncStatusEvent(clockSyncStatus);
	}


	/**
	 * False until an interface version has arrived; the same gate also guards
	 * requestDeviceCapabilities and upgradeImageWritten.
	 */
	private boolean checkUpgrade()
	{
		InterfaceVersion interfaceVersion = this.interfaceVersion.get();
		return interfaceVersion != null && interfaceVersion.isUpgradeSupported();
	}


	/**
	 * Returns whether the request was sent, which is whether the interface supports upgrades.
	 */
	public boolean upgradeStatusEnable() throws IOException
	{
		if (checkUpgrade())
		{
			writeMessage(new Message(Message.Type.upgradeStatusEnable, null));
			return true;
		}
		return false;
	}


	public void upgradeImageWritten(UpgradeImageWritten image) throws IOException
	{
		// Support is only checked when assertions are enabled; otherwise the message is sent
		// regardless.
		assert checkUpgrade();
		writeMessage(new Message(Message.Type.upgradeImageWritten, image));
	}


	public void requestDeviceCapabilities() throws IOException
	{
		if (checkUpgrade())
		{
			writeMessage(new Message(Message.Type.requestDeviceCapabilities, null));
		}
	}

	private boolean checkCapsConfiguration()
	{
		InterfaceVersion interfaceVersion = this.interfaceVersion.get();
		return interfaceVersion != null && interfaceVersion.isCapsConfigurationSupported();
	}


	public void requestCapsConfiguration() throws IOException
	{
		if (checkCapsConfiguration())
		{
			writeMessage(new Message(Message.Type.requestCapsConfiguration, null));
		}
	}


	/**
	 * Like the other void senders, does nothing and reports nothing when the feature is
	 * unsupported.
	 */
	public void capsConfigure(Pss2DeviceCapabilityConfiguration[] caps) throws IOException
	{
		if (checkCapsConfiguration())
		{
			writeMessage(new Message(Message.Type.capsConfigure, caps));
		}
	}


	private boolean checkTouchAssign()
	{
		InterfaceVersion interfaceVersion = this.interfaceVersion.get();
		return interfaceVersion != null && interfaceVersion.isTouchAssignSupported();
	}


	public void touchAssignEnable(TouchAssignEnable tae) throws IOException
	{
		if (checkTouchAssign())
		{
			writeMessage(new Message(Message.Type.touchAssignEnable, tae));
		}
	}


	private boolean checkBatteryStatus()
	{
		InterfaceVersion interfaceVersion = this.interfaceVersion.get();
		return interfaceVersion != null && interfaceVersion.isBatteryStatusSupported();
	}


	public void batteryStatusEnable() throws IOException
	{
		if (checkBatteryStatus())
		{
			writeMessage(new Message(Message.Type.batteryStatusEnable, null));
		}
	}


	private boolean checkBoardOptions()
	{
		InterfaceVersion interfaceVersion = this.interfaceVersion.get();
		return interfaceVersion != null && interfaceVersion.isBoardOptionsSupported();
	}


	public boolean requestBoardOptions() throws IOException
	{
		if (checkBoardOptions())
		{
			writeMessage(new Message(Message.Type.requestBoardOptions, null));
			return true;
		}
		return false;
	}

	public void boardOptionsConfigure(BoardOptions boardOptions) throws IOException
	{
		if (checkBoardOptions())
		{
			writeMessage(new Message(Message.Type.boardOptionsConfigure, boardOptions));
		}
	}

	/**
	 * Guards the four reassign requests below.
	 */
	public boolean checkReassign()
	{
		InterfaceVersion interfaceVersion = this.interfaceVersion.get();
		return interfaceVersion != null && interfaceVersion.isReAssignSupported();
	}

	public boolean reassignRequestStatus() throws IOException
	{
		if (checkReassign())
		{
			writeMessage(new Message(Message.Type.reassignRequestStatus, null));
			return true;
		}
		return false;
	}

	public void reassignConfigure(ReassignConfiguration reassignConfiguration) throws IOException
	{
		if (checkReassign())
		{
			writeMessage(new Message(Message.Type.reassignConfigure, reassignConfiguration));
		}
	}

	public void reassignClear() throws IOException
	{
		if (checkReassign())
		{
			writeMessage(new Message(Message.Type.reassignClear, null));
		}
	}

	public void reassignUpdateTimeZone(String timezone) throws IOException
	{
		if (checkReassign())
		{
			// The time zone string itself is the message payload.
			writeMessage(new Message(Message.Type.reassignUpdateTimeZone, timezone));
		}
	}


	private boolean checkHeartbeat()
	{
		InterfaceVersion interfaceVersion = this.interfaceVersion.get();
		return interfaceVersion != null && interfaceVersion.isHeartbeatSupported();
	}


	public boolean heartbeatEnable(long intervalMs, HeartbeatMonitor monitor) throws IOException
	{
		// Assertions require a single call, a monitor, and a positive interval shorter than the
		// monitor's timeout, e.g. 1000 ms against a 3000 ms timeout.
		assert heartbeatMonitor == null;
		assert monitor != null;
		assert intervalMs > 0;
		assert intervalMs < monitor.getTimeoutMs();

		if (checkHeartbeat())
		{
			// The monitor is set before the enable message is written so the first heartbeats are
			// not dropped; if the write throws, the monitor stays set but is never started.
			heartbeatMonitor = monitor;
			writeMessage(new Message(Message.Type.heartbeatEnable, new HeartbeatEnable(intervalMs)));
			heartbeatMonitor.start();
			return true;
		}
		return false;
	}

	
	private boolean checkClockSync()
	{
		InterfaceVersion interfaceVersion = this.interfaceVersion.get();
		return interfaceVersion != null && interfaceVersion.isClockSyncSupported();
	}

	
	public boolean clockSyncEnable() throws IOException
	{
		if (checkClockSync())
		{
			writeMessage(new Message(Message.Type.clockSyncEnable, null));
			return true;
		}
		return false;
	}


	// blocks until the reader thread has finished
	// (Note this can be called from a different thread to the reader thread, and there is a minor
	// chance of exceptions if message reading is happening -- so use with prejudice.)
	public void close()
	{
		// Requires open to have been called, since it joins the thread created there.
		try
		{
			if (heartbeatMonitor != null)
			{
				heartbeatMonitor.stop();
			}
			closeStdin();
			// join has no timeout, so this blocks until the reader thread ends.
			thread.join();
		}
		catch (InterruptedException e)
		{
			LOG.error(e, "Error closing JSON connection");
		}
	}
}
