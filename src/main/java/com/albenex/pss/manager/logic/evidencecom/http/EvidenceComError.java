package com.albenex.pss.manager.logic.evidencecom.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The error an ingestion API call failed with: its status code and message.
 */
public class EvidenceComError {
    private static final Gson GSON = new Gson();

    public final int statusCode;
    public final String message;

    public EvidenceComError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * The error of a failed response: a JSON body gives its message (or error description, error
     * or title); any other text is the message itself.
     */
    public static EvidenceComError fromResponse(int statusCode, String body) {
        String text = body == null ? "" : body.trim();
        if (text.startsWith("{")) {
            try {
                JsonObject json = GSON.fromJson(text, JsonObject.class);
                for (String name : new String[] { "message", "error_description", "error", "title" }) {
                    JsonElement value = json.get(name);
                    if (value != null && value.isJsonPrimitive()) {
                        return new EvidenceComError(statusCode, value.getAsString());
                    }
                }
            } catch (RuntimeException e) {
                // Not JSON after all: the text is the message
            }
        }
        return new EvidenceComError(statusCode, text.isEmpty() ? "HTTP " + statusCode : text);
    }

    @Override
    public String toString() {
        return "EvidenceComError [statusCode=" + statusCode + ", message=" + message + "]";
    }
}
