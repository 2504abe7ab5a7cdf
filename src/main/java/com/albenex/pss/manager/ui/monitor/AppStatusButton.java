/*
 * Drives the toolbar-style button that sums up the application warnings. On each session event,
 * and when the server session starts, appStatusUpdated asks the session for the warning count and
 * unread state. It then sets the text, the icon and an internal state. The blink callback reads
 * that state: it toggles the icon while unread warnings exist and stops blinking once the state is
 * steady. Clicking opens the warnings browser, but only after setAppMonitor has supplied a session
 * and enabled the button.
 */
package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.manager.model.monitor.AppMonitorSession;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateEvent;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateListener;
import com.albenex.pss.manager.ui.UiIcons;
import com.albenex.pss.manager.ui.components.StatusButton;
import com.albenex.pss.manager.ui.components.UiComponent;
import com.albenex.pss.util.AtomicUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

/** Button showing the status of any application status warnings. */
public class AppStatusButton extends StatusButton
                             implements ActionListener,
                                        AppMonitorUpdateListener {
    private static final long serialVersionUID = 1L;

    /**
     * Drives blink. CRITICAL is handled by blink in the same way as NEW_WARNING.
     */
    private enum Status    {OK, NEW_WARNING, OLD_WARNING, CRITICAL};

    private transient AppMonitorSession model;
    /**
     * Written by appStatusUpdated and read by blink. Updates happen inside a lock on this
     * reference.
     */
    private AtomicReference<Status>    status = AtomicUtil.makeAtomicReference("AppStatus", Status.OK);

    public AppStatusButton(UiComponent parent) {
        super(parent, "  No Warnings  ");
        ui.addListener(AppMonitorUpdateListener.class, this);
        // The button stays disabled until setAppMonitor provides a session.
        setEnabled(false);
        addActionListener(this);
        setBackground(Color.red);
        setOpaque(false);
        setIcon(UiIcons.ICON_OKAY);
    }

    /** Implements ActionListener to display warnings if any */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (model != null) {
            // Passing null opens the browser with no row preselected.
            ui.openAppStatusBrowser(null);
        }
    }

    /** An AppMonitor instance has been obtained. */
    public void setAppMonitor(AppMonitorSession monitor) throws RemoteException {
        model = monitor;
        // Only stores the session and enables the button. The text and icon are first computed
        // when serverSessionInitialised or a session event calls appStatusUpdated.
        setEnabled(true);
    }

    /** The server session has been initialised. */
    public void serverSessionInitialised() {
        appStatusUpdated();
    }

    /** The server session has been closed. */
    public void serverSessionClosed() {
        stopBlinking();
    }

    //Blink thread ---------------------------------------------------

    /** Switch the button on/off to indicate warnings exist. */
    @Override
    protected void blink() {
        Icon current = getIcon();
        switch (status.get()) {

            case OK:
                setIcon(UiIcons.ICON_OKAY);
                stopBlinking();
                break;

            case CRITICAL:
            case NEW_WARNING:
                // Each tick swaps the warning icon with the empty icon, so unread or critical
                // warnings flash until the state changes.
                setIcon(current == UiIcons.ICON_WARNING ? UiIcons.ICON_EMPTY : UiIcons.ICON_WARNING);
                break;

            case OLD_WARNING:
                setIcon(UiIcons.ICON_WARNING);
                // A steady state sets a fixed icon and stops the blink cycle. For OK this is also
                // how blinking that was started under NEW_WARNING comes to an end.
                stopBlinking();
                break;

            default:
                throw new UnsupportedOperationException("Unsupported state: "+status.get());
        }

        super.blink();
    }

    //Warnings listener ----------------------------------------------

    /** Compute the whole app status state and update the button accordingly. */
    private synchronized void appStatusUpdated() {
        try {
            if (model != null) {
                // Both session queries run before the status lock is taken, so the remote calls
                // happen outside the synchronized block.
                int nWarnings  = model.getAppStatusWarningCount();
                boolean anyUnread = model.hasAppStatusUnreadWarnings();
                synchronized (status) {
                    if (nWarnings == 0) {
                        status.set(Status.OK);
                        setIcon(UiIcons.ICON_OKAY);
                        // Without an OK icon the text gets extra spaces. This matches the padded
                        // label the constructor uses.
                        setText((UiIcons.ICON_OKAY == null) ? "  No Warnings  " : "No Warnings");
                        updateStatus(StatusButton.Status.OK);

                    } else if (anyUnread) {
                        status.set(Status.NEW_WARNING);
                        // For example, 1 gives "1 Warning" and 3 gives "3 Warnings". Only this
                        // branch starts blinking, so new unread warnings flash and already-read
                        // ones show a steady icon.
                        setText(String.format("%d %s", nWarnings, nWarnings == 1 ? "Warning" : "Warnings"));
                        updateStatus(StatusButton.Status.WARNING);
                        setIcon(UiIcons.ICON_WARNING);
                        startBlinking(null);

                    } else {
                        setText(String.format("%d %s", nWarnings, nWarnings == 1 ? "Warning" : "Warnings"));
                        setIcon(UiIcons.ICON_WARNING);
                        status.set(Status.OLD_WARNING);
                        updateStatus(StatusButton.Status.WARNING);
                    }
                }
            }
        } catch (Exception x) {
            // Any failure, remote or otherwise, is handed to the Ui and leaves the previous state
            // in place.
            ui.error(x);
        }
    }

    /** AppMonitorSession has updated the set of warnings. */
    public void appMonitorEvent(AppMonitorUpdateEvent event) {
        // Every event type leads to a full recount from the session, not an incremental change.
        appStatusUpdated();
    }
}
