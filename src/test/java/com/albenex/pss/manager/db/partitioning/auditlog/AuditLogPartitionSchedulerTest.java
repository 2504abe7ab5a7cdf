/*
 * Builds the server's Spring contexts twice, with audit log partitioning on and off, and compares
 * the cron tasks each registers. scheduledJobs gives a parent context a Logic proxy, answering
 * only the three calls the configuration makes, and a GridDbCoreDistinguisher. It refreshes a
 * child web context with LogicDependenciesConfiguration and PssDatabaseContextProviderImpl on that
 * parent. It then lists each cron task as its text plus its expression and closes both contexts.
 */
package com.albenex.pss.manager.db.partitioning.auditlog;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.spring.LogicDependenciesConfiguration;
import com.albenex.pss.spring.ProvidersConfiguration;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.objenesis.ObjenesisStd;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The server's Spring configuration (built as ApplicationContextHolder builds it: Logic in a parent context, the
 * scheduling configuration in the child) schedules the daily audit log partition creation at 5:00 when the init
 * settings turn audit log partitioning on, and leaves it out when they do not.
 */
class AuditLogPartitionSchedulerTest {

    @Test
    void partitionCreationIsScheduledWhenPartitioningIsOn() {
        // Spring's six-field cron "0 0 5 * * *" is second 0, minute 0, hour 5, every day.
        assertEquals(List.of(AuditLogPartitionScheduler.class.getName() + ".triggerPartitionCreation at 0 0 5 * * *"), scheduledJobs(true));
        // With partitioning off, no cron task is expected at all.
        assertEquals(List.of(), scheduledJobs(false));
    }

    private static List<String> scheduledJobs(boolean partitioning) {
        TypedProperties properties = new TypedProperties();
        // The only property set; every other init setting keeps its default.
        properties.setProperty("database.auditLog.partitioning.enabled", Boolean.toString(partitioning));
        InitSettings settings = new InitSettings(properties);
        // a Logic with these init settings and blank settings, as far as the configuration reads it
        ObjenesisStd blank = new ObjenesisStd();
        Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[]{Logic.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getInitSettings" -> settings;
                    case "getSettings" -> new SettingsController(blank.newInstance(Settings.class), null, null);
                    case "certificateLogic" -> blank.newInstance(CertificateLogic.class);
                    default -> null;
                });
        GenericApplicationContext parent = new GenericApplicationContext();
        parent.registerBean(Logic.class, () -> logic);
        // The lambda implements the distinguisher and always answers true.
        parent.registerBean(ProvidersConfiguration.GridDbCoreDistinguisher.class, () -> () -> true);
        // The parent is refreshed first so the child can resolve Logic from it.
        parent.refresh();
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.setParent(parent);
        context.register(LogicDependenciesConfiguration.class, PssDatabaseContextProviderImpl.class);
        context.refresh();
        try {
            // Only cron tasks are kept; each is rendered as the task's toString, " at ", and its
            // expression.
            return context.getBean(ScheduledTaskHolder.class).getScheduledTasks().stream()
                    .filter(t -> t.getTask() instanceof CronTask)
                    .map(t -> t + " at " + ((CronTask) t.getTask()).getExpression())
                    .toList();
        } finally {
            // The child is closed before its parent.
            context.close();
            parent.close();
        }
    }
}
