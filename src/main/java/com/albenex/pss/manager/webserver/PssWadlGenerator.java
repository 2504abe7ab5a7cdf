package com.albenex.pss.manager.webserver;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.UriInfo;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.cxf.jaxrs.model.ClassResourceInfo;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.jaxrs.model.Parameter;
import org.apache.cxf.jaxrs.model.wadl.ElementQNameResolver;
import org.apache.cxf.jaxrs.model.wadl.WadlGenerator;
import org.apache.cxf.message.Message;

/**
 * The WADL provider of the web API ("?_wadl"). It documents only the resource classes marked
 * {@link IncludeInWadl}, and leaves out their methods marked {@link HideInWadl}.
 */
public class PssWadlGenerator extends WadlGenerator {

    /**
     * When true (WADL disabled in the init settings) "?_wadl" requests are not answered with a
     * WADL document but passed on like any other request.
     */
    public static volatile boolean ignoreRequest;

    @Override
    public void filter(ContainerRequestContext context) {
        if (!ignoreRequest) {
            super.filter(context);
        }
    }

    @Override
    public List<ClassResourceInfo> getResourcesList(Message m, UriInfo ui) {
        return super.getResourcesList(m, ui).stream()
            .filter(cri -> cri.getServiceClass() != null && cri.getServiceClass().isAnnotationPresent(IncludeInWadl.class))
            .collect(Collectors.toList());
    }

    @Override
    protected boolean handleOperation(StringBuilder sb, Set<Class<?>> jaxbTypes, ElementQNameResolver qnameResolver,
            Map<Class<?>, QName> clsMap, OperationResourceInfo ori, Map<Parameter, Object> classParams,
            OperationResourceInfo nextOp, boolean resourceTagOpened, boolean isJson, int index) {
        Method method = ori.getAnnotatedMethod() != null ? ori.getAnnotatedMethod() : ori.getMethodToInvoke();
        if (method != null && method.isAnnotationPresent(HideInWadl.class)) {
            return resourceTagOpened;
        }
        return super.handleOperation(sb, jaxbTypes, qnameResolver, clsMap, ori, classParams, nextOp, resourceTagOpened, isJson, index);
    }
}
