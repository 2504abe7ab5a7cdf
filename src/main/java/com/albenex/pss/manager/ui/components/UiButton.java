/*
 * A JButton that records the window and Ui of the component it was created under and, when built
 * from a bundle key, can re-read its label. update looks the key up again, so calling it after the
 * Ui's strings change refreshes the text. Buttons built from plain strings, icons or actions have
 * no key and keep their text.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class UiButton extends JButton implements UiComponent, UiUpdateable {
    private static final long serialVersionUID = 1L;
    protected final transient Ui ui;
    private final Window parentWindow;
    private UiBundle.Key text;

    public UiButton(UiComponent parent) {
        super();
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    public UiButton(UiComponent parent, Icon icon) {
        super(icon);
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    public UiButton(UiComponent parent, String text) {
        super(text);
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    public UiButton(UiComponent parent, UiBundle.Key text) {
        // Resolves the label once through the String constructor, then keeps the key so update can
        // resolve it again.
        this(parent, parent.getUi().getString(text));
        this.text = text;
    }

    public UiButton(UiComponent parent, Action action) {
        super(action);
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    public UiButton(UiComponent parent, String text, Icon icon) {
        super(text, icon);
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

    @Override
    public void update() {
        if (text != null) {
            // ui.getString returns a String, so this calls JButton.setText(String) rather than the
            // key overload below, and does not recurse.
            setText(ui.getString(text));
        }
    }

    public UiBundle.Key getTextKey() {
        return text;
    }
    
    /**
     * Replaces the key and shows its text at once; a null key clears the key but leaves the
     * current text in place.
     */
    public void setText(UiBundle.Key text) {
        this.text = text;
        update();
    }
}
