package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiDialog;
import com.albenex.pss.manager.ui.components.UiFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A modal dialog asking for input in one form, or in several forms shown as tabs, with OK and
 * Cancel buttons. Subclasses fill the form in populateInputPanel (or supply their own tabs in
 * getInputPanels), call initialise() at the end of their constructor, and read the input in
 * okay(), which ends with close(true) when the input is accepted.
 */
public abstract class InputDialog extends UiDialog {
    private static final long serialVersionUID = 1L;

    private final String panelTitle;
    private final List<InputDialogPanel> panels = new ArrayList<>();
    private JTabbedPane tabbedPane;
    private boolean okPressed;

    /**
     * @param panelTitle the title of the border round the single form, null for none
     */
    public InputDialog(UiFrame owner, String title, String panelTitle) {
        super(owner, title, true);
        this.panelTitle = panelTitle;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
    }

    /**
     * Builds the content from the input panels; call once the subclass's fields are set.
     */
    protected void initialise() throws Exception {
        panels.clear();
        panels.addAll(getInputPanels());
        JPanel content = new JPanel(new BorderLayout());
        if (panels.size() == 1) {
            content.add(panels.get(0), BorderLayout.CENTER);
        } else {
            tabbedPane = new JTabbedPane();
            for (InputDialogPanel panel : panels) {
                tabbedPane.addTab(panel.getTitle(), panel);
            }
            content.add(tabbedPane, BorderLayout.CENTER);
        }
        content.add(createButtonPanel(), BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(getOwner());
    }

    private Component createButtonPanel() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> okay());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancel());
        buttons.add(okButton);
        buttons.add(cancelButton);
        getRootPane().setDefaultButton(okButton);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        return buttons;
    }

    /**
     * The forms of the dialog; by default one form filled by populateInputPanel.
     */
    protected List<InputDialogPanel> getInputPanels() throws Exception {
        InputDialogPanel panel = new InputDialogPanel(this, null, panelTitle);
        populateInputPanel(panel);
        List<InputDialogPanel> list = new ArrayList<>();
        list.add(panel);
        return list;
    }

    protected abstract void populateInputPanel(InputDialogPanel panel) throws Exception;

    /**
     * OK was pressed: by default the input is accepted when every form validates.
     */
    protected void okay() {
        for (InputDialogPanel panel : panels) {
            if (!panel.validateTab()) {
                return;
            }
        }
        close(true);
    }

    protected void cancel() {
        close(false);
    }

    /**
     * Closes the dialog, recording whether the input was accepted.
     */
    public void close(boolean ok) {
        okPressed = ok;
        setVisible(false);
        dispose();
    }

    /**
     * Shows the dialog; being modal, returns once it is closed.
     */
    public void open() {
        okPressed = false;
        setVisible(true);
    }

    public boolean wasOkPressed() {
        return okPressed;
    }

    /**
     * Brings the tab forward (no-op for a dialog of one form).
     */
    public void setTab(InputDialogPanel tab) {
        if (tabbedPane != null && tab != null && tabbedPane.indexOfComponent(tab) != -1) {
            tabbedPane.setSelectedComponent(tab);
        }
    }

    /**
     * Shows an error over the dialog, first bringing forward the tab it is about (if any).
     */
    public void errorBox(InputDialogPanel tab, String title, String message) {
        setTab(tab);
        ErrorBox.show(this, title, message);
    }

    public void error(Throwable t) {
        ErrorBox.show(this, t);
    }

    /**
     * Checks one input, telling the user what is wrong with it; true if it is acceptable.
     *
     * @param tab the tab holding the input, or null
     * @param allowEmpty whether an empty input is acceptable
     * @param fieldName the name of the input in the message
     */
    public boolean validate(InputDialogPanel tab, InputDialogPanel.ValidatedField field, boolean allowEmpty, String fieldName) {
        if (field.isInputEmpty()) {
            if (allowEmpty) {
                return true;
            }
            errorBox(tab, fieldName, "Please enter the " + fieldName.toLowerCase() + ".");
            return false;
        }
        String error = field.getInputError();
        if (error != null) {
            errorBox(tab, fieldName, error);
            return false;
        }
        return true;
    }

    /**
     * The field's text without surrounding spaces; null when that is empty.
     */
    public static String trimAndNull(JTextField field) {
        String text = field.getText();
        if (text == null) {
            return null;
        }
        text = text.trim();
        return text.isEmpty() ? null : text;
    }
}
