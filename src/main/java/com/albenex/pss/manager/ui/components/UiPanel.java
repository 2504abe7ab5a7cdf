/*
 * Panel base that reads the Ui and window from its parent once, at construction, and passes them
 * on to its own children through the UiComponent methods, so the parent must already answer both
 * at that point; a FlowLayout is used when no layout is given.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JPanel;

/**
 * Swing panel that passes its parent's Ui and window down to children.
 */
public class UiPanel extends JPanel implements UiComponent {
    private static final long serialVersionUID = 1L;
    protected final transient Ui ui;
    private final Window parentWindow;

    public UiPanel(UiComponent parent) {
        this(parent, new FlowLayout());
    }

    public UiPanel(UiComponent parent, LayoutManager layout) {
        super(layout);
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    @Override
    public Ui getUi() {
        return ui;
    }

    @Override
    public Window getWindow() {
        return parentWindow;
    }
}
