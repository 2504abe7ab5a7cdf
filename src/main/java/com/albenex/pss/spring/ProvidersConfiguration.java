/*
 * Exposes parts of the application's central Logic object, and the current HTTP request, as Spring
 * beans typed by small interfaces, so other beans depend on one narrow capability instead of all
 * of Logic. Most beans are method references or lambdas that call into Logic again at each use, so
 * they see current values rather than a snapshot taken when the bean was created. The request and
 * header providers read the servlet request bound to the calling thread, and the visit, username
 * and permission beans are built on top of them.
 */
package com.albenex.pss.spring;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.certificates.FootageSigningCertLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadSignatureVerifier;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.PssVisitProvider;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jetty.client.HttpClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Configuration
public class ProvidersConfiguration {

    /**
     * Backs most of the beans below; the beans built on the request, the HTTP client and the
     * signature verifier do not use it.
     */
    private final Logic logic;

    /**
     * Lets callers schedule long work without depending on Logic; the returned ScheduledFuture
     * lets the caller cancel the task or wait for it.
     */
    public interface LongTaskScheduler {
        ScheduledFuture<?> scheduleLongTask(Runnable command, long initialDelay, TimeUnit unit);

    }

    public ProvidersConfiguration(Logic logic) {
        this.logic = logic;
    }

    @Bean
    LongTaskScheduler longTaskScheduler() {
        // The method reference compiles because Logic.scheduleLongTask accepts the same Runnable,
        // long and TimeUnit arguments, and every call goes straight through to Logic.
        return logic::scheduleLongTask;
    }

    public interface GridDbCoreDistinguisher {
        boolean isDbCore();
    }

    @Bean
    GridDbCoreDistinguisher gridDbCoreDistinguisher() {
        // The grid logic is fetched and asked on every call, not once when the bean is created.
        return () -> logic.gridLogic().isDbCore();
    }

    public interface AppTempDirProvider extends Supplier<File> {
    }

    @Bean
    AppTempDirProvider appTempDirProvider() {
        return logic::getAppTempDir;
    }




    @Bean
    Supplier<AuditSession> auditSessionProvider() {
        // The session is looked up through the resolver on each call, not injected, so a caller
        // gets whatever instance the resolver yields for its current context.
        return () -> logic.dependencyResolver().getInstanceOf(AuditSession.class);
    }

    public interface DeviceProvider {
        Device getByDid(String did);
    }

    @Bean
    DeviceProvider deviceProvider() {
        return new DeviceProvider() {
            @Override
            public Device getByDid(String did) {
                DeviceController deviceController = logic.deviceLogic().findDeviceController(did);
                // Returns null when no controller is registered for the did, so callers must check
                // for null rather than catch an exception.
                return deviceController != null ? deviceController.getDevice() : null;
            }
        };
    }

    @Bean
    Supplier<DownloadSignatureVerifier> downloadSignatureVerifierProvider(FootageSigningCertLogic certLogic) {
        // Each call builds a new verifier from the trust anchors current at that moment, so a
        // certificate change applies to the next verification.
        return () -> new DownloadSignatureVerifier(certLogic.getTrustAnchors());
    }

    /**
     * Declared separately from Supplier because get may throw IOException, which Supplier.get
     * cannot declare.
     */
    public interface DownloadTempDirProvider {
        File get() throws IOException;
    }

    @Bean
    DownloadTempDirProvider downloadTempDirProvider() {
        return logic::getDownloadTempDir;
    }

    public interface ExportTempDirProvider extends Supplier<File> {
    }

    @Bean
    ExportTempDirProvider exportTempDirProvider() {
        return logic::getTempExportDir;
    }

    @Bean
    Supplier<HttpClient> httpClientProvider() {
        return () -> {
            try {
                return HttpUtil.getHttpClient();
            } catch (IOException e) {
                // Supplier.get cannot throw checked exceptions, so a failure to obtain the client
                // reaches the caller as an unchecked RuntimeException wrapping the IOException.
                throw new RuntimeException(e);
            }
        };
    }

    @Bean
    Supplier<HttpServletRequest> httpRequestProvider() {
        // Reads the request bound to the current thread at each call; outside request handling,
        // currentRequestAttributes throws IllegalStateException rather than returning null.
        return () -> ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    public interface HttpRequestHeaderValueProvider extends Function<String,String> {
    }

    @Bean
    HttpRequestHeaderValueProvider httpRequestHeaderValueProvider() {
        // Looks up a header of the current request by name; getHeader yields null when the request
        // has no header of that name.
        return name -> httpRequestProvider().get().getHeader(name);
    }

    public interface PlayQualityProvider extends Function<String,PlayQuality> {
    }

    @Bean
    PlayQualityProvider playQualityProvider() {
        return logic::getDefaultPlayQuality;
    }

    @Bean
    Supplier<Settings> settingsProvider() {
        // logic.getSettings() is evaluated only once, when this bean is created; only get is
        // repeated on each call, so the bean stays bound to that one settings holder.
        return logic.getSettings()::get;
    }

    @Bean
    Supplier<PssVisit> pssVisitProvider() {
        // Hands the request supplier to PssVisitProvider as its source of the current request.
        return new PssVisitProvider(httpRequestProvider());
    }

    /**
     * A narrow view of a visit's permission checks, so callers can test permissions without
     * depending on PssVisit.
     */
    public interface UserPermissionChecker {
        boolean hasPermission(PssPermission permission);

        boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long objectId, SpecificActionPermission.ActionType action);
    }

    @Bean
    Supplier<UserPermissionChecker> pssUserPermissionCheckerProvider() {
        return () -> {
            // The visit is fetched once per get(), so the returned checker keeps answering for
            // that visit; call get() again to check against a later visit.
            final PssVisit userPermissionProvider = pssVisitProvider().get();

            return new UserPermissionChecker() {
                @Override
                public boolean hasPermission(PssPermission permission) {
                    return userPermissionProvider.hasPermission(permission);
                }

                @Override
                public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long objectId, SpecificActionPermission.ActionType action) {
                    return userPermissionProvider.hasSpecificPermission(objectType, objectId, action);
                }
            };
        };
    }

    /**
     * Named subtypes of Supplier give each bean its own type, so injection by type can tell this
     * apart from UsernameProvider, which would otherwise also be just a Supplier<String>.
     */
    public interface SchemaFingerprintProvider extends Supplier<String> {
    }

    @Bean
    SchemaFingerprintProvider schemaFingerprintProvider() {
        return logic::getSchemaFingerprint;
    }

    @Bean
    Supplier<PssServerListenerSet> serverListenersProvider() {
        return logic::getServerListeners;
    }

    public interface SystemEventTimerProvider extends Supplier<Timer> {
    }

    @Bean
    SystemEventTimerProvider systemEventTimerProvider() {
        return logic::getSystemEventTimer;
    }

    public interface UsernameProvider extends Supplier<String> {
    }

    @Bean
    UsernameProvider usernameProvider() {
        // The visit is resolved on every call, so the name follows the request that is current
        // when get is called.
        return () -> pssVisitProvider().get().getUsername();
    }
}
