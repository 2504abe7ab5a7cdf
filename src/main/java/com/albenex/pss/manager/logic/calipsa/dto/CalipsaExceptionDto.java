package com.albenex.pss.manager.logic.calipsa.dto;

/**
 * An error reported by the Calipsa service: its code, message and any details.
 */
public class CalipsaExceptionDto {

    public String code;
    public String message;
    public String details;

    public CalipsaExceptionDto() {
    }

    public CalipsaExceptionDto(String code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    @Override
    public String toString() {
        return code + ": " + message + (details != null ? " (" + details + ")" : "");
    }
}
