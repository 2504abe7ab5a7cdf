/*
 * Holds the registry of connected RFID reader controllers, builds the reader configuration from
 * init settings and RFID settings, and handles tag scans. create constructs the instance and
 * attaches a config-change listener; whenever RFID settings change, it rebuilds the configuration
 * and pushes it to a snapshot of the registry. The package-private constructor alone attaches no
 * listener. Scans go to the device logic's touch assign; a ScanEventException on that path becomes
 * an RFID_SCAN_FAILED audit entry and a failure notice to the initiator. The registry list is the
 * only mutable field and is guarded by its own lock.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RfidSettings;
import com.albenex.pss.manager.model.RfidTagTypeMapping;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.rfid.adto.RfidDesFireKeyAdto;
import com.albenex.pss.manager.rfid.adto.RfidMifareClassicKeyAdto;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.adto.RfidTagTypeMappingAdto;
import com.albenex.pss.manager.rfid.device.RfidReaderController;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.micrometer.TimerRecorder;
import com.albenex.pss.micrometer.TraceSpan;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class RfidLogic extends BaseLogic {

    /**
     * Guarded by synchronizing on the list itself. The config listener and shutdown iterate a copy
     * taken under that lock.
     */
    private final List<AbstractRfidReaderController> rfidControllers = new ArrayList<>();

    RfidLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    private void registerListener() {
        // The configuration is built once per change and the same object goes to every controller,
        // iterated over a copy so no lock is held during updateConfig.
        logic.addServerListener((PssServerListener.ConfigChangeListener) changes -> {
            if (changes.rfidSettingsUpdated) {
                RfidReaderConfigAdto config = getRfidConfig();
                getAllRfidReaderControllers().forEach(rfc -> rfc.updateConfig(config));
            }
        });
    }

    public static RfidLogic create(Logic logic, PssServerListenerSet listeners) {
        RfidLogic rfidLogic = new RfidLogic(logic, listeners);
        // Registering outside the constructor keeps the instance from being handed to the listener
        // set before construction finishes; instances made without this factory get no
        // configuration updates.
        rfidLogic.registerListener();
        return rfidLogic;
    }

    public void addRfidReaderController(AbstractRfidReaderController controller) {
        synchronized (rfidControllers) {
            rfidControllers.add(controller);
        }
    }

    public void removeRfidReaderController(AbstractRfidReaderController controller) {
        synchronized (rfidControllers) {
            rfidControllers.remove(controller);
        }
    }

    public List<AbstractRfidReaderController> getAllRfidReaderControllers() {
        synchronized (rfidControllers) {
            return new ArrayList<>(rfidControllers);
        }
    }

    /**
     * Read from init settings on each call, not cached.
     */
    int getDumpLevel() {
        return logic.getInitSettings().getRfidDumpLevel();
    }

    /**
     * These three checks define the default legacy values: mode 0, an empty key, and a mask equal
     * to FFFFFFFF in any letter case.
     */
    private static boolean isDefaultLegacyMode(int mode) {
        return mode == 0;
    }

    private static boolean isDefaultLegacyKey(String key) {
        return StringUtil.isEmpty(key);
    }

    private static boolean isDefaultLegacyFrequencyMask(String mask) {
        return StringUtil.areEqualIgnoringCase(mask, "FFFFFFFF");
    }

    //@formatter:off
    public static String getRfidLegacySettings(InitSettings settings) {
        // Emits one key=value line per non-default legacy setting, in the fixed order mode, key,
        // hfmask, lfmask. For mode 2 with the other three at their defaults, the result is
        // rfid.mode=2 followed by a newline; with all four at their defaults, the result is empty.
        StringBuilder legacySettings = new StringBuilder();
        int mode = settings.getRfidMode();
        if (!isDefaultLegacyMode(mode)) {
            legacySettings.append("rfid.mode")
                          .append("=")
                          .append(mode)
                          .append("\n");
        }
        String key = settings.getRfidKey();
        if (!isDefaultLegacyKey(key)) {
            legacySettings.append("rfid.key")
                          .append("=")
                          .append(key)
                          .append("\n");
        }
        String highFrequencyMask = settings.getRfidHighFrequencyMask();
        if (!isDefaultLegacyFrequencyMask(highFrequencyMask)) {
            legacySettings.append("rfid.hfmask")
                          .append("=")
                          .append(highFrequencyMask)
                          .append("\n");
        }
        String lowFrequencyMask = settings.getRfidLowFrequencyMask();
        if (!isDefaultLegacyFrequencyMask(lowFrequencyMask)) {
            legacySettings.append("rfid.lfmask")
                          .append("=")
                          .append(lowFrequencyMask)
                          .append("\n");
        }
        return legacySettings.toString();
    }
    //@formatter:on

    public static boolean isDefaultLegacyConfig(InitSettings initSettings) {
        // True exactly when getRfidLegacySettings would return an empty string, since both use the
        // same four default checks.
        return isDefaultLegacyConfig(initSettings.getRfidMode(), initSettings.getRfidKey(), initSettings.getRfidHighFrequencyMask(), initSettings.getRfidLowFrequencyMask());
    }

    private static boolean isDefaultLegacyConfig(int mode, String key, String highFrequencyMask, String lowFrequencyMask) {
        return isDefaultLegacyMode(mode) && isDefaultLegacyKey(key) && isDefaultLegacyFrequencyMask(highFrequencyMask) && isDefaultLegacyFrequencyMask(lowFrequencyMask);
    }

    /**
     * Throws on the first key that fails to decrypt, leaving getRfidConfig to log and drop the
     * whole mapping. Key settings go into new key ADTOs, and only the ADTO's key field is replaced
     * with the decrypted value, so the mapping's stored key is left as it was. The script is
     * copied only when post-processing is enabled.
     */
    private RfidTagTypeMappingAdto createDecryptedAdto(RfidTagTypeMapping mapping) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, EncryptionKeyException {
        KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
        RfidTagTypeMappingAdto adto = new RfidTagTypeMappingAdto();
        adto.rfidTagType = mapping.rfidTagType;
        adto.rfidTagMode = mapping.rfidTagMode;
        if (mapping.rfidMifareClassicKeySettings != null) {
            adto.rfidMifareClassicKey = new RfidMifareClassicKeyAdto(mapping.rfidMifareClassicKeySettings);
            adto.rfidMifareClassicKey.tagKey = encryptor.decrypt(adto.rfidMifareClassicKey.tagKey);
        }
        if (mapping.rfidDesFireKeySettings != null) {
            adto.rfidDesFireKey = new RfidDesFireKeyAdto(mapping.rfidDesFireKeySettings);
            adto.rfidDesFireKey.key = encryptor.decrypt(adto.rfidDesFireKey.key);
        }
        if (mapping.postProcessingEnabled) {
            adto.postProcessingScript = mapping.postProcessingScript;
        }
        return adto;
    }

    public RfidReaderConfigAdto getRfidConfig() {
        InitSettings initSettings = logic.getInitSettings();
        RfidReaderConfigAdto config = new RfidReaderConfigAdto();
        // Dump level is set in both modes. useLegacySettings decides whether the four legacy
        // fields or the tag-type mappings are filled, and the other group is left unset.
        config.dumpLevel = initSettings.getRfidDumpLevel();
        RfidSettings settings = logic.getSettings().getRfidSettings();
        config.ignoreLegacyModeSettings = !settings.useLegacySettings;
        if (settings.useLegacySettings) {
            config.mode = initSettings.getRfidMode();
            config.key = initSettings.getRfidKey();
            config.highFrequencyMask = initSettings.getRfidHighFrequencyMask();
            config.lowFrequencyMask = initSettings.getRfidLowFrequencyMask();
        } else {
            // A mapping whose key cannot be decrypted is logged and skipped, so the list can hold
            // fewer entries than the settings. An empty settings list gives an empty list rather
            // than an absent one.
            config.rfidTagTypeMappings = new ArrayList<>();
            for (RfidTagTypeMapping rtm : settings.rfidTagTypeMappings) {
                try {
                    config.rfidTagTypeMappings.add(createDecryptedAdto(rtm));
                } catch (KeyInvalidException | ScrambleKeyMissingException | DecryptionFailureException | EncryptionKeyException e) {
                    RfidReaderController.LOG.error(e, "Failed to decrypt key for RFID tag type %s", rtm.rfidTagType);
                }
            }
        }
        return config;
    }

    /**
     * Carries the audit message arguments for a failed scan and, when known, the user involved;
     * processScanEvent reads pssUser to choose the audit user.
     */
    public static class ScanEventException extends Exception {

        private static final long serialVersionUID = 1L;
        final PssUserOrGroup pssUser;
        private UiBundle.MessageFormatArgs error;

        /**
         * Used when there is no initiator; the reason is wrapped in the device-scan-failed
         * message.
         */
        public ScanEventException(UiBundle.MessageFormatArgs reason) {
            //No user for this message
            error = UiBundle.Key.RfidScanEventErrorDevScanFailed.addArgs(reason);
            pssUser = null;
        }

        /**
         * The initiator variants format the initiator's name, the tag id and the reason. Those
         * that also take a user switch to the message key with the user and keep the user for
         * auditing.
         */
        public ScanEventException(TouchAssignInitiator<DeviceController> initiator, UiBundle.MessageFormatArgs reason, String rfid) {
            error = UiBundle.Key.RfidScanEventErrorScanFailedReason.addArgs(initiator.getName(), rfid, reason);
            pssUser = null;
        }

        public ScanEventException(TouchAssignInitiator<DeviceController> initiator, String reason, String rfid) {
            error = UiBundle.Key.RfidScanEventErrorScanFailedReason.addArgs(initiator.getName(), rfid, reason);
            pssUser = null;
        }

        public ScanEventException(TouchAssignInitiator<DeviceController> initiator, String reason, String rfid, PssUserOrGroup pssUser) {
            error = UiBundle.Key.RfidScanEventErrorScanFailedReasonUser.addArgs(initiator.getName(), rfid, pssUser, reason);
            this.pssUser = pssUser;
        }

        public ScanEventException(TouchAssignInitiator<DeviceController> initiator, UiBundle.MessageFormatArgs reason, String rfid, PssUserOrGroup pssUser) {
            error = UiBundle.Key.RfidScanEventErrorScanFailedReasonUser.addArgs(initiator.getName(), rfid, pssUser, reason);
            this.pssUser = pssUser;
        }

        public UiBundle.MessageFormatArgs getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ScanEventException{" + "pssUser=" + pssUser + ", error=" + error + '}';
        }
    }

    /**
     * Runs the scan under a timer and a child span; any ScanEventException from the try block is
     * caught below, audited and reported to the initiator instead of propagating.
     */
    public void processScanEvent(String input, TouchAssignInitiator<DeviceController> initiator, String clientName, DockControllerController controller, TraceSpan span) {
        try (TimerRecorder recorder = metricsRecorder().createTimerRecorder("rfid.scan.event");
                TraceSpan span1 = span.newChildSpan("RfidLogic.processScanEvent")) {
            // A non-empty getUseRfidReaderFrom value makes this path refuse the scan before touch
            // assign, with a message naming the initiator, the configured value and the input.
            if (controller != null && !StringUtil.isEmpty(controller.getUseRfidReaderFrom())) {
                throw new ScanEventException(initiator, UiBundle.Key.RfidScanEventErrorReaderReason.addArgs(initiator.getName(), controller.getUseRfidReaderFrom(), input), input);
            }
            logic.deviceLogic().touchAssign(input, initiator, clientName, span);
        } catch (ScanEventException e) {
            // Try-with-resources has already closed span1 and the timer here, so the failure event
            // goes on the caller's span.
            span.addEvent("FailedScan");
            // Failures tied to a user are audited under that user's audit identity, and all others
            // under the system user; clientName becomes the session's client.
            AuditUser auditableUser = e.pssUser != null
                    ? logic.getAuditEntryUser(e.pssUser, null)
                    : AuditUser.SYSTEM_USER;
            AuditSession auditSession = new AuditSession(auditableUser, clientName);
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                AuditLocation location = null;
                // Only scans that come through a dock controller get a location; the controller's
                // audit location for the local base station is looked up or created.
                if (controller != null) {
                    location = ctxt.db.auditLocation.findOrCreate(AuditLocation.dockController(Basestation.LOCAL, controller.getDockController()));
                }
                logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withLocation(location), AuditTemplateType.RFID_SCAN_FAILED, e.getError());
                // Committing the context saves the audit entry and any newly created location
                // before the initiator is notified.
                ctxt.commit();
            }
            // A null initiator is skipped.
            if (initiator != null) {
                initiator.notifyFailed();
            }
        }
    }

    /**
     * Closes each registered controller over a snapshot, so removals from the registry while
     * closing do not disturb the loop.
     */
    public void shutdown() {
        getAllRfidReaderControllers().forEach(AbstractRfidReaderController::shutdown);
    }
}
