package com.albenex.pss.manager.clientserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A client session on the service that times out when idle; {@link SessionUtil} wraps it in a proxy
 * that checks and touches it on each call. The nested annotations mark the interface methods that
 * behave otherwise.
 */
public interface Session {

    /**
     * False once the session has timed out or been closed.
     */
    boolean checkIfStillValid();

    /**
     * Records user activity, restarting the idle timeout.
     */
    void touched();

    /**
     * Records that the client is still connected, restarting the connection timeout.
     */
    void connectionTouched();

    /**
     * A call to the method does not count as activity.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface DoesNotPreventTimeout {
    }

    /**
     * A call to the method keeps the connection alive even where it does not count as activity.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface PreventsConnectionTimeout {
    }

    /**
     * The method may be called on an expired session.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface NoValidSessionRequired {
    }
}
