package com.albenex.pss.util;

import java.lang.management.ManagementFactory;

/**
 * How the JVM was started: under JUnit, or with a debugger attached.
 */
public class RunEnvironment {

    /** True when the code runs inside a JUnit test run. */
    public static final boolean RUNNING_IN_JUNIT = detectJunit();

    /** True when the JVM was started with the debug agent (jdwp). */
    public static final boolean RUNNING_IN_DEBUGGER = detectDebugger();

    private static boolean detectJunit() {
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            if (e.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("main")) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith("org.junit.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean detectDebugger() {
        try {
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.startsWith("-agentlib:jdwp") || arg.startsWith("-Xrunjdwp")) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // not known
        }
        return false;
    }
}
