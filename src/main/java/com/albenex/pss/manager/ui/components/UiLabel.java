/*
 * A JLabel that records its parent's Ui and window and can show a bundle message with arguments.
 * When built from a message or key, it formats the text at construction and again on each update,
 * passing the result through the format hook. The other constructors set fixed text or an icon,
 * and update leaves those unchanged.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JLabel;

public class UiLabel extends JLabel implements UiComponent, UiUpdateable {
    private static final long serialVersionUID = 1L;
    protected final transient Ui ui;
    private final Window parentWindow;
    /**
     * Null for labels built from a plain string or an icon.
     */
    private UiBundle.MessageFormatArgs text;

    public UiLabel(UiComponent parent) {
        super();
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    public UiLabel(UiComponent parent, String text) {
        super(text);
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    public UiLabel(UiComponent parent, UiBundle.MessageFormatArgs text) {
        // Delegating to the empty constructor first sets ui, which the update call below needs.
        this(parent);
        this.text = text;
        // Because this runs inside the constructor, an overriding format runs before the
        // subclass's own fields are assigned.
        update();
    }

    public UiLabel(UiComponent parent, UiBundle.Key text) {
        this(parent, text.noArgs());
    }

    public UiLabel(UiComponent parent, Icon image) {
        super(image);
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    public UiLabel(UiComponent parent, String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    public UiLabel(UiComponent parent, Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
        this.parentWindow = parent.getWindow();
        this.ui = parent.getUi();
    }

    public UiLabel(UiComponent parent, String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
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
            setText(format(ui.formatString(text)));
        }
    }

    /**
     * A hook for subclasses to adjust the formatted message before it is shown; the default
     * returns it unchanged.
     */
    protected String format(String text) {
        return text;
    }
}
