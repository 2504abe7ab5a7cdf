/*
 * Collects ffmpeg arguments, input paths and a lazily created filter graph, then runs ffmpeg and
 * checks what it wrote. Callers add inputs and options, set the output file, call completeFilters
 * to append the filter graph and stream maps, and finally call run. run either wraps the command
 * in a sandbox limited to the recorded file inputs and the output's parent directory, or, without
 * a sandbox, moves a long argument list into a NUL-separated temp file passed as a single
 * "@"-prefixed argument. Process output goes through filter factories for logging, progress and
 * out-of-space detection. A nonzero exit, or a missing, empty or unreadable output file, ends in
 * an IOException.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.TempFileAccess;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.micrometer.MetricsRecorder;
import com.albenex.pss.micrometer.TimerRecorder;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFileInputFile;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilter;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterArg;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterChain;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterGraph;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterLink;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;
import com.albenex.pss.util.process.ProcessUtils.FilterFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class FfmpegCommandBuilder {

    private static final Log LOG = Log.makeLog();

    private final String ffmpegTool;
    private final int oomScoreAdjust;
    private final boolean oomScoreAdjustEnabled;
    private final MetricsRecorder metricsRecorder;

    /**
     * Arguments in the order they were added; the constructor always puts -noautorotate first, and
     * run passes this list to the process.
     */
    private final List<String> args = new ArrayList<>();
    /**
     * Stays null until filters() is first called; while null or empty, completeFilters emits no
     * -filter_complex.
     */
    private AvFilterGraph filters;
    /**
     * Cached so the silent audio source is added as an input only once per command.
     */
    private AvFileInputFile silenceFile;

    private String description = "ffmpeg";

    /**
     * Holds only paths of FILE-type inputs (plus any from addInputs); initialiseSandboxIfRequired
     * hands these to the sandbox.
     */
    protected final Set<String> inputs = new HashSet<>();
    protected File outputFile;

    /**
     * Set once any URL input is added and never cleared; passed to the sandbox.
     */
    private boolean needsNetwork;

    private static final String TEMP_DIR_NAME = "temp";

    public FfmpegCommandBuilder(InitSettings settings, MetricsRecorder metricsRecorder) {
        this.ffmpegTool = settings.getFfmpegTool();
        this.oomScoreAdjustEnabled = !settings.getFfmpegLinuxOomScoreAdjustDisabled();
        this.oomScoreAdjust = settings.getFfmpegLinuxOomScoreAdjust();
        this.metricsRecorder = metricsRecorder;
        // Don't let ffmpeg rotate inputs automatically from their metadata.
        args.add("-noautorotate");
    }

    /**
     * The string args passed to ffmpeg
     */
    public void add(String... newArgs) {
        Collections.addAll(args, newArgs);
    }

    /**
     * Set a description of this command for logging purposes; should not be
     * inputs specific
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Chooses the bookkeeping in inputSingleFile: FILE records the path, URL sets needsNetwork,
     * INTERNAL does neither.
     */
    enum FileType {
        FILE,
        URL,
        INTERNAL
    }

    /**
     * Add a simple input file; configures a filter to use it (without
     * selecting any of its content).
     */
    public AvFileInputFile inputSingleFile(String name, FileType fileType) {
        // Every call appends its own "-i name" pair and a new file in the same filter graph, so
        // the -i list and the graph grow together.
        add("-i", name);
        if (fileType == FileType.FILE) {
            inputs.add(name);
        } else if (fileType == FileType.URL) {
            needsNetwork = true;
        }
        return filters().newFile();
    }

    public AvFileInputFile inputSingleFile(File file) {
        return inputSingleFile(file.getPath(), FileType.FILE);
    }

    public AvFileInputFile inputSingleFile(TempFileAccess tempFileAccess) {
        // A temp file access that is not a plain file is treated as a URL, which enables network
        // access for the sandbox.
        return inputSingleFile(tempFileAccess.getFfmpegArgument(),
                tempFileAccess.isFile() ? FileType.FILE : FileType.URL);
    }

    /**
     * Adds paths to the sandbox input set without adding any -i arguments.
     */
    public void addInputs(Set<String> inputs) {
        this.inputs.addAll(inputs);
    }

    public void outputFile(File outputFile) {
        // The assert only runs with assertions enabled; otherwise a second call replaces the field
        // and appends a second output path.
        assert this.outputFile == null;
        this.outputFile = outputFile;
        // The path goes at the current end of args, so arguments added later follow it.
        add(outputFile.getPath());
    }

    public void addAll(Collection<String> arg) {
        args.addAll(arg);
    }

    /**
     * Access to the filters where needed
     */
    public AvFilterGraph filters() {
        if (filters == null) {
            filters = new AvFilterGraph();
        }
        return filters;
    }

    /**
     * Meant to run once, after all inputs and filters are built: the graph is turned into a string
     * here, so later changes to filters() are not included. Each mapped output adds a "-map" pair
     * in the order given.
     */
    public void completeFilters(boolean hasFixedFrameRate, AvFilterLink... mappedOutputs) {
        if (!hasFixedFrameRate) {
            // Without a fixed frame rate, audio uses cfr and video uses vfr.
            add("-fps_mode:a", "cfr", "-fps_mode:v", "vfr");
        }

        if (filters != null && !filters.isEmpty()) {
            args.addAll(CollectionUtil.list("-filter_complex", filters.toString()));
        }
        for (AvFilterLink link : mappedOutputs) {
            args.addAll(Arrays.asList("-map", link.toMapName()));
        }
    }

    String[] toArgArray() {
        return args.toArray(new String[0]);
    }

    /**
     * Appends the filters for one orientation to the chain; IDENT adds nothing, ROT_180 is done as
     * hflip then vflip, and an unhandled value throws Error.
     */
    protected void transform(AvFilterChain filter, SimpleTransformMatrix transform) {
        switch (transform) {
            case IDENT:
                break;
            case ROT_90:
                filter.add(new AvFilter("transpose").addArg(new AvFilterArg("1")));
                break;
            case ROT_180:
                filter.add(new AvFilter("hflip"));
                filter.add(new AvFilter("vflip"));
                break;
            case ROT_270:
                filter.add(new AvFilter("transpose").addArg(new AvFilterArg("2")));
                break;
            case HFLIP:
                filter.add(new AvFilter("hflip"));
                break;
            case VFLIP:
                filter.add(new AvFilter("vflip"));
                break;
            case ROT_90_VFLIP:
                filter.add(new AvFilter("transpose").addArg(new AvFilterArg("3")));
                break;
            case ROT_270_VFLIP:
                filter.add(new AvFilter("transpose").addArg(new AvFilterArg("0")));
                break;
            default:
                throw new Error("Unknown transform: " + transform);
        }
    }

    /**
     * Only the first call's sampleRate counts. For example, getSilentAudio(null) adds "-f lavfi -i
     * anullsrc=sample_rate=8000", and a later call with 44100 returns audio from that same input.
     */
    public AvFilterLink getSilentAudio(Integer sampleRate) {
        if (silenceFile == null) {
            // "-f lavfi" must come just before the -i it applies to, so it is added right before
            // inputSingleFile.
            add("-f", "lavfi");
            silenceFile = inputSingleFile("anullsrc=sample_rate=" + String.valueOf(sampleRate == null ? "8000" : sampleRate), FileType.INTERNAL);
        }
        return silenceFile.getAudio(null);
    }

    public void run(FilterFactory logFilterFactory, ProgressMonitor progressMonitor) throws InterruptedException, IOException {
        // Initialise sandbox.
        final Sandbox sandbox = initialiseSandboxIfRequired();

        // Create the arguments to pass ffmpeg command.
        final String[] arguments = this.toArgArray();
        // Held in an AtomicReference so configureCommandlineArgs can either replace the whole list
        // (temp-file case) or change it in place (sandbox case).
        AtomicReference<List<String>> cmdLineArgs = new AtomicReference<>(new ArrayList<>(Arrays.asList(arguments)));

        // Configure the cmdLineArgs based on whether a sandbox is being used or not.
        File cmdFile;
        try {
            cmdFile = configureCommandlineArgs(sandbox, arguments, cmdLineArgs);
        } catch (IOException e) {
            if (sandbox != null) {
                sandbox.clean();
            }
            throw e;
        }

		// Create ffmpeg ProcessCommand object
        String userName = System.getProperty("user.name");
		// Built from the JVM's user.name property and passed to the process through the
		// PSS_CREDENTIALS environment variable.
		String credentials = "os_user:" + userName;

        ProcessCommand ffmpegCmd = ProcessCommand.withArgs(ffmpegTool, cmdLineArgs.get().toArray(new String[0]))
                .setDescription(description);

		ffmpegCmd.setEnv("PSS_CREDENTIALS", credentials);

        ffmpegCmd.setOomScoreAdjustEnabled(oomScoreAdjustEnabled);
        ffmpegCmd.setOomScoreAdjust(oomScoreAdjust);

        // Secure command if a sandbox is being used.
        ffmpegCmd = (sandbox != null) ? sandbox.secureCommand(ffmpegCmd, description) : ffmpegCmd;

        // Run the export.
        int r;
        // Set by the out-of-space detector while it reads stderr, and read after exit to pick the
        // failure message.
        MutableBoolean outOfSpace = new MutableBoolean();

        try {
            if (progressMonitor != null) {
                // stdout gets only the log filter, while stderr also gets the progress matcher and
                // the out-of-space detector.
                r = doRun(ffmpegCmd,
                        filterFactories(logFilterFactory, null),
                        filterFactories(logFilterFactory, FfmpegProgressMatcher.createFactory(progressMonitor),
                                FfmpegOutOfSpaceDetector.createFactory(outOfSpace)), sandbox);
            } else {
                r = doRun(ffmpegCmd,
                        filterFactories(logFilterFactory, null),
                        filterFactories(logFilterFactory, null, FfmpegOutOfSpaceDetector.createFactory(outOfSpace)), sandbox);
            }
        } catch (Throwable e) {
            // Any failure becomes an IOException carrying only the message; on interruption the
            // thread's interrupt flag is set again first.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("Video export process failed : " + e.getMessage());
        } finally {
            // Runs on success and failure alike, so the sandbox and any temp argument file never
            // outlive the run.
            if (sandbox != null) {
                sandbox.clean();
            }

            // Remove cmdFile if it was created.
            cleanUpFile(cmdFile);
        }

        // Check exit code and output file.
        if (r != 0) {
            // Exit code zero is the only success; "Drive full." is reported only when the detector
            // saw out-of-space output.
            throw new IOException(outOfSpace.isTrue() ? "Drive full." : "Video export process reported failure.");
        }

        // A zero exit is not trusted alone; the output file must also exist, be non-empty and be
        // readable.
        checkOutputFile(outputFile);
    }

    /**
     * <p>
     * Method to configure how ffmpeg cmd line parameters passed to the process
     * depending on whether a {@link Sandbox} is being used or not.
     * <ul>
     * <li>If no sandbox is being used then the ffmpeg cmd is configured based
     * on it's length.</li>
     * <li>If a sandbox is being used then ffmpeg inputs and outputs are
     * configured to use a named pipe.</li>
     * </ul>
     * </p>
     */
    File configureCommandlineArgs(final Sandbox sandbox,
            final String[] arguments,
            final AtomicReference<List<String>> cmdLineArgs) throws IOException {

        File cmdFile = null;

        if (sandbox == null) {

            // Estimates length as each argument plus 3 for quoting and a separator; for example
            // "-i" and "a.mp4" count as 5 + 8 = 13, and a total over 2048 moves to a temp file.
            final int approxCmdLineLength = cmdLineArgs.get().stream()
                    .mapToInt(a -> a.length() + 3)
                    .sum();

            if (approxCmdLineLength > 2048) {
                // If the command is too long we instead write it to a temp file and pass in the
                // file path as one of its args
                cmdFile = createFfmpegTmpFile();
                try (FileOutputStream os = new FileOutputStream(cmdFile)) {
                    for (String arg : arguments) {
                        // Each argument is written as UTF-8 followed by a NUL byte, so arguments
                        // with spaces need no quoting in the file.
                        os.write(arg.getBytes(StandardCharsets.UTF_8));
                        os.write(0);
                    }
                } catch (IOException e) {
                    cleanUpFile(cmdFile);
                    throw e;
                }
                // Logged here because the real arguments will not appear on the command line that
                // doRun logs.
                LOG.info("ffmpeg command line: " + StringUtil.spList(Arrays.asList(arguments)));
                // The process then gets a single argument: "@" followed by the temp file path.
                cmdLineArgs.set(Collections.singletonList("@" + cmdFile.getPath()));
            }

        } else {

			// The sandbox branch never creates a temp file, so cmdFile stays null and cleanUpFile
			// does nothing.
			sandbox.insertPipeArgs(cmdLineArgs.get());

        }

        return cmdFile;
    }

    Sandbox initialiseSandboxIfRequired() throws IOException, InterruptedException {
        Sandbox sandbox = null;
        // Initialise sandbox if enabled.
        if (Sandbox.isSandboxingEnabled()) {
            // outputFile must be set before run; its parent directory is the one location the
            // sandbox is given for output.
            String destParentPath = outputFile.getParent();
            sandbox = Sandbox.boxFFMpeg(new ArrayList<>(inputs), Collections.singletonList(destParentPath), needsNetwork);
        }
        return sandbox;
    }

    File createFfmpegTmpFile() throws FileNotFoundException {
        // The temp directory sits under the app data directory and is created if missing; if
        // creation fails, IllegalStateException is thrown instead of IOException.
        File filesDir = new File(OsUtil.getAppDataDir(), TEMP_DIR_NAME);
        if (!filesDir.exists() && !filesDir.mkdirs()) {
            throw new IllegalStateException("Failed to create directory " + filesDir.getPath());
        }
        // The name ends with StringUtil.generateSignature(10), so each command gets its own file
        // inside the shared temp directory.
        return new File(filesDir, String.format("ffmpeg-args-%s.txt", StringUtil.generateSignature(10)));
    }

    void cleanUpFile(File ffmpegTmp) {
        if (ffmpegTmp != null) {
            IoUtil.deleteFile(ffmpegTmp);
        }
    }

    int doRun(final ProcessCommand cmd,
            final FilterFactory[] stdoutFilterFactories,
            final FilterFactory[] stderrFilterFactories,
            final Sandbox sandbox) throws InterruptedException, IOException {

        int result = 0;

        // The timer covers the whole process run under "export.ffmpeg.command" and is closed by
        // try-with-resources even when the run throws.
        try (TimerRecorder recorder = metricsRecorder.createTimerRecorder("export.ffmpeg.command")) {

            LOG.info("Running: " + cmd.toCommand());

            // If the waiting thread is interrupted, the process is terminated instead of being
            // left running.
            cmd.setTerminateOnInterruptedException(true);

            result = ProcessUtils.execForeground(cmd, stdoutFilterFactories, stderrFilterFactories,
                    true, true, true, sandbox);

            LOG.info("Result of run (" + cmd.toCommand() + ")=" + result);

        }

        return result;

    }

    void checkOutputFile(File file) throws IOException {
        // Confirm the file is readable and doesn't have zero length
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // A length of zero fails here, before any attempt to open the file.
        if (file.length() <= 0) { // early error for zero length files
            throw new FileNotFoundException("Empty output file: " + file.getPath());
        }

        FileInputStream is = new FileInputStream(file);
        try {
            // Reading one byte proves the file can be opened and read; the byte itself is ignored.
            is.read();
        } finally {
            IoUtil.close(is);
        }

        LOG.info("File %s exists and has positive length and can be read", file.getPath());
    }

    private static FilterFactory[] filterFactories(final FilterFactory logFilterFactory,
            final FilterFactory progressMatcherFactory) {
        // The array is always 1 or 2 long, and the log factory sits at index 0 even when it is
        // null.
        FilterFactory[] factories = new FilterFactory[progressMatcherFactory == null ? 1 : 2];
        factories[0] = logFilterFactory;
        if (progressMatcherFactory != null) {
            factories[1] = progressMatcherFactory;
        }
        return factories;
    }

    private static FilterFactory[] filterFactories(final FilterFactory logFilterFactory,
            final FilterFactory progressMatcherFactory,
            final FilterFactory outOfSpaceDetectorFactory) {
        // Unlike the two-argument form, this skips null factories, so the array holds only the
        // ones given.
        ArrayList<FilterFactory> factories = new ArrayList<>();

        if (logFilterFactory != null) {
            factories.add(logFilterFactory);
        }

        if (progressMatcherFactory != null) {
            factories.add(progressMatcherFactory);
        }

        if (outOfSpaceDetectorFactory != null) {
            factories.add(outOfSpaceDetectorFactory);
        }

        return factories.toArray(new FilterFactory[0]);
    }

    boolean needsNetwork() {
        return needsNetwork;
    }

    Set<String> inputs() {
        // Returns a copy, so callers cannot change the set the sandbox will receive.
        return new HashSet<>(inputs);
    }
}
