package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.PssResource;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageContentsList;
import org.apache.cxf.transport.http.AbstractHTTPDestination;

/**
 * Base of the JAX-RS invokers that look at a call before the resource method runs. The subclass
 * gets the servlet request, the Logic and the method's {@link PssPermissionRequired}; an empty
 * list from it lets the call go on, a non-empty list is sent back instead of calling the method.
 */
public abstract class AbstractPssJaxrsInvoker extends JAXRSInvoker {

    @Override
    public Object invoke(Exchange exchange, Object request, Object resourceObject) {
        MessageContentsList result = check(exchange);
        if (result != null && !result.isEmpty()) {
            return result;
        }
        return super.invoke(exchange, request, resourceObject);
    }

    /**
     * Runs this invoker's checks for the exchange; null or empty means the call may go on.
     */
    protected MessageContentsList check(Exchange exchange) {
        Message in = exchange.getInMessage();
        HttpServletRequest request = (HttpServletRequest) in.get(AbstractHTTPDestination.HTTP_REQUEST);
        ServletContext context = (ServletContext) in.get(AbstractHTTPDestination.HTTP_CONTEXT);
        if (context == null && request != null) {
            context = request.getServletContext();
        }
        Logic logic = context == null ? null : (Logic) context.getAttribute(PssResource.LOGIC_INIT_PARAM);
        return invoke(context, request, logic, getPermissionCheckResult(exchange));
    }

    protected static PssPermissionCheckResult getPermissionCheckResult(Exchange exchange) {
        OperationResourceInfo ori = exchange.get(OperationResourceInfo.class);
        if (ori == null) {
            return new PssPermissionCheckResult(null, null);
        }
        Method method = ori.getAnnotatedMethod() != null ? ori.getAnnotatedMethod() : ori.getMethodToInvoke();
        Class<?> serviceClass = ori.getClassResourceInfo() == null ? null : ori.getClassResourceInfo().getServiceClass();
        return PssPermissionCheckResult.forMethod(method, serviceClass);
    }

    protected static boolean isSubResourceLocator(Exchange exchange) {
        OperationResourceInfo ori = exchange.get(OperationResourceInfo.class);
        return ori != null && ori.isSubResourceLocator();
    }

    protected abstract MessageContentsList invoke(ServletContext context, HttpServletRequest request, Logic logic, PssPermissionCheckResult permissionCheckResult);
}
