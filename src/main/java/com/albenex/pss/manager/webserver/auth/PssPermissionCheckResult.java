package com.albenex.pss.manager.webserver.auth;

import java.lang.reflect.Method;

/**
 * What the invoker found out about a call before running it: the {@link PssPermissionRequired}
 * that governs the method (null when there is none) and the visit of the caller, if any.
 */
public class PssPermissionCheckResult {

    public final Method method;
    public final PssPermissionRequired pssPermissionRequired;
    public PssVisit visit;

    public PssPermissionCheckResult(Method method, PssPermissionRequired pssPermissionRequired) {
        this.method = method;
        this.pssPermissionRequired = pssPermissionRequired;
    }

    /**
     * The annotation on the method, or else on its class. Null when neither has one.
     */
    public static PssPermissionCheckResult forMethod(Method method, Class<?> serviceClass) {
        PssPermissionRequired required = method == null ? null : method.getAnnotation(PssPermissionRequired.class);
        if (required == null && method != null) {
            required = method.getDeclaringClass().getAnnotation(PssPermissionRequired.class);
        }
        if (required == null && serviceClass != null) {
            required = serviceClass.getAnnotation(PssPermissionRequired.class);
        }
        return new PssPermissionCheckResult(method, required);
    }
}
