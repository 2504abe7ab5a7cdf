/*
 * Builds one frame's video redaction arguments. Each addRedaction call either sets the zoom, which
 * becomes the static crop, or appends a shape whose points are eased between key frames and
 * re-mapped into the current zoom. clear() resets the zoom to the configured crop and must run
 * before a frame's redactions, because the base constructor does not set cropCmd. The burn-in text
 * and display size are passed through unchanged.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**  A video redaction command holder built frame by frame. */
public class RedactFilterFrameCommand extends BaseVideoRedactionBuffer implements AnnotationConfigIterator.VideoRedactionBuffer
{
  Rectangle2D.Double zoomRect; //based on zooms from video frame after transformation. Null = no zoom.
  Dimension postTransformDisplaySize;
  String burnin;

  public RedactFilterFrameCommand(VideoCropAndTransform cropAndTransform,
      Dimension postTransformDisplaySize, String burnin, double zoomFactor)
  {
    // Inbetweening is off, so the args header carries 0 and each shape is written with a single
    // set of points.
    super(false, cropAndTransform, zoomFactor);
    this.burnin = burnin;
    this.postTransformDisplaySize = postTransformDisplaySize;
  }

  // --------------------------------------------  RedactionBuffer ---------------------------------------------------

  @Override
  public void clear()
  {
    // Resets the active zoom to the configured post-transform crop, or to null when there is none.
    zoomRect = postTransformCrop; //may be null
    super.clear();
  }

  @Override
  public void addRedaction(AnnotationConfigIterator.AnnotationFilterShape shape, AnnotationConfigIterator.AnnotationFilterShapeInfo shapeInfo,
    AnnotationConfigIterator.VideoKeyFrame curr, AnnotationConfigIterator.VideoKeyFrame next, double timeGlobal, boolean eased)
  {
    Point2D.Double[] pos;

    if (eased)
    {
      // This is the weight on the current key frame: curr at 10, next at 20 and time 12.5 give (20
      // - 12.5) / 10 = 0.75.
      double fracCurr = (next.time - timeGlobal) / (next.time - curr.time);
      pos = inbetween(curr.points, next.points, fracCurr);
    }
    else
    {
      pos = curr.points;
    }

    if (shape == AnnotationConfigIterator.AnnotationFilterShape.ZOOM)
    {
      // A zoom replaces the crop command and is not counted as a shape. Shapes already added this
      // frame keep the zoom that was active when they were added.
      zoomRect = toRect(pos);
      sanitizeZoomRect(zoomRect);
      createStaticCropCommand(postCropTransform.invert().flipYcoords().apply(zoomRect, 0.5, 0.5));
    }
    else
    {
      // Shapes flagged ignoreZoom keep their full-frame coordinates.
      if (zoomRect!=null && !shapeInfo.ignoreZoom)
      {
        pos = zoomTo(pos, zoomRect);
      }
      // The entry layout is :filterValue:geometry:shapeInfo, using shapeInfo's toString().
      shapes.append(':');
      shapes.append(shape.getFilterValue());
      shapes.append(':');
      append(shape, pos, null);
      shapes.append(':');
      shapes.append(shapeInfo);

      ++shapeCount;
    }
  }

  @Override
  public boolean useBurninCmdForMetadataText()
  {
    return false;
  }

  @Override
  public String getMetadataText()
  {
    return burnin;
  }
  @Override
  public Dimension getDisplaySize()
  {
    return postTransformDisplaySize;
  }

}
