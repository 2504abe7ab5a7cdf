package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.manager.util.OsUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

/**
 * What FIPSProxyLogic needs from the machine: where the proxy program is, how to start a process
 * and how to tell whether a listen port is already taken.
 */
public class FIPSLogicDependencies {

    /** Starts a process from a command line in a working directory. */
    public interface ProcessStarter {
        Process start(List<String> command, File workingDirectory) throws IOException;
    }

    /** Tells whether host:port can be bound (null host means all interfaces). */
    public interface PortChecker {
        boolean isFree(String host, int port);
    }

    private final File workingDirectory;
    private final String executable;
    private final String javaCommand;
    private final ProcessStarter processStarter;
    private final PortChecker portChecker;

    public FIPSLogicDependencies(File workingDirectory, String executable, String javaCommand,
                                 ProcessStarter processStarter, PortChecker portChecker) {
        this.workingDirectory = workingDirectory;
        this.executable = executable;
        this.javaCommand = javaCommand;
        this.processStarter = processStarter;
        this.portChecker = portChecker;
    }

    /**
     * The installed proxy (OsUtil's FIPS directory and jar), run with this JVM's java, started with
     * a ProcessBuilder whose output goes to this process's log streams.
     */
    public static FIPSLogicDependencies getDefault() {
        String java = new File(new File(System.getProperty("java.home"), "bin"), OsUtil.isWindows() ? "java.exe" : "java").getPath();
        return new FIPSLogicDependencies(OsUtil.getFipsWorkingDirectory(), OsUtil.getFipsExecutable(), java,
                (command, dir) -> new ProcessBuilder(command).directory(dir).inheritIO().start(),
                FIPSLogicDependencies::canBind);
    }

    private static boolean canBind(String host, int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public String getExecutable() {
        return executable;
    }

    public String getJavaCommand() {
        return javaCommand;
    }

    public ProcessStarter getProcessStarter() {
        return processStarter;
    }

    public PortChecker getPortChecker() {
        return portChecker;
    }
}
