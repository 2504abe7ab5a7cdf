/*
 * Keeps the application's two Spring contexts in an enum singleton. The parent context holds only
 * the supplied Logic bean. The child context component-scans the listed packages and resolves
 * Logic through the parent. The constructor creates only empty, unrefreshed contexts, so
 * init(Logic, boolean) must run before either getBean method is used. close() shuts both contexts
 * down, child first.
 */
package com.albenex.pss.spring;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

public enum ApplicationContextHolder {
    INSTANCE;
    
    private static final String[] BASE_PACKAGES_TO_SCAN = new String[] {
            "com.albenex.pss.spring",
            "com.albenex.pss.manager.logic",
            "com.albenex.pss.manager.logic.notification",
            "com.albenex.pss.manager.logic.videos",
            "com.albenex.pss.manager.logic.report",
            "com.albenex.pss.manager.model.reports",
            "com.albenex.pss.manager.repositories",
            "com.albenex.pss.manager.webserver.api",
            "com.albenex.pss.manager.webserver.auth",
            "com.albenex.pss.micrometer"
    };
    
    private final Log log = Log.makeLog();
    
    private GenericWebApplicationContext genericApplicationContext;
    private AnnotationConfigWebApplicationContext applicationContext;
    
    private volatile boolean initialised;
    
    /**
     * Runs once, when INSTANCE is first used, and leaves unrefreshed contexts for init(Logic,
     * boolean) to fill.
     */
    ApplicationContextHolder() {
        log.info("Creating Spring application context...");
        init();
        log.info("Spring application context created");
    }
    
    public synchronized void init(Logic logic, boolean testMode) {
        // Outside test mode a second call is ignored, so the Logic from the first call stays
        // registered.
        if (initialised && !testMode) {
            log.warn("Spring application context already initialised.");
            return;
        }
        
        // Test mode discards both contexts and starts from new ones, so each call can register a
        // different Logic.
        if (testMode) {
            log.info("Resetting Spring application context...");
            init();
            log.info("Spring application context reset");
        }
        
        long startTime = System.currentTimeMillis();
        
        log.info("Initialising Spring application context.");
        genericApplicationContext.registerBean(Logic.class, () -> logic);
        // The parent is refreshed before the child so that the child's refresh can resolve Logic
        // from it, for example in LogicDependenciesConfiguration's constructor.
        genericApplicationContext.refresh();
        
        applicationContext.setParent(genericApplicationContext);
        applicationContext.scan(BASE_PACKAGES_TO_SCAN);
        applicationContext.refresh();
        
        long endTime = System.currentTimeMillis();
        log.info("Spring application context initialised in " + (endTime - startTime) + " ms.");
        
        // The flag is set only after both refreshes complete; if either refresh throws, it stays
        // false.
        initialised = true;
    }
    
    /**
     * Use only after init(Logic, boolean) has run. Spring applies args only when it has to create
     * a new instance, for example for a prototype bean.
     */
    public <T> T getBean(Class<T> beanClass, Object... args) {
        return applicationContext.getBean(beanClass, args);
    }

    /** The bean with the name, looked up as getBean(Class, Object...) does. */
    public <T> T getBean(String name, Class<T> beanClass) {
        return applicationContext.getBean(name, beanClass);
    }
    
    /*
     * Closes any active contexts and replaces them with fresh,
     * unrefreshed ones.
     */
    private void init() {
        // The child is closed before its parent, the reverse of the order in which they are
        // refreshed.
        if (applicationContext != null && applicationContext.isActive()) {
            applicationContext.close();
        }
        
        if (genericApplicationContext != null && genericApplicationContext.isActive()) {
            genericApplicationContext.close();
        }
        
        genericApplicationContext = new GenericWebApplicationContext();
        applicationContext = new AnnotationConfigWebApplicationContext();
    }
    
    public void close() {
        if (applicationContext != null && applicationContext.isActive()) {
            applicationContext.close();
        }
        
        if (genericApplicationContext != null && genericApplicationContext.isActive()) {
            genericApplicationContext.close();
        }
    }
}
