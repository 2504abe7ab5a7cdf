/*
 * Wraps external tool runs in a per-run sandbox, launched either by `sudo` with an nspawn run
 * script or directly by a bwrap run script. Static `configure` sets the deploy, container-root,
 * tools and scripts paths and the sandbox type once for all later instances. Each `box*` factory
 * builds an instance and calls `setup`, which creates a directory named by a random signature,
 * copies the chosen script into it and makes any named pipes. Callers then build the launch line
 * with `secureCommand`, open pipe streams through the getters, and finally call `clean` to close
 * streams and delete files with retries.
 */
package com.albenex.pss.util;

import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Sandbox {

    /**
     * Chooses both the launcher script and the flag syntax `secureCommand` emits; nspawn stays in
     * effect until a `configure` call changes it.
     */
    public enum SandboxType {
        nspawn, bwrap;
    }

    private static final Log LOG = Log.makeLog();
    /**
     * A path as seen inside the container: `setup` copies the script under the container directory
     * at this path, and the static `*Path()` helpers return paths under it for use as the boxed
     * executable.
     */
    private static final String SCRIPTS = "/opt/pss/usr/share/sandbox-scripts";
    private static final String FFMPEG = "ffmpeg.sh";
    private static final String FFPROBE = "ffprobe.sh";
    private static final String PSSCS = "pss-cs.sh";
    private static final String RUN = "run.sh";
    private static final String RUN_BWRAP = "run-bwrap.sh";
    private static final String HEIF_CONVERT = "/opt/pss/usr/bin/heif-dec";
    /**
     * Set once per instance from `StringUtil.generateSignature(8)`; it names the instance
     * directory, the `pss-utils-` subdirectory and the pipes, and is the first argument passed to
     * the run script.
     */
    private final String signature;
    private final String scriptName;
    /**
     * Static state is shared by every instance and written only by `configure`; `setup` and
     * `secureCommand` call `toString()` on these paths, so they throw `NullPointerException` if
     * `configure` has not run.
     */
    private static boolean sandboxingEnabled = false;
    private static Path baseDeployPath;
    private static Path containerRootSourcePath;
    private static Path pssToolsUsrPath;
    private static Path scriptsPath;
    private static SandboxType sandboxType = SandboxType.nspawn;
    private Path instanceDir;

    // Arguments affecting the secureCommand provided back to the ProcessCommand
    private final String network;
    /**
     * Fixed at construction, these flags decide whether `setup` creates each pipe, `secureCommand`
     * binds it and `insertPipeArgs` passes it to the tool.
     */
    private final boolean hasNamedOutputPipe;
    private final boolean hasNamedErrorPipe;
    private File outputPipe;
    private File errorPipe;
    /**
     * Opened lazily and cached by the stream getters, then closed and nulled by `doClean`.
     */
    private InputStream outputPipeStream;
    private InputStream errorPipeStream;
    private final List<String> readOnlyPaths;
    private final List<String> readWritePaths;
    /**
     * Created on the first `clean` and used only to schedule `doClean` retries; it is shut down
     * after success or after the last attempt.
     */
    private ScheduledExecutorService cleanupExecutor;
    private ExecutorService namedPipeHandler;


    /**
     * Keeps the nspawn type by passing `false` for bwrap.
     */
    public static void configure(String baseDeployDir, String containerRootSource, String pssToolsUsrDir, String scriptsDir) {
        configure(baseDeployDir, containerRootSource, pssToolsUsrDir, scriptsDir, false);
    }


    public static void configure(String baseDeployDir, String containerRootSource, String pssToolsUsrDir, String scriptsDir, boolean bwrapEnabled) {
        configure(baseDeployDir, containerRootSource, pssToolsUsrDir, scriptsDir, bwrapEnabled ? SandboxType.bwrap : SandboxType.nspawn);
    }


    /**
     * Any `configure` call turns sandboxing on for good; no code here turns it off again.
     */
    public static void configure(String baseDeployDir, String containerRootSource, String pssToolsUsrDir, String scriptsDir, SandboxType type) {
        sandboxingEnabled = true;
        baseDeployPath = Paths.get(baseDeployDir);
        containerRootSourcePath = Paths.get(containerRootSource);
        pssToolsUsrPath = Paths.get(pssToolsUsrDir);
        scriptsPath = Paths.get(scriptsDir);
        sandboxType = type;
        LOG.info("Configuring sandbox for %s", type);
    }


    /**
     * The lists are copied, so later changes by the caller do not alter the mounts, and null lists
     * become empty. A null `network` makes `secureCommand` add the network-isolation flag, while
     * any non-null value (the factories pass "") leaves it out.
     */
    Sandbox(String scriptName, boolean hasNamedOutputPipe, boolean hasNamedErrorPipe, String network,
            List<String> readOnlyPaths, List<String> readWritePaths) {
        this.scriptName = scriptName;
        this.hasNamedOutputPipe = hasNamedOutputPipe;
        this.hasNamedErrorPipe = hasNamedErrorPipe;
        this.network = network;
        this.readOnlyPaths = readOnlyPaths != null ? new ArrayList<>(readOnlyPaths) : Collections.emptyList();
        this.readWritePaths = readWritePaths != null ? new ArrayList<>(readWritePaths) : Collections.emptyList();
        signature = StringUtil.generateSignature(8);
    }


    /**
     * Produces `<baseDeploy>/<sig>/pss-utils-<sig>/usr`. When a script is set, it also copies the
     * script to `<containerDir>/opt/pss/usr/share/sandbox-scripts/<name>`, because `Paths.get`
     * appends the absolute `SCRIPTS` string beneath `containerDir`.
     */
    void setup() throws IOException, InterruptedException {
        instanceDir = Files.createDirectories(Paths.get(baseDeployPath.toString(), signature));
        Path containerDir = Files.createDirectories(
                Paths.get(instanceDir.toString(), "pss-utils-" + signature));
        Files.createDirectories(Paths.get(containerDir.toString(), "usr"));
        if (scriptName != null) {
            Path script = Paths.get(scriptsPath.toString(), scriptName);
            if (!Files.exists(script)) {
                throw new IOException("Missing script : " + script);
            }
            Path scriptDirPath = Paths.get(containerDir.toString(), SCRIPTS);
            Files.createDirectories(scriptDirPath);
            Files.copy(script, Paths.get(scriptDirPath.toString(), scriptName),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        // Setup named pipes and executor for them if needed
        if (hasNamedOutputPipe || hasNamedErrorPipe) {
            // Opening a FIFO for reading blocks until a writer opens it, so the stream getters
            // open the pipes on this pool rather than on the caller's thread.
            namedPipeHandler = Executors.newCachedThreadPool(
                    new ThreadUtil.NamedThreadFactory(
                            new ThreadUtil.FixedThreadNamer("pipeHandler-" +
                                    (scriptName != null ? scriptName : signature), false),
                            false,
                            0));
            if (hasNamedOutputPipe) {
                outputPipe = ProcessUtils.createNamedPipe(instanceDir, "op_" + signature);
            }
            if (hasNamedErrorPipe) {
                errorPipe = ProcessUtils.createNamedPipe(instanceDir, "ep_" + signature);
            }
        }
    }


    /**
     * Shuts the pipe pool down first so that a pending blocked open is interrupted, then makes
     * sure the retry executor exists before starting cleanup at attempt 0.
     */
    public void clean() {
        LOG.info("Cleaning sandbox resources : %s", instanceDir);
        if (namedPipeHandler != null) {
            namedPipeHandler.shutdownNow();
            namedPipeHandler = null;
        }
        if (cleanupExecutor == null) {
            cleanupExecutor = ThreadUtil.newSingleThreadScheduledExecutor("sandbox-cleanup", 0, true, false);
        }
        doClean(0);
    }


    /**
     * Any failure reschedules this method 5 seconds later while `retry` is 3 or less. Attempts
     * therefore run with `retry` from 0 to 4, five in all, and after the fifth failure it logs
     * with `retry` 4. The early `return` keeps the executor alive for the scheduled retry.
     */
    void doClean(int retry) {
        try {
            if (hasNamedOutputPipe && outputPipeStream != null) {
                try {
                    outputPipeStream.close();
                } catch (IOException e) {
                    LOG.error(e, "Error closing output pipe stream");
                }
                outputPipeStream = null;
                outputPipe.delete();
            }
            if (hasNamedErrorPipe && errorPipeStream != null) {
                try {
                    errorPipeStream.close();
                } catch (IOException e) {
                    LOG.error(e, "Error closing error pipe stream");
                }
                errorPipeStream = null;
                errorPipe.delete();
            }
            // `Files.delete` throws if the directory is missing or not empty, which sends control
            // to the retry path.
            Files.delete(instanceDir);
        } catch (Throwable e) {
            if (retry <= 3) {
                cleanupExecutor.schedule(() -> {
                    doClean(retry + 1);
                }, 5, TimeUnit.SECONDS);
                return;
            }
            LOG.info("Failed to cleanup after %s attempts. %s : %s", retry, instanceDir, e.getMessage());
        }
        if (cleanupExecutor != null) {
            cleanupExecutor.shutdownNow();
        }
    }


    /**
     * Argument order: launcher (`run-bwrap.sh`, or `sudo run.sh`), then signature, base deploy
     * path and container root, then the sandbox flags, then the original command. For example,
     * with nspawn, no network and tools at `/t`, the line is `sudo <scripts>/run.sh SIG /deploy
     * /root --private-network --bind-ro=/t/bin:/opt/pss/usr/bin
     * --bind-ro=/t/lib64:/opt/pss/usr/lib64 ...`.
     */
    public ProcessCommand secureCommand(ProcessCommand command, String description) {
        ProcessCommand securedCommand;
        if (sandboxType == SandboxType.bwrap) {
            securedCommand = ProcessCommand.noArgs(Paths.get(scriptsPath.toString(), RUN_BWRAP).toString()).
                    setDescription("[boxed]" + description);
        } else {
            securedCommand = ProcessCommand.noArgs("sudo").setDescription("[boxed]" + description);
            securedCommand.add(Paths.get(scriptsPath.toString(), RUN).toString());
        }
        // Holds the host paths already bound, starting with the tool `bin` and `lib64` directories
        // and the pipes, so that paths nested under them are not bound twice.
        List<String> mounts = new ArrayList<>();
        securedCommand.add(signature);
        securedCommand.add(baseDeployPath.toString());
        securedCommand.add(containerRootSourcePath.toString());
        if (sandboxType == SandboxType.bwrap) {
            if (network == null) {
                securedCommand.add("--unshare-net");
            }
            securedCommand.add("--setenv").add("LD_LIBRARY_PATH").add("/opt/pss/usr/lib64");
            // Only the bwrap branch binds the host scripts directory read-only at `SCRIPTS` and
            // sets `LD_LIBRARY_PATH`; the nspawn branch adds neither.
            securedCommand.add("--ro-bind").
                    add(scriptsPath.toString()).add(SCRIPTS);
            securedCommand.add("--ro-bind").add(pssToolsUsrPath + "/bin").add("/opt/pss/usr/bin");
            securedCommand.add("--ro-bind").add(pssToolsUsrPath + "/lib64").add("/opt/pss/usr/lib64");
        } else {
            if (network == null) {
                securedCommand.add("--private-network");
            }

            securedCommand.add("--bind-ro=" + pssToolsUsrPath + "/bin:/opt/pss/usr/bin");
            securedCommand.add("--bind-ro=" + pssToolsUsrPath + "/lib64:/opt/pss/usr/lib64");
        }
        mounts.add(pssToolsUsrPath + "/bin");
        mounts.add(pssToolsUsrPath + "/lib64");
        if (hasNamedOutputPipe) {
            if (sandboxType == SandboxType.bwrap) {
                securedCommand.add("--bind").add(outputPipe.getAbsolutePath()).add(outputPipe.getAbsolutePath());
            } else {
                securedCommand.add("--bind=" + outputPipe.getAbsolutePath());
            }
            mounts.add(outputPipe.getAbsolutePath());
        }
        if (hasNamedErrorPipe) {
            if (sandboxType == SandboxType.bwrap) {
                securedCommand.add("--bind").add(errorPipe.getAbsolutePath()).add(errorPipe.getAbsolutePath());
            } else {
                securedCommand.add("--bind=" + errorPipe.getAbsolutePath());
            }
            mounts.add(errorPipe.getAbsolutePath());
        }
        // `Path.startsWith` compares whole name elements. If `/data/in` is already mounted,
        // `/data/in/a.mp4` is skipped but `/data/input` is not. Read-only paths are handled before
        // read-write ones, so a read-write path under an earlier read-only path gets no writable
        // bind of its own.
        readOnlyPaths.forEach((path) -> {
            if (mounts.stream().noneMatch(m -> Paths.get(path).startsWith(m))) {
                if (sandboxType == SandboxType.bwrap) {
                    securedCommand.add("--ro-bind").add(path).add(path);
                } else {
                    securedCommand.add("--bind-ro=" + path);
                }
                mounts.add(path);
            } else {
                LOG.info("Skipping sandbox r/o mount of %s as parent dir already mounted.", path);
            }
        });
        readWritePaths.forEach((path) -> {
            if (mounts.stream().noneMatch(m -> Paths.get(path).startsWith(m))) {
                if (sandboxType == SandboxType.bwrap) {
                    securedCommand.add("--bind").add(path).add(path);
                } else {
                    securedCommand.add("--bind=" + path);
                }
                mounts.add(path);
            } else {
                LOG.info("Skipping sandbox r/w mount of %s as parent dir already mounted.", path);
            }
        });
        // The wrapped command's executable and arguments come last, after every sandbox flag.
        securedCommand.add(command.toStringArray());
        return securedCommand;
    }


    public File getOutputPipe() {
        return outputPipe;
    }


    public File getErrorPipe() {
        return errorPipe;
    }


    public boolean hasNamedOutputPipe() {
        return hasNamedOutputPipe;
    }


    public boolean hasNamedErrorPipe() {
        return hasNamedErrorPipe;
    }


    /**
     * Opens the pipe on `namedPipeHandler` with a 5-second limit and caches the result. On timeout
     * or interrupt, it opens the pipe for writing itself so the blocked read-open can return,
     * closes that result and rethrows. The outer catch logs the error, restores the interrupt flag
     * and returns null. A failed open surfaces as `ExecutionException` and also ends in the outer
     * catch.
     */
    public InputStream getOutputPipeStream() {
        if (hasNamedOutputPipe && outputPipeStream == null) {
            try {
                Future<java.io.FileInputStream> future = namedPipeHandler.submit(
                        () -> new java.io.FileInputStream(outputPipe));

                try {
                    outputPipeStream = future.get(5, TimeUnit.SECONDS);
                } catch (InterruptedException | TimeoutException e) {
                    // Open and immediately close the pipe stream to terminate the task
                    try {
                        OutputStream os = new FileOutputStream(outputPipe);
                        os.close();
                        future.get().close();
                    } catch (Throwable ignored) {
                    }
                    future.cancel(true);
                    throw e;
                }
            } catch (Throwable e) {
                LOG.error(e, "Unable to create input stream for output pipe");
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return outputPipeStream;
    }


    /**
     * Same open, timeout and unblock sequence as `getOutputPipeStream`, applied to the error pipe.
     */
    public InputStream getErrorPipeStream() {
        if (hasNamedErrorPipe && errorPipeStream == null) {
            try {
                Future<java.io.FileInputStream> future = namedPipeHandler.submit(
                        () -> new java.io.FileInputStream(errorPipe));

                try {
                    errorPipeStream = future.get(5, TimeUnit.SECONDS);
                } catch (InterruptedException | TimeoutException e) {
                    // Open and immediately close the pipe stream to terminate the task
                    try {
                        OutputStream os = new FileOutputStream(errorPipe);
                        os.close();
                        future.get().close();
                    } catch (Throwable ignored) {
                    }
                    future.cancel(true);
                    throw e;
                }
            } catch (Throwable e) {
                LOG.error(e, "Unable to create input stream for error pipe");
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return errorPipeStream;
    }


    /**
     * Always uses both named pipes and has no read-write paths; `needsNetwork` maps to "" (no
     * isolation flag) or null (isolated).
     */
    public static Sandbox boxFFProbe(List<String> readOnlyPaths, boolean needsNetwork) throws IOException,
            InterruptedException {
        Sandbox sandbox = new Sandbox(FFPROBE, true, true,
                needsNetwork ? "" : null, readOnlyPaths, null);
        sandbox.setup();
        return sandbox;
    }


    public static Sandbox boxFFMpeg(List<String> readOnlyPaths, List<String> readWritePaths, boolean needsNetwork) throws IOException,
            InterruptedException {
        // Copied so that the caller's list, which may be unmodifiable, is left untouched; a null
        // list throws here.
        readOnlyPaths = new ArrayList<>(readOnlyPaths);
        readOnlyPaths.add("/etc/fonts");
        Sandbox sandbox = new Sandbox(FFMPEG, true, true,
                needsNetwork ? "" : null, readOnlyPaths, readWritePaths);
        sandbox.setup();
        return sandbox;
    }


    public static Sandbox boxHeifDec(List<String> readOnlyPaths, List<String> readWritePaths) throws IOException,
            InterruptedException {
        // No script is copied, no pipes are made and the network is isolated; the tool runs from
        // `HEIF_CONVERT`, which lies under the bound `/opt/pss/usr/bin`.
        Sandbox sandbox = new Sandbox(null, false, false, null, readOnlyPaths, readWritePaths);
        sandbox.setup();
        return sandbox;
    }


    /**
     * The network is never isolated here, and a non-null `fontPath` becomes the only read-only
     * mount.
     */
    public static Sandbox boxCodecServer(String fontPath, boolean hasNamedOutputPipe, boolean hasNamedErrorPipe) throws IOException,
            InterruptedException {
        Sandbox sandbox = new Sandbox(PSSCS, hasNamedOutputPipe, hasNamedErrorPipe, "",
                fontPath == null ? null : Collections.singletonList(fontPath), null);
        sandbox.setup();
        return sandbox;
    }


    /**
     * These return container-side paths meant as the executable inside a secured command, not host
     * paths.
     */
    public static String ffProbePath() {
        return Paths.get(SCRIPTS, FFPROBE).toString();
    }


    public static String ffMpegPath() {
        return Paths.get(SCRIPTS, FFMPEG).toString();
    }


    public static String heifConvertPath() {
        return HEIF_CONVERT;
    }


    public static String codecServerPath() {
        return Paths.get(SCRIPTS, PSSCS).toString();
    }


    public static boolean isSandboxingEnabled() {
        return sandboxingEnabled;
    }


    /**
     * Both insertions go to index 0, with the error pipe first, so the list starts `--npout <op>
     * --nperr <ep>` followed by the original arguments. The pipes must already exist from `setup`,
     * since `toString()` is called on them.
     */
    public void insertPipeArgs(List<String> arguments) {
        if (hasNamedErrorPipe) {
            arguments.addAll(0, CollectionUtil.list("--nperr", getErrorPipe().toString()));
        }
        if (hasNamedOutputPipe) {
            arguments.addAll(0, CollectionUtil.list("--npout", getOutputPipe().toString()));
        }
    }
}
