package com.albenex.pss.toolsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A main() of the build as its own process, as the README runs it, in a folder of the test's choosing (for the
 * tools that need no started service; the others use StartedService.runTool): user.home is that folder.
 */
public final class ToolProcess {

    private ToolProcess() {
    }

    public static ProcessBuilder builder(Path dir, String mainClass, String... arguments) {
        return builder(dir, List.of(), mainClass, arguments);
    }

    /** With Java options (e.g. -Dname=value) before the class. */
    public static ProcessBuilder builder(Path dir, List<String> javaOptions, String mainClass, String... arguments) {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path")));
        command.addAll(javaOptions);
        command.add(mainClass);
        command.addAll(List.of(arguments));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    }

    /** Added to the output of a tool that had not ended by itself in the time given. */
    public static final String NOT_ENDED = "[the tool had not ended; stopped by the test]";

    /** Runs the tool to its end (at most the given seconds, then it is ended) and returns its output. */
    public static String run(Path dir, int seconds, String mainClass, String... arguments) throws IOException, InterruptedException {
        return run(builder(dir, mainClass, arguments), seconds);
    }

    public static String run(ProcessBuilder builder, int seconds) throws IOException, InterruptedException {
        Path output = Files.createTempFile(Path.of(builder.directory().getPath()), "tool", ".log");
        Process process = builder.redirectOutput(output.toFile()).start();
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            return Files.readString(output) + "\n" + NOT_ENDED;
        }
        return Files.readString(output);
    }

    /** Starts a long-running tool; its output goes to the given file. The caller stops it. */
    public static Process start(Path dir, Path output, String mainClass, String... arguments) throws IOException {
        return builder(dir, mainClass, arguments).redirectOutput(output.toFile()).start();
    }

    /** Waits (at most the given seconds) until the file holds the text; returns the file's text. */
    public static String awaitOutput(Path output, String text, int seconds) throws IOException, InterruptedException {
        String content = "";
        for (int i = 0; i < seconds * 10 && !content.contains(text); i++) {
            Thread.sleep(100);
            content = Files.readString(output);
        }
        return content;
    }

    public static void stop(Process process) throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

}
