package com.albenex.pss.mediaserver.watermark;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Supplies the JPEG picture that watermark previews are drawn on. The picture is drawn here: a
 * 1280x720 grey gradient (the size of the usual HD camera frame), made once and kept.
 */
public class WatermarkPreviewImageProviderImpl {

    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    private static byte[] image;

    /**
     * @return the preview picture as JPEG bytes
     */
    public byte[] getPreviewImage() throws IOException {
        synchronized (WatermarkPreviewImageProviderImpl.class) {
            if (image == null) {
                image = createImage();
            }
            return image;
        }
    }

    private static byte[] createImage() throws IOException {
        BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        try {
            g.setPaint(new GradientPaint(0, 0, new Color(0x60, 0x60, 0x60), WIDTH, HEIGHT, new Color(0xC0, 0xC0, 0xC0)));
            g.fillRect(0, 0, WIDTH, HEIGHT);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(picture, "jpeg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }
}
