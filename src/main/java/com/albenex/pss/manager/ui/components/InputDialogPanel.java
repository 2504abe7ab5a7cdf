package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.InputDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A form of an input dialog (or one tab of it): rows of a label and an input, with an optional
 * button beside the input, and rows of text or components spanning the form. Laid out with a
 * GridBagLayout: column 0 the labels, column 1 the inputs, column 2 the buttons.
 */
public class InputDialogPanel extends UiPanel {
    private static final long serialVersionUID = 1L;

    protected static final int LABEL_COLUMN = 0;
    protected static final int INPUT_COLUMN = 1;
    protected static final int BUTTON_COLUMN = 2;

    public final Insets labelInsets = new Insets(3, 5, 3, 10);
    public final Insets inputInsets = new Insets(3, 0, 3, 5);
    public final Insets buttonInsets = new Insets(3, 0, 3, 5);
    public final Insets textInsets = new Insets(3, 5, 6, 5);

    /** The dialog this panel is in, null when it is used in another window. */
    protected final InputDialog inputDialog;
    private final String title;
    protected int row;

    /**
     * An input whose value InputDialog.validate can check.
     */
    public interface ValidatedField {
        /** True if nothing was entered. */
        boolean isInputEmpty();

        /** Why the entered value is not acceptable, or null if it is. */
        String getInputError();
    }

    /**
     * @param title the tab title when the panel is a tab of the dialog, may be null
     * @param borderTitle the title of a border drawn round the panel, null for no border
     */
    public InputDialogPanel(UiComponent parent, String title, String borderTitle) {
        super(parent, new GridBagLayout());
        this.title = title;
        Window window = parent.getWindow();
        this.inputDialog = window instanceof InputDialog ? (InputDialog) window : null;
        if (borderTitle != null) {
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(borderTitle),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        } else {
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
    }

    public String getTitle() {
        return title;
    }

    public InputDialog getInputDialog() {
        return inputDialog;
    }

    /**
     * Checks the panel's inputs before the dialog is accepted, telling the user what is wrong;
     * true if all is well. Panels with inputs to check override this.
     */
    public boolean validateTab() {
        return true;
    }

    /**
     * A line (or HTML block) of text across the form.
     */
    public JLabel addText(String text) {
        JLabel label = new JLabel(text);
        add(label, new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, textInsets, 0, 0));
        return label;
    }

    /**
     * A component across the form, at its preferred size.
     */
    public void addComponent(Component component) {
        addComponent(component, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE);
    }

    /**
     * A component across the form, with the weights, anchor and fill of its grid cell.
     */
    public void addComponent(Component component, double weightx, double weighty, int anchor, int fill) {
        add(component, new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, weightx, weighty,
            anchor, fill, textInsets, 0, 0));
    }

    public JLabel addInput(String label, Component input) {
        JLabel l = addLabel(label);
        add(input, new GridBagConstraints(INPUT_COLUMN, row, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, inputInsets, 0, 0));
        l.setLabelFor(input);
        row++;
        return l;
    }

    /**
     * An input with a button beside it (such as "Browse..."); returns the button.
     */
    public JButton addInput(String label, Component input, String buttonText, ActionListener buttonListener) {
        addLabel(label).setLabelFor(input);
        add(input, new GridBagConstraints(INPUT_COLUMN, row, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, inputInsets, 0, 0));
        JButton button = new JButton(buttonText);
        button.addActionListener(buttonListener);
        add(button, new GridBagConstraints(BUTTON_COLUMN, row, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, buttonInsets, 0, 0));
        row++;
        return button;
    }

    /**
     * A value shown read-only in a borderless field, so that it can be selected and copied.
     *
     * @param fill stretch the value across the input column (otherwise it keeps its own width)
     */
    public JTextField addSelectableInfo(String label, String value, boolean fill) {
        JTextField field = new JTextField(value == null ? "" : value);
        field.setEditable(false);
        field.setBorder(BorderFactory.createEmptyBorder());
        field.setOpaque(false);
        addLabel(label).setLabelFor(field);
        add(field, new GridBagConstraints(INPUT_COLUMN, row++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
            GridBagConstraints.WEST, fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, inputInsets, 0, 0));
        return field;
    }

    private JLabel addLabel(String label) {
        JLabel l = new JLabel(label == null ? "" : label);
        add(l, new GridBagConstraints(LABEL_COLUMN, row, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, labelInsets, 0, 0));
        return l;
    }

    /**
     * A panel that keeps its preferred size when the form is stretched.
     */
    public static class NonExpandingPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        public NonExpandingPanel() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        }

        /**
         * The components side by side, a small gap between each.
         */
        public static JPanel hbox(Component[] components) {
            NonExpandingPanel panel = new NonExpandingPanel();
            for (int i = 0; i < components.length; i++) {
                if (i > 0) {
                    panel.add(Box.createHorizontalStrut(5));
                }
                panel.add(components[i]);
            }
            return panel;
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    /**
     * A combo box that keeps its preferred size when the form is stretched.
     */
    public static class NonExpandingComboBox<E> extends JComboBox<E> {
        private static final long serialVersionUID = 1L;

        public NonExpandingComboBox(ComboBoxModel<E> model) {
            super(model);
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }
}
