package com.albenex.pss.manager.ui.components;

import java.awt.Color;

import javax.swing.Timer;

/**
 * A button that shows a status by its colour and can blink (for example while there are unread
 * warnings): while blinking, blink() is called on the Swing thread at a fixed period until
 * stopBlinking().
 */
public class StatusButton extends UiButton {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_BLINK_PERIOD_MS = 500;
    private static final Color WARNING_COLOUR = new Color(255, 200, 120);

    /**
     * What the button shows.
     */
    public enum Status {
        OK,
        WARNING
    }

    private transient Timer blinkTimer;

    public StatusButton(UiComponent parent, String text) {
        super(parent, text);
    }

    /**
     * Shows the status: a warning colours the button.
     */
    public void updateStatus(Status status) {
        setOpaque(status == Status.WARNING);
        setBackground(status == Status.WARNING ? WARNING_COLOUR : null);
        repaint();
    }

    /**
     * Starts calling blink() every periodMs milliseconds (500 when null); a running blink goes on.
     */
    public synchronized void startBlinking(Integer periodMs) {
        if (blinkTimer != null) {
            return;
        }
        blinkTimer = new Timer(periodMs == null ? DEFAULT_BLINK_PERIOD_MS : periodMs, e -> blink());
        blinkTimer.start();
    }

    public synchronized void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
            blinkTimer = null;
        }
    }

    /**
     * One blink step; subclasses change the icon or text and call this to repaint.
     */
    protected void blink() {
        repaint();
    }
}
