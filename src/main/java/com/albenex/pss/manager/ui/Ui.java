package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.LongTaskServiceEvent;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.model.monitor.AppMonitorSession;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateEvent;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateListener;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.ui.clientserver.LongTaskServiceEventListener;
import com.albenex.pss.manager.ui.monitor.AppStatusBrowser;
import com.albenex.pss.util.Log;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The admin console's root object, handed to every window: the localised strings, the session
 * with the server, error reporting, the console's listeners (shut down, warning changes), the
 * background executors and the console's own log.
 * <p>
 * The UI log is kept in memory (the last {@link #UI_LOG_LINES} records of every logger); without
 * a live session the service log is read from the log folder, which only works when the server
 * runs on this machine.
 */
public class Ui {
    private static final Log LOG = Log.makeLog();

    /** Number of UI log records kept for {@link #getUiLogEntries()}. */
    private static final int UI_LOG_LINES = 5000;

    private static final String[] ICON_NAMES = { "app_16.png", "app_32.png", "app_48.png" };

    /** The folder every file chooser of the console opens in; updated as the user browses. */
    public static File fileChooserDir;

    private final UiBundle.Accessor bundle;
    private final ServerAddress serverAddress;
    private volatile PssServerSession server;
    private volatile AppMonitorSession appMonitor;
    private volatile boolean serverFrozen;
    private volatile Window mainWindow;
    private AppStatusBrowser appStatusBrowser;

    private final Map<Class<?>, List<Object>> listeners = new ConcurrentHashMap<>();
    private final Map<Long, LongTaskServiceEventListener> clientTaskDialogs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService animationExecutor = Executors.newSingleThreadScheduledExecutor(daemon("ui-animation"));
    private final ExecutorService longTaskExecutor = Executors.newCachedThreadPool(daemon("ui-long-task"));
    private final List<Image> iconImages;
    private final Deque<String> uiLog = new ArrayDeque<>();
    private final Handler uiLogHandler;

    public Ui(UiBundle.Accessor bundle, ServerAddress serverAddress, PssServerSession server) {
        this.bundle = bundle;
        this.serverAddress = serverAddress;
        this.server = server;
        this.iconImages = loadIconImages();
        this.uiLogHandler = new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String line = formatter.format(record);
                synchronized (uiLog) {
                    if (uiLog.size() == UI_LOG_LINES) {
                        uiLog.removeFirst();
                    }
                    uiLog.addLast(line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("").addHandler(uiLogHandler);
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private static List<Image> loadIconImages() {
        List<Image> images = new ArrayList<>();
        for (String name : ICON_NAMES) {
            URL url = Ui.class.getResource("icons/" + name);
            if (url != null) {
                images.add(new ImageIcon(url).getImage());
            }
        }
        return Collections.unmodifiableList(images);
    }

    // ---------------------------------------------------------------- strings

    public UiBundle.Accessor getBundle() {
        return bundle;
    }

    public String getString(UiBundle.Key key) {
        return bundle.getString(key);
    }

    public String formatString(UiBundle.MessageFormatArgs args) {
        return bundle.formatString(args);
    }

    public String formatString(UiBundle.Key key, Object... args) {
        return bundle.formatString(key, args);
    }

    /**
     * How an operator is named in the console; "(unknown)" for none.
     */
    public String getDeviceOperatorString(PssUserOrGroup operator) {
        return operator == null ? "(unknown)" : operator.getDisplayName();
    }

    // ---------------------------------------------------------------- server

    public PssServerSession getServer() {
        return server;
    }

    /**
     * Replaces the session, e.g. after reconnecting; null while disconnected.
     */
    public void setServer(PssServerSession server) {
        this.server = server;
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    /**
     * True if the server runs on this machine (its address is a loopback or empty host).
     */
    public boolean isServerLocal() {
        return serverAddress == null || serverAddress.host == null || serverAddress.host.isEmpty() || serverAddress.isLocal();
    }

    /**
     * True while the server reports its file spaces unreachable; actions that write files are
     * refused meanwhile.
     */
    public boolean isServerFrozen() {
        return serverFrozen;
    }

    public void setServerFrozen(boolean serverFrozen) {
        this.serverFrozen = serverFrozen;
    }

    public void setAppMonitor(AppMonitorSession appMonitor) {
        this.appMonitor = appMonitor;
    }

    // ---------------------------------------------------------------- windows and errors

    public Window getMainWindow() {
        return mainWindow;
    }

    /**
     * The window error boxes are shown over (the console's main frame).
     */
    public void setMainWindow(Window mainWindow) {
        this.mainWindow = mainWindow;
    }

    public List<Image> getIconImages() {
        return iconImages;
    }

    public void errorBox(String title, String message) {
        errorBox(mainWindow, title, message);
    }

    public void errorBox(Component parent, String title, String message) {
        runOnEdt(() -> ErrorBox.show(parent, title, message == null ? "" : message));
    }

    /**
     * Logs the error and shows it to the user.
     */
    public void error(Throwable t) {
        runOnEdt(() -> ErrorBox.show(mainWindow, t));
    }

    public void infoBox(String title, String message) {
        runOnEdt(() -> JOptionPane.showMessageDialog(mainWindow, message, title, JOptionPane.INFORMATION_MESSAGE));
    }

    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Opens (or brings forward) the application warnings window at the warning; does nothing
     * until the warnings of the session are known.
     */
    public synchronized void openAppStatusBrowser(Warning atWarning) {
        if (appMonitor == null) {
            return;
        }
        try {
            if (appStatusBrowser == null || !appStatusBrowser.isDisplayable()) {
                appStatusBrowser = new AppStatusBrowser(this);
            }
            appStatusBrowser.setAppMonitor(appMonitor);
            appStatusBrowser.open(atWarning);
        } catch (Exception x) {
            error(x);
        }
    }

    // ---------------------------------------------------------------- listeners

    public <T> void addListener(Class<T> type, T listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public <T> void removeListener(Class<T> type, T listener) {
        List<Object> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public <T> List<T> getListeners(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object l : listeners.getOrDefault(type, Collections.emptyList())) {
            result.add(type.cast(l));
        }
        return result;
    }

    /**
     * Passes a warning change from the server to every registered warning listener.
     */
    public void fireAppMonitorEvent(AppMonitorUpdateEvent event) {
        for (AppMonitorUpdateListener l : getListeners(AppMonitorUpdateListener.class)) {
            try {
                l.appMonitorEvent(event);
            } catch (RuntimeException x) {
                LOG.error(x, "Error handling app monitor event %s", event);
            }
        }
    }

    /**
     * Tells every UiListener the console is closing, then stops the console's threads.
     */
    public void shutdown() {
        for (UiListener l : getListeners(UiListener.class)) {
            try {
                l.uiShuttingDown(this);
            } catch (RuntimeException x) {
                LOG.error(x, "Error telling %s about shut down", l);
            }
        }
        animationExecutor.shutdownNow();
        longTaskExecutor.shutdownNow();
        Logger.getLogger("").removeHandler(uiLogHandler);
    }

    // ---------------------------------------------------------------- background work

    public ScheduledFuture<?> scheduleAnimationTask(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return animationExecutor.scheduleAtFixedRate(() -> SwingUtilities.invokeLater(command), initialDelay, period, unit);
    }

    public <T> Future<T> addLongTask(Callable<T> task) {
        return longTaskExecutor.submit(task);
    }

    /**
     * Routes the events of a server task to the dialog that shows it, and gives the dialog the
     * task id.
     */
    public void addClientTaskProgressDialog(long clientTaskId, LongTaskServiceEventListener dialog) {
        dialog.setClientTaskId(clientTaskId);
        clientTaskDialogs.put(clientTaskId, dialog);
    }

    public void removeClientTaskProgressDialog(Long clientTaskId) {
        if (clientTaskId != null) {
            clientTaskDialogs.remove(clientTaskId);
        }
    }

    /**
     * An event of a server task; dropped when no dialog shows that task.
     */
    public void receiveLongTaskEvent(LongTaskServiceEvent event) {
        LongTaskServiceEventListener dialog = clientTaskDialogs.get(event.getClientTaskId());
        if (dialog != null) {
            dialog.receiveLongTaskEvent(event);
        }
    }

    /**
     * Asks the server to stop the task; failures are shown.
     */
    public void stopClientTask(long clientTaskId) {
        addLongTask(() -> {
            try {
                server.stopClientTask(clientTaskId);
            } catch (Exception x) {
                error(x);
            }
            return null;
        });
    }

    // ---------------------------------------------------------------- logs

    /**
     * The console's recent log records, oldest first.
     */
    public String getUiLogEntries() {
        synchronized (uiLog) {
            return String.join("", uiLog);
        }
    }

    /**
     * Writes the service's log files to out when there is no session to fetch them through; only
     * a server on this machine has its logs here, so otherwise a note is written instead.
     */
    public void getServiceLogEntries(OutputStream out) throws IOException {
        File folder = Log.getLogFolder();
        File[] files = folder == null || !isServerLocal() ? null : folder.listFiles((dir, name) -> name.endsWith(".log"));
        if (files == null || files.length == 0) {
            out.write(("No service log files are available on this computer"
                + (folder == null ? "" : " in " + folder.getPath()) + ".\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            out.write(("==== " + file.getName() + " ====\n").getBytes(StandardCharsets.UTF_8));
            Files.copy(file.toPath(), out);
        }
    }
}
