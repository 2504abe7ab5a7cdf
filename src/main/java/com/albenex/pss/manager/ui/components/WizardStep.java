package com.albenex.pss.manager.ui.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * One page of a {@link Wizard}. Steps are linked by identifier: Back goes to the back identifier
 * and Next to the next one, {@link Wizard#FINISH_IDENTIFIER} (or none) making Next the Finish
 * button. A step without its own identifier gets one from the wizard when added.
 */
public class WizardStep extends JPanel {
    private static final long serialVersionUID = 1L;

    private String identifier;
    private String backIdentifier;
    private String nextIdentifier;
    private final String title;
    private transient Wizard wizard;

    public WizardStep(String identifier, String title, LayoutManager layout, String backIdentifier, String nextIdentifier) {
        super(layout);
        this.identifier = identifier;
        this.title = title;
        this.backIdentifier = backIdentifier;
        this.nextIdentifier = nextIdentifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getBackIdentifier() {
        return backIdentifier;
    }

    public void setBackIdentifier(String backIdentifier) {
        this.backIdentifier = backIdentifier;
    }

    public String getNextIdentifier() {
        return nextIdentifier;
    }

    public void setNextIdentifier(String nextIdentifier) {
        this.nextIdentifier = nextIdentifier;
    }

    public boolean isLastStep() {
        return nextIdentifier == null || Wizard.FINISH_IDENTIFIER.equals(nextIdentifier);
    }

    public Wizard getWizard() {
        return wizard;
    }

    void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    /**
     * Called each time the step is about to be shown; steps that prepare or start work override
     * it.
     */
    public void displayingStep() {
    }
}
