package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.vds.VdsExportPostProcessingException;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.monitor.RemoteWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one metadata import has already resolved (so each shared item is looked up once), and the
 * errors it met along the way, which the import reports at the end instead of stopping.
 */
public class MetadataImportCache {

    public final Map<BasestationMetadata, Basestation> basestationMap = new HashMap<>();
    public final Map<AuditUserMetadata, AuditUser> auditUserMap = new HashMap<>();
    public final Map<AuditLocationMetadata, AuditLocation> auditLocationMap = new HashMap<>();
    public final Map<DeviceOperatorMetadata, PssUserOrGroup> deviceOperatorMap = new HashMap<>();
    public final Map<DeviceMetadata, Device> deviceMap = new HashMap<>();
    public final Map<DockControllerMetadata, DockController> dockControllerMap = new HashMap<>();

    /**
     * The remote warnings known per site; a site not yet in the map reads as an empty set, so
     * every imported warning counts as new until the set is filled.
     */
    public final Map<VdsSiteAccount, Set<RemoteWarning>> warningCache = new HashMap<>() {
        @Override
        public Set<RemoteWarning> get(Object key) {
            Set<RemoteWarning> warnings = super.get(key);
            if (warnings == null && key instanceof VdsSiteAccount site) {
                warnings = new HashSet<>();
                put(site, warnings);
            }
            return warnings;
        }
    };

    private final List<VdsExportPostProcessingException> errors = new ArrayList<>();

    public MetadataImportCache() {
    }

    public void addError(VdsExportPostProcessingException error) {
        errors.add(error);
    }

    public int getErrorCount() {
        return errors.size();
    }

    /** The first error met; null when there was none. */
    public VdsExportPostProcessingException getFirstError() {
        return errors.isEmpty() ? null : errors.get(0);
    }
}
