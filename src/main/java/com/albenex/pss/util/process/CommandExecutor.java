package com.albenex.pss.util.process;

import java.io.IOException;

/**
 * Runs a command to its end and gives its exit status; {@code ProcessUtils::execForeground} is one.
 */
@FunctionalInterface
public interface CommandExecutor {

    int execForeground(ProcessCommand command) throws IOException, InterruptedException;
}
