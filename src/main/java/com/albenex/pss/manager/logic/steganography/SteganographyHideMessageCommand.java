/*
 * Builds the process command that runs the configured executable's hide subcommand on a file,
 * passing the message and the HSM connection values as flag/value pairs. Both public factories
 * share buildCommand; the in-place form omits --output-path, while the new-file form appends it
 * with the chosen output path.
 */
package com.albenex.pss.manager.logic.steganography;

import com.albenex.pss.util.process.ProcessCommand;

import java.nio.file.Path;

public class SteganographyHideMessageCommand {

    private static final String HIDE_MESSAGE_COMMAND = "hide";
    private final SteganographyConfig config;

    public SteganographyHideMessageCommand(SteganographyConfig config) {
        this.config = config;
    }

    public ProcessCommand createSteganographyInPlace(String message, Path inputFile) {
        return buildCommand(message, inputFile, null);
    }


    public ProcessCommand createSteganographyAsNewFile(String message, Path inputFile, Path outputFile) {
        return buildCommand(message, inputFile, outputFile);
    }

    /**
     * Needs a config whose hsmPort is set, since its toString is called unconditionally; the
     * enabled-config validation guarantees this.
     */
    private ProcessCommand buildCommand(String message, Path inputFile, Path outputFile) {
        var cmd = ProcessCommand.withArgs(config.executablePath(),
                HIDE_MESSAGE_COMMAND,
                "--file-path", inputFile.toString(),
                "--message", message,
                "--username", config.hsmUsername(),
                "--password", config.hsmPassword(),
                "--uid", config.hsmKeyId(),
                "--host", config.hsmHost(),
                "--port", config.hsmPort().toString());

        if (outputFile != null) {
            cmd.add("--output-path", outputFile.toString());
        }

        return cmd;
    }
}
