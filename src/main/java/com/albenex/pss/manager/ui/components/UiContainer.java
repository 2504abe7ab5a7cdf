/*
 * A plain AWT container that carries its parent's Ui and window, plus a helper that refreshes
 * every UiUpdateable below a given container.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Queue;

public class UiContainer extends Container implements UiComponent {
    private static final long serialVersionUID = 1L;
    protected final transient Ui ui;
    private final Window parentWindow;

    public UiContainer(UiComponent parent) {
        super();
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

    /**
     * Walks the tree breadth first with a queue instead of recursion. Each direct child is
     * updated, any child that is a Container is queued, and the loop ends when the queue is empty.
     * The container passed in is not itself updated, and 128 is only the starting capacity.
     */
    public static void updateAll(Container container) {
        Queue<Container> containers = new ArrayDeque<Container>(128);
        do {
            for (Component component : container.getComponents()) {
                if (component instanceof UiUpdateable) {
                    ((UiUpdateable) component).update();
                }
                if (component instanceof Container) {
                    containers.add((Container) component);
                }
            }
        } while ((container = containers.poll()) != null);
    }
}
