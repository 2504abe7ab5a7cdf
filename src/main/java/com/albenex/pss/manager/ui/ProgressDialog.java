/*
 * Shows a modeless, always-on-top dialog that follows one long-running client task through
 * LongTaskServiceEvents. receiveLongTaskEvent sends each event to a handler. STARTING builds the
 * content through init and shows the dialog, PROGRESSING and WARNING update the label and bar, and
 * COMPLETE restores the cursor, reports any error, unregisters the dialog and disposes it shortly
 * after. The Stop button and closing the window both run stopTask. That only reaches the server
 * once setClientTaskId has stored an id.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.clientserver.LongTaskServiceEvent;
import com.albenex.pss.manager.ui.clientserver.LongTaskServiceEventListener;
import com.albenex.pss.manager.ui.components.UiDialog;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ProgressDialog extends UiDialog implements ActionListener, LongTaskServiceEventListener {

    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.makeLog();
    
    // config
    private boolean showStopButton = false;
    /**
     * When null, no header is shown and the status label gets no top padding.
     */
    private String headerText;
    
    // state
    private JLabel statusLabel;
    private JButton stopButton;
    private JProgressBar progressBar;
    /**
     * Stays null until setClientTaskId; stopTask does nothing while it is null.
     */
    private Long clientTaskId;
    /**
     * Holds the last warning or completion error; cleared when a task starts.
     */
    private Throwable error;
    
    public ProgressDialog(UiFrame owner, String title, String headerText, boolean showStopButton) {
        // Modeless, so the owner window stays usable while the task runs.
        super(owner, title, Dialog.ModalityType.MODELESS);
        setAlwaysOnTop(true);
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        this.showStopButton = showStopButton;
        this.headerText = headerText;
    }

    @Override
    public void setClientTaskId(long val) {
        this.clientTaskId = val;
    }
    
    /**
     * Builds the whole content pane, replacing any earlier one. It is called from
     * longTaskStarting, not from the constructor, so the components are null until the first
     * STARTING event.
     */
    private void init() {
        JPanel panel = new JPanel(new BorderLayout());

        JComponent headerContent = getHeaderContent();
        
        statusLabel = new JLabel("status");
        // The 10-pixel top gap separates the status line from a header only when a header exists.
        statusLabel.setBorder(BorderFactory.createEmptyBorder(headerContent == null ? 0 : 10, 0, 5, 0));
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN));
        panel.add(statusLabel, BorderLayout.NORTH);

        // The 0 to 100 range is a placeholder; longTaskStarting replaces it with the event's
        // values.
        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        panel.add(progressBar, BorderLayout.SOUTH);

        JPanel contentPane = new JPanel(new BorderLayout());
        
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

        if (headerContent != null) {
            contentPane.add(headerContent, BorderLayout.NORTH);
        }
        contentPane.add(panel, BorderLayout.CENTER);

        if (showStopButton) {
            stopButton = new JButton("Stop");
            stopButton.addActionListener(this);

            // Aligns Stop to the trailing edge with a 5-pixel vertical gap.
            JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 5));
            btnPanel.add(stopButton);

            contentPane.add(btnPanel, BorderLayout.SOUTH);
        }
        setContentPane(contentPane);
        setMinimumSize(new Dimension(400, 150));
        pack();
        
        // Closing the window asks the server to stop the task, just like the Stop button;
        // DISPOSE_ON_CLOSE then disposes the dialog.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent evt) {
                stopTask();
            }
        });

    }

    /**
     * Protected so a subclass can supply a different header; returning null means no header.
     */
    protected JComponent getHeaderContent() {
        return headerText != null ? new JLabel(headerText) : null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        stopTask();
    }

    /**
     * Disables Stop to prevent repeat requests and shows "Stopping...". It does not close the
     * dialog itself.
     */
    private void stopTask() {
        if (clientTaskId != null) {
            LOG.info("Stopping task '%s'", getTitle());
            if (stopButton != null) {
                stopButton.setEnabled(false);
            }
            statusLabel.setText("Stopping...");
            ui.stopClientTask(clientTaskId);
        }
    }

    @Override
    public void receiveLongTaskEvent(LongTaskServiceEvent lt) {
        // Unknown event types are only logged and change nothing on screen.
        switch (lt.getEvent()) {
            case STARTING:
                longTaskStarting(lt.getStatusMsg(), lt.getMinValue(), lt.getMaxValue(), lt.getCurrentValue());
                break;
            case PROGRESSING:
                longTaskProgressed(lt.getStatusMsg(), lt.getCurrentValue());
                break;
            case WARNING:
                longTaskWarning(lt.getStatusMsg(), lt.getError(), lt.getCurrentValue());
                break;
            case COMPLETE:
                longTaskComplete(lt.getStatusMsg(), lt.getError());
                break;
            default:
                LOG.error("longTaskEventReceived - unsupported event type '%s'", lt.getEvent());
                break;
        }
    }
    
    /**
     * Sets the bar from the event's range. For example, min 0, max 250 and current 50 paint as
     * 20%. It shows a wait cursor on the parent, then packs after setting the text so the size
     * fits the message, and centres the dialog on its owner.
     */
    public void longTaskStarting(String statusMsg, int minValue, int maxValue, int currentValue) {
        error = null;
        init();
        progressBar.setMinimum(minValue);
        progressBar.setMaximum(maxValue);
        progressBar.setValue(currentValue);
        statusLabel.setText(statusMsg);
        
        Container parent = getParent();
        if (parent != null) {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /**
     * Before init has run, statusLabel is null and only validate runs.
     */
    public void longTaskProgressed(String statusMsg, int currentValue) {
        if (statusLabel != null) {
            statusLabel.setText(statusMsg);
            progressBar.setValue(currentValue);
        }
        validate();
    }

    /**
     * Only stores the error without showing it; longTaskComplete later replaces it with its own
     * error argument.
     */
    public void longTaskWarning(String statusMsg, Throwable error, int currentValue) {
        if (statusLabel != null) {
            statusLabel.setText(statusMsg);
            progressBar.setValue(currentValue);
        }
        this.error = error;
    }

    /**
     * When an error is present, the message box shows statusMsg, or the error's own message if
     * statusMsg is empty.
     */
    public void longTaskComplete(String statusMsg, Throwable error) {
        if (statusLabel != null) {
            statusLabel.setText(statusMsg);
        }
        
        Container parent = getParent();
        if (parent != null) {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        
        this.error = error;
        if (this.error != null) {
            UiUtil.showMessageBox(StringUtil.isEmpty(statusMsg) ? error.getMessage() : statusMsg, "Error");
        }
        
        // Unregisters this dialog under its task id.
        ui.removeClientTaskProgressDialog(clientTaskId);
        
        // dispose shortly afterwards on the event thread
        new Thread(new Runnable() {
            // Waits 200 ms on a helper thread so the final status stays visible briefly, then
            // disposes the dialog on the event thread. An interrupt only shortens the wait.
            @Override public void run() {
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {}
                SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run() {
                        dispose();
                    }
                });
            }
        }, "progress-dialog-closer").start();
    }

}
