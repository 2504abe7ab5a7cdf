package com.albenex.pss.manager.ui;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows an error to the console user in a modal message box over the given window.
 */
public final class ErrorBox {
    private static final Log LOG = Log.makeLog();

    /**
     * Width in characters at which long messages are wrapped.
     */
    private static final int WRAP_WIDTH = 70;

    private ErrorBox() {
    }

    public static void show(Component parent, String message) {
        show(parent, "Error", message);
    }

    public static void show(Component parent, String title, String message) {
        JOptionPane.showMessageDialog(parent, StringUtil.wrap(message, WRAP_WIDTH), title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Logs the throwable and shows its message (or its class name when it has none).
     */
    public static void show(Component parent, Throwable t) {
        LOG.error(t, "Error shown to the user");
        String message = t.getMessage() == null || t.getMessage().isEmpty() ? t.getClass().getSimpleName() : t.getMessage();
        show(parent, "Error", message);
    }
}
