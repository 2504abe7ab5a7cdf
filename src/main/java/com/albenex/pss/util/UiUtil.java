package com.albenex.pss.util;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Swing helpers.
 */
public class UiUtil {

    /** Packs the window that holds the component, so that it fits its contents again. */
    public static void packRoot(Component component) {
        Window window = SwingUtilities.getWindowAncestor(component);
        if (window != null) {
            window.pack();
        }
    }

    /** Shows a modal error message box. */
    public static void showMessageBox(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
