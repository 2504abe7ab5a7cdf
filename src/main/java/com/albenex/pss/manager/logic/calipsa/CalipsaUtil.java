package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.dto.CalipsaExceptionDto;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Helpers for talking to the Calipsa service.
 */
public final class CalipsaUtil {

    private static final Gson GSON = new Gson();

    private CalipsaUtil() {
    }

    /**
     * Reads an error body; a body that is not such JSON becomes the message of an error without a
     * code.
     */
    public static CalipsaExceptionDto exceptionDtoFromJson(String json) {
        if (json == null || json.isBlank()) {
            return new CalipsaExceptionDto(null, "No error details", null);
        }
        try {
            CalipsaExceptionDto dto = GSON.fromJson(json, CalipsaExceptionDto.class);
            if (dto != null && (dto.code != null || dto.message != null)) {
                return dto;
            }
        } catch (JsonParseException | IllegalStateException e) {
            // not JSON of the expected shape: fall through and keep the body as the message
        }
        return new CalipsaExceptionDto(null, json, null);
    }
}
