/*
 * Maps each repository contract interface to the concrete class that implements it, so
 * EntityRepositoryFactory can build a repository by reflection from nothing but the interface it
 * was asked for. The table is a static map, filled once when the class is initialised and only
 * read afterwards, so every instance of this Spring component shares it. A contract with no entry
 * here still compiles wherever it is used, and fails only at runtime when the factory first
 * resolves it.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.database.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.logic.transcription.DbTranscriptFileRepository;
import com.albenex.pss.manager.logic.transcription.TranscriptFileRepository;
import com.albenex.pss.manager.repositories.impl.DeviceSavedSearchRepositoryImpl;
import com.albenex.pss.manager.repositories.impl.DockControllerSavedSearchRepositoryImpl;

import java.util.HashMap;

import org.springframework.stereotype.Component;

@Component
public class DefaultEntityRepositoryResolver implements EntityRepositoryResolver {

    /**
     * Keyed by contract interface and valued by implementation class. Because both sides are
     * Class<?>, the compiler never checks that a value implements its key, so each pair must be
     * kept consistent by hand. A second put for the same key silently replaces the first.
     */
    private static final HashMap<Class<?>, Class<?>> repositories = new HashMap<>();

    static {
        repositories.put(AssetFileRepository.class, AssetFileRepositoryImpl.class);
        repositories.put(AuditEntryRepository.class, AuditEntryRepositoryImpl.class);
        repositories.put(AuditLocationRepository.class, AuditLocationRepositoryImpl.class);
        repositories.put(AuditUserRepository.class, AuditUserRepositoryImpl.class);
        repositories.put(BasestationRepository.class, BasestationRepositoryImpl.class);
        repositories.put(BatteryStatusEventRepository.class, BatteryStatusEventRepositoryImpl.class);
        repositories.put(ChargeEntryRepository.class, ChargeEntryRepositoryImpl.class);
        repositories.put(CustomFieldRepository.class, CustomFieldRepositoryImpl.class);
        repositories.put(CustomReportScheduleRepository.class, CustomReportScheduleRepositoryImpl.class);
        repositories.put(DeviceAvailabilityHistoryRepository.class, DeviceAvailabilityHistoryRepositoryImpl.class);
        repositories.put(DeviceRepository.class, DeviceRepositoryImpl.class);
        repositories.put(DeviceSavedSearchRepository.class, DeviceSavedSearchRepositoryImpl.class);
        repositories.put(DockControllerSavedSearchRepository.class, DockControllerSavedSearchRepositoryImpl.class);
        repositories.put(ExportJobRepository.class, ExportJobRepositoryImpl.class);
        repositories.put(GeoFixEntryRepository.class, GeoFixEntryRepositoryImpl.class);
        repositories.put(GridCoreRepository.class, GridCoreRepositoryImpl.class);
        repositories.put(GridWorkerRepository.class, GridWorkerRepositoryImpl.class);
        repositories.put(IncidentRepository.class, IncidentRepositoryImpl.class);
        repositories.put(InstallationFlagsRepository.class, InstallationFlagsRepositoryImpl.class);
        repositories.put(PssUserAndGroupRepository.class, PssUserAndGroupRepositoryImpl.class);
        repositories.put(PssUserRepository.class, PssUserRepositoryImpl.class);
        repositories.put(RecordingReviewCycleRepository.class, RecordingReviewCycleRepositoryImpl.class);
        repositories.put(RecordingReviewEligibleRecordingRepository.class, RecordingReviewEligibleRecordingRepositoryImpl.class);
        repositories.put(RecordingReviewRepository.class, RecordingReviewRepositoryImpl.class);
        repositories.put(RecordingReviewUserReviewCycleRepository.class, RecordingReviewUserReviewCycleRepositoryImpl.class);
        repositories.put(ReportRepository.class, ReportRepositoryImpl.class);
        repositories.put(ThemeResourceRepository.class, ThemeResourceRepositoryImpl.class);
        repositories.put(UserPairingProfileRepository.class, UserPairingProfileRepositoryImpl.class);
        repositories.put(VdsSiteAccountRepository.class, VdsSiteAccountRepositoryImpl.class);
        repositories.put(VdsSiteExportRepository.class, VdsSiteExportRepositoryImpl.class);
        repositories.put(VideoFileRepository.class, VideoFileRepositoryImpl.class);
        repositories.put(ScheduledReportRepository.class, ScheduledReportRepositoryImpl.class);

        // Implementations need not sit in this package or end in Impl: this entry and the two
        // saved-search entries above point into other packages.
        repositories.put(TranscriptFileRepository.class, DbTranscriptFileRepository.class);
        repositories.put(ReviewGoalRepository.class, ReviewGoalRepositoryImpl.class);
        repositories.put(ReviewGroupRepository.class, ReviewGroupRepositoryImpl.class);
        repositories.put(CyclePooledReviewRepository.class, CyclePooledReviewRepositoryImpl.class);
        repositories.put(ReviewCycleRepository.class, ReviewCycleRepositoryImpl.class);
        repositories.put(ReviewGroupCycleRepository.class, ReviewGroupCycleRepositoryImpl.class);
    }

    @Override
    public <E extends HibernateEntityBase, I extends EntityRepository<E>, C extends I> Class<C> resolve(Class<I> clazz) {
        // Example: resolve(DeviceRepository.class) finds DeviceRepositoryImpl.class and returns it
        // cast to the caller's type. The cast is unchecked, so a mismatched pair would surface
        // only when the created instance is used.
        Class<?> implClass = repositories.get(clazz);
        if (implClass != null) {
            return (Class<C>) implClass;
        } else {
            // A null contract also reaches this branch, because HashMap.get(null) returns null
            // here, but clazz.getName() then throws NullPointerException instead of this
            // exception.
            throw new RuntimeException("Unable to resolve repository implementation for contract " + clazz.getName());
        }
    }
}
