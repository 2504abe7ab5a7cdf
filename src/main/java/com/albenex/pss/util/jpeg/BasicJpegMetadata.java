package com.albenex.pss.util.jpeg;

/**
 * The size of a JPEG image, filled in by {@link JpegParser}.
 */
public class BasicJpegMetadata {

    private int width;
    private int height;

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
