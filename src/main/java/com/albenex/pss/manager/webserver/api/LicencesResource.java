package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.licence.InvalidLicenceReason;
import com.albenex.pss.manager.logic.licence.PssLicenceStatus;
import com.albenex.pss.manager.model.licence.PssDeviceLicenceType;
import com.albenex.pss.manager.model.licence.PssLicenceMachineInfo;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

/**
 * The server's licences (/api/server/licences): the installed licences with their state, the
 * machine information a licence is issued for, adding a licence (or only checking it, dryRun)
 * and deleting one. Every licence is checked by the licence logic; nothing here grants anything.
 */
@PssPermissionRequired(PssPermission.LICENCES_VIEW)
public class LicencesResource extends PssSubResource {

    /** Largest licence file taken, in bytes (as the licence logic reports it). */
    private static final int MAX_LICENCE_SIZE = 1048576;

    /** One licence as the web client sees it. */
    public static class LicenceAdto {
        public Long id;
        public String licenceId;
        public String customerName;
        public Date importDate;
        public boolean valid;
        public boolean expired;
        public Date expiryDate;
        public boolean hasWebAddressScope;
        public InvalidLicenceReason invalidReason;
        public List<String> invalidReasonArgs;
        public Set<String> features;
        public PssDeviceLicenceType type;
        public boolean canImport;

        LicenceAdto(PssLicenceStatus status) {
            if (status.record != null) {
                id = status.record.getId();
                customerName = status.record.getCustomerName();
                importDate = status.record.getImportDate();
            }
            licenceId = status.licenceId;
            valid = status.valid;
            expired = status.expired;
            expiryDate = status.expiryDate;
            hasWebAddressScope = status.hasWebAddressScope;
            invalidReason = status.invalidReason;
            invalidReasonArgs = status.invalidReasonArgs;
            features = new TreeSet<>();
            if (status.features != null) {
                for (PssOptionalFeature feature : status.features.features) {
                    features.add(feature.name());
                }
            }
            type = status.type;
            canImport = status.canImport();
        }
    }

    /** A licence to add: the licence file's content and the customer it is for. */
    public static class LicenceUploadAdto {
        public String licence;
        public String customerName;
        /** only check the licence, do not install it */
        public boolean dryRun;
    }

    public LicencesResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public List<LicenceAdto> getLicences() {
        List<LicenceAdto> result = new ArrayList<>();
        for (PssLicenceStatus status : getLogic().licenceLogic().getLicences()) {
            result.add(new LicenceAdto(status));
        }
        return result;
    }

    @GET
    @Path("machine-info")
    public PssLicenceMachineInfo getMachineInfo(@QueryParam("customerName") String customerName) {
        return getLogic().licenceLogic().getMachineInfo(customerName != null ? customerName : "");
    }

    @POST
    @PssPermissionRequired(PssPermission.LICENCES_EDIT)
    public LicenceAdto addLicence(LicenceUploadAdto data) {
        if (data == null || data.licence == null) {
            throw noData();
        }
        String envelope = data.licence.length() > MAX_LICENCE_SIZE ? InvalidLicenceReason.FILE_TOO_LARGE.toString() : data.licence;
        PssLicenceStatus status = getLogic().licenceLogic().addLicence(envelope, data.customerName != null ? data.customerName : "",
                data.dryRun, getAuditSession());
        return new LicenceAdto(status);
    }

    @DELETE
    @Path("{id:\\d+}")
    @PssPermissionRequired(PssPermission.LICENCES_EDIT)
    public void deleteLicence(@PathParam("id") long id) {
        getLogic().licenceLogic().deleteLicence(id, getAuditSession());
    }
}
