/*
 * Shared state and geometry helpers for building a video redaction filter argument: a shapes
 * string, a shape count, a pixelate subdivision count and an optional static crop. The constructor
 * derives a pre-transform crop from the crop and transform it is given, but clear() must be called
 * before use because only clear() sets cropCmd from that crop. Subclasses add shapes through
 * append(), and toRedactCommandArgs and toCropArgs produce the final strings. Coordinates are
 * fractions of the frame, written as integers scaled by 10000.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** A helper base class for video redaction buffers such as RedactFilterFrameCommand */
public class BaseVideoRedactionBuffer
{
  protected static final double MIN_ZOOM = 0.02; // 2%

  /**
   * Written as 1 or 0 into the third field of the redaction args.
   */
  protected boolean inbetweening;

  /** The crop based on zooms of the logical flipped-y frame, before the transform */
  protected Rectangle2D.Double preTransformCrop;

  /** Reverse of preTransformCrop.  Crop is based on zooms of logical frame after transformation, which might alter aspect ratio or flip. */
  protected Rectangle2D.Double postTransformCrop;

  /** The camera transform applied after the crop */
  protected SimpleTransformMatrix postCropTransform;

  /**
   * Appended straight after the args header; RedactFilterFrameCommand starts each shape entry with
   * its own ':' separator.
   */
  protected StringBuilder shapes = new StringBuilder();
  /**
   * Null when no crop applies; set only by createStaticCropCommand and by clear().
   */
  protected String cropCmd;
  protected int shapeCount;
  protected int pixelateSubdivisions;

  protected BaseVideoRedactionBuffer(boolean inbetweening, VideoCropAndTransform cropAndTransform, double zoomFactor)
  {
    this.inbetweening = inbetweening;

    postCropTransform = cropAndTransform.transform;
    postTransformCrop = cropAndTransform.crop; //0-1 range.

    //Fewer pixelate subdivisions the more the frame is zoomed, at least one.
    pixelateSubdivisions = (int)Math.max(1, 20/zoomFactor);

    //Convert the crop back to the untransformed, flipped-y frame.
    if (cropAndTransform.crop != null)
    {
      // Inverts the camera transform and flips y so the crop is expressed in the source frame;
      // preTransformCrop stays null when there is no crop.
      preTransformCrop = postCropTransform.invert().flipYcoords().apply(postTransformCrop, 0.5, 0.5);
    }
  }

  public void clear()
  {
    shapeCount = 0;
    shapes.setLength(0);

    // Because of this, hasRedactions() reports true whenever a crop exists, even with no shapes.
    if (preTransformCrop != null)
    {
      createStaticCropCommand(preTransformCrop);
    }
    else
    {
      cropCmd = null;
    }
  }

  public boolean hasRedactions()
  {
    return shapeCount > 0 || cropCmd != null;
  }

  public String toRedactCommandArgs(boolean nullIfBlank)
  {
    // With nullIfBlank set, zero shapes gives null even when a crop is set.
    if (shapeCount == 0 && nullIfBlank) return null;

    // The header is count:subdivisions:inbetween, so 2 shapes, 5 subdivisions and no inbetweening
    // give "2:5:0", followed by the shapes text.
    return String.format("%s:%s:%s%s", shapeCount, pixelateSubdivisions, (inbetweening?1:0) ,shapes);
  }

  /** Returns the last static crop command, or if there is none, null when nullIfBlank is set and a
   *  full-frame crop otherwise. */
  public String toCropArgs(boolean nullIfBlank)
  {
    return cropCmd != null ? cropCmd : nullIfBlank ? null : "0:0:iw:ih";
  }

  /**
   * For example, a rect at (0.1, 0.2) sized 0.5 by 0.5 gives "iw*0.1:ih*0.2:iw*0.5:ih*0.5".
   */
  protected void createStaticCropCommand(Rectangle2D cropFilterRect)
  {
    //Uses fractions of the input size rather than pixels.
    cropCmd = String.format("iw*%s:ih*%s:iw*%s:ih*%s",
       cropFilterRect.getX(), cropFilterRect.getY(), cropFilterRect.getWidth(), cropFilterRect.getHeight());
  }

  // Fraction: 0 means 100% p2, and 0% p1.
  protected static Point2D.Double[] inbetween(Point2D.Double[] p1, Point2D.Double[] p2, double fracR1)
  {
    // p2 must have at least as many points as p1.
    Point2D.Double[] result = new Point2D.Double[p1.length];
    for(int i=0;i<p1.length;++i)
    {
      result[i] = inbetween(p1[i], p2[i], fracR1);
    }
    return result;
  }

  protected static Point2D.Double[] clone(Point2D.Double[] p)
  {
    Point2D.Double[] result = new Point2D.Double[p.length];
    for(int i=0;i<p.length;++i)
    {
      // A deep copy, so callers can change the points without touching the source array.
      result[i] = new Point2D.Double(p[i].x, p[i].y);
    }
    return result;
  }

  protected static Point2D.Double inbetween(Point2D.Double p1, Point2D.Double p2, double fracR1)
  {
    double fracR2 = 1f - fracR1;
    // A weighted blend: fracR1 of 0.25 with x values 0.2 and 0.6 gives 0.05 + 0.45 = 0.5.
    return new Point2D.Double(p1.x * fracR1 + p2.x * fracR2, p1.y * fracR1 + p2.y * fracR2);
  }

  protected static Rectangle2D.Double inbetween(Rectangle2D.Double r1, Rectangle2D.Double r2, double fracR1)
  {
    double fracR2 = 1f - fracR1;
    // Blends position and size separately, using the same weights.
    return new Rectangle2D.Double(r1.x * fracR1 + r2.x * fracR2, r1.y * fracR1 + r2.y * fracR2,
      r1.width * fracR1 + r2.width * fracR2, r1.height * fracR1+ r2.height * fracR2);
  }

  protected void append(AnnotationConfigIterator.AnnotationFilterShape shape, Point2D.Double[] points1, Point2D.Double[] points2)
  {
    // A polygon entry is the point count followed by each point. When points2 is given, the two
    // arrays interleave as p1[i]:p2[i], so points2 needs the same length.
    if (shape == AnnotationConfigIterator.AnnotationFilterShape.POLY)
    {
      shapes.append(points1.length);
      for(int i=0;i<points1.length;++i)
      {
        shapes.append(':');
        appendPoint(points1[i]);
        if (points2!=null)
        {
          shapes.append(':');
          appendPoint(points2[i]);
        }
      }
    }
    else
    {
      // All other shapes are written as a rectangle built from the first two points.
      appendRect(points1);
      if (points2!=null)
      {
        shapes.append(':');
        appendRect(points2);
      }
    }
  }

  private void appendRect(Point2D.Double[] points)
  {
    // Scales fractions to 0-10000 and writes left:top:width:height, so corners (0.1,0.2) and
    // (0.5,0.6) give 1000:2000:4000:4000.
    int l = (int)Math.round(10000*points[0].x);
    int r = (int)Math.round(10000*points[1].x);
    int t = (int)Math.round(10000*points[0].y);
    int b = (int)Math.round(10000*points[1].y);
    shapes.append(l);
    shapes.append(':');
    shapes.append(t);
    shapes.append(':');
    shapes.append(r-l);
    shapes.append(':');
    shapes.append(b-t);
  }

  private void appendPoint(Point2D.Double point)
  {
    // Adding 0.5 before the int cast rounds to the nearest integer for non-negative coordinates.
    int l = (int)(10000*point.x + 0.5);
    int t = (int)(10000*point.y + 0.5);
    shapes.append(l);
    shapes.append(':');
    shapes.append(t);
  }

  protected static Rectangle2D.Double toRect(Point2D.Double[] points)
  {
    // This is only checked when assertions are enabled. points[0] is one corner and points[1] the
    // opposite one, so a reversed pair yields a negative size.
    assert points.length == 2;
    return new Rectangle2D.Double(
      points[0].x,
      points[0].y,
      points[1].x - points[0].x,
      points[1].y - points[0].y);
  }

  protected static void sanitizeZoomRect(Rectangle2D.Double z)
  {
    // First clamps the size to between 2% and the full frame, then shifts the origin so the rect
    // stays inside 0-1. For example, x 0.9 with width 0.3 moves to x 0.7.
    if (z.width < MIN_ZOOM) { z.width = MIN_ZOOM; }
    if (z.width > 1) { z.width = 1; }
    if (z.height < MIN_ZOOM) { z.height = MIN_ZOOM; }
    if (z.height > 1) { z.height = 1; }
    if (z.x < 0) { z.x = 0; }
    if (z.x + z.width > 1) { z.x = 1 - z.width; }
    if (z.y < 0) { z.y = 0; }
    if (z.y + z.height > 1) { z.y = 1 - z.height; }
  }

  protected static Point2D.Double[] zoomTo(Point2D.Double[] points, Rectangle2D.Double zoomRect)
  {
    Point2D.Double[] result = new Point2D.Double[points.length];
    for(int i=0;i<points.length;++i)
    {
      Point2D.Double pos = points[i];
      // Re-expresses a point relative to the zoom rect: with x 0.25 and width 0.5, a point at x
      // 0.5 maps to 0.5 and a point at 0.25 maps to 0.
      result[i] = new Point2D.Double(
          (pos.x - zoomRect.x) / zoomRect.width,
          (pos.y - zoomRect.y) / zoomRect.height);
    }
    return result;
  }
}
