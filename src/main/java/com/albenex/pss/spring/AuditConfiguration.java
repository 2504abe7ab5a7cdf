/*
 * Adds the audit package, which the holder's scan list omits, to component scanning.
 */
package com.albenex.pss.spring;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("com.albenex.pss.manager.audit")
public class AuditConfiguration {
}
