/*
 * Forces the JVM to end if it is still running some time after go is called. go starts a single
 * watcher thread that arms a separate 26-second hard halt. After 15 seconds the watcher logs
 * thread and AWT window state, interrupts every non-daemon thread and calls System.exit(1). If
 * exit has not completed when the 26 seconds are up, halt ends the process through the
 * reflectively loaded java.lang.Shutdown.halt0. Under unit tests, halt only logs;
 * startZombieThread creates a non-daemon thread that survives interrupts, so the watcher's
 * reporting can be exercised.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;
import com.albenex.pss.util.RunEnvironment;
import com.albenex.pss.util.ThreadUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Method;

public class ShutdownWatcher
{
    private static final Log LOG = Log.makeLog();

    /**
     * Set by halt, even under unit tests. Zombie threads check it each time an interrupt wakes
     * them.
     */
    public static boolean haltCalled = false;

    /**
     * Guarded by the class lock, so only the first go call starts a watcher.
     */
    private static boolean goCalled = false;

    private static Method haltMethod;

    private static Object[] haltArgs;

    /**
     * Resolved when the class initializes. Any failure to find or open halt0 becomes an Error,
     * which makes the class unusable from then on.
     */
    static
    {
        try
        {
            haltMethod = ShutdownWatcher.class.getClassLoader().loadClass("java.lang.Shutdown")
                    .getDeclaredMethod("halt0", int.class);
            haltMethod.setAccessible(true);
            haltArgs = new Object[] { 0 };
        }
        catch (final Throwable t)
        {
            throw new Error(t);
        }
    }

    /**
     * The body is empty; calling it only forces class initialization, so the static halt lookup,
     * and any Error it throws, happens at the call site.
     */
    public static void setup()
    {
    }

    public static void go()
    {
        synchronized (ShutdownWatcher.class)
        {
            if (goCalled)
            {
                return;
            }
            goCalled = true;
        }

        try
        {
            final Thread shutdownWatcher = new Thread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            watchShutdown();
                        }
                    },
                    "shutdown-watcher");
            shutdownWatcher.setDaemon(true);
            shutdownWatcher.start();
        }
        catch (final Throwable t)
        {
            // If the watcher thread cannot be created or started, the JVM is halted at once.
            halt();
        }
    }

    private static void watchShutdown()
    {
        try
        {
            try
            {
                final Thread murderThread = new Thread(
                        null,
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    try
                                    {
                                        // This 26-second countdown starts together with the
                                        // watcher's own waits and calls halt regardless of whether
                                        // System.exit is already in progress.
                                        Thread.sleep(26000L);
                                    }
                                    catch (final Throwable e)
                                    {
                                        // suppress
                                    }

                                    halt();
                                }
                                catch (final Throwable e)
                                {
                                    // suppress
                                }
                            }
                        },
                        "last-gasp-shutdown",
                        PssThreadUtil.SMALL_STACK_SIZE);
                murderThread.setDaemon(true);
                murderThread.start();
            }
            catch (final Throwable t)
            {
                try
                {
                    LOG.info("Failed to start last-gasp-shutdown thread");
                }
                finally
                {
                    halt();
                }
            }

            System.gc();
            // The 15-second grace period is measured from when go was called; the diagnostics
            // below appear only if the JVM outlives it.
            Thread.sleep(15000L);
            LOG.warn("The JVM has not shutdown cleanly.");

            ThreadUtil.logThreadStatusInfo(true);

            for (final Window w : Window.getWindows())
            {
                LOG.warn("Window: " + w.getClass().getName() + " [" + w.getName() + "]");
                LOG.warn("    Window.active=" + w.isActive());
                LOG.warn("    Window.showing=" + w.isShowing());
                LOG.warn("    Window.focused=" + w.isFocused());

                final Container parent = w.getParent();
                if (parent == null)
                {
                    LOG.warn("    Component.parent=null");
                }
                else
                {
                    LOG.warn("    Component.parent.name=\"" + parent.getName() + "\"");
                }

                LOG.warn("    Component.displayable=" + w.isDisplayable());
                LOG.warn("    Component.enabled=" + w.isEnabled());
                LOG.warn("    Component.focusOwner=" + w.isFocusOwner());
                LOG.warn("    Component.valid=" + w.isValid());
                LOG.warn("    Component.visible=" + w.isVisible());
                LOG.warn("    Component.lightweight=" + w.isLightweight());

                if (w instanceof final Frame f)
                {
                    LOG.warn("    Frame.title=\"" + f.getTitle() + "\"");
                    LOG.warn("    Frame.extendedState=" + f.getExtendedState());
                }
                if (w instanceof final Dialog d)
                {
                    LOG.warn("    Dialog.title=\"" + d.getTitle() + "\"");
                }
            }

            LOG.warn("Interrupting all non-daemon threads.");
            // Interrupts are spaced 500 ms apart. With 15 s and 5 s of fixed waits, more than
            // about 12 non-daemon threads push the exit call past the 26-second halt, which then
            // ends the process first.
            for (final Thread thread : Thread.getAllStackTraces().keySet())
            {
                if ((thread == null) || thread.isDaemon())
                {
                    continue;
                }
                final String name = thread.getName();
                LOG.warn("Interrupting non-daemon thread [%s]", name);
                thread.interrupt();
                Thread.sleep(500L);
            }

            Thread.sleep(5000L);
            LOG.warn("Terminating the JVM without prejudice.");
            // The log is flushed before exit so that the diagnostics above reach their
            // destination.
            Log.flush();
            System.exit(1);
        }
        catch (final Throwable e)
        {
            // Even when the watcher fails, the last-gasp thread, if it started, still halts the
            // JVM.
            LOG.error(e, "Error listening for shutdown");
        }
    }

    /**
     * Under unit tests, halt logs and returns after 100 ms instead of stopping the test JVM.
     * Otherwise it invokes halt0 with status 0, and any failure is suppressed.
     */
    public static void halt()
    {
        haltCalled = true;
        try
        {
            if (RunEnvironment.RUNNING_IN_JUNIT)
            {
                LOG.info("!!!!!!!! halt() attempted while running unit tests !!!!!!");
                Thread.sleep(100);
                return;
            }
            haltMethod.invoke(null, haltArgs);
        }
        catch (final Throwable e)
        {
            // suppress
        }
    }

    /**
     * The thread is non-daemon and sleeps indefinitely. Each interrupt is logged and swallowed,
     * and the loop ends only once haltCalled is true, so the watcher's interrupts cannot stop it.
     */
    public static void startZombieThread()
    {
        final Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LOG.warn("Zombie thread started. ShutdownWatcher should list this thread as a problem.");
                while (!haltCalled)
                {
                    try
                    {
                        Thread.sleep(Long.MAX_VALUE);
                    }
                    catch (final InterruptedException e)
                    {
                        LOG.warn("Zombie thread interrupt suppressed.");
                    }
                }
            }
        });
        t.setName("zombie-" + t.threadId());
        t.setDaemon(false);
        t.start();
    }
}
