/*
 * A JFrame that holds the Ui for the windows built on it and can re-read its title from a bundle
 * key. update refreshes the title when a key was given, then refreshes every UiUpdateable inside
 * the frame.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.JFrame;

public class UiFrame extends JFrame implements UiWindow, UiUpdateable {
    private static final long serialVersionUID = 1L;
    protected final transient Ui ui;
    private UiBundle.Key title;

    public UiFrame(Ui ui, String title) {
        super(title);
        this.ui = ui;
    }

    public UiFrame(Ui ui, UiBundle.Key title) {
        // Shows the resolved title first, then keeps the key for later updates.
        this(ui, ui.getString(title));
        this.title = title;
    }

    public UiFrame(UiComponent parent, String title) {
        super(title);
        this.ui = parent.getUi();
    }

    public UiFrame(UiComponent parent, UiBundle.Key title) {
        this(parent, parent.getUi().getString(title));
        this.title = title;
    }

    @Override
    public Ui getUi() {
        return ui;
    }

    @Override
    public Window getWindow() {
        return this;
    }

    @Override
    public void update() {
        if (title != null) {
            setTitle(ui.getString(title));
        }
        UiContainer.updateAll(this);
    }
}
