package com.albenex.pss.manager.clientserver;

/**
 * Stands in for an exception thrown by the service whose class a remote client might not have; it
 * keeps the original class name, message and stack trace.
 */
public class SafeRemoteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private SafeRemoteException(Throwable original) {
        super(original.getClass().getName() + ": " + original.getMessage(),
                original.getCause() == null ? null : safe(original.getCause()));
        setStackTrace(original.getStackTrace());
    }

    /**
     * Returns the throwable itself when its class is one a client has (JDK or project classes),
     * otherwise a SafeRemoteException copy of it.
     */
    public static Throwable safe(Throwable t) {
        if (t == null) {
            return null;
        }
        String name = t.getClass().getName();
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("com.albenex.")) {
            return t;
        }
        return new SafeRemoteException(t);
    }
}
