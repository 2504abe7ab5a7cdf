package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.InputDialog;

import java.awt.GridBagConstraints;

import javax.swing.Box;

/**
 * A tab of an input dialog made of stacked sections (usually bordered InputDialogPanels) rather
 * than label and input rows; a vertical filler after the last section keeps the sections at the
 * top of the tab.
 */
public class InputDialogPanel2 extends InputDialogPanel {
    private static final long serialVersionUID = 1L;

    public InputDialogPanel2(InputDialog dialog, String title, String borderTitle) {
        super(dialog, title, borderTitle);
    }

    /**
     * Takes all extra height below the sections added so far.
     */
    public void addVerticalFiller() {
        add(Box.createVerticalGlue(), new GridBagConstraints(0, row++, GridBagConstraints.REMAINDER, 1, 1.0, 1.0,
            GridBagConstraints.NORTH, GridBagConstraints.BOTH, textInsets, 0, 0));
    }
}
