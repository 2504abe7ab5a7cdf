/*
 * A JMenu whose label comes from a bundle key and which refreshes itself and its items. update
 * re-reads the label, reapplies UiMenuItem.applyMenuModifiers with the current bundle, and calls
 * update on every menu item that supports it.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JMenu;

public class UiMenu extends JMenu implements UiComponent, UiUpdateable {
    private static final long serialVersionUID = 1L;
    protected final transient Ui ui;
    private final Window parentWindow;
    private UiBundle.Key text;

    public UiMenu(UiComponent parent, UiBundle.Key text) {
        super(parent.getUi().getString(text));
        this.ui = parent.getUi();
        this.parentWindow = parent.getWindow();
        this.text = text;
        // Called both here and in update, so the menu is set up the same way after each refresh.
        UiMenuItem.applyMenuModifiers(this, ui.getBundle(), text);
    }

    @Override
    public Ui getUi() {
        return ui;
    }

    @Override
    public Window getWindow() {
        return parentWindow;
    }

    @Override
    public void update() {
        setText(ui.getString(text));
        UiMenuItem.applyMenuModifiers(this, ui.getBundle(), text);
        // getMenuComponents returns the contents of the menu's popup, which is where the items are
        // found.
        for (Component c : getMenuComponents()) {
            if (c instanceof UiUpdateable) {
                ((UiUpdateable) c).update();
            }
        }
    }
}
