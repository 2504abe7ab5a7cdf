package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

/**
 * An error as the web API and the agents exchange it: an optional machine code, a UI string key
 * the client translates, and the arguments of that string.
 */
@Schema(description = "Error details.")
public class ErrorAdto {

    /** Machine-readable error classes shared with the device agents. */
    public enum Code {
        OPTIMISTIC_LOCK_VIOLATION,
        TLS_FAILED,
        TUNNELLED_AGENT_FAILED,
        MUTUAL_AUTH_FAILED
    }

    private static final String MUTUAL_AUTH_KEY_FAILED = "mutualAuthKeyFailed";

    @Schema(description = "Error code, if the error belongs to a known class.")
    public Code errorCode;

    @Schema(description = "UI string key of the error message.")
    public String errorKey;

    @Schema(description = "Arguments of the error message.")
    public String[] errorArgs;

    public ErrorAdto() {
    }

    public ErrorAdto(Code errorCode, String errorKey, List<String> errorArgs) {
        this.errorCode = errorCode;
        this.errorKey = errorKey;
        this.errorArgs = errorArgs == null ? null : errorArgs.toArray(new String[0]);
    }

    /** True when an agent reports that the key used for mutual authentication was refused. */
    public boolean isMutualAuthKeyFailure() {
        return errorCode == Code.MUTUAL_AUTH_FAILED && MUTUAL_AUTH_KEY_FAILED.equals(errorKey);
    }

    /** The key and its arguments as one line, for logs and exception messages. */
    public String getDetailMessage() {
        StringBuilder sb = new StringBuilder();
        if (errorCode != null) {
            sb.append(errorCode).append(": ");
        }
        sb.append(errorKey);
        if (errorArgs != null && errorArgs.length > 0) {
            sb.append(" ").append(String.join(", ", errorArgs));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ErrorAdto)) return false;
        ErrorAdto that = (ErrorAdto) o;
        return errorCode == that.errorCode && Objects.equals(errorKey, that.errorKey)
            && java.util.Arrays.equals(errorArgs, that.errorArgs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errorCode, errorKey) * 31 + java.util.Arrays.hashCode(errorArgs);
    }

    @Override
    public String toString() {
        return getDetailMessage();
    }
}
