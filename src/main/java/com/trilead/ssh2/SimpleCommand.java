package com.trilead.ssh2;

/**
 * A fixed SSH command line.
 */
public class SimpleCommand implements Command {

    private final String command;

    public SimpleCommand(String command) {
        this.command = command;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return command;
    }
}
