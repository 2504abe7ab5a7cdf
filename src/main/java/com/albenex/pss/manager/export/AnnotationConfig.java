/*
 * Holds the annotation settings for a clip: keyframed redactions, text, zoom, captions, plus
 * full-screen redaction, crop, EQ and a transform. It is read from and written to JSON through the
 * Gson instance built by MetadataGsonBuilder. parse also accepts a bare annotation array. The
 * query methods decide whether a config changes the rendered output at all. adjustTime,
 * minifyAnnotationConfigForThumbnails and applyTransform rewrite keyframes in place. The static
 * caption helpers parse JSON strings and compare only CAPTION annotations. The nested enums map
 * one-to-one onto the redact filter enums.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.redact.RedactFilterBrightness;
import com.albenex.pss.util.redact.RedactFilterEffect;
import com.google.gson.Gson;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Cloneable lets tryCombineForMediaRequest call Object.clone, which copies fields shallowly, so a
 * clone shares its arrays and nested objects with the source.
 */
public class AnnotationConfig implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  /**
   * May be null; every method here treats null as having no annotations.
   */
  public Annotation[] annotations;
  /**
   * A value of CLEAR counts as no full-screen redaction in hasFullScreenRedactionOrBrightness.
   */
  public RedactionEffect fullScreenRedaction;
  /**
   * NOOP and NORMAL count as no full-screen brightness change.
   */
  public AnnotationBrightness fullScreenBrightness;
  /**
   * Null means identity; getTransform substitutes IDENT, and applyTransform stores null when the
   * result is IDENT.
   */
  public SimpleTransformMatrix transform;
  public StaticCrop crop;
  public StaticEq eq;
  /**
   * Null is read as true by getShowCaptions.
   */
  public Boolean showCaptions;
  public Long transcriptionBookmarkPos;

  public static class Annotation implements Serializable {
    private static final long serialVersionUID = 1L;
    public AnnotationType type;
    public AnnotationShape shape;
    public RedactionEffect redactionEffect;
    public AnnotationBrightness brightness;
    public String title;
    public Boolean showAudioSymbol;
    public String text;
    public Double fontSize;
    public String fontColour;
    public AnnotationKeyFrame[] keyFrames;
    public BurninTrack burninTrack;

    /**
     * Only the METADATA effect is untimed; a null effect counts as timed.
     */
    public boolean isTimed()
    {
      // Note that this doesn't allow for metadata-type text
      return (redactionEffect != RedactionEffect.METADATA);
    }

    public static class BurninTrack implements Serializable {
      private static final long serialVersionUID = -7957953993342408006L;
      public List<TimecodeTrackElementType> elements;
    }

    /**
     * Builds a VIDEO_REDACTION rectangle with a single keyframe at time 0 covering the whole
     * normalized frame, so it applies from the start of the clip.
     */
    public static Annotation createFullScreenRedaction(RedactionEffect redactionEffect, AnnotationBrightness annotationBrightness) {
      // Doesn't set title
      Annotation redaction = new Annotation();
      redaction.type = AnnotationType.VIDEO_REDACTION;
      redaction.shape = AnnotationShape.RECTANGLE;
      redaction.redactionEffect = redactionEffect;
      // Subtlety: brightness becomes NOOP rather than null, since we're filling out the annotation structure
      redaction.brightness = (annotationBrightness == null) ? AnnotationBrightness.NOOP : annotationBrightness;
      redaction.keyFrames = new AnnotationKeyFrame[] { AnnotationKeyFrame.createFullScreen() };
      redaction.text = null;
      redaction.fontSize = null;
      redaction.fontColour = null;
      return redaction;
    }

    public boolean getShowAudioSymbol() {
      // Null is read as false.
      return (showAudioSymbol != null && showAudioSymbol);
    }

    public boolean usesPoints() {
      return (shape == AnnotationShape.QUAD);
    }

    public boolean isVideo() {
      return type == AnnotationType.VIDEO_REDACTION;
    }

  }

  public static class AnnotationKeyFrame implements Serializable {

    private static final long serialVersionUID = 1L;

    public double time; // seconds
    public Rectangle2D.Double bounds; // used with AnnotationShape.{CIRCLE,RECTANGLE}

    private static final Rectangle2D.Double DEFAULT_BOUNDS = new Rectangle2D.Double(0.45, 0.45, 0.1, 0.1); // centre (0.5, 0.5), size 0.1 x 0.1

    public Point2D.Double[] points; // used with AnnotationShape.QUAD
    public boolean isEased;
    public boolean isTerminal;

    /**
     * Defaults to false, so keyframes built here, such as the full-screen one, are never terminal
     * unless set later.
     */
    public boolean getIsTerminal() {
      return isTerminal;
    }

    /**
     * Bounds are normalized to the frame, so (0, 0, 1, 1) is the full picture.
     */
    private static AnnotationConfig.AnnotationKeyFrame createFullScreen() {
      AnnotationKeyFrame keyframe = new AnnotationKeyFrame();
      keyframe.time = 0;
      keyframe.bounds = new Rectangle2D.Double(0,0,1,1);
      keyframe.isEased = false;
      keyframe.points = null;
      return keyframe;
    }

    /**
     * The fallback is one shared static instance, so callers must not modify the rectangle they
     * get back.
     */
    public Rectangle2D.Double safeGetBounds() {
      return (bounds == null) ? DEFAULT_BOUNDS : bounds;
    }

    /**
     * Points and bounds are exclusive; setting one clears the other, matching usesPoints for QUAD
     * versus the other shapes.
     */
    public void setPoints(Point2D.Double[] newPoints) {
      points = newPoints;
      bounds = null;
    }

    public void setBounds(Rectangle2D.Double newBounds) {
      points = null;
      bounds = newBounds;
    }
  }

  public static class StaticCrop implements Serializable
  {
    private static final long serialVersionUID = -3129263298548718575L;
    public double x;
    public double y;
    public double width;
    public double height;
  }

  public static class StaticEq implements Serializable
  {
    private static final long serialVersionUID = 6397753903664382978L;
    // Any of these could be null to indicate non-distorting values
    public Double contrast;
    public Double brightness;
    public Double saturation;
    public Double gamma;

    /**
     * Neutral values are contrast 1, brightness 0, saturation 1 and gamma 1. For example, contrast
     * 1.0 with the other three null is a no-op, and contrast 1.2 is not.
     */
    public boolean isNoop()
    {
      return (contrast == null || contrast == 1.0) &&
          (brightness == null || brightness == 0.0) &&
          (saturation == null || saturation == 1.0) &&
          (gamma == null || gamma == 1.0);
    }
  }

  public enum RedactionEffect implements Serializable {
    BLUR,
    PIXELATE,
    SOLID,
    CLEAR,
    AUDIO_MUTE,
    AUDIO_BOOST,
    METADATA,
    /**
     * No-op redaction effect.
     */
    NOOP,
    AUDIO_STREAM2,
    AUDIO_BEEP;

    /**
     * The default label shares BLUR's branch, so any constant not listed falls back to BLUR.
     */
    public RedactFilterEffect getFilterEffect() {
      switch (this) {
        default: // fall through
        case BLUR:
           return RedactFilterEffect.BLUR;
        case PIXELATE:
           return RedactFilterEffect.PIXELATE;
        case SOLID:
           return RedactFilterEffect.SOLID;
        case CLEAR:
           return RedactFilterEffect.CLEAR;
        case AUDIO_MUTE:
           return RedactFilterEffect.AUDIO_MUTE;
        case AUDIO_BOOST:
           return RedactFilterEffect.AUDIO_BOOST;
        case METADATA:
           return RedactFilterEffect.METADATA;
        case NOOP:
           return RedactFilterEffect.NOOP;
        case AUDIO_STREAM2:
           return RedactFilterEffect.AUDIO_STREAM2;
        case AUDIO_BEEP:
           return RedactFilterEffect.AUDIO_BEEP;
      }
    }
  }

  public enum AnnotationType {
    VIDEO_REDACTION,
    AUDIO_REDACTION,
    COMMENT,
    BOOKMARK,
    TEXT,
    ZOOM,
    CROP,
    EQ,
    CAPTION;

    /**
     * The result depends only on the type; the redactionEffect argument isn't read. CAPTION gives
     * 1, TEXT 2, ZOOM 3 and every other type 0.
     */
    public int getPriority(RedactionEffect redactionEffect) {
      switch (this) {
      case TEXT:
        return 2;
      case ZOOM:
        return 3;
      case CAPTION:
        return 1;
      default:
        return 0;
      }
    }
  }

  public enum AnnotationShape {
    CIRCLE,
    RECTANGLE,
    QUAD
  }

  public enum AnnotationBrightness {
    NOOP,
    V_DARK,
    DARK,
    NORMAL,
    BRIGHT,
    V_BRIGHT;

    /**
     * The default label shares NOOP's branch, so unlisted constants fall back to NOOP.
     */
    public RedactFilterBrightness getFilterBrightness() {
      switch (this) {
        default: // fall through
        case NOOP:
           return RedactFilterBrightness.NOOP;
        case V_DARK:
           return RedactFilterBrightness.V_DARK;
        case DARK:
           return RedactFilterBrightness.DARK;
        case NORMAL:
           return RedactFilterBrightness.NORMAL;
        case BRIGHT:
           return RedactFilterBrightness.BRIGHT;
        case V_BRIGHT:
           return RedactFilterBrightness.V_BRIGHT;
      }
    }
  }

  /**
   * True only when there are no effects and the transform is absent or the IDENT instance.
   */
  public boolean isEmpty() {
    return isEmptyExceptForTransform() && !hasTransform();
  }

  public boolean isEmptyExceptForTransform() {
    // A non-null crop or eq makes the config non-empty even when StaticEq.isNoop would say it is
    // neutral.
    if (hasFullScreenRedactionOrBrightness() || crop != null || eq != null) return false;
    if (annotations == null) return true;
    for (Annotation a : annotations) {
      // An annotation counts only if it has at least one keyframe and its first keyframe is not
      // terminal. Annotations with no keyframes, or whose first keyframe is terminal, are ignored.
      if (a.keyFrames != null && a.keyFrames.length > 0 && !a.keyFrames[0].getIsTerminal()) return false;
    }
    return true;
  }

  public boolean couldBeDefaultForClip(List<VideoFile> videos) {
    // If any video has a non-empty preparation config, the answer is true before this config is
    // even inspected.
    boolean hasPreparation = videos.stream().anyMatch(v -> StringUtil.isNotEmpty(v.getPreparationConfig()));
    if (hasPreparation) return true;

    if (hasFullScreenRedactionOrBrightness()) return false;
    if (annotations == null) return true;
    for (Annotation a : annotations) {
      // Unlike isEmptyExceptForTransform, METADATA annotations are ignored here, and crop and eq
      // are not checked.
      if (a.keyFrames != null && a.keyFrames.length > 0 && !a.keyFrames[0].getIsTerminal() && a.redactionEffect != RedactionEffect.METADATA) return false;
    }

    // includes transform -- could exclude
    return true;
  }

  public boolean hasFullScreenRedactionOrBrightness() {
    // Example: fullScreenRedaction CLEAR with brightness DARK gives true through the brightness
    // clause, while CLEAR with NORMAL gives false.
    return (fullScreenRedaction != null && fullScreenRedaction != RedactionEffect.CLEAR) ||
      (fullScreenBrightness != null &&
       fullScreenBrightness != AnnotationBrightness.NOOP &&
       fullScreenBrightness != AnnotationBrightness.NORMAL);
  }

  /**
   * Shifts keyframes earlier by offset seconds, for instance with offset 10 a keyframe at 12.5
   * becomes 2.5, and one at 4 becomes -6. Untimed METADATA annotations keep their times.
   */
  public void adjustTime(double offset) {
    if (annotations == null) return;
    for (Annotation a : annotations) {
      if (a.keyFrames == null || !a.isTimed()) continue;
      for (AnnotationKeyFrame f : a.keyFrames) {
        f.time -= offset;
      }
    }
  }

  /**
   * The input must be non-null. Only a leading '[' with no whitespace before it selects the
   * bare-array form; that form leaves every other field at its default.
   */
  public static AnnotationConfig parse(String annotationConfig) {
    Gson gson = MetadataGsonBuilder.createAnnotationConfigGson();
    AnnotationConfig config;
    if (annotationConfig.startsWith("[")) { // bare annotation array
      config = new AnnotationConfig();
      config.annotations = gson.fromJson(annotationConfig, Annotation[].class);
    } else {
      config = gson.fromJson(annotationConfig, AnnotationConfig.class);
    }
    return config;
  }

  public String toJson() {
    Gson gson = MetadataGsonBuilder.createAnnotationConfigGson();
    return gson.toJson(this, AnnotationConfig.class);
  }

  /**
   * Drops keyframes that don't affect any thumbnail. A frame is kept if it lies within 2 s of a
   * thumbnail time, or if it is the frame just before or just after such a window. Both lists are
   * walked forward once, so both are expected in ascending time order. Example: with thumbtimes
   * [10] and keyframes at 0, 5, 9 and 15, the result keeps 5 (last frame before the 8..12 window),
   * 9 (inside it) and 15 (first frame after it).
   */
  public void minifyAnnotationConfigForThumbnails(List<Double> thumbtimes) {
    if (annotations == null) return;
    // The assert only runs with assertions enabled; otherwise an empty list fails at get(0) once a
    // timed annotation with keyframes is reached.
    assert (thumbtimes.size() > 0);
    final double thumbRegion = 2.0; // seconds (+/-) to consider a thumbnail significant
    List<Annotation> annotationsToPreserve = new ArrayList<Annotation>();
    for (Annotation a : annotations) {
      if (a.isTimed() && a.keyFrames != null) {
        List<AnnotationKeyFrame> framesToPreserve = new ArrayList<AnnotationKeyFrame>();
        // Index of the next thumbnail time to load; the first one is consumed immediately.
        int thumbtimesNext = 0;
        double thumbtime = thumbtimes.get(thumbtimesNext++);
        boolean preserving = false;
        AnnotationKeyFrame unpreservedFrame = null; // transition the start to the preserved region
        boolean first = true;
        boolean finished = false;
        for (AnnotationKeyFrame k : a.keyFrames) {
          boolean transition = false;
          boolean start = false;
          if (k.time > thumbtime + thumbRegion) {
            // A window was passed since the previous keyframe, so this frame closes a segment
            // spanning a thumbnail. Example: with thumbtimes [10] and keyframes 0 and 20, both
            // frames are kept.
            transition = !first;
            // Advance thumbtime, to be at or above frame time
            while (k.time > thumbtime + thumbRegion) {
              if (thumbtimesNext < thumbtimes.size()) {
                thumbtime = thumbtimes.get(thumbtimesNext++);
              } else {
                // With no thumbnail times left, the frame is kept only if a segment is open, and
                // then the loop stops.
                finished = true;
                break;
              }
            }
          }
          // When finished, start stays false, so this frame can only end a preserved run, not
          // begin one.
          if (!finished) start = k.time >= thumbtime - thumbRegion;

          if (!preserving) {
            // Before any window: the frame is remembered only as the latest candidate for leading
            // into the next window.
            if (!start && !transition) { // irrelevant for thumbnail
              unpreservedFrame = k;
            } else {
              preserving = true;
              if (unpreservedFrame != null) { // keep last unpreserved frame (to be in the un-preserved region)
                framesToPreserve.add(unpreservedFrame);
                unpreservedFrame = null;
              }
            }
          }
          if (preserving) {
            framesToPreserve.add(k);
            // Preservation continues only while frames stay inside a window. The first frame
            // beyond it is added and then preservation stops.
            preserving = start;
          }
          if (finished) {
            break;
          }
          first = false;
        }
        // A trailing candidate is kept when every keyframe fell before the current window. For
        // example, with thumbtimes [10] and one keyframe at 0, that frame still holds during the
        // thumbnail. Terminal frames are not kept this way.
        if (unpreservedFrame != null && !finished && !unpreservedFrame.getIsTerminal()) { // could happen if near the end of thumbnail times
          framesToPreserve.add(unpreservedFrame);
        }
        // No frames left means null keyframes, which drops the annotation at the check below.
        if (framesToPreserve.isEmpty()) {
          a.keyFrames = null;
        } else if (framesToPreserve.size() != a.keyFrames.length) {
          a.keyFrames = framesToPreserve.toArray(new AnnotationKeyFrame[framesToPreserve.size()]);
        }
      } // End isTimed
      // Untimed annotations are always kept. Timed ones are kept only if they still have
      // keyframes, so timed annotations that arrived with null keyframes are dropped too.
      if (!a.isTimed() || a.keyFrames != null) {
        annotationsToPreserve.add(a);
      }
    } // End annotations
    if (annotationsToPreserve.size() != annotations.length) {
      annotations = annotationsToPreserve.toArray(new Annotation[annotationsToPreserve.size()]);
    }
  }

  public SimpleTransformMatrix getTransform() {
    // Callers always get a matrix, never null.
    return transform == null ? SimpleTransformMatrix.IDENT : transform;
  }

  public boolean hasTransform() {
    // The comparison is by reference, so a distinct matrix with identity values still counts as a
    // transform.
    return transform != null && transform != SimpleTransformMatrix.IDENT;
  }

  /**
   * The new matrix is composed in front of the existing one. Keyframe geometry and crop are
   * already in transformed space, so only diffTransform is applied to them, with Y flipped, about
   * the centre (0.5, 0.5). Each annotation's keyFrames must be non-null here, since it is iterated
   * directly.
   */
  public void applyTransform(SimpleTransformMatrix diffTransform) {
    transform = SimpleTransformMatrix.mult(diffTransform, getTransform());
    // The identity result is stored as null, as for an absent transform. This matches by reference
    // to IDENT.
    if (transform == SimpleTransformMatrix.IDENT) transform = null;

    if (annotations != null) {
      for (Annotation anno : annotations) {
        for (AnnotationKeyFrame kf : anno.keyFrames) {
          // QUAD keyframes move their corner points; other shapes move their bounding rectangle.
          if (anno.usesPoints()) {
            if (kf.points != null) {
              // Note that origin is mirrored from media-server
              Point2D.Double[] inPoints = kf.points;
              Point2D.Double[] outPoints = diffTransform.flipYcoords().applyToPath(inPoints, 0.5, 0.5);
              kf.setPoints(outPoints);
            }
          } else {
            if (kf.bounds != null) {
              // Note that origin is mirrored from media-server
              Rectangle2D.Double newBounds = diffTransform.flipYcoords()
                  .apply(kf.bounds, 0.5, 0.5);
              kf.setBounds(newBounds);
            }
          }
        }
      }
    }
    if (crop != null) {
      // The crop is converted to a rectangle so it can share the rectangle transform, then copied
      // back field by field.
      Rectangle2D.Double inBounds = new Rectangle2D.Double(crop.x, crop.y, crop.width, crop.height);
      Rectangle2D.Double outBounds = diffTransform.flipYcoords().apply(inBounds, 0.5, 0.5);
      crop.x = outBounds.getX();
      crop.y = outBounds.getY();
      crop.width = outBounds.getWidth();
      crop.height = outBounds.getHeight();
    }
  }

  public static String fromTransform(SimpleTransformMatrix transform)
  {
    // Null or identity gives null rather than JSON; otherwise the JSON carries only the transform.
    if (transform == null || transform == SimpleTransformMatrix.IDENT) return null;
    AnnotationConfig ac = new AnnotationConfig();
    ac.transform = transform;
    return ac.toJson();
  }

  public static AnnotationConfig tryCombineForMediaRequest(AnnotationConfig global, AnnotationConfig player)
  {
    // Combines the global transform with the player's annotations, if neither conflicts
    if (!global.isEmptyExceptForTransform() || player.hasTransform()) return null;
    try {
      // The copy is shallow, so the result shares the player's annotation array and objects.
      AnnotationConfig renderAnnotations = (AnnotationConfig)player.clone();
      renderAnnotations.transform = global.getTransform();
      return renderAnnotations;
    } catch (CloneNotSupportedException e) {
      // Not expected to be reached, since this class implements Cloneable.
      throw new Error(e);
    }
  }

  public boolean hasTranscriptionBookmark() {
    return transcriptionBookmarkPos != null;
  }

  public boolean getShowCaptions() {
    // Captions are shown unless explicitly set to false.
    return (showCaptions == null || showCaptions);
  }

  public static boolean hasTranscription(String annotationConfigJson)
  {
    try {
      if (annotationConfigJson == null) return false;
      AnnotationConfig annotationConfig = parse(annotationConfigJson);
      if (annotationConfig == null || annotationConfig.annotations == null) return false;
      for (Annotation a : annotationConfig.annotations) {
        if (a.type == AnnotationType.CAPTION) return true;
      }
    }
    catch (Exception e) {} // if there is an error it doesn't have transcription
    return false;
  }

  public static boolean hasModifiedTranscription(String annotationConfigJson1, String annotationConfigJson2)
  {
    try {
      List<Annotation> transcriptions1 = getAnnotationCaptions(annotationConfigJson1);
      List<Annotation> transcriptions2 = getAnnotationCaptions(annotationConfigJson2);
      Gson gson = MetadataGsonBuilder.createAnnotationConfigGson(); // same as save/load
      String json1 = gson.toJson(transcriptions1, List.class);
      String json2 = gson.toJson(transcriptions2, List.class);
      return !StringUtil.areEqual(json1, json2);
    }
    catch (Exception e) {
      return false;
    }
  }


  private static List<Annotation> getAnnotationCaptions(String annotationConfigJson1)
  {
    // Empty or null JSON skips parsing and produces an empty list.
    AnnotationConfig annotationConfig1 = StringUtil.isNotEmpty(annotationConfigJson1) ? parse(annotationConfigJson1) : null;
    List<Annotation> annotations = new ArrayList<>();
    if (annotationConfig1 != null && annotationConfig1.annotations != null) {
      for (Annotation a : annotationConfig1.annotations) {
        if (a.type == AnnotationType.CAPTION) annotations.add(a);
      }
    }
    return annotations;
  }


}
