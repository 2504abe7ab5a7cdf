/*
 * Provides a LogFactory bean that builds each Log from a fully qualified class name. Injected code
 * can therefore ask for a logger without calling Log directly.
 */
package com.albenex.pss.spring;

import com.albenex.pss.util.Log;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FactoriesConfiguration {
    
    @Bean
    LogFactory logFactory() {
        return new LogFactory() {
            
            @Override
            public Log create(Class<?> clazz) {
                return Log.makeLogForClassName(clazz.getName());
            }
            
            @Override
            public Log create(Object obj) {
                // Uses the runtime class, so a subclass instance gets the subclass's name. A null
                // argument throws NullPointerException at getClass().
                return create(obj.getClass());
            }
        };
    }
    
    public interface LogFactory {
        Log create(Class<?> clazz);
        Log create(Object obj);
    }
}
