/*
 * Unchecked exception that carries only a message, used for entity registration failures.
 */
package com.albenex.pss.manager.hibernate;

public class HibernateEntityRegistrationException extends RuntimeException {

    private static final long serialVersionUID = 4493665065681020543L;

    public HibernateEntityRegistrationException(String message) {
        super(message);
    }

}
