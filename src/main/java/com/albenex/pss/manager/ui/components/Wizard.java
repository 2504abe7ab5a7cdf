/*
 * Builds a modal dialog whose steps sit in a card layout, keyed by identifier in the order added,
 * above a row of Back, Next/Finish and Cancel buttons. Back and Next first ask every listener
 * through mayLeave, then move with setCurrentStep, which shows the card, sets the buttons and
 * calls the step's displayingStep. show picks the first step added when none is set and blocks
 * until close hides the dialog, then returns the result close stored.
 */
package com.albenex.pss.manager.ui.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

/**
 * A modal dialog that walks the user through steps with Back, Next/Finish and Cancel buttons.
 * Listeners may keep the user on a step (aboutToLeaveStep) and are told how the wizard closed.
 */
public class Wizard {

    /** The next identifier of the last step: Next finishes the wizard. */
    public static final String FINISH_IDENTIFIER = "WIZARD_FINISH";

    public enum WizardResult {
        FINISHED,
        CANCELLED
    }

    public interface WizardListener {
        /** False keeps the wizard on the step. */
        boolean aboutToLeaveStep(WizardStep step);

        void wizardClosed(WizardResult result);
    }

    private final JDialog dialog;
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    private final JButton cancelButton = new JButton("Cancel");
    private final Map<String, WizardStep> steps = new LinkedHashMap<>();
    private final List<WizardListener> listeners = new CopyOnWriteArrayList<>();
    private WizardStep currentStep;
    /**
     * Reset to CANCELLED by each show, so only Next on the last step turns it into FINISHED.
     */
    private WizardResult result = WizardResult.CANCELLED;

    public Wizard(Frame owner, String title) {
        dialog = new JDialog(owner, title, true);
        // The window's close box does nothing by itself; the listener below treats it as Cancel
        // only while Cancel is enabled, so disabling Cancel also keeps the dialog from being
        // closed that way.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (cancelButton.isEnabled()) {
                    close(WizardResult.CANCELLED);
                }
            }
        });
        backButton.addActionListener(e -> back());
        nextButton.addActionListener(e -> next());
        cancelButton.addActionListener(e -> close(WizardResult.CANCELLED));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(cancelButton);
        JPanel south = new JPanel(new BorderLayout());
        south.add(new JSeparator(), BorderLayout.NORTH);
        south.add(buttons, BorderLayout.CENTER);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        content.add(cardPanel, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(content);
    }

    public JDialog getDialog() {
        return dialog;
    }

    /**
     * Adds the step, giving it an identifier if it has none; returns the step.
     */
    public WizardStep addStep(WizardStep step) {
        if (step.getIdentifier() == null) {
            // Numbers from the count so far: a third step added without an identifier becomes
            // STEP_3, and it throws if an explicit STEP_3 was added earlier.
            step.setIdentifier("STEP_" + (steps.size() + 1));
        }
        if (steps.containsKey(step.getIdentifier())) {
            throw new IllegalArgumentException("Duplicate wizard step " + step.getIdentifier());
        }
        step.setWizard(this);
        steps.put(step.getIdentifier(), step);
        // The identifier doubles as the card name, which setCurrentStep later passes to the card
        // layout.
        cardPanel.add(step, step.getIdentifier());
        return step;
    }

    public WizardStep getStep(String identifier) {
        return steps.get(identifier);
    }

    public WizardStep getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(String identifier) {
        WizardStep step = steps.get(identifier);
        if (step == null) {
            throw new IllegalArgumentException("No wizard step " + identifier);
        }
        currentStep = step;
        backButton.setEnabled(step.getBackIdentifier() != null);
        // Next is re-enabled on every step change, undoing any earlier
        // setNextFinishButtonEnabled(false); displayingStep runs last, so a step can switch it off
        // again there.
        nextButton.setEnabled(true);
        nextButton.setText(step.isLastStep() ? "Finish" : "Next >");
        cards.show(cardPanel, identifier);
        step.displayingStep();
    }

    public void addListener(WizardListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WizardListener listener) {
        listeners.remove(listener);
    }

    private boolean mayLeave() {
        // Stops at the first listener that says no, so later listeners are not asked; with no
        // listeners the step may always be left.
        for (WizardListener l : listeners) {
            if (!l.aboutToLeaveStep(currentStep)) {
                return false;
            }
        }
        return true;
    }

    private void back() {
        // Going back also needs listener approval, so a listener that rejects an incomplete step
        // blocks Back as well.
        if (currentStep != null && currentStep.getBackIdentifier() != null && mayLeave()) {
            setCurrentStep(currentStep.getBackIdentifier());
        }
    }

    private void next() {
        if (currentStep == null || !mayLeave()) {
            return;
        }
        if (currentStep.isLastStep()) {
            close(WizardResult.FINISHED);
        } else {
            // A next identifier with no added step makes setCurrentStep throw
            // IllegalArgumentException.
            setCurrentStep(currentStep.getNextIdentifier());
        }
    }

    private void close(WizardResult result) {
        this.result = result;
        // Hiding the dialog ends the modal wait in show, which then returns the result stored
        // above; listeners are told after the dialog is disposed.
        dialog.setVisible(false);
        dialog.dispose();
        for (WizardListener l : listeners) {
            l.wizardClosed(result);
        }
    }

    /**
     * Shows the wizard at its current step (the first step added if none was set); being modal,
     * returns how it was closed.
     */
    public WizardResult show() {
        if (currentStep == null && !steps.isEmpty()) {
            setCurrentStep(steps.keySet().iterator().next());
        }
        result = WizardResult.CANCELLED;
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        // Blocks here, because the dialog is modal, until close hides it.
        dialog.setVisible(true);
        return result;
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    public void setNextFinishButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void setCancelButtonEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    public void setCursor(Cursor cursor) {
        dialog.setCursor(cursor);
    }
}
