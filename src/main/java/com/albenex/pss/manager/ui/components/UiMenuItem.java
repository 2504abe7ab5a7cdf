package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.PropertyKey;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu item built from a key; update() reloads its text and its mnemonic and accelerator.
 * <p>
 * The mnemonic and accelerator are read as properties stored with the key's string in the bundle
 * (property kinds named MNEMONIC: one character, and ACCELERATOR: a KeyStroke text such as
 * "ctrl S"). A bundle without such properties leaves the item as it is.
 */
public class UiMenuItem extends JMenuItem implements UiComponent, UiUpdateable {
    private static final long serialVersionUID = 1L;
    private static final String MNEMONIC = "MNEMONIC";
    private static final String ACCELERATOR = "ACCELERATOR";
    protected final transient Ui ui;
    private final Window parentWindow;
    private final UiBundle.Key text;

    public UiMenuItem(UiComponent parent, UiBundle.Key text) {
        super(parent.getUi().getString(text));
        this.ui = parent.getUi();
        this.parentWindow = parent.getWindow();
        this.text = text;
        applyMenuModifiers(this, ui.getBundle(), text);
    }

    public UiMenuItem(UiComponent parent, UiBundle.Key text, ActionListener listener) {
        this(parent, text);
        addActionListener(listener);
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
        applyMenuModifiers(this, ui.getBundle(), text);
    }

    /**
     * Sets the item's mnemonic and (for items that are not menus) accelerator from the bundle.
     */
    public static void applyMenuModifiers(JMenuItem item, UiBundle.Accessor bundle, UiBundle.Key key) {
        if (bundle == null || key == null) {
            return;
        }
        String mnemonic = property(bundle, key, MNEMONIC);
        if (mnemonic != null && !mnemonic.isEmpty()) {
            item.setMnemonic(Character.toUpperCase(mnemonic.charAt(0)));
        }
        String accelerator = property(bundle, key, ACCELERATOR);
        if (accelerator != null && !(item instanceof JMenu)) {
            KeyStroke stroke = KeyStroke.getKeyStroke(accelerator);
            if (stroke != null) {
                item.setAccelerator(stroke);
            }
        }
    }

    private static String property(UiBundle.Accessor bundle, UiBundle.Key key, String kind) {
        for (PropertyKey property : PropertyKey.values()) {
            if (property.name().equals(kind)) {
                return bundle.getProperty(key, property);
            }
        }
        return null;
    }
}
