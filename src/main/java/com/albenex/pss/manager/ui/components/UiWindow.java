package com.albenex.pss.manager.ui.components;

/**
 * A top-level console window (frame or dialog); it is its own window.
 */
public interface UiWindow extends UiComponent {
}
