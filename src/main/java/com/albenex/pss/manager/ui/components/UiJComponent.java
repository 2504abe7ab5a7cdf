/*
 * A bare JComponent that takes its Ui and window from its parent at construction, so it can serve
 * as the parent of further Ui components.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.JComponent;

public class UiJComponent extends JComponent implements UiComponent {
    private static final long serialVersionUID = 1L;
    protected final transient Ui ui;
    private final Window parentWindow;

    public UiJComponent(UiComponent parent) {
        super();
        // Both values are copied once, so later changes to the parent are not tracked.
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
