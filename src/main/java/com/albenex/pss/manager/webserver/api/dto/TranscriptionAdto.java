/*
 * Combines a stored transcript and its segment list into one API object. The fromTranscription
 * method copies identity and version, turns the signature into a string, and reduces verification
 * to a boolean on whether a verified time exists. It converts the verifier and editor to name DTOs
 * and converts every segment.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;

import java.util.List;
import java.util.Objects;

public class TranscriptionAdto {

   public Long id;
   public Long version;

   public String signature;

   /**
    * Unlike most fields, these two are private and readable only inside this class, where equals,
    * hashCode and toString use them.
    */
   private long mediaId;

   private Transcript.TranscriptMediaType mediaType;

   public boolean verified;
   public UserNameAdto verifiedBy;

   public UserNameAdto editedBy;

   public List<TranscriptionSegmentAdto> segments;

   public static TranscriptionAdto fromTranscription(Transcript transcript,
         List<TranscriptSegment> segments) {
      TranscriptionAdto adto = new TranscriptionAdto();
      adto.id = transcript.getId();
      adto.version = transcript.getVersion();
      adto.signature = transcript.getSignature().toString();
      adto.mediaId = transcript.getMediaId();
      adto.mediaType = transcript.getMediaType();
      // A transcript with any verifiedAt value counts as verified; a null verifiedAt gives false.
      adto.verified = transcript.getVerifiedAt() != null;
      adto.verifiedBy = UserNameAdto.convert(transcript.getVerifiedBy());
      adto.editedBy = UserNameAdto.convert(transcript.getEditedBy());
      // Segment order follows the list passed in.
      adto.segments = TranscriptionSegmentAdto.fromTranscriptSegments(segments);
      return adto;
   }

   @Override
   public boolean equals(Object o) {
      // Signature is left out of equality, hashing and toString, so two DTOs that differ only in
      // signature compare equal.
      if (o instanceof TranscriptionAdto that) {
         return (mediaId == that.mediaId
               && verified == that.verified
               && Objects.equals(id, that.id)
               && Objects.equals(version, that.version)
               && mediaType == that.mediaType
               && Objects.equals(verifiedBy, that.verifiedBy)
               && Objects.equals(editedBy, that.editedBy)
               && Objects.equals(segments, that.segments));
      }
      return false;
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, version, mediaId, mediaType, verified,
            verifiedBy, editedBy, segments);
   }

   @Override
   public String toString() {
      return ("TranscriptionAdto{") +
            "id=" + id +
            ", version=" + version +
            ", mediaId=" + mediaId +
            ", mediaType=" + mediaType +
            ", verified=" + verified +
            ", verifiedBy=" + verifiedBy +
            ", editedBy=" + editedBy +
            ", segments=" + segments +
            '}';
   }
}
