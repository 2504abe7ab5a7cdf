/*
 * Builds redaction filter commands for a video export. A ZOOM shape sets cropCmd to a crop
 * expression whose x, y, width and height change linearly with time t between the current and next
 * keyframe rectangles. Every other shape is appended to the colon-separated shapes string, with
 * start and end times in ticks of 90000 per second. The last zoom rectangles and times are kept in
 * fields, so later redactions are mapped into the zoomed view and follow the zoom path. This means
 * a zoom should be added before the redactions it affects, and addWatermark should come after
 * them.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.AnnotationConfigIterator.AnnotationFilterShape;
import com.albenex.pss.manager.export.AnnotationConfigIterator.AnnotationFilterShapeInfo;
import com.albenex.pss.manager.export.AnnotationConfigIterator.VideoKeyFrame;
import com.albenex.pss.manager.export.AnnotationConfigIterator.VideoRedactionBuffer;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class RedactFilterInBetweeningCommand extends BaseVideoRedactionBuffer implements VideoRedactionBuffer {

    /**
     * Seconds are multiplied by this value and truncated, so 2.5 s becomes 225000 ticks.
     */
    private static final long REDACTION_FILTER_TICKS_PER_SEC = 90000;

    /**
     * Zoom rectangles and their keyframe times come from the last ZOOM shape and are read by every
     * later non-zoom shape.
     */
    Rectangle2D.Double zoomCurr;
    double zoomCurrTime;
    Rectangle2D.Double zoomNext;
    double zoomNextTime;
    /**
     * This is set when an ignoreZoom shape starts in the top-left corner, and addWatermark then
     * moves its text to the right half.
     */
    boolean hasTopLeftBurnin;

    Dimension postTransformAspectRatio;

    public RedactFilterInBetweeningCommand(VideoCropAndTransform cropAndTransform, Dimension postTransformAspectRatio) {
        super(true, cropAndTransform, 1);
        this.postTransformAspectRatio = postTransformAspectRatio;
    }

    @Override
    public void clear() {
        // With no ZOOM shape added, zoomCurr equals zoomNext, so later shapes are mapped through
        // the post-transform crop in the no-transition branch.
        zoomCurr = zoomNext = postTransformCrop;
        hasTopLeftBurnin = false;
        super.clear();
    }

    @Override
    public boolean useBurninCmdForMetadataText() {
        return true;
    }

    @Override
    public String getMetadataText() {
        return "";
    }

    @Override
    public Dimension getDisplaySize() {
        return postTransformAspectRatio;
    }

    @Override
    public void addRedaction(AnnotationFilterShape shape, AnnotationFilterShapeInfo shapeInfo, VideoKeyFrame currf, VideoKeyFrame nextf, double time, boolean eased) {
        // A non-eased shape uses one keyframe for both ends, so it is static and its times become
        // -1.
        if(!eased) {
            nextf = currf;
        }

        Point2D.Double[] curr = currf.points;
        Point2D.Double[] next = nextf.points;
        // This gives next its own array when both ends share one.
        if(next == curr) {
            next = clone(curr);
        }
        double currTime = eased ? currf.time : -1;
        double nextTime = eased ? nextf.time : -1;

        if(shape == AnnotationFilterShape.ZOOM) {
            Rectangle2D.Double currRect = toRect(curr);
            Rectangle2D.Double nextRect = toRect(next);
            sanitizeZoomRect(currRect);
            sanitizeZoomRect(nextRect);

            // The span has a floor of 0.001 s so a static zoom (both times -1) does not divide by
            // zero; its rates are zero anyway. Example: if the mapped x goes from 0.1 at 2 s to
            // 0.3 at 4 s, the rate is 0.1 and the x term is iw*(0.1+(t-2.0)*0.1).
            double zoomTime = Math.max(0.001, nextTime - currTime);
            // The zoom rectangle is mapped through the inverse of postCropTransform with Y
            // flipped, giving fractions that the expression multiplies by iw and ih.
            Rectangle2D cropFilterRectCurr = postCropTransform.invert().flipYcoords().apply(currRect, 0.5, 0.5);
            Rectangle2D cropFilterRectNext = postCropTransform.invert().flipYcoords().apply(nextRect, 0.5, 0.5);
            cropCmd = String.format(
                "iw*(%s+(t-%s)*%s):ih*(%s+(t-%s)*%s):iw*(%s+(t-%s)*%s):ih*(%s+(t-%s)*%s)",
                cropFilterRectCurr.getX(),
                currTime,
                (cropFilterRectNext.getX() - cropFilterRectCurr.getX()) / zoomTime,

                cropFilterRectCurr.getY(),
                currTime,
                (cropFilterRectNext.getY() - cropFilterRectCurr.getY()) / zoomTime,

                cropFilterRectCurr.getWidth(),
                currTime,
                (cropFilterRectNext.getWidth() - cropFilterRectCurr.getWidth()) / zoomTime,

                cropFilterRectCurr.getHeight(),
                currTime,
                (cropFilterRectNext.getHeight() - cropFilterRectCurr.getHeight()) / zoomTime
            );

            zoomCurr = currRect;
            // The raw keyframe times are stored even when the zoom is not eased, so a static zoom
            // has equal times and later shapes take the no-transition branch.
            zoomCurrTime = currf.time;
            zoomNext = nextRect;
            zoomNextTime = nextf.time;
        } else {
            // Shapes marked ignoreZoom keep their own coordinates.
            if(zoomCurr != null && !shapeInfo.ignoreZoom) {
                // zoom in progress
                if (zoomCurr.equals(zoomNext) || zoomNextTime == -1 || Math.abs(zoomCurrTime - zoomNextTime) < 0.001) {
                    //zoom but no zoom-transition
                    curr = zoomTo(curr, zoomCurr);
                    next = zoomTo(next, zoomCurr);
                } else {
                    //let the redact zoom-path follow the video zoom-path
                    if(!eased) {
                        // A static redaction takes the zoom keyframe times, so it is redrawn along
                        // the zoom path over that window.
                        currTime = zoomCurrTime;
                        nextTime = zoomNextTime;
                    } else {
                        // Example: currTime 1, nextTime 5 and zoomCurrTime 2 give the fraction
                        // (5-2)/(5-1) = 0.75 for inbetween.
                        if (currTime < zoomCurrTime) {
                            //snap current keyframe to current zoom-path transition
                            curr = inbetween(curr, next, (nextTime - zoomCurrTime) / (nextTime - currTime));
                            currTime = zoomCurrTime;
                            if (nextTime == -1) {
                                //this must be a static redaction
                                next = clone(curr);
                                //setup as zooming on redaction filter
                                nextTime = zoomNextTime;
                            }
                        }

                        // Example: currTime 2, nextTime 6 and zoomNextTime 4 give the fraction
                        // (6-4)/(6-2) = 0.5.
                        if (nextTime > zoomNextTime) {
                            //snap next keyframe to next zoom path
                            next = inbetween(curr, next, (nextTime - zoomNextTime) / (nextTime - currTime));
                            nextTime = zoomNextTime;
                        }
                    }

                    // The fraction is 1 when currTime equals zoomCurrTime and 0 when it equals
                    // zoomNextTime.
                    Rectangle2D.Double zoomAtCurrTime = inbetween(zoomCurr, zoomNext, (zoomNextTime - currTime) / (zoomNextTime - zoomCurrTime));
                    curr = zoomTo(curr, zoomAtCurrTime);

                    Rectangle2D.Double zoomAtNextTime = inbetween(zoomCurr, zoomNext, (zoomNextTime - nextTime) / (zoomNextTime - zoomCurrTime));
                    next = zoomTo(next, zoomAtNextTime);
                }
            }
            // This tests the original keyframe point, not the zoom-mapped one.
            if(shapeInfo.ignoreZoom && currf.points[0].x < 0.2 && currf.points[0].y < 0.2) {
                //this is likely a watermark burnin
                hasTopLeftBurnin = true;
            }

            // Each shape adds start tick, end tick, filter value, points and shapeInfo, each
            // prefixed by ':'; -1 passes through unchanged for static shapes.
            shapes.append(':').append(currTime == -1 ? -1 : (long)(currTime * REDACTION_FILTER_TICKS_PER_SEC));
            shapes.append(':').append(nextTime == -1 ? -1 : (long)(nextTime * REDACTION_FILTER_TICKS_PER_SEC));
            shapes.append(':').append(shape.getFilterValue());
            shapes.append(':');
            append(shape, curr, next);
            shapes.append(':').append(shapeInfo);
            // Only non-zoom shapes are counted.
            shapeCount += 1;
        }
    }

    public void addWatermark(String watermark, Rectangle2D.Double area) {
        VideoKeyFrame frame = new VideoKeyFrame();
        // The box is 0.49 wide and 0.05 tall, and starts at x 0.5 instead of 0.01 when a top-left
        // burnin was seen.
        Point2D.Double topLeft = new Point2D.Double(hasTopLeftBurnin ? 0.5 : 0.01, 0.01);
        Point2D.Double botRight = new Point2D.Double(topLeft.x + 0.49, topLeft.y + 0.05);
        // The corners are scaled and offset into area: with area x 0.1 and width 0.8, x 0.01
        // becomes 0.108.
        if(area != null) {
            // the watermark includes the border (appears at the crop bounds, rather than the transformation bounds)
            topLeft = new Point2D.Double(topLeft.x * area.width + area.getMinX(), topLeft.y * area.height + area.getMinY());
            botRight = new Point2D.Double(botRight.x * area.width + area.getMinX(), botRight.y * area.height + area.getMinY());
        }
        frame.points = new Point2D.Double[] {topLeft, botRight};

        // Passing one frame with eased false makes a static text shape with times -1.
        addRedaction(AnnotationFilterShape.TEXT, AnnotationFilterShapeInfo.forExportWatermark(watermark, !hasTopLeftBurnin, area != null ? area.height : 1), frame, frame, 0, false);
    }
}
