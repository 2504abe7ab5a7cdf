/*
 * Runs an external tool once in the foreground and returns its exit code, with a filter that kills
 * the process if it hangs. When a sandbox is given, its pipe arguments go into the caller's list
 * before the command is built. The sandbox's secured command then runs in place of the plain one,
 * and the sandbox is cleaned in a finally block whether the run returns or throws.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.process.KillIfHungFilterFactory;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class ConversionProcessRunner {

	private ConversionProcessRunner() {
	}

	private static Log LOG = Log.makeLog();

	static int run(String toolPath, List<String> args, String description, Sandbox sandbox, int hangTimeout,
			Map<String, String> env)
			throws InterruptedException, IOException {
		if (sandbox != null)
			sandbox.insertPipeArgs(args);
		ProcessCommand cmd = ProcessCommand.withArgs(toolPath, args.toArray(new String[0])).setDescription(description);
		if (env != null && !env.isEmpty()) {
			env.forEach(cmd::setEnv);
		}
		LOG.trace("Running %s: %s", description, cmd.toCommand());
		cmd.setTerminateOnInterruptedException(true);
		ProcessCommand securedCommand = cmd;
		if (sandbox != null) {
			securedCommand = sandbox.secureCommand(cmd, description);
			// secureCommand may return a different command object, so the interrupt setting is
			// applied to it as well.
			securedCommand.setTerminateOnInterruptedException(true);
		}
		// The same single-filter array is passed for both filter-factory parameters of
		// execForeground.
		ProcessUtils.FilterFactory[] factories = new ProcessUtils.FilterFactory[] {
				new KillIfHungFilterFactory(hangTimeout) };

		try {
			int result = ProcessUtils.execForeground(securedCommand, factories, factories, true, true, true,
					sandbox);
			LOG.trace("Result of %s (%s) = %s", description, securedCommand.toCommand(), result);
			return result;
		} finally {
			if (sandbox != null)
				sandbox.clean();
		}
	}
}
