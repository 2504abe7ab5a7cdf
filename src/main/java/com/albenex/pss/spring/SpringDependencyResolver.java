/*
 * Implements DependencyResolver by passing both by-type and by-name-and-type lookups to an
 * ApplicationContextHolder, so code outside Spring injection can obtain Spring beans.
 */
package com.albenex.pss.spring;

import com.albenex.pss.util.DependencyResolver;

import org.springframework.stereotype.Component;

@Component
public class SpringDependencyResolver implements DependencyResolver {

    private final ApplicationContextHolder contextHolder;

    public SpringDependencyResolver(ApplicationContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    /**
     * The no-argument form binds to the shared ApplicationContextHolder.INSTANCE.
     */
    public SpringDependencyResolver() {
        this(ApplicationContextHolder.INSTANCE);
    }

    @Override
    public <T> T getInstanceOf(Class<T> clazz) {
        return contextHolder.getBean(clazz);
    }

    @Override
    public <T> T getInstanceOf(String name, Class<T> clazz) {
        return contextHolder.getBean(name, clazz);
    }

}
