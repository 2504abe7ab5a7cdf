/*
 * Starts the GPIO helper process in the background with a poll-interval argument. A LineParser
 * installed as the output filter hands each line the process writes to the given consumer.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.manager.util.LineParser;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class IvrGpioProcess {

    public static ProcessUtils.BackgroundProcess launch(String processPath, long poll, TimeUnit timeUnit, Consumer<String> output) throws IOException {

        ProcessCommand command = ProcessCommand.withArgs(processPath,
                "--poll-ms", Long.toString(TimeUnit.MILLISECONDS.convert(poll, timeUnit)));

        ProcessUtils.FilterFactory[] lineParserFactory = {
            new ProcessUtils.FilterFactory() {
                @Override
                public FilterOutputStream createFilter(OutputStream os) {
                    return new LineParser(os) {
                        @Override
                        protected void parseLine(String line) {
                            output.accept(line);
                        }
                    };
                }
            }
        };

        return ProcessUtils.execBackground(command, lineParserFactory, null, false);
    }
}
