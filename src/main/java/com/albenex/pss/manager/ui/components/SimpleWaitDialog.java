/*
 * Shows a small, non-resizable wait dialog with an HTML label asking the user to wait, an
 * indeterminate progress bar that paints a status line, and an optional single button. Every
 * constructor ends by calling initialiseUi. initialiseUi asks the three protected get*Component
 * hooks for the north, center and south parts, then packs the dialog and centres it on its owner.
 * The label and bar are created inside those hooks, and setConnectionInfo and setStatus change
 * their text afterwards.
 */
package com.albenex.pss.manager.ui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class SimpleWaitDialog extends JDialog {
    private static final long serialVersionUID = -590772264139081865L;
    private JProgressBar progressBar;
    private JLabel label;
    private String connectionInfo;
    /**
     * When true, the south button is Cancel and runs cancelActionListener; this takes precedence
     * over closeable.
     */
    private boolean cancel;
    /**
     * Adds a Close button that disposes the dialog, but only when cancel is false.
     */
    private boolean closeable;
    private transient ActionListener cancelActionListener;

    public SimpleWaitDialog(JFrame parent, String title, boolean modal, WindowListener listener, ModalityType modalityType,
            String connectionInfo, boolean cancel, ActionListener cancelActionListener, boolean closeable) {
        super(parent, title, modal);
        // These fields must be assigned before initialiseUi runs, because the component hooks read
        // them.
        this.connectionInfo = connectionInfo;
        this.cancel = cancel;
        this.closeable = closeable;
        // With assertions enabled, asking for a Cancel button without a listener fails here.
        assert (!cancel || cancelActionListener != null);
        this.cancelActionListener = cancelActionListener;
        initialiseUi(listener, modalityType);
    }

    public SimpleWaitDialog(JFrame parent, String title, boolean modal, WindowListener listener, ModalityType modalityType,
            String connectionInfo, boolean cancel, ActionListener cancelActionListener) {
        this(parent, title, modal, listener, modalityType, connectionInfo, cancel, cancelActionListener, false);
    }

    public SimpleWaitDialog(JFrame parent, String title, boolean modal, WindowListener listener,
            ModalityType modalityType) {
        this(parent, title, modal, listener, modalityType, null, false, null);
    }

    public SimpleWaitDialog(JDialog parent, String title, boolean modal, WindowListener listener,
            ModalityType modalityType) {
        // Constructors that take a JDialog owner leave connectionInfo null and cancel false, so
        // the label shows only the wait line and there is no Cancel button.
        super(parent, title, modal);
        initialiseUi(listener, modalityType);
    }

    public SimpleWaitDialog(JDialog parent, String title, boolean modal, WindowListener listener,
            ModalityType modalityType, boolean closeable) {
        super(parent, title, modal);
        this.closeable = closeable;
        initialiseUi(listener, modalityType);
    }

    private void initialiseUi(WindowListener listener, ModalityType modalityType) {
        setResizable(false);
        // This runs after the super constructor, so the modality type given here replaces whatever
        // the modal flag set.
        setModalityType(modalityType);
        if (listener != null) {
            addWindowListener(listener);
        }

        JComponent component;
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

        component = getNorthComponent();
        if (component != null) {
            panel.add(component, BorderLayout.NORTH);
        }
        component = getCenterComponent();
        if (component != null) {
            panel.add(component, BorderLayout.CENTER);
        }
        component = getSouthComponent();
        if (component != null) {
            panel.add(component, BorderLayout.SOUTH);
        }

        setContentPane(panel);
        // Packing before positioning gives the dialog its final size, which setLocationRelativeTo
        // needs in order to centre it on the owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    protected JComponent getNorthComponent() {
        label = new JLabel();
        // Fills the new label from the connection info the constructor stored.
        setConnectionInfo(connectionInfo);
        return label;
    }

    protected JComponent getCenterComponent() {
        progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(300, 20));
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(true);
        // The painted string starts empty, so nothing shows until setStatus supplies text.
        progressBar.setString("");
        return progressBar;
    }

    protected JComponent getSouthComponent() {
        // Example: cancel false and closeable true gives a right-aligned Close button, while both
        // false leaves the south area empty.
        if (!cancel && !closeable) {
            return null;
        }
        JPanel jpanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton button = new JButton(cancel ? "Cancel" : "Close");
        button.addActionListener(cancel ? cancelActionListener : new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        jpanel.add(button);
        return jpanel;
    }

    public void setConnectionInfo(String connectionInfo) {
        this.connectionInfo = connectionInfo;
        // Example: "db-host" yields <html>Connected to db-host<br/>Please wait...</html>, and null
        // yields only the wait line. The html wrapper lets the label break the text into two
        // lines.
        StringBuilder msg = new StringBuilder("<html>");
        if (connectionInfo != null) {
            msg.append("Connected to ").append(connectionInfo).append("<br/>");
        }
        msg.append("Please wait...</html>");
        label.setText(msg.toString());
    }

    public void setStatus(String status) {
        // The status shows as text over the bar because getCenterComponent turned string painting
        // on.
        progressBar.setString(status);
    }
}
