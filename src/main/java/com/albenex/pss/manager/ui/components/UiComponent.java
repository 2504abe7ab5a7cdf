package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

/**
 * A part of the admin console that knows the console (for strings, the server session and error
 * reporting) and the window it sits in; children are built from their parent's.
 */
public interface UiComponent {

    Ui getUi();

    Window getWindow();
}
