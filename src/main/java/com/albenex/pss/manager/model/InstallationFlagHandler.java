package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.util.Log;

/**
 * Store installation flags to the database.
 */
public class InstallationFlagHandler {
    /**
     * One logger shared by all instances of this handler.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Supplies the contexts, settings and per-area logic that every step below delegates to.
     */
    private final Logic logic;

    /**
     * Each public method is a one-off step guarded by a persisted flag. A failing step logs its
     * error and leaves its flag unset, so it is retried the next time it is called.
     */
    public InstallationFlagHandler(Logic logic) {
        this.logic = logic;
    }

    /** create assisted transcripts from existing manual transcripts */
    public void createAssistedTranscriptsFromManualTranscripts() {

        // with AI transcription support, always create transcriptions
        // without AI transcription support, only create them if the flag is not yet set

        boolean create = PssOptionalFeature.hasAiTranscription()
            || !hasTranscriptionFromManualInstallationFlag();
        // Returns without logging when there is no AI transcription support and the flag is set.
        if (!create) {
            return;
        }

        // this functionality has not been done, do it now
        LOG.info("Creating assisted transcripts from existing manual transcripts");
        // Any Throwable is caught, including Errors, so a failure here cannot stop the steps that
        // run after this one.
        try {
            this.logic.transcriptionsLogic().createTranscriptsFromAllManualTranscripts();
        } catch (Throwable t) {
            LOG.error(t, "Error creating assisted transcripts from manual transcripts");
            // Returning before the flag is written means the step will run again on a later call.
            return;
        }

        // the script has now been done, set the installation flag
        try (PssHibernateThreadContext ctxt = this.logic.getOuterContext(true)) {
            // The update is read-modify-write on the row loaded in this context. Only this field
            // changes before the commit.
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            installationFlags.setCreatedTranscriptionsFromManualEntries(true);
            ctxt.commit();
        }
    }

    /**
     * A missing flags row reads as false, so a fresh database runs the step.
     */
    boolean hasTranscriptionFromManualInstallationFlag() {
        // A read-only context is enough because this only reads the flag.
        try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            return (installationFlags != null) && installationFlags
                .isCreatedTranscriptionsFromManualEntries();
        }
    }

    /** create transcription xml and vtt files from existing metadata */
    public void createTranscriptionFilesFromMetadata() {

        // Unlike the assisted-transcript step, this step has no licence override. Once the flag is
        // set, it never runs again.
        if (hasTranscriptionFilesFromMetadataInstallationFlag()) {
            return;
        }

        // this functionality has not been done, do it now
        LOG.info("Creating transcription files from existing metadata");
        try {
            // Generating the files is delegated. Any failure, of any type, leaves the flag unset.
            this.logic.transcriptionsLogic().createTranscriptionFilesFromMetadata();
        } catch (Throwable t) {
            LOG.error(t, "Error creating transcription files from existing metadata");
            return;
        }

        // the script has now been done, set the installation flag
        try (PssHibernateThreadContext ctxt = this.logic.getOuterContext(true)) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            installationFlags.setCreatedTranscriptionFilesFromMetadata(true);
            ctxt.commit();
        }
    }

    /**
     * A missing flags row reads as false.
     */
    boolean hasTranscriptionFilesFromMetadataInstallationFlag() {
        try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            return (installationFlags != null) && installationFlags
                .isCreatedTranscriptionFilesFromMetadata();
        }
    }

    /** if we've not hashed the vehicle admin password with PBKDF2, do it now */
    public void hashVehicleAdminPasswordWithPbkdf2() {
        // The flag is checked first, so the settings are never read again once this step has
        // completed.
        if (hasHashVehicleAdminPasswordWithPbkdf2Flag()) {
            return;
        }

        // The flag is set even when no hashing was needed. This is because a non-empty stored hash
        // already counts as done.
        try {

            // if we don't already have the hashed password
            // then (re)hash it
            String hashed = this.logic.getSettings().getVehicleAdminPasswordHashed();
            // Null and empty are both treated as having no hash. Any non-empty value is left as it
            // is and is not hashed again.
            if ((hashed == null) || hashed.isEmpty()) {
                this.logic.settingsLogic().hashVehicleAdminPassword();
            }
        } catch (Throwable t) {
            LOG.error(t, "Error hashing vehicle admin password");
            // Returning here keeps the flag unset, so hashing is attempted again on the next call.
            return;
        }

        // This is reached only after the check, and any hashing it needed, completed without
        // throwing.
        try (PssHibernateThreadContext ctxt = this.logic.getOuterContext(true)) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            installationFlags.setHashVehicleAdminPasswordWithPbkdf2(true);
            ctxt.commit();
        }
    }

    /**
     * This reads through the get-style accessor. A missing flags row counts as not done.
     */
    private boolean hasHashVehicleAdminPasswordWithPbkdf2Flag() {
        try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            return (installationFlags != null)
                    && installationFlags.getHashVehicleAdminPasswordWithPbkdf2();
        }
    }

    /**
     * If we have not (re)saved device profiles that will be fips compliant, do it now
     */
    public void markFipsCompliantDeviceProfiles() {
        // Once the flag is set, the step is skipped, whatever the instance type.
        if (hasMarkFipsCompliantDeviceProfilesFlag()) {
            return;
        }

        try {
            // A standalone instance is one that is not configured to connect to a server.
            boolean isStandaloneInstance = !logic.getSettings().getVdsConnectToServer();

            boolean isCvm = logic.getSettings().isCentralManager();

            // run on standalone instances, on the CVM, or on a client VDS
            // where device profile replication is disabled
            boolean shouldRunScript =
                    isStandaloneInstance || isCvm || isDeviceProfileReplicationDisabled();
            if (shouldRunScript) {
                logic.deviceLogic().markFipsCompliantDeviceProfiles();
            }

            // set the flag, even when no profiles needed marking here
            try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
                InstallationFlags installationFlags = ctxt.db.installationFlags.get();
                installationFlags.setMarkFipsCompliantDeviceProfiles(true);
                ctxt.commit();
            }

        } catch (Throwable t) {
            // Nothing propagates from here. A failure during marking or during the flag commit
            // leaves the flag unset.
            LOG.error(t, "Error marking FIPS compliant device profiles");
        }
    }

    /**
     * A missing flags row counts as not done.
     */
    private boolean hasMarkFipsCompliantDeviceProfilesFlag() {
        try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            return (installationFlags != null) && installationFlags
                    .getMarkFipsCompliantDeviceProfiles();
        }
    }

    /** Return true if device profile replication is "explicitly" configured to be disabled */
    private boolean isDeviceProfileReplicationDisabled() {
        try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {

            // With no current configuration, nothing states that replication is off, so the answer
            // is false.
            Configuration configuration = ctxt.db.configuration.getCurrentConfiguration();
            if (configuration == null) {
                return false;
            }

            CvmReplicationConfiguration cvmReplicationConfig =
                    configuration.getCvmReplicationConfiguration();
            // A null replication section means replication was never configured, so the answer is
            // false rather than disabled.
            return cvmReplicationConfig != null && !cvmReplicationConfig.replicateDeviceProfiles;
        }
    }
}
