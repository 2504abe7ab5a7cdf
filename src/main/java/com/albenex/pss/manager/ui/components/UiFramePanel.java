package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JPanel;

/**
 * A panel shown inside a console frame (such as a tab of the main window); it knows the frame and
 * the frame's Ui.
 */
public class UiFramePanel extends JPanel implements UiComponent {
    private static final long serialVersionUID = 1L;
    protected final transient Ui ui;
    protected final UiFrame parentFrame;

    public UiFramePanel(UiFrame parentFrame, LayoutManager layout) {
        super(layout);
        this.parentFrame = parentFrame;
        this.ui = parentFrame.getUi();
    }

    public UiFramePanel(UiFrame parentFrame) {
        this(parentFrame, new java.awt.FlowLayout());
    }

    public UiFrame getParentFrame() {
        return parentFrame;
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
