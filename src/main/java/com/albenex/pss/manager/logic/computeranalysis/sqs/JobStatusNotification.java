package com.albenex.pss.manager.logic.computeranalysis.sqs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A transcoder job's state change, as the transcoder publishes it to the notification topic (and
 * the topic delivers it to the queue, wrapped in the topic's envelope).
 */
public class JobStatusNotification {

    public enum JobState {
        PROGRESSING, COMPLETED, WARNING, ERROR;

        public boolean isTerminalState() {
            return this == COMPLETED || this == ERROR;
        }
    }

    private final String jobId;
    private final JobState state;
    private final String message;

    public JobStatusNotification(String jobId, JobState state, String message) {
        this.jobId = jobId;
        this.state = state;
        this.message = message;
    }

    /**
     * The notification in a queue message body; null when the body is not a transcoder job
     * notification.
     */
    public static JobStatusNotification parse(String body) {
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            // Unwrap the topic's envelope.
            if (o.has("Message") && o.get("Message").isJsonPrimitive()) {
                o = JsonParser.parseString(o.get("Message").getAsString()).getAsJsonObject();
            }
            JsonElement id = o.get("jobId");
            JsonElement state = o.get("state");
            if (id == null || state == null) {
                return null;
            }
            JsonElement msg = o.has("messageDetails") ? o.get("messageDetails") : o.get("errorCode");
            return new JobStatusNotification(id.getAsString(), JobState.valueOf(state.getAsString()),
                    msg == null ? null : msg.getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getJobId() {
        return jobId;
    }

    public JobState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "JobStatusNotification{" + jobId + " " + state + (message != null ? " " + message : "") + "}";
    }
}
