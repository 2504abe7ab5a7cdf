package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The metadata of one written block of a file: its index, its length in bytes and the SHA-256 of
 * its bytes.
 */
public class FileBlockUploadDto {
    public int index;
    public int length;
    public String hash;

    public FileBlockUploadDto(int index, int length, String hash) {
        this.index = index;
        this.length = length;
        this.hash = hash;
    }
}
