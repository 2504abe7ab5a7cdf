/*
 * Pairs a transcript id with a lock id string.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class TranscriptionLockAdto {
      public Long transcriptId;
      public String lockId;
}
