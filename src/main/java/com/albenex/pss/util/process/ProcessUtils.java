package com.albenex.pss.util.process;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NullOutputStream;
import com.albenex.pss.util.Sandbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs external commands. The output and error streams of a process are pumped by their own
 * threads through a chain of filters made by {@link FilterFactory}s (which parse, collect or log
 * the text); what comes out of the chain is discarded. Foreground runs wait for the process,
 * background runs give a {@link BackgroundProcess}.
 */
public class ProcessUtils {

    private static final Log LOG = Log.makeLog();

    private static final AtomicInteger PUMP_COUNT = new AtomicInteger();

    /** Makes a filter that a process's output passes through. */
    @FunctionalInterface
    public interface FilterFactory {
        FilterOutputStream createFilter(OutputStream os);

        /** Called with the process once it has started, before any output is pumped. */
        default void processStarted(Process process) {
        }
    }

    /** Collects all output of a stream. */
    public static class CaptureFilterFactory implements FilterFactory {
        private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

        @Override
        public FilterOutputStream createFilter(OutputStream os) {
            return new FilterOutputStream(os) {
                @Override
                public void write(int b) throws IOException {
                    synchronized (captured) {
                        captured.write(b);
                    }
                    out.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    synchronized (captured) {
                        captured.write(b, off, len);
                    }
                    out.write(b, off, len);
                }
            };
        }

        /** This factory as the only one of a stream. */
        public FilterFactory[] singleton() {
            return new FilterFactory[] {this};
        }

        public byte[] bytes() {
            synchronized (captured) {
                return captured.toByteArray();
            }
        }

        /** The output so far as UTF-8 text. */
        public String utf8() {
            return new String(bytes(), StandardCharsets.UTF_8);
        }
    }

    /** A process running in the background, with the threads that pump its output. */
    public static class BackgroundProcess {
        private final ProcessCommand command;
        private final Process process;
        private final Thread stdoutPump;
        private final Thread stderrPump;

        BackgroundProcess(ProcessCommand command, Process process, Thread stdoutPump, Thread stderrPump) {
            this.command = command;
            this.process = process;
            this.stdoutPump = stdoutPump;
            this.stderrPump = stderrPump;
        }

        public Process getProcess() {
            return process;
        }

        public ProcessCommand getCommand() {
            return command;
        }

        /** The process's standard input. */
        public OutputStream getOutputStream() {
            return process.getOutputStream();
        }

        public boolean isAlive() {
            return process.isAlive();
        }

        public boolean isRunning() {
            return process.isAlive();
        }

        /** Waits for the process to end and its output to be pumped; gives the exit status. */
        public int waitFor() throws InterruptedException {
            int status = process.waitFor();
            stdoutPump.join();
            stderrPump.join();
            return status;
        }

        public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
            return process.waitFor(timeout, unit);
        }

        public void destroy() {
            process.destroy();
        }

        public void destroyForcibly() {
            process.destroyForcibly();
        }

        public int exitValue() {
            return process.exitValue();
        }
    }

    /** Runs the command, discarding its output, and gives its exit status. */
    public static int execForeground(ProcessCommand cmd) throws IOException, InterruptedException {
        return execForeground(cmd, null, null, true, true, true, null);
    }

    /**
     * Runs the command and gives its exit status.
     * @param waitForStdout wait until the output has been pumped through its filters
     * @param waitForStderr wait until the error output has been pumped through its filters
     * @param closeStdin close the process's standard input at once
     */
    public static int execForeground(ProcessCommand cmd, FilterFactory[] stdoutFilterFactories, FilterFactory[] stderrFilterFactories,
            boolean waitForStdout, boolean waitForStderr, boolean closeStdin) throws IOException, InterruptedException {
        return execForeground(cmd, stdoutFilterFactories, stderrFilterFactories, waitForStdout, waitForStderr, closeStdin, null);
    }

    /**
     * Runs the command and gives its exit status. With a sandbox that has named output pipes, the
     * output is read from those pipes. The command's join timeout and terminate flags decide what
     * happens when waiting takes too long or is interrupted; a join timeout gives -1.
     */
    public static int execForeground(ProcessCommand cmd, FilterFactory[] stdoutFilterFactories, FilterFactory[] stderrFilterFactories,
            boolean waitForStdout, boolean waitForStderr, boolean closeStdin, Sandbox sandbox) throws IOException, InterruptedException {
        BackgroundProcess bp = start(cmd, stdoutFilterFactories, stderrFilterFactories, sandbox);
        Process process = bp.process;
        if (closeStdin) {
            IoUtil.close(process.getOutputStream());
        }
        try {
            int status;
            if (cmd.getJoinTimeoutMs() > 0) {
                if (!process.waitFor(cmd.getJoinTimeoutMs(), TimeUnit.MILLISECONDS)) {
                    LOG.warn("Process %s did not finish within %d ms", describe(cmd), cmd.getJoinTimeoutMs());
                    if (cmd.getTerminateOnJoinTimeout()) {
                        process.destroyForcibly();
                    }
                    return -1;
                }
                status = process.exitValue();
            } else {
                status = process.waitFor();
            }
            if (waitForStdout) {
                bp.stdoutPump.join();
            }
            if (waitForStderr) {
                bp.stderrPump.join();
            }
            return status;
        } catch (InterruptedException e) {
            if (cmd.getTerminateOnInterruptedException()) {
                process.destroyForcibly();
            }
            throw e;
        }
    }

    /** Starts the command in the background, discarding its output. */
    public static BackgroundProcess execBackground(ProcessCommand cmd) throws IOException {
        return execBackground(cmd, null, null, false);
    }

    public static BackgroundProcess execBackground(ProcessCommand cmd, FilterFactory[] stdoutFilterFactories,
            FilterFactory[] stderrFilterFactories) throws IOException {
        return execBackground(cmd, stdoutFilterFactories, stderrFilterFactories, false);
    }

    /**
     * Starts the command in the background.
     * @param closeStdin close the process's standard input at once
     */
    public static BackgroundProcess execBackground(ProcessCommand cmd, FilterFactory[] stdoutFilterFactories,
            FilterFactory[] stderrFilterFactories, boolean closeStdin) throws IOException {
        BackgroundProcess bp = start(cmd, stdoutFilterFactories, stderrFilterFactories, null);
        if (closeStdin) {
            IoUtil.close(bp.process.getOutputStream());
        }
        return bp;
    }

    /**
     * Waits on a thread of its own for the background process to end, then logs its exit status
     * and runs onStopped.
     */
    public static void waitForAsync(BackgroundProcess process, String name, Runnable onStopped) {
        Thread t = new Thread(() -> {
            try {
                int status = process.waitFor();
                LOG.info("Process %s ended with exit status %d", name, status);
            } catch (InterruptedException e) {
                LOG.warn("Interrupted while waiting for process %s", name);
                Thread.currentThread().interrupt();
            } finally {
                if (onStopped != null) {
                    onStopped.run();
                }
            }
        }, "wait-" + name);
        t.setDaemon(true);
        t.start();
    }

    /** Makes a named pipe (FIFO) in the folder; Linux and MacOS only. */
    public static File createNamedPipe(Path dir, String name) throws IOException, InterruptedException {
        File pipe = dir.resolve(name).toFile();
        Files.deleteIfExists(pipe.toPath());
        int status = execForeground(ProcessCommand.withArgs("mkfifo", "-m", "600", pipe.getAbsolutePath())
                .setDescription("mkfifo"));
        if (status != 0) {
            throw new IOException("mkfifo failed with status " + status + " for " + pipe);
        }
        return pipe;
    }

    private static String describe(ProcessCommand cmd) {
        return cmd.getDescription() != null ? cmd.getDescription() : cmd.toString();
    }

    private static BackgroundProcess start(ProcessCommand cmd, FilterFactory[] stdoutFilterFactories,
            FilterFactory[] stderrFilterFactories, Sandbox sandbox) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd.toStringArray());
        pb.directory(cmd.getWorkingDir());
        pb.environment().putAll(cmd.getEnvironmentVariables());
        Process process = pb.start();
        if (cmd.isOomScoreAdjustEnabled()) {
            adjustOomScore(process, cmd.getOomScoreAdjust());
        }
        notifyStarted(stdoutFilterFactories, process);
        notifyStarted(stderrFilterFactories, process);
        String name = describe(cmd);
        Thread out;
        Thread err;
        if (sandbox != null && sandbox.hasNamedOutputPipe()) {
            drain(process.getInputStream(), name + "-stdout-drain");
            out = pump(sandbox.getOutputPipeStream(), stdoutFilterFactories, name + "-stdout");
        } else {
            out = pump(process.getInputStream(), stdoutFilterFactories, name + "-stdout");
        }
        if (sandbox != null && sandbox.hasNamedErrorPipe()) {
            drain(process.getErrorStream(), name + "-stderr-drain");
            err = pump(sandbox.getErrorPipeStream(), stderrFilterFactories, name + "-stderr");
        } else {
            err = pump(process.getErrorStream(), stderrFilterFactories, name + "-stderr");
        }
        return new BackgroundProcess(cmd, process, out, err);
    }

    private static void notifyStarted(FilterFactory[] factories, Process process) {
        if (factories != null) {
            for (FilterFactory f : factories) {
                if (f != null) {
                    f.processStarted(process);
                }
            }
        }
    }

    private static void adjustOomScore(Process process, int score) {
        if (OsUtil.isWindows() || OsUtil.isMacOs()) {
            return;
        }
        File f = new File("/proc/" + process.pid() + "/oom_score_adj");
        try {
            Files.writeString(f.toPath(), Integer.toString(score));
        } catch (IOException e) {
            LOG.warn("Can't set OOM score of process %d: %s", process.pid(), e.getMessage());
        }
    }

    private static void drain(InputStream in, String threadName) {
        pump(in, null, threadName);
    }

    private static Thread pump(InputStream in, FilterFactory[] factories, String threadName) {
        OutputStream chain = new NullOutputStream();
        if (factories != null) {
            for (FilterFactory f : factories) {
                if (f != null) {
                    chain = f.createFilter(chain);
                }
            }
        }
        final OutputStream sink = chain;
        Thread t = new Thread(() -> {
            if (in == null) {
                return;
            }
            try {
                IoUtil.copyInputStreamToOutputStream(in, sink, 4096);
            } catch (IOException e) {
                LOG.trace("Output of %s ended: %s", threadName, e.getMessage());
            } finally {
                IoUtil.close(sink, in);
            }
        }, threadName + "-" + PUMP_COUNT.incrementAndGet());
        t.setDaemon(true);
        t.start();
        return t;
    }
}
