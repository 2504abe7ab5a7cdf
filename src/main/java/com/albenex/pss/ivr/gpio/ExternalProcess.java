/*
 * Launches an external program in the background and wraps its output stream in a filter that
 * splits it into lines and passes each to the given consumer. Returns the background process
 * handle; start failures surface as IOException.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.manager.util.LineParser;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

public class ExternalProcess {

	public static ProcessUtils.BackgroundProcess launch(String processPath, String[] args, Consumer<String> output)
			throws IOException {

		ProcessCommand command = ProcessCommand.withArgs(processPath, args);
		ProcessUtils.FilterFactory[] lineParserFactory = new ProcessUtils.FilterFactory[] { new ProcessUtils.FilterFactory() {
			@Override
			public FilterOutputStream createFilter(OutputStream os) {
				return new LineParser(os) {
					@Override
					protected void parseLine(String line) {
						output.accept(line);
					}
				};
			}
		} };
		return ProcessUtils.execBackground(command, lineParserFactory, null, false);
	}

}
