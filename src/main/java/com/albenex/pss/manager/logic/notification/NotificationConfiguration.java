/*
 * Declares Spring bean definitions for the device-escalation message builders, each assembled from
 * collaborators pulled out of the dependency resolver when the bean is created. Prototype scope
 * gives each container request its own builder, which fits the builder interface accumulating
 * event, recipient and address state through its with-methods before build().
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.notification.device.escalation.DefaultDeviceEscalationNotificationMessageBuilder;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStartPushNotificationMessageBuilder;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStopPushNotificationMessageBuilder;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.DependencyResolver;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class NotificationConfiguration {

    private final DependencyResolver dependencyResolver;

    public NotificationConfiguration(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * The default builder is the class mapped for EMAIL and SMS on both escalation start and stop
     * events in NotificationMessageBuilderFactory; it needs settings, streaming and self-service
     * logic.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public DefaultDeviceEscalationNotificationMessageBuilder deviceEscalationNotificationMessageBuilder() {
        // Collaborators are resolved inside the method on every call rather than injected once
        // into this configuration, so each new builder receives whatever the resolver returns at
        // that moment.
        InitSettings initSettings = dependencyResolver.getInstanceOf(InitSettings.class);
        StreamingLogic streamingLogic = dependencyResolver.getInstanceOf(StreamingLogic.class);
        SelfServiceLogic selfServiceLogic = dependencyResolver.getInstanceOf(SelfServiceLogic.class);
        return new DefaultDeviceEscalationNotificationMessageBuilder(initSettings, streamingLogic, selfServiceLogic);
    }

    /**
     * Push builder for escalation start; unlike the default builder it takes no self-service
     * logic.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public DeviceEscalationStartPushNotificationMessageBuilder deviceEscalationStartPushNotificationMessageBuilder() {
        InitSettings initSettings = dependencyResolver.getInstanceOf(InitSettings.class);
        StreamingLogic streamingLogic = dependencyResolver.getInstanceOf(StreamingLogic.class);
        return new DeviceEscalationStartPushNotificationMessageBuilder(initSettings, streamingLogic);
    }

    /**
     * Push builder for escalation stop needs only the init settings.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public DeviceEscalationStopPushNotificationMessageBuilder deviceEscalationStopPushNotificationMessageBuilder() {
        InitSettings initSettings = dependencyResolver.getInstanceOf(InitSettings.class);
        return new DeviceEscalationStopPushNotificationMessageBuilder(initSettings);
    }
}
