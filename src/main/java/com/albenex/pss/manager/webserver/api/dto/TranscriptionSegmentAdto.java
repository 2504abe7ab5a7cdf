/*
 * Represents one timed transcript segment, with id, start and end offsets, text and speaker, and
 * converts stored segments into a list of these.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.transcription.TranscriptSegment;

import java.util.List;
import java.util.Objects;

public class TranscriptionSegmentAdto {
   public Long id;
   public Double startTime;
   public Double endTime;
   public String text;
   public String speaker;

   public static List<TranscriptionSegmentAdto> fromTranscriptSegments(
         List<TranscriptSegment> segments) {

      // Maps each segment in order into an unmodifiable list; a null input list throws on
      // stream().
      return segments.stream()
            .map(segment -> {
               var adto = new TranscriptionSegmentAdto();
               adto.id = segment.getId();
               adto.startTime = segment.getStartOffset();
               adto.endTime = segment.getEndOffset();
               adto.text = segment.getText();
               adto.speaker = segment.getSpeaker();
               return adto;
            })
            .toList();
   }

   @Override
   public String toString() {
      // Renders, for example, id 7 with speaker A from 1.5 to 3.0 as "(7) [1.5:3.0 (A)] hello".
      return "(%s) [%s:%s (%s)] %s".formatted(id, startTime, endTime, speaker, text);
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof TranscriptionSegmentAdto that) {
         return (
               Objects.equals(id, that.id)
                     && Objects.equals(startTime, that.startTime)
                     && Objects.equals(endTime, that.endTime)
                     && Objects.equals(text, that.text)
                     && Objects.equals(speaker, that.speaker)
         );
      }
      return false;
   }

   @Override
   public int hashCode() {
      // End time is left out of the hash; equal segments still hash alike because equals checks a
      // superset of these fields.
      return Objects.hash(id, startTime, text, speaker);
   }
}
