/*
 * Builds an external command as an ordered parameter list, command first and then arguments,
 * together with a working directory, description, environment overrides, wait-timeout settings and
 * OOM-score settings. Instances come from the static factories, are adjusted with the setters
 * (most of which return this for chaining), and are consumed through toStringArray, the getters
 * and isOomScoreAdjustEnabled. Entries added through add are never null or empty.
 */
package com.albenex.pss.util.process;

import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessCommand {
    /**
     * Stands in when the constructor is given a null working directory. setWorkingDir stores null
     * as given.
     */
    private final static File CURRENT_FOLDER = new File(".");
    
    private final static boolean DEBUG_SHOW_ENV = false;

    /**
     * setOomScoreAdjust accepts only values from -1000 to 1000, both included.
     */
    public static final int MAX_OOM_ADJUST_SCORE = 1000;
    public static final int MIN_OOM_ADJUST_SCORE = -1000;
    
    private List<String> parameters;
    private File workingDir;
    private String description;
    private Map<String, String> environmentVariables;
    private long joinTimeoutMs;
    private boolean terminateOnJoinTimeout;
    private boolean terminateOnInterruptedException;
    /**
     * Null means no adjustment was requested. isOomScoreAdjustEnabled also needs the enabled flag
     * to be true.
     */
    private Integer oomScoreAdjust;
    private boolean oomScoreAdjustEnabled = true;

    private ProcessCommand(String description, File workingDir, Map<String, String> environment, String cmd, String... args) {
        this.description = description;
        this.workingDir = workingDir == null ? CURRENT_FOLDER : workingDir;
        // The caller's map is copied, so later changes to it do not reach this command. Null stays
        // null until setEnv creates a map.
        this.environmentVariables = environment != null ? new HashMap<String, String>(environment) : null;

        parameters = new ArrayList<String>();
        // add drops a null or empty cmd, in which case the first argument becomes element 0.
        add(cmd);
        if (args != null) {
            add(args);
        }
    }

    public static ProcessCommand noArgs(String cmd) {
        // Asserts only run with assertions enabled. The command must have no surrounding
        // whitespace.
        assert cmd != null;
        assert cmd.trim().equals(cmd);

        return new ProcessCommand(null, null, null, cmd);
    }

    public static ProcessCommand withArgs(String cmd, String... args) {
        assert cmd != null;
        assert cmd.trim().equals(cmd);

        return new ProcessCommand(null, null, null, cmd, args);
    }

    public static ProcessCommand exe(File exe, String... args) {
        return withArgs(exe.getPath(), args);
    }

    /**
     * Splits the command on spaces; the first part is the command, the rest are its arguments.
     */
    public static ProcessCommand splitIntoCmdAndArgs(String cmd) {
        // For example, "ls -l /tmp" becomes command "ls" with arguments "-l" and "/tmp".
        assert cmd != null;
        String bits[] = StringUtil.split(cmd, " ");
        return new ProcessCommand(null, null, null, bits[0], Arrays.copyOfRange(bits, 1, bits.length));
    }

    public ProcessCommand copy() {
        // Only the description, working directory, environment and parameters are copied. Timeout,
        // terminate and OOM settings go back to their defaults.
        return new ProcessCommand(description, workingDir, environmentVariables, parameters.get(0), CollectionUtil.toArray(String.class, parameters.subList(1, parameters.size())));
    }

    public ProcessCommand setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
        return this;
    }

    public ProcessCommand setDescription(String description) {
        this.description = description;
        return this;
    }

    public ProcessCommand setEnv(String name, String value) {
        // The map is created lazily on the first variable.
        if (this.environmentVariables == null) {
            this.environmentVariables = new HashMap<String, String>();
        }

        this.environmentVariables.put(name, value);

        return this;
    }

    public ProcessCommand setEnv(Map<String, String> vars) {
        if (vars != null) {
            if (this.environmentVariables == null) {
                this.environmentVariables = new HashMap<String, String>(vars);
            } else {
                // Incoming values overwrite existing ones with the same name.
                this.environmentVariables.putAll(vars);
            }
        }


        return this;
    }

    /**
     * Adds a parameter(s) to the end of the list.
     * Empty strings are not added to the command
     */
    public ProcessCommand add(String... params) {
        // A null array would fail here, which is why the constructor checks args before calling.
        for (String param : params) {
            if (param != null && param.length() != 0) {
                parameters.add(param);
            }
        }
        return this;
    }

    public ProcessCommand replace(String lookFor, String replaceWith) {
        return replace(lookFor, new String[]{replaceWith});
    }

    /**
     * Each parameter whose trimmed text equals lookFor is replaced by all of replaceWith, in
     * order, and an empty array removes it. For example, ["cp","$SRC","out"] with {"a","b"}
     * becomes ["cp","a","b","out"]. The replacements skip the null and empty filtering in add.
     */
    public ProcessCommand replace(String lookFor, String[] replaceWith) {
        ArrayList<String> newParams = new ArrayList<String>();
        for (int p = 0; p < parameters.size(); p++) {
            String part = parameters.get(p);
            if (part.trim().equals(lookFor)) {
                for (String replace : replaceWith) {
                    newParams.add(replace);
                }
            } else {
                newParams.add(part);
            }
        }
        parameters = newParams;
        return this;
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getEnvironmentVariables() {
        if (environmentVariables == null) {
            return Collections.emptyMap();
        }

        // Callers get a read-only view. Changes go through setEnv.
        return Collections.unmodifiableMap(environmentVariables);
    }

    public long getJoinTimeoutMs() {
        return joinTimeoutMs;
    }

    public boolean getTerminateOnJoinTimeout() {
        return terminateOnJoinTimeout;
    }

    public boolean getTerminateOnInterruptedException() {
        return terminateOnInterruptedException;
    }

    /**
     * @param joinTimeoutMs the timeout for the process to finish when waiting for it
     * @param terminateOnJoinTimeout {@code true} to terminate the process if {@link #getJoinTimeoutMs()} is reached
     */
    public void setJoinTimeout(long joinTimeoutMs, boolean terminateOnJoinTimeout) {
        this.joinTimeoutMs = joinTimeoutMs;
        this.terminateOnJoinTimeout = terminateOnJoinTimeout;
    }

    /**
     * @param terminate {@code true} to terminate the process if waiting for it throws {@link InterruptedException}
     */
    public void setTerminateOnInterruptedException(boolean terminate) {
        this.terminateOnInterruptedException = terminate;
    }

    public ProcessCommand setOomScoreAdjust(int score) {
        // For example, 1001 or -1001 throws, while 1000 is accepted.
        if (score < MIN_OOM_ADJUST_SCORE || score > MAX_OOM_ADJUST_SCORE) {
            throw new IllegalArgumentException(String.format("OOM score adjustment must be between %S and %S",
                    MIN_OOM_ADJUST_SCORE, MAX_OOM_ADJUST_SCORE));
        }
        oomScoreAdjust = score;
        return this;
    }

    public Integer getOomScoreAdjust() {
        return oomScoreAdjust;
    }

    public ProcessCommand setOomScoreAdjustEnabled(boolean enabled) {
        this.oomScoreAdjustEnabled = enabled;
        return this;
    }
    
    public boolean isOomScoreAdjustEnabled () {
        return this.oomScoreAdjustEnabled && oomScoreAdjust != null;
    }
    
    public String[] toStringArray() {
        // Gives a new array, so changing it does not affect the parameter list.
        return parameters.toArray(new String[parameters.size()]);
    }

    @Override
    public String toString() {
        return "ProcessCommand: {" + StringUtil.cList(parameters) + "}";
    }

    public String toCommand() {
        return StringUtil.join(toStringArray());
    }
}
