package com.albenex.pss.manager.ui.components;

/**
 * A console component whose texts come from the string bundle and are reloaded by update() (for
 * example after the language changes).
 */
public interface UiUpdateable {

    void update();
}
