package com.albenex.pss.manager.logic.auror.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The error an Auror API call failed with. A JSON body gives its message (or, where it has none,
 * its detail or title) and status code; any other text is the message itself.
 */
public class AurorError {

    private static final Gson GSON = new Gson();

    public final String message;

    /** The status code the body reports; null when it reports none. */
    public final Integer statusCode;

    /**
     * @throws com.google.gson.JsonSyntaxException for a body that starts like JSON but is not
     */
    public AurorError(String body) {
        String text = body == null ? "" : body.trim();
        if (text.startsWith("{")) {
            JsonObject json = GSON.fromJson(text, JsonObject.class);
            this.message = firstString(json, "message", "detail", "title", text);
            JsonElement status = json.has("statusCode") ? json.get("statusCode") : json.get("status");
            this.statusCode = status != null && status.isJsonPrimitive() && status.getAsJsonPrimitive().isNumber()
                    ? status.getAsInt() : null;
        } else {
            this.message = text;
            this.statusCode = null;
        }
    }

    private static String firstString(JsonObject json, String first, String second, String third, String fallback) {
        for (String name : new String[] { first, second, third }) {
            JsonElement value = json.get(name);
            if (value != null && value.isJsonPrimitive()) {
                return value.getAsString();
            }
        }
        return fallback;
    }

    @Override
    public String toString() {
        return "AurorError [message=" + message + ", statusCode=" + statusCode + "]";
    }
}
