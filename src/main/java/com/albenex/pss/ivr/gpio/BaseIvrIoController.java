/*
 * Drives GPIO through an external helper process. start launches it with a 200 ms poll period,
 * feeds its output lines into parse, and keeps its stdin in out for setOutputValue. PIN-STATUS
 * lines are split into a status array, stored under the mutex, and pushed to every registered
 * input sensor. POWER-STATUS lines become resume or suspend events on the listener set. When the
 * process exits without shutdown, processStopped waits five seconds on the mutex and calls start
 * again. Subclasses supply the sensor and output factories and may override configureGpios.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BaseIvrIoController implements IOController {

	/**
	 * Input sensors fed by this controller; each subclass decodes its own value from the
	 * space-split PIN-STATUS fields.
	 */
	protected static abstract class BaseIvrSensor extends BaseLocalSensor {
		protected BaseIvrSensor(ScheduledExecutorService executor, String name, String displayName, Boolean activeWhenHigh) {
			super(executor, name, displayName, activeWhenHigh);
			
		}
		abstract void updateFromStatus(String[] status);
	}

	private static final Log LOG = Log.makeLog();

	private static final long GPIO_POLL_MS = 200;
	/**
	 * Command written to the helper's stdin: for address A and true the bytes are "gpio-set A 1"
	 * followed by a newline.
	 */
	private static final String GPIO_SET_CMD = "gpio-set %s %s\n";
	private static final String GPIO_DATA_DIRECTION = "OUTPUT-ENABLE";
	private static final String GPIO_OUTPUT_VALUE = "OUTPUT-VALUE"; // not parsed
	private static final String GPIO_PIN_STATUS = "PIN-STATUS";
	private static final String POWER_STATUS = "POWER-STATUS";

	private final Object mutex = new Object();
	protected ScheduledExecutorService executor;
	private String processName;
	private ProcessUtils.BackgroundProcess process;
	protected OutputStream out;
	private boolean stopping;
	private PssServerListenerSet listeners;

	/**
	 * Last PIN-STATUS fields, null until the first status line arrives; kept so sensors created
	 * later start from the current pin state.
	 */
	protected String[] status;

	private List<BaseIvrSensor> inputs = new ArrayList<>();
	private List<BaseLocalGpioOutput> outputs = new ArrayList<>();

	public BaseIvrIoController(ScheduledExecutorService executor, String processName, PssServerListenerSet listeners) {
		this.executor = executor;
		this.processName = processName;
		this.listeners = listeners;
	}

	/**
	 * Hook run after each launch, before outputs are replayed; the default does nothing.
	 */
	void configureGpios() throws IOException {
	}

	protected void start() {
		synchronized (mutex) {
			try {
				// A non-null process means it is already running, so a repeated start does
				// nothing.
				if (process == null) {
					process = IvrGpioProcess.launch(OsUtil.getExternalAppPath(processName), GPIO_POLL_MS,
							TimeUnit.MILLISECONDS, this::parse);
					out = process.getOutputStream();
					ProcessUtils.waitForAsync(process, processName, this::processStopped);
					// out is assigned before configureGpios and the output replay, so anything
					// they write goes to the new process. The replay re-applies the last value of
					// each output after a restart.
					configureGpios();
					outputs.forEach(o -> o.resendSetCommand());
				}
			} catch (Throwable error) {
				// Failures are logged and not rethrown, so callers of start never see an
				// exception.
				LOG.error(error, "failed to start %s", processName);
			}
		}
	}

	public void shutdown() {
		LOG.info("attempting to stop %s", processName);
		synchronized (mutex) {
			// Set before the null check, so a processStopped waiting on the mutex sees it after
			// its delay and does not restart.
			stopping = true;
			if (process == null) {
				return;
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				LOG.error(e, "Failed to close output stream");
			} finally {
				process.destroyForcibly();
			}
		}
	}

	/**
	 * Run by waitForAsync when the process exits. Clearing process and out lets start launch a
	 * fresh process.
	 */
	private void processStopped() {
		LOG.info("%s stoppped", processName);
		synchronized (mutex) {
			process = null;
			out = null;
			if (!stopping) {
				try {
					LOG.warn("restarting %s in 5 seconds", processName);
					// wait releases the mutex for up to five seconds, letting shutdown run and set
					// stopping. Nothing in this class notifies the mutex, so the full delay
					// normally elapses.
					mutex.wait(5000);
				} catch (InterruptedException ignored) {
					LOG.warn("restarting of %s interrupted", processName);
					return;
				}
				if (stopping) {
					return;
				}
				LOG.info("restarting %s", processName);
				start();
			}
		}
	}

	private void parse(String line) {
		// Lines have the form "KEY: fields". For example, "PIN-STATUS: 1 0 1" gives bits[1] " 1 0
		// 1" and status ["1","0","1"].
		String[] bits = line.trim().split(":");
		switch (bits[0]) {
		case GPIO_PIN_STATUS:
			synchronized (mutex) {
				status = bits[1].trim().split(" ");
				// Sensors are updated while the mutex is held, so createSensorInput cannot add a
				// sensor between storing the status and this loop.
				for (BaseIvrSensor input : inputs) {
					input.updateFromStatus(status);
				}
			}
			break;
		case GPIO_OUTPUT_VALUE:
		case GPIO_DATA_DIRECTION:
			// ignored
			break;
		case POWER_STATUS:
			firePowerEvent(bits[1].trim().split(" "));
			break;
		default:
			LOG.info("unknown output from %s %s", processName, line.trim());
			break;
		}
	}

	abstract BaseIvrSensor createSensor(IvrPlatformConfigDto.Sensor input);

	abstract BaseLocalGpioOutput createOutput(IvrPlatformConfigDto.Sensor output);

	@Override
	public BaseIvrSensor createSensorInput(IvrPlatformConfigDto.Sensor inputConfig) {
		// Configs without data yield null and are never registered.
		if (inputConfig == null || inputConfig.data == null) {
			return null;
		}
		// Create sensor
		BaseIvrSensor sensor = createSensor(inputConfig);
		if (sensor == null) {
			return null;
		}
		synchronized (mutex) {
			// Seeds a new sensor with the last status, so it need not wait for the next poll line.
			if (status != null) {
				sensor.updateFromStatus(status);
			}
			inputs.add(sensor);
		}
		return sensor;
	}

	@Override
	public BaseLocalGpioOutput createGpioOutput(IvrPlatformConfigDto.Sensor outputConfig) {
		BaseLocalGpioOutput output = createOutput(outputConfig);
		// Like inputs, outputs are added under the mutex and a null result is not added.
		synchronized (mutex) {
			if (output != null) {
				outputs.add(output);
			}
		}
		return output;
	}

	/**
	 * Requires a running process: out is null from processStopped until the next successful start.
	 */
	void setOutputValue(String address, boolean value) throws IOException {
		byte[] cmd = String.format(GPIO_SET_CMD, address, value ? "1" : "0").getBytes(StandardCharsets.US_ASCII);
		out.write(cmd);
		out.flush();
	}

	private void firePowerEvent(String[] status) {
		// Exactly one field is expected, as in "POWER-STATUS: SUSPEND".
		if (status.length != 1) {
			LOG.warn("Invalid power event: %s", Arrays.toString(status));
			return;
		}
		switch (status[0]) {
		case "RESUME":
			listeners.fireSystemResumed();
			break;
		case "SUSPEND":
			listeners.fireSystemSuspended();
			break;
		default:
			LOG.warn("Unknown power status: %s", status[0]);
			break;
		}
	}

}
