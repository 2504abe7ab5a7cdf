/*
 * Starts the named program in the background with no arguments and hands each line it outputs,
 * through a LineParser, to the given consumer. The returned process's output stream is where
 * callers write commands.
 */
package com.albenex.pss.ivr.network;

import com.albenex.pss.manager.util.LineParser;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;
import java.util.function.Consumer;

public class WifiStatePollerProcess {

    public static ProcessUtils.BackgroundProcess launch(String processPath, Consumer<String> output) throws IOException {
        ProcessCommand command = ProcessCommand.noArgs(processPath);
        ProcessUtils.FilterFactory[] lineParserFactory = {os -> new LineParser(os) {
            @Override
            protected void parseLine(final String line) {
                output.accept(line);
            }
        }};
        return ProcessUtils.execBackground(command, lineParserFactory, null, false);
    }

}
