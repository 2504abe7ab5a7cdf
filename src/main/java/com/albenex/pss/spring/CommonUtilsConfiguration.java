/*
 * Registers a JsonSerializer bean as an anonymous subclass with no overrides, so its behaviour is
 * JsonSerializer's own.
 */
package com.albenex.pss.spring;

import com.albenex.pss.manager.util.JsonSerializer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommonUtilsConfiguration {
    
    @Bean
    JsonSerializer jsonSerializer() {
        return new JsonSerializer() {
        };
    }
    
}
