/*
 * Keeps an external helper process running. The constructor starts it, each output line goes to
 * the subclass handleProcessOutput, and out is an autoflushing PrintStream on its stdin. When the
 * process exits, processStopped sleeps two seconds, clears the handles, and restarts it unless
 * shutdown has set stopping.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.PrintStream;
import java.util.concurrent.ScheduledExecutorService;

public abstract class ExternalProcessController {

	private static final Log LOG = Log.makeLog();
	protected Object mutex = new Object();
	protected ScheduledExecutorService executor;
	protected String processName;
	protected PrintStream out;
	private String[] args;
	private ProcessUtils.BackgroundProcess process;
	private boolean stopping;

	public ExternalProcessController(ScheduledExecutorService executor, String processName, String[] args) {
		this.executor = executor;
		this.processName = processName;
		this.args = args;
		// start runs during construction, so handleProcessOutput and handleProcessStarted can run
		// before subclass fields are initialised.
		start();
	}

	protected void handleProcessStarted() {
	}

	protected abstract void handleProcessOutput(String line);

	private void start() {
		synchronized (mutex) {
			try {
				if (process == null) {
					process = ExternalProcess.launch(OsUtil.getExternalAppPath(processName), args,
							this::handleProcessOutput);
					out = new PrintStream(process.getOutputStream(), true);
					ProcessUtils.waitForAsync(process, processName, this::processStopped);
					LOG.info("%s started", processName);
					handleProcessStarted();
				}
			} catch (Throwable error) {
				LOG.error(error, "failed to start %s", processName);
			}
		}
	}

	public void shutdown() {
		LOG.info("attempting to stop %s", processName);
		synchronized (mutex) {
			stopping = true;
			if (process != null) {
				process.destroyForcibly();
			}
		}
	}

	private void processStopped() {
		LOG.info("%s stopped", processName);
		// Pause before taking the lock and restarting.
		try {
			// Sleeping outside the lock keeps shutdown from blocking on the delay; an interrupt is
			// ignored and the restart check still runs.
			Thread.sleep(2000);
		} catch (InterruptedException ignored) {
		}

		synchronized (mutex) {
			process = null;
			out = null;
			if (!stopping) {
				LOG.info("restarting %s", processName);
				start();
			}
		}
	}

}
