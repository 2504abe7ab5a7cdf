package com.albenex.pss.manager.model;

import com.googlecode.mp4parser.util.Matrix;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The eight ways a picture can be turned and mirrored, as 2x2 matrices in the MP4 convention:
 * x' = a*x + c*y, y' = b*x + d*y. Stored by ordinal (video_file.transform and elsewhere, and in
 * device stream data), so the order must not change; IDENT is 0.
 */
public enum SimpleTransformMatrix {
    IDENT(1, 0, 0, 1),
    ROT_90(0, 1, -1, 0),
    ROT_180(-1, 0, 0, -1),
    ROT_270(0, -1, 1, 0),
    HFLIP(-1, 0, 0, 1),
    VFLIP(1, 0, 0, -1),
    ROT_270_VFLIP(0, 1, 1, 0),
    ROT_90_VFLIP(0, -1, -1, 0);

    private final int a;
    private final int b;
    private final int c;
    private final int d;

    SimpleTransformMatrix(int a, int b, int c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    private static SimpleTransformMatrix of(int a, int b, int c, int d) {
        for (SimpleTransformMatrix m : values()) {
            if (m.a == a && m.b == b && m.c == c && m.d == d) {
                return m;
            }
        }
        throw new IllegalArgumentException("Not a simple transform: " + a + "," + b + "," + c + "," + d);
    }

    public static SimpleTransformMatrix fromOrdinal(byte ordinal) {
        return values()[ordinal];
    }

    /**
     * The transform of an MP4 track matrix; IDENT when the matrix is not one of the eight.
     */
    public static SimpleTransformMatrix fromMp4Matrix(Matrix matrix) {
        if (matrix != null) {
            for (SimpleTransformMatrix m : values()) {
                if (m.toMp4Matrix().equals(matrix)) {
                    return m;
                }
            }
        }
        return IDENT;
    }

    public Matrix toMp4Matrix() {
        return new Matrix(a, b, c, d, 0, 0, 1, 0, 0);
    }

    /**
     * True for the rotations, which browsers can show from an MP4 track matrix; mirrored
     * pictures are not.
     */
    public boolean canConvertToBrowserCompatibleMp4Matrix() {
        return this == IDENT || this == ROT_90 || this == ROT_180 || this == ROT_270;
    }

    /**
     * The transform that applies second after first.
     */
    public static SimpleTransformMatrix mult(SimpleTransformMatrix second, SimpleTransformMatrix first) {
        // As column-vector matrices [[a, c], [b, d]]: result = second * first.
        int ra = second.a * first.a + second.c * first.b;
        int rc = second.a * first.c + second.c * first.d;
        int rb = second.b * first.a + second.d * first.b;
        int rd = second.b * first.c + second.d * first.d;
        return of(ra, rb, rc, rd);
    }

    /**
     * The transform that undoes this one.
     */
    public SimpleTransformMatrix invert() {
        return of(a, c, b, d);
    }

    /**
     * The same transform for coordinates whose y axis points the other way.
     */
    public SimpleTransformMatrix flipYcoords() {
        return of(a, -b, -c, d);
    }

    /**
     * The size of a picture of the given size after the transform.
     */
    public Dimension apply(Dimension size) {
        return (a == 0) ? new Dimension(size.height, size.width) : new Dimension(size.width, size.height);
    }

    private Point2D.Double applyToPoint(double x, double y, double cx, double cy) {
        double dx = x - cx;
        double dy = y - cy;
        return new Point2D.Double(cx + a * dx + c * dy, cy + b * dx + d * dy);
    }

    /**
     * The rectangle after the transform about the centre (cx, cy).
     */
    public Rectangle2D.Double apply(Rectangle2D rect, double cx, double cy) {
        Point2D.Double p1 = applyToPoint(rect.getMinX(), rect.getMinY(), cx, cy);
        Point2D.Double p2 = applyToPoint(rect.getMaxX(), rect.getMaxY(), cx, cy);
        double x = Math.min(p1.x, p2.x);
        double y = Math.min(p1.y, p2.y);
        return new Rectangle2D.Double(x, y, Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
    }

    /**
     * The points after the transform about the centre (cx, cy).
     */
    public Point2D.Double[] applyToPath(Point2D.Double[] points, double cx, double cy) {
        Point2D.Double[] ret = new Point2D.Double[points.length];
        for (int i = 0; i < points.length; i++) {
            ret[i] = applyToPoint(points[i].x, points[i].y, cx, cy);
        }
        return ret;
    }
}
