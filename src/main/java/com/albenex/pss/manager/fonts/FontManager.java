package com.albenex.pss.manager.fonts;

/**
 * Where the bundled font files lie on the class path. FONT_DIRECTORY is a class-loader resource
 * path (no leading slash) ending in '/', so a font file name can be appended to it; it is this
 * package's directory, where the other bundled font data (the rasterised LCD font) also lies.
 */
public final class FontManager {

    public static final String FONT_DIRECTORY = FontManager.class.getPackageName().replace('.', '/') + "/";

    private FontManager() {
    }
}
