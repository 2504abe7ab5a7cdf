package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

/**
 * Base of the console's wizards: the frame a wizard is opened from and its Ui. Subclasses build a
 * {@link Wizard} on parentFrame and show it.
 */
public abstract class UiWizard implements UiComponent {
    protected final UiFrame parentFrame;
    protected final Ui ui;

    protected UiWizard(UiFrame parentFrame) {
        this.parentFrame = parentFrame;
        this.ui = parentFrame.getUi();
    }

    @Override
    public Ui getUi() {
        return ui;
    }

    @Override
    public Window getWindow() {
        return parentFrame;
    }
}
