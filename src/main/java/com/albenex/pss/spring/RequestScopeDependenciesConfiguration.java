/*
 * Defines beans that are created once per HTTP request: the caller's visit, a resource context
 * over the current request and response, and an audit session built from both. Each bean reads the
 * servlet request and response bound to the current thread through Spring's RequestContextHolder,
 * so it can only be created while a request is being handled.
 */
package com.albenex.pss.spring;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Configuration
public class RequestScopeDependenciesConfiguration {

    @Bean
    @RequestScope
    PssVisit pssVisit() {
        // The two false flags are passed unchanged to PssVisit.get; auditSession allows for a null
        // result.
        return PssVisit.get(httpServletRequest(), false, false);
    }

    @Primary
    @Bean
    @RequestScope
    PssResourceContext defaultPssResourceContext() {
        return new PssResourceContext() {
            @Override
            public ServletContext getServletContext() {
                return httpServletRequest().getServletContext();
            }

            @Override
            public HttpServletRequest getHttpRequest() {
                return httpServletRequest();
            }

            @Override
            public HttpServletResponse getHttpResponse() {
                return httpServletResponse();
            }
        };
    }

    @Bean
    Supplier<PssResourceContext> pssResourceContextProvider() {
        // A plain Supplier lets a caller fetch the context at the moment it needs it, not at
        // injection time.
        return this::defaultPssResourceContext;
    }

    @Bean
    @RequestScope
    AuditSession auditSession() {
        PssVisit pssVisit = pssVisit();
        // With no visit, the audit session still records the request, but with a null user.
        var user = pssVisit == null ? null : pssVisit.getAuditEntryUser();
        return AuditSession.from(user, httpServletRequest());
    }

    private HttpServletRequest httpServletRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    private HttpServletResponse httpServletResponse() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
    }

}
