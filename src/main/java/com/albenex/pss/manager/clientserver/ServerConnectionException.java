/*
 * Represents a failed startup, reach or login of the service as a checked exception tagged with
 * one ConErr code, which callers read through getConnectionError to decide how to react.
 * Subclasses such as PssLoginException and RestartRequiredException pass their code through these
 * constructors. getBestDescription and toString turn the code, message and cause into text for
 * display and logs.
 */
package com.albenex.pss.manager.clientserver;

/**
 * A failure to start, reach or log in to the PSS service, classified by a {@link ConErr} code.
 */
public class ServerConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The reasons a connection to the service, or its startup, can fail.
     */
    public enum ConErr {
        AUTH_FAILED,
        ACCOUNT_SUSPENDED,
        ACCOUNT_LOCKED,
        ACCOUNT_NO_PERMISSIONS,
        ACCOUNT_NOT_ACCEPTED_AGREEMENT,
        INVALID_USER_ACCOUNT,
        TEMPORARY_PASSWORD_EXPIRED,
        PASSWORD_CHANGE_REQUIRED,
        TWO_FACTOR_AUTHENTICATION_REQUIRED,
        TWO_FACTOR_AUTHENTICATION_FAILED,
        TWO_FACTOR_AUTHENTICATION_THROTTLED,
        VERSION_UPGRADE,
        CANNOT_CHANGE_PREDEFINED_PASSWORD,
        OAUTH2_SERVER_ERROR,
        AUTH_REALM_FAILED,
        INVALID_REALM,
        LOGIN_INVALID_ADDRESS,
        INVALID_CLIENT_CERT,
        NO_LOGIN_EMAIL,
        LOGIN_BY_EMAIL,
        LOGIN_ERROR,
        INFRASTRUCTURE_DIR_ERROR,
        FILE_SPACE_DIR_ERROR,
        PGDATA_UPGRADE_REQUIRED,
        RESTART_REQUIRED,
        SCHEMA_CREATE_FAIL,
        SCHEMA_UPGRADE_FAIL,
        SERVER_INIT_FAILED,
        SERVER_INITIALISING,
        INCOMPATIBLE_CONNECTION,
        CONNECTION_LOST,
        CONNECTION_TIMEOUT,
        ERROR_CONNECTING,
        CLIENT_DISCONNECTED,
        MULTIPLE_CONNECTIONS,
        PERMISSION_ERROR,
        FIRST_TIME_AUTH_FAIL,
        CONFIG_DIR_UPDATED,
        DIR_PERMISSION_ERROR,
        GRID_WORKER_ERROR,
        INITIAL_SETUP_REQUIRED,
        INVALID_TENANT,
        INVALID_ACCESS_CODE
    }

    private final ConErr connectionError;

    public ServerConnectionException(ConErr connectionError) {
        // With only a code, the message becomes the code's name, so AUTH_FAILED gives the message
        // AUTH_FAILED; a null code leaves the message null.
        super(connectionError == null ? null : connectionError.name());
        this.connectionError = connectionError;
    }

    /**
     * The message is taken as given here, so it may be null or empty; getBestDescription falls
     * back when it is.
     */
    public ServerConnectionException(ConErr connectionError, String message) {
        super(message);
        this.connectionError = connectionError;
    }

    public ServerConnectionException(ConErr connectionError, String message, Throwable cause) {
        super(message, cause);
        this.connectionError = connectionError;
    }

    public ConErr getConnectionError() {
        return connectionError;
    }

    /**
     * The message if there is one, else the message of the cause, else the name of the error code.
     */
    public String getBestDescription() {
        // Falls back in order from own message to cause message to code name, treating an empty
        // string as missing; for example, an empty message, a cause with a null message and code
        // CONNECTION_LOST give CONNECTION_LOST.
        String message = getMessage();
        if (message != null && !message.isEmpty()) {
            return message;
        }
        Throwable cause = getCause();
        if (cause != null && cause.getMessage() != null && !cause.getMessage().isEmpty()) {
            return cause.getMessage();
        }
        // String.valueOf yields the text null rather than throwing when the code is null.
        return String.valueOf(connectionError);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + connectionError + "]: " + getMessage();
    }
}
