/*
 * Base Jetty handler that serves a fixed set of exact paths and dispatches each request by HTTP
 * method to the per-method handler interfaces that the concrete subclass implements. The
 * constructor builds the Allow header value from those interfaces once. handle checks the path,
 * runs the optional SecurityHandler, then casts this to the interface for the request's method.
 * Methods the subclass does not implement are answered with 405 and that Allow list.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public abstract class CommsResourceHandler extends Handler.Abstract {

    public static final String METHOD_NOT_ALLOWED = "Method not allowed";
    private String[] paths;
    private SecurityHandler securityHandler;

    /**
     * Methods this subclass supports, joined by StringUtil.cList, for example only POST for a
     * class implementing just PostHandler; sent in the Allow header of every 405.
     */
    private final String allow;
    
    public CommsResourceHandler(String[] paths, SecurityHandler securityHandler) {
        this.paths = paths;
        this.securityHandler = securityHandler;

        List<String> methods = new ArrayList<>(9);
        if (this instanceof GetHandler) {
            methods.add(HttpMethod.GET.asString());
        }
        if (this instanceof PostHandler) {
            methods.add(HttpMethod.POST.asString());
        }
        if (this instanceof PutHandler) {
            methods.add(HttpMethod.PUT.asString());
        }
        if (this instanceof DeleteHandler) {
            methods.add(HttpMethod.DELETE.asString());
        }
        if (this instanceof HeadHandler) {
            methods.add(HttpMethod.HEAD.asString());
        }
        if (this instanceof OptionsHandler) {
            methods.add(HttpMethod.OPTIONS.asString());
        }
        if (this instanceof MoveHandler) {
            methods.add(HttpMethod.MOVE.asString());
        }
        if (this instanceof ConnectHandler) {
            methods.add(HttpMethod.CONNECT.asString());
        }
        if (this instanceof TraceHandler) {
            methods.add(HttpMethod.TRACE.asString());
        }
        allow = StringUtil.cList(methods);
    }

    public CommsResourceHandler(String path, SecurityHandler securityHandler) {
        this(new String[] { path }, securityHandler);
    }

    @Override
    public boolean handle(final Request request, final Response response, final Callback callback) throws Exception {
        // Paths must match exactly, with no prefix matching; returning false lets Jetty offer the
        // request to the next handler.
        if (!Arrays.asList(paths).contains(request.getHttpURI().getPath())) {
            return false;
        }

        if (securityHandler != null) {
            // The SecurityHandler gets the same callback; any status other than 200 afterwards is
            // taken as a rejection, and the request is reported as not handled here.
            securityHandler.handle(request, response, callback);

            if (response.getStatus() != 200) {
                return false;
            }
        }

        HttpMethod method = HttpMethod.fromString(request.getMethod());
        // fromString returns null for a method name Jetty does not know, which is answered with
        // 405 and a failed callback.
        if (method == null) {
            methodNotAllowed(response);
            callback.failed(new IOException(METHOD_NOT_ALLOWED));
            return true;    // we have handled but done it unsuccessfully
        }
        try {
            // Each case casts this to the matching interface, so the cast is itself the check that
            // the method is supported.
            switch (method) {
            case GET:
                ((GetHandler)(this)).handleGet(request, response);
                break;
            case POST:
                ((PostHandler)(this)).handlePost(request, response);
                break;
            case PUT:
                ((PutHandler)(this)).handlePut(request, response);
                break;
            case DELETE:
                ((DeleteHandler)(this)).handleDelete(request, response);
                break;
            case HEAD:
                ((HeadHandler)(this)).handleHead(request, response);
                break;
            case OPTIONS:
                ((OptionsHandler)(this)).handleOptions(request, response);
                break;
            case MOVE:
                ((MoveHandler)(this)).handleMove(request, response);
                break;
            case CONNECT:
                ((ConnectHandler)(this)).handleConnect(request, response);
                break;
            case TRACE:
                ((TraceHandler)(this)).handleTrace(request, response);
                break;
            default:
                methodNotAllowed(response);
                callback.failed(new IOException(METHOD_NOT_ALLOWED));
                return true;    // we have handled but done it unsuccessfully
            }
        } catch(ClassCastException e) {
            // Reached when the subclass lacks the interface for a known method, for example a PUT
            // sent to a PostHandler-only class; unlike the unknown-method path, the callback still
            // succeeds below.
            methodNotAllowed(response);
            // return true anyway
        }
        callback.succeeded();
        return true;
    }
    
    private void methodNotAllowed(Response response) {
        response.setStatus(405);
        response.getHeaders().add(HttpHeader.ALLOW.asString(), allow);        
    }
    
}
