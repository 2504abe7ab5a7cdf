/*
 * Base for logic objects that forwards shutdown checks, Hibernate context access, site and
 * settings lookups, permission checks and audit logging to one shared Logic instance. It also
 * resolves a MetricsRecorder and an AuditRepositoryFactory from the Logic's dependency resolver on
 * first use and caches them for later calls. Subclasses use these protected helpers instead of
 * reaching into Logic for each of these concerns.
 */
package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.ShutDownInProgress;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.micrometer.DummyMetricsRecorder;
import com.albenex.pss.micrometer.MetricsRecorder;
import com.albenex.pss.util.DependencyResolver;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class provides some core functionality that is commonly required in many logic objects
 */
public abstract class BaseLogic {
   protected Logic logic;
   protected MetricsRecorder metricsRecorder;
   protected PssServerListenerSet listeners;
   /**
    * Starts empty and is filled by the first getAuditRepositoryFactory call, so the factory is
    * resolved lazily and then shared by every thread using this object.
    */
   protected AtomicReference<AuditRepositoryFactory> auditRepositoryFactoryRef;

   public BaseLogic(Logic logic, PssServerListenerSet listeners) {
      this.logic = logic;
      this.listeners = listeners;
      this.auditRepositoryFactoryRef = new AtomicReference<>();
   }

   public Logic getLogic() {
      return logic;
   }

   /** Called once the logic is created and the database is ready; starts the logic's own work. */
   public void start() {
   }

   /** Called when the whole server has finished starting. */
   public void initComplete() {
   }

   /** Called when the server stops. */
   public void shutdown() {
   }

   /**
    * ShutDownInProgress is thrown without a throws clause, so it is unchecked and unwinds through
    * callers that don't catch it.
    */
   protected void throwIfShuttingDown() {
      if (logic.isShuttingDown()) {
         throw new ShutDownInProgress();
      }
   }

   protected PssHibernateThreadContext getReadOnlyContext() {
      return logic.getReadOnlyContext();
   }

   protected PssHibernateThreadContext getContext() {
      return logic.getContext();
   }

   /**
    * Same as getOuterContext(true); the joinable flag is simply forwarded to Logic.
    */
   protected PssHibernateThreadContext getOuterContext() {
      return logic.getOuterContext(true);
   }

   protected Site getSite() {
      return logic.getSite();
   }

   protected InitSettings getInitSettings() {
      return logic.getInitSettings();
   }

   protected SettingsController getSettings() {
      return logic.getSettings();
   }

   protected PssHibernateThreadContext getOuterContext(boolean joinable) {
      return logic.getOuterContext(joinable);
   }

   protected boolean havePermission(PssSubject user, PssPermission permission) {
      return logic.havePermission(user, permission);
   }

   protected void log(AuditEntry entry) {
      logic.log(entry);
   }

   protected void log(AuditEntry entry, List<AuditLogTranslation> translations, boolean triggerMetadataReplication) {
      logic.log(entry, translations, triggerMetadataReplication);
   }

   /**
    * The fast path reads the cached field without locking; only a miss enters the synchronized
    * block, where the field is checked again so the resolver is asked at most once per object.
    */
   protected MetricsRecorder metricsRecorder() {
      MetricsRecorder ref = metricsRecorder;
      if (ref != null) {
         return ref;
      }
      synchronized (this) {
         DependencyResolver resolver = logic.dependencyResolver();
         // With no resolver yet, a DummyMetricsRecorder is returned but not cached, so a later
         // call retries once a resolver exists.
         if (resolver == null) {
            return DummyMetricsRecorder.INSTANCE;
         }
         if (metricsRecorder == null) {
            metricsRecorder = logic.dependencyResolver().getInstanceOf(MetricsRecorder.class);
         }
      }
      return metricsRecorder;
   }

   protected AuditRepositoryFactory getAuditRepositoryFactory() {
      // The stored factory is kept once non-null; under contention updateAndGet may run the
      // function more than once, so the resolver can be asked repeatedly before the first stored
      // value wins.
      return auditRepositoryFactoryRef.updateAndGet(existing-> existing != null ? existing : logic.dependencyResolver().getInstanceOf(AuditRepositoryFactory.class));
   }
}
