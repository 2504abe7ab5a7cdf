/*
 * Lists the optional product features, each with a restart flag, two replication flags and one or
 * more license names, and answers whether a feature is active. initEnabledFeatures and
 * initLicencedFeatures must run before any has check. Outside unit tests, a feature counts only
 * when it is in both the enabled set and the licensed set. A unit-test set, once installed,
 * overrides both and is the only set consulted until it is cleared. fromFeatureName maps a license
 * name, including aliases, back to its constant.
 */
package com.albenex.pss.manager.auth;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.CollectionUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum PssOptionalFeature {

    /**
     * Arguments are requiresRestart, replicateFromCvm, replicateToGridWorkers, then the license
     * names. A second name works as an alias in fromFeatureName, so "onvif" resolves to STREAMING.
     */
    IMPORT(false, false, false, "import"),
    IVR(true, false, false, "ivr"),
    CCPATROL(true, false, false, "ccpatrol"),
    STREAMING(true, false, false, "streaming", "onvif"),
    SILOS(true, false, false, "silos"),
    NOTIFICATION(true, false, false, "notification"),
    OBJECT_STORAGE(false, false, false, "objectstorage"),
    CREATE_COMPOSITE_CLIPS(false, false, false, "compositeclips", "createcompositeclips"),
    ONVIF_PSS_AUTH(true, false, false, "onvifpssauth"),
    CLEARANCE(true, false, false, "clearance"),
    CENTRAL_MANAGER(false, false, false, "cvm"),
    MIDDLE_TIER(false, false, false, "middletier"),
    GRID(true, false, false, "grid"),
    ASSISTED_REDACTION(true, false, false, "assistedredaction"),
    RECORD_LIVE_STREAM(true, false, false, "liverecord"),
    MIDDLEWARE_EXPORT(true, false, false, "middlewareexport"),
    MEDIA_PROPERTIES(true, true, true, "mediaprops"),
        TVM(true, false, false, "tacticalvideomanager"),
        ASSET_IMPORT(true, true, true, "assetimport"),
    MEDIA_PREPARATIONS(true, false, false, "mediapreparations", "mediapreperations"),
    NESTED_INCIDENTS(false, false, true, "nestedincidents"),
    DEVICES(true, false, false, "devices"),
    LEGACY_INCIDENT_ATTACHMENTS(true, false, false, "legacyincidentattachments"),
    VIDEO_EDGE_NVR(true, false, false, "videoedgenvr"),
    CCVAULT_INCIDENT_EXPORT(true, false, false, "ccvaultincidentexport"),
    COMPANION_APP(false, true, false, "companionapp"),
    STREAMING_SERVER_EXPORT(false, false, false, "streamingserverexport"),
    SELF_SERVICE(false, false, false, "selfservice"),
    INCIDENTS(false, true, true, "incidents"),
    ANTIVIRUS(false, false, false, "antivirus"),
    USER_IMPORT_TOOL(false, false, false , "userimporttool"),
    CCEVIDENCE(true, false, false, "ccevidence"),
    APIKEY_BEARER_AUTH(true, false, false, "apikeybearerauth"),
    FIPS(true, true, true, "fips"),
    BACKUP_ASSIGNMENT_SERVER(true, false, false, "bas"),
    CCEVIDENCE_RECORDINGS(true, false, true, "ccevidencerecordings"),
    CCAWARE(false, false, true, "ccaware"),
    ROUTINE_RECORDING(false, false, false, "routinerecording"),
    AI_REDACTION(false, false, false, "airedaction"),
    AI_TRANSCRIPTION(false, false, false, "aitranscription"),
    IMAGE_ANALYSIS(false, false, false, "imageanalysis"),
    PENDO_ANALYTICS(false, false, false, "pendoanalytics"),
    RANDOM_REVIEW(false, false, false, "randomreview");


    /**
     * These three static sets are shared by all constants and stay null until an init method or
     * unit-test setter assigns them.
     */
    private static Set<PssOptionalFeature> enabledFeatures;
    private static Set<PssOptionalFeature> licencedFeatures;
    private static Set<PssOptionalFeature> unitTestFeatures;
    private final boolean requiresRestart;
    /**
     * Public flags read directly by other code. No method in this enum consults them.
     */
    public final boolean replicateFromCvm;
    public final boolean replicateToGridWorkers;
    /**
     * Built from the constructor's varargs in declaration order. getFeatureNames returns this same
     * list.
     */
    private List<String> licenseNames;

    PssOptionalFeature(boolean requiresRestart, boolean replicateFromCvm, boolean replicateToGridWorkers, String... names) {
        this.requiresRestart = requiresRestart;
        this.replicateFromCvm = replicateFromCvm;
        this.replicateToGridWorkers = replicateToGridWorkers;
        licenseNames = CollectionUtil.list(names);
    }

    public List<String> getFeatureNames() {
        return licenseNames;
    }

    public static void initEnabledFeatures(Set<PssOptionalFeature> features) {
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet, so the empty case is built separately. The stored set is a copy, so
        // later changes to the argument have no effect.
        if (features.isEmpty()) {
            enabledFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        } else {
            enabledFeatures = EnumSet.copyOf(features);
        }
    }

    public static void initLicencedFeatures(Set<PssOptionalFeature> features) {
        // Uses the same empty-set handling as initEnabledFeatures.
        if (features.isEmpty()) {
            licencedFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        } else {
            licencedFeatures = EnumSet.copyOf(features);
        }
    }

    /**
     * Replaces any earlier unit-test set. For example, setUnitTestFeatures(GRID) leaves GRID,
     * INCIDENTS and ASSET_IMPORT active.
     */
    public static void setUnitTestFeatures(PssOptionalFeature... features) {
        setUnitTestFeaturesConnect(features);
        // Always add the following 2 features in unit tests.
        unitTestFeatures.add(INCIDENTS);
        unitTestFeatures.add(ASSET_IMPORT);
    }

    public static void clearUnitTestFeatures() {
        // Setting this to null makes isEnabled fall back to the enabled and licensed sets.
        unitTestFeatures = null;
    }

    public static void setUnitTestFeaturesConnect(PssOptionalFeature... features) {
        // Checked only when assertions are enabled.
        assert (OsUtil.RUNNING_IN_JUNIT);
        if (features == null || features.length == 0) {
            unitTestFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        } else {
            // Passing the whole array as the rest repeats features[0], which the set ignores.
            // Unlike setUnitTestFeatures, nothing is added automatically.
            unitTestFeatures = EnumSet.of(features[0], features);
        }
    }

    private static boolean isEnabled(PssOptionalFeature feature) {
        if (unitTestFeatures != null) {
            // If this is non null then it indicates the caller is a JUnit
            // and the mocked feature set must always be returned.
            return unitTestFeatures.contains(feature);
        }

        assert enabledFeatures != null : "isEnabled called before features initialised.";
        assert licencedFeatures != null : "isEnabled called before licences initialised.";
        // The feature must be in both sets. For example, GRID enabled but not licensed gives
        // false.
        return enabledFeatures.contains(feature) && licencedFeatures.contains(feature);
    }

    /**
     * Each has method is a thin wrapper over isEnabled for one constant.
     */
    public static boolean hasImport() {
        return isEnabled(IMPORT);
    }

    public static boolean hasIvr() {
        return isEnabled(IVR);
    }

    public static boolean hasCcPatrol() {
        return isEnabled(CCPATROL);
    }

    public static boolean hasTvm() {
        return isEnabled(TVM);
    }

    public static boolean hasStreaming() {
        return isEnabled(STREAMING);
    }

    public static boolean hasSilos() {
        return isEnabled(SILOS);
    }

    public static boolean hasNotification() {
        return isEnabled(NOTIFICATION);
    }

    public static boolean hasCreateCompositeClips() {
        return isEnabled(CREATE_COMPOSITE_CLIPS);
    }

    public static boolean hasObjectStorage() {
        return isEnabled(OBJECT_STORAGE);
    }

    public static boolean hasOnvifPssAuth() {
        return isEnabled(ONVIF_PSS_AUTH);
    }

    public static boolean hasClearance() {
        return isEnabled(CLEARANCE);
    }

    public static boolean hasCentralManager() {
        return isEnabled(CENTRAL_MANAGER);
    }

    public static boolean hasMiddleTier() {
        return isEnabled(MIDDLE_TIER);
    }

    public static boolean hasGrid() {
        return isEnabled(GRID);
    }

    public static boolean hasAssistedRedaction() {
        return isEnabled(ASSISTED_REDACTION);
    }

    public static boolean hasRecordLiveStream() {
        return isEnabled(RECORD_LIVE_STREAM);
    }

    public static boolean hasMiddlewareExport() {
        return isEnabled(MIDDLEWARE_EXPORT);
    }

    public static boolean hasMediaProps() {
        return isEnabled(MEDIA_PROPERTIES);
    }

    public static boolean hasAssetImport() {
        return isEnabled(ASSET_IMPORT);
    }

    public static boolean hasMediaPreparations() {
        return isEnabled(MEDIA_PREPARATIONS);
    }

    public static boolean hasNestedIncident() {
        return isEnabled(NESTED_INCIDENTS);
    }

    public static boolean hasDevices() {
        return isEnabled(DEVICES);
    }

    public static boolean hasLegacyIncidentAttachments() {
        return isEnabled(LEGACY_INCIDENT_ATTACHMENTS);
    }

    public static boolean hasVideoEdgeNvr() {
        return isEnabled(VIDEO_EDGE_NVR);
    }

    public static boolean hasCCVaultIncidentExport() {
        return isEnabled(CCVAULT_INCIDENT_EXPORT);
    }

    public static boolean hasCompanionApp() {
        return isEnabled(COMPANION_APP);
    }

    public static boolean hasStreamingServerExport() {
        return isEnabled(STREAMING_SERVER_EXPORT);
    }

    public static boolean hasSelfService() {
        return isEnabled(SELF_SERVICE);
    }

    public static boolean hasIncidents() {
        return isEnabled(INCIDENTS);
    }

    public static boolean hasAntivirus() {
        return isEnabled(ANTIVIRUS);
    }

    public static boolean hasUserImportTool() {
        return isEnabled(USER_IMPORT_TOOL);
    }

    public static boolean hasCCEvidence() {
        return isEnabled(CCEVIDENCE);
    }

    public static boolean hasApiKeyBearerAuth() {
        return isEnabled(APIKEY_BEARER_AUTH);
    }

    public static boolean hasFips() {
        return isEnabled(FIPS);
    }

    public static boolean hasBas() {
        return isEnabled(BACKUP_ASSIGNMENT_SERVER);
    }

    public static boolean hasCCEvidenceRecordings() {
        return isEnabled(CCEVIDENCE_RECORDINGS);
    }

    public static boolean hasCCAware() {
        return isEnabled(CCAWARE);
    }

    public static boolean hasRoutineRecording() {
        return isEnabled(ROUTINE_RECORDING);
    }

    public static boolean hasAiRedaction() {
        return isEnabled(AI_REDACTION);
    }

    public static boolean hasAiTranscription() {
        return isEnabled(AI_TRANSCRIPTION);
    }

    public static boolean hasImageAnalysis() {
        return isEnabled(IMAGE_ANALYSIS);
    }

    public static boolean hasPendoAnalytics() {
        return isEnabled(PENDO_ANALYTICS);
    }

    public static boolean hasRandomReview() {
        return isEnabled(RANDOM_REVIEW);
    }

    public static List<PssOptionalFeature> getEnabledFeaturesList() {
        // Constants appear in declaration order and pass through the same isEnabled rule,
        // including any unit-test set. The returned list cannot be modified.
        return Collections.unmodifiableList(Arrays.stream(values())
                .filter(PssOptionalFeature::isEnabled)
                .collect(Collectors.toList()));
    }

    /**
     * Does an exact, case-sensitive match against each constant's names in declaration order. An
     * unknown name returns null.
     */
    public static PssOptionalFeature fromFeatureName(String featureName) {
        for (PssOptionalFeature f : values()) {
            if (f.licenseNames.contains(featureName)) {
                return f;
            }
        }
        return null;
    }

    public boolean getRequiresRestart() {
        // Reads only the enabled set and ignores licences and any unit-test set. An enabled but
        // unlicensed feature whose flag is set can still return true.
        return enabledFeatures.contains(this) && requiresRestart;
    }
}
