/*
 * Inspects an ISO base media file's top-level boxes and fills a JavaProbeResult: it counts media
 * data boxes until the first movie box, marks the file as fragmented when that movie box holds a
 * movie-extends box, and, for unfragmented files, records whether the first video track lacks a
 * sync-sample table. Any read failure, including a file with no movie box, is logged rather than
 * thrown, so callers always get a result that may be only partly filled.
 */
package com.albenex.pss.importer;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.SyncSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.fragment.MovieExtendsBox;
import com.coremedia.iso.boxes.mdat.MediaDataBox;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.albenex.pss.util.mp4.Mp4ParseUtil;
import com.albenex.pss.util.mp4.PssMediaDataBox;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.IOException;
import java.util.List;

public class IsomBoxProbe {

   private static final Log LOG;

   static {
      Mp4ParseUtil.setupAndCheckAssertions();
      LOG = Log.makeLog();
   }

   public static JavaProbeResult probeIsomFile(String workingPath) {
      JavaProbeResult result = new JavaProbeResult();
      boolean foundMoov = false;
      // Boxes are parsed with the project's own parser, which can yield PssMediaDataBox as well as
      // the library's MediaDataBox, so both types are counted below.
      try (IsoFile is = new IsoFile(new FileDataSourceImpl(workingPath), Mp4BoxParser.get())) {
         for (Box box : is.getBoxes()) {
            if (box instanceof MediaDataBox || box instanceof PssMediaDataBox) {
               result.mdats++;
            }
            if (box instanceof MovieBox) {
               MovieBox moov = (MovieBox) box;
               // Any movie-extends box at all marks the file as fragmented; fragmented files skip
               // the track inspection.
               for (MovieExtendsBox mvex : moov.getBoxes(MovieExtendsBox.class)) {
                  result.fMp4 = true;
               }
               if (!result.fMp4) {
                  // not a fmp4, continue processing boxes
                  boolean foundVideoTrack = false;
                  List<TrackBox> tbList = moov.getBoxes(TrackBox.class);
                  for (TrackBox trackBox : tbList) {
                     MediaBox mediaBox = trackBox.getMediaBox();
                     if (mediaBox == null) {
                        continue;
                     }
                     HandlerBox handlerBox = mediaBox.getHandlerBox();
                     if (handlerBox == null) {
                        continue;
                     }
                     if ("vide".equals(handlerBox.getHandlerType())) {
                        // Only the first track with a "vide" handler is examined; the flag is set
                        // before the null checks, so a first video track without a media
                        // information box still stops later video tracks from being checked.
                        if (!foundVideoTrack) {
                           foundVideoTrack = true;
                           MediaInformationBox mediaInfoBox = mediaBox.getMediaInformationBox();
                           if (mediaInfoBox == null) {
                              continue;
                           }
                           SampleTableBox sampleTableBox = mediaInfoBox.getSampleTableBox();
                           SyncSampleBox syncSampleBox = sampleTableBox.getSyncSampleBox();
                           if (syncSampleBox == null) {
                              result.stssMissing = true;
                           }
                        }
                     }
                  }
               }
               foundMoov = true;
               // Scanning stops at the first movie box, so media data boxes that come after it are
               // not counted.
               break;
            }
         }
         if (!foundMoov) {
            // Thrown only to reach the shared catch below, which logs it and still returns the
            // result built so far.
            throw new IOException("moov not found");
         }
      }
      catch (IOException e) {
         LOG.error(e, "Failed to java probe %s", workingPath);
      }
      return result;
   }

}
