/*
 * Wraps a Session implementation in a dynamic proxy for a given interface, so each call is checked
 * and counted as activity before it reaches the implementation. The handler built in
 * createSessionCheckProxy consults the three static predicates on the interface's Method, so the
 * annotations take effect only when declared on the interface methods. A call that fails the
 * validity check throws NoAuthorisationError before the session is touched, and exceptions thrown
 * by the target are logged and rethrown through SafeRemoteException.safe.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.auth.NoAuthorisationError;
import com.albenex.pss.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SessionUtil {

	private static final Log LOG = Log.makeLog();
	
	private SessionUtil() {
	}
	
	/**
	 * ifc must be an interface, since Proxy.newProxyInstance rejects a class, and implementation
	 * must implement it for Method.invoke to reach it.
	 */
	public static <S> S createSessionCheckProxy(Class<S> ifc, final Session implementation) {
		@SuppressWarnings("unchecked")
		S proxy = (S) Proxy.newProxyInstance(ifc.getClassLoader(), new Class[] { ifc },
                new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						
						boolean requiresValidSession = methodRequiresValidSession(method);
						if (requiresValidSession && !implementation.checkIfStillValid()) {
                            LOG.error("Session has expired calling method %s.%s()", 
                                    implementation.getClass().getSimpleName(), method.getName());
							throw new NoAuthorisationError("Session has expired");
						}
						
						try {
							// The validity check runs first, so a call on an expired session
							// refreshes neither timer; a method marked DoesNotPreventTimeout alone
							// touches nothing, and adding PreventsConnectionTimeout makes it touch
							// only the connection timer.
							if (methodPreventsTimeout(method)) {
								implementation.touched();
							}
							if (methodPreventsConnectionTimeout(method)) {
							    implementation.connectionTouched();
							}
							
							return method.invoke(implementation, args);
							
						} catch (InvocationTargetException e) {
                            Throwable cause = e.getCause();
							LOG.error(cause, "Error thrown trying to invoke method %s", method.getName());
							throw SafeRemoteException.safe(cause);
						} 
					}
				});
		return proxy;
	}
	
	
    public static boolean methodPreventsConnectionTimeout(Method method) {
        boolean prevents = method.isAnnotationPresent(Session.PreventsConnectionTimeout.class);
        return prevents || methodPreventsTimeout(method);

    }
	
	public static boolean methodPreventsTimeout(Method method) {
	    return !method.isAnnotationPresent(Session.DoesNotPreventTimeout.class);
    }


    public static boolean methodRequiresValidSession(Method method) {
		return !method.getName().equals("equals") 
				&& !method.getName().equals("hashCode")
				&& !method.getName().equals("toString")
				&& !method.isAnnotationPresent(Session.NoValidSessionRequired.class);
	}
	
}
