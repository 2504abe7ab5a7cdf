/*
 * Registers the annotated configuration only when the init settings of the Logic bean enable audit
 * log partitioning.
 */
package com.albenex.pss.manager.db.partitioning.auditlog;

import com.albenex.pss.manager.model.Logic;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class AuditLogPartitioningEnabledCondition implements Condition {
    @Override
    public boolean matches(@NonNull ConditionContext context, @NonNull AnnotatedTypeMetadata metadata) {
        ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
        // Without a bean factory the setting cannot be read, so the feature is treated as
        // disabled.
        if (beanFactory == null) {
            return false;
        }

        // getBean fails if no Logic bean exists when the condition is evaluated.
        Logic logic = beanFactory.getBean(Logic.class);
        return logic.getInitSettings().isAuditLogPartitioningEnabled();
    }
}
