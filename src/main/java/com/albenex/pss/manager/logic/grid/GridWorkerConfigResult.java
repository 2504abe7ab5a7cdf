package com.albenex.pss.manager.logic.grid;

/**
 * The outcome of testing a grid configuration (can this node reach the active node with the
 * password): success, failure with the reason, or this node not being the active one.
 */
public class GridWorkerConfigResult {

    public enum GridWorkerConfigResultType {
        SUCCESS,
        FAILURE,
        /** This node is not the active node, so it cannot test; the message names the active one. */
        NOT_ACTIVE
    }

    public final GridWorkerConfigResultType type;

    /** Why the test failed; null on success. */
    public final String message;

    private GridWorkerConfigResult(GridWorkerConfigResultType type, String message) {
        this.type = type;
        this.message = message;
    }

    public static GridWorkerConfigResult make(GridWorkerConfigResultType type, String message) {
        return new GridWorkerConfigResult(type, message);
    }

    public GridWorkerConfigResultType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return type == GridWorkerConfigResultType.SUCCESS;
    }

    @Override
    public String toString() {
        return "GridWorkerConfigResult [type=" + type + ", message=" + message + "]";
    }
}
