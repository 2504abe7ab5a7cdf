package com.albenex.pss.manager.ui.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A wizard step with a bold heading and a comment (plain or HTML text) above its content.
 */
public class WizardCommentStep extends WizardStep {
    private static final long serialVersionUID = 1L;

    private final transient Window owner;

    /**
     * @param owner the wizard's window (for dialogs the step opens)
     * @param backIdentifier the step Back goes to, null for none
     * @param nextIdentifier the step Next goes to, null to finish
     */
    public WizardCommentStep(Window owner, String title, String comment, Component content,
            String backIdentifier, String nextIdentifier) {
        super(null, title, new BorderLayout(), backIdentifier, nextIdentifier);
        this.owner = owner;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel header = new JPanel(new BorderLayout(0, 8));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2f));
        header.add(titleLabel, BorderLayout.NORTH);
        if (comment != null) {
            header.add(new JLabel(comment), BorderLayout.CENTER);
        }
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        add(header, BorderLayout.NORTH);
        if (content != null) {
            add(content, BorderLayout.CENTER);
        }
    }

    public Window getOwnerWindow() {
        return owner;
    }
}
