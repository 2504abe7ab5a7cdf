/*
 * Describes an edit to one transcript version as added and updated segments plus the ids of
 * deleted segments.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;
import java.util.stream.Collectors;

public class TranscriptionUpdateAdto {

   public Long id;
   public Long version;

   public List<TranscriptionSegmentAdto> additions;
   public List<TranscriptionSegmentAdto> updates;
   public List<Long> deletions;

   @Override
   public String toString() {
      // Prints each list one element per tab-indented line; all three lists must be non-null,
      // since each is streamed without a check.
      return ("TranscriptionUpdateAdto{") +
            "\nid=" + id +
            ",\nversion=" + version +
            ",\nadditions=\n\t" + additions
                  .stream()
                  .map(Object::toString)
                  .collect(Collectors.joining("\n\t"))
            + ",\nupdates=\n\t" + updates
                  .stream()
                  .map(Object::toString)
                  .collect(Collectors.joining("\n\t"))
            + ",\ndeletions=\n\t" + deletions
                  .stream()
                  .map(Object::toString)
                  .collect(Collectors.joining("\n\t"))
            + "\n}";
   }
}
