package com.trilead.ssh2;

/**
 * A command line to run in an SSH session, which may be worked out only when it is needed.
 */
public interface Command {

    String getCommand();
}
