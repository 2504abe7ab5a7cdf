/*
 * A JDialog whose title can come from a bundle message with arguments, and which takes its Ui from
 * its owner, either a UiFrame or another UiDialog. update reformats the stored title and then
 * refreshes every UiUpdateable in the dialog. getOwnerFrame climbs through nested UiDialog owners
 * to the frame at the top.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.JDialog;

public class UiDialog extends JDialog implements UiWindow, UiUpdateable {
    private static final long serialVersionUID = 1L;
    protected final transient Ui ui;
    /**
     * Null when the title was given as a plain string, in which case update leaves the title
     * alone.
     */
    private UiBundle.MessageFormatArgs title;

    public UiDialog(UiFrame owner, String title) {
        super(owner, title);
        // A null frame owner is accepted and leaves ui null.
        this.ui = owner == null ? null : owner.getUi();
    }

    public UiDialog(UiFrame owner, String title, boolean modal) {
        super(owner, title, modal);
        this.ui = owner == null ? null : owner.getUi();
    }

    public UiDialog(UiFrame owner, UiBundle.MessageFormatArgs title, boolean modal) {
        // Needs a non-null owner, because the title is formatted through the owner's Ui before the
        // arguments are stored.
        this(owner, owner.getUi().formatString(title), modal);
        this.title = title;
    }

    public UiDialog(UiFrame owner, UiBundle.Key title, boolean modal) {
        // A key becomes message arguments with no arguments, so it goes through the same
        // formatting path.
        this(owner, title.noArgs(), modal);
    }

    public UiDialog(UiFrame owner, String title, ModalityType modalityType) {
        super(owner, title, modalityType);
        this.ui = owner == null ? null : owner.getUi();
    }

    public UiDialog(UiDialog owner, String title) {
        super(owner, title);
        // Dialog owners are dereferenced here, so they must not be null.
        this.ui = owner.getUi();
    }

    public UiDialog(UiDialog owner, String title, boolean modal) {
        super(owner, title, modal);
        this.ui = owner.getUi();
    }

    public UiDialog(UiDialog owner, UiBundle.MessageFormatArgs title, boolean modal) {
        this(owner, owner.getUi().formatString(title), modal);
        this.title = title;
    }

    public UiDialog(UiDialog owner, UiBundle.Key title, boolean modal) {
        this(owner, title.noArgs(), modal);
    }

    public UiDialog(UiDialog owner, String title, ModalityType modalityType) {
        super(owner, title, modalityType);
        this.ui = owner.getUi();
    }

    @Override
    public Ui getUi() {
        return ui;
    }

    public UiFrame getOwnerFrame() {
        // Example: for a dialog owned by a dialog that is owned by a UiFrame, this recurses once
        // and returns that frame. An owner of any other window type makes the cast throw
        // ClassCastException, and a null owner returns null.
        if (getOwner() instanceof UiDialog) {
            return ((UiDialog) getOwner()).getOwnerFrame();
        } else {
            return (UiFrame) getOwner();
        }
    }

    @Override
    public Window getWindow() {
        return this;
    }

    @Override
    public void update() {
        if (title != null) {
            setTitle(ui.formatString(title));
        }
        UiContainer.updateAll(this);
    }
}
