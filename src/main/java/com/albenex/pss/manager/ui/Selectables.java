package com.albenex.pss.manager.ui;

import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model over a list of values, optionally headed by a "none" entry (such as "Any
 * device") that stands for no selection.
 */
public class Selectables<T> extends DefaultComboBoxModel<Object> {
    private static final long serialVersionUID = 1L;

    private final String noneText;

    /**
     * @param noneText the text of the "none" entry, or null for no such entry
     * @param selected the value selected at first; null selects the "none" entry (or the first
     *        value when there is none)
     */
    public Selectables(String noneText, List<T> values, T selected) {
        this.noneText = noneText;
        if (noneText != null) {
            addElement(noneText);
        }
        for (T value : values) {
            addElement(value);
        }
        if (selected != null && getIndexOf(selected) != -1) {
            setSelectedItem(selected);
        } else if (getSize() > 0) {
            setSelectedItem(getElementAt(0));
        }
    }

    public Selectables(String noneText, T[] values, T selected) {
        this(noneText, Arrays.asList(values), selected);
    }

    /**
     * The selected value; null when the "none" entry (or nothing) is selected.
     */
    @SuppressWarnings("unchecked")
    public T getSelection() {
        Object selected = getSelectedItem();
        return selected == null || (noneText != null && selected == noneText) ? null : (T) selected;
    }
}
