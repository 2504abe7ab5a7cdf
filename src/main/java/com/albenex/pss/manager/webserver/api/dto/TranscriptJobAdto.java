/*
 * Snapshot of a transcription job for the API. The from method copies the id, turns the signature
 * and status into strings, and turns the creation and completion instants into epoch milliseconds.
 * It also keeps the source video and clip ids. Equals, hashCode and toString all cover the same
 * seven fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.transcription.TranscriptJob;

import java.util.Objects;

public class TranscriptJobAdto {
   private Long id;
   private String signature;
   private String status;
   private Long created;
   private Long completed;
   private Long originalVideoId;
   private Long originalClipId;

   /**
    * The source's creation instant must be non-null, since toEpochMilli is called on it directly.
    */
   public static final TranscriptJobAdto from(TranscriptJob source) {
      TranscriptJobAdto adto = new TranscriptJobAdto();
      adto.id = source.getId();
      adto.signature = source.getSignature().toString();
      adto.status = source.getStatus().toString();
      adto.created = source.getCreatedAt().toEpochMilli();
      // A job that is not yet completed keeps completed as null instead of a timestamp.
      adto.completed = source.getCompletedAt() != null ?
            source.getCompletedAt().toEpochMilli() : null;
      adto.originalVideoId = source.getOriginalVideoId();
      adto.originalClipId = source.getOriginalClipId();
      return adto;
   }

   @Override
   public boolean equals(Object o) {
      // The instanceof pattern rejects null and other types; matching objects are compared field
      // by field with Objects.equals, which accepts nulls.
      if (o instanceof TranscriptJobAdto that) {
         return (
               Objects.equals(created, that.created)
                     && Objects.equals(completed, that.completed)
                     && Objects.equals(id, that.id)
                     && Objects.equals(signature, that.signature)
                     && Objects.equals(status, that.status)
                     && Objects.equals(originalVideoId, that.originalVideoId)
                     && Objects.equals(originalClipId, that.originalClipId)
         );
      }
      return false;
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, signature, status, created, completed, originalVideoId, originalClipId);
   }

   @Override
   public String toString() {
      return ("TranscriptJobAdto{") +
            "id=" + id +
            ", signature=\'" + signature + '\'' +
            ", status=\'" + status + '\'' +
            ", created=" + created +
            ", completed=" + completed +
            ", originalVideoId=" + originalVideoId +
            ", originalClipId=" + originalClipId +
            '}';
   }
}
