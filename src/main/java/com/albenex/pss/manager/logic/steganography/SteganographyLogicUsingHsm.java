/*
 * Embeds a message into a file by running the external hide command through a CommandExecutor,
 * then returns the marked file's path. performSteganography fetches the message, then either marks
 * the input file itself or writes to a randomly named sibling, as config.inPlace selects. Any
 * failure, including a nonzero exit code, surfaces as SteganographyException; in the new-file path
 * the output is deleted on failure and the input is deleted on success.
 */
package com.albenex.pss.manager.logic.steganography;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.process.CommandExecutor;
import com.albenex.pss.util.process.ProcessCommand;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class SteganographyLogicUsingHsm implements SteganographyLogic {
    private static final Log LOG = Log.makeLog();

    private final SteganographyConfig config;
    private final CommandExecutor commandExecutor;

    public SteganographyLogicUsingHsm(SteganographyConfig config, CommandExecutor commandExecutor) {
        this.config = config;
        this.commandExecutor = commandExecutor;
    }

    @Override
    public Path performSteganography(String steganographyObjectId, Path inputFile, String currentUsername, SteganographyMessageProvider messageProvider) {
        LOG.info("Performing steganography for object with id: %s on file: %s", steganographyObjectId, inputFile);

        // The message is fetched outside any try block, so an exception from the provider reaches
        // the caller unwrapped and no process is started.
        var message = messageProvider.execute(steganographyObjectId, currentUsername);
        var commandBuilder = new SteganographyHideMessageCommand(config);

        if (config.inPlace()) {
            return executeSteganographyInPlace(steganographyObjectId,
                    inputFile,
                    commandBuilder.createSteganographyInPlace(message, inputFile));
        } else {
            var outputFile = createSiblingOutputFile(inputFile);
            return executeSteganographyAndSaveToNewFile(steganographyObjectId,
                    inputFile,
                    outputFile,
                    commandBuilder.createSteganographyAsNewFile(message, inputFile, outputFile));
        }
    }

    private Path executeSteganographyInPlace(String steganographyObjectId, Path inputFile, ProcessCommand hideMessageCommand) {
        try {
            return executeSteganographyCommand(steganographyObjectId, inputFile, hideMessageCommand);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the catch, so callers can still see the
            // interruption after it is wrapped.
            Thread.currentThread().interrupt();
            throw new SteganographyException(e);
        } catch (Exception e) {
            throw new SteganographyException(e);
        }
    }

    private Path executeSteganographyAndSaveToNewFile(String steganographyObjectId, Path inputFile, Path outputFile, ProcessCommand hideMessageCommand) {
        try {
            // On success the original input is removed, so the caller must use the returned output
            // path from here on.
            var result = executeSteganographyCommand(steganographyObjectId, outputFile, hideMessageCommand);
            deleteQuietly(inputFile);
            return result;
        } catch (InterruptedException e) {
            deleteQuietly(outputFile);
            Thread.currentThread().interrupt();
            throw new SteganographyException(e);
        } catch (Exception e) {
            deleteQuietly(outputFile);
            throw new SteganographyException(e);
        }
    }


    /**
     * Keeps the original extension under a random UUID name in the same directory, e.g.
     * /data/report.pdf becomes /data/<uuid>.pdf; a name without an extension gives a trailing dot.
     */
    private static Path createSiblingOutputFile(Path inputFile) {
        var extension = FilenameUtils.getExtension(inputFile.getFileName().toString());
        return inputFile.resolveSibling(UUID.randomUUID() + "." + extension);
    }

    /**
     * Errors are swallowed so cleanup never hides the original failure or turns a success into
     * one.
     */
    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) { }
    }


    /**
     * Blocks until the process exits and treats only exit code 0 as success; the returned path is
     * the one passed in, not one reported by the process.
     */
    private Path executeSteganographyCommand(String steganographyObjectId, Path outputFile, ProcessCommand hideMessageCommand) throws InterruptedException, IOException {
        var stopWatch = StopWatch.createStarted();
        var exitCode = commandExecutor.execForeground(hideMessageCommand);
        LOG.info("Steganography for object with id: %s took %s.", steganographyObjectId, stopWatch.toString());

        if (exitCode == 0) {
            LOG.info("Steganography for object with id: %s was successful.", steganographyObjectId);
            return outputFile;
        } else {
            LOG.error("Error executing steganography process for object with id: %s. Process exit code: %s", steganographyObjectId, exitCode);
            throw new SteganographyException("Error when performing steganography.");
        }
    }
}
