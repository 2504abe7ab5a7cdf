package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The service's answer to a written block; callers only look at whether the call succeeded.
 */
public class FileBlockUploadResponseDto {
}
