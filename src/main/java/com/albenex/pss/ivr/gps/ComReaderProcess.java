/*
 * Starts an external reader program with the COM port as its single argument and passes each line
 * it prints to the given consumer; the returned handle lets the caller wait for or stop the
 * process.
 */
package com.albenex.pss.ivr.gps;

import com.albenex.pss.manager.util.LineParser;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;
import java.util.function.Consumer;

public class ComReaderProcess {

    public static ProcessUtils.BackgroundProcess launch(
            String processPath,
            String comPort,
            Consumer<String> output) throws IOException {

        ProcessCommand command = ProcessCommand.withArgs(processPath, comPort);
        ProcessUtils.FilterFactory[] lineParserFactory = new ProcessUtils.FilterFactory[] {os -> new LineParser(os) {
            @Override
            protected void parseLine(String line) {
                output.accept(line);
            }
        }};

        return ProcessUtils.execBackground(command, lineParserFactory, null, false);

    }
}
