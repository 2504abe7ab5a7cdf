package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.licence.PssLicenceRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The licences a centre holds for its sites, as replicated to each site. Each entry carries the
 * signed licence envelope as it was imported, so the site can check it itself. The hash covers
 * the entries in licence id order, so the same licences always give the same hash.
 */
public class CvmLicencesMetadata extends AutoHashingConfigurationMetadataElement {

    /** One licence for the sites. */
    public static class Entry {
        public String licenceId;
        /** The signed licence, as imported. */
        public String envelope;
        public String customerName;
        public Date importDate;
        public Date expiryDate;
        /** The centre's validation information for this licence, if it has its own. */
        public String cvmValidationInfo;

        protected Entry() {
        }

        public Entry(PssLicenceRecord r) {
            this.licenceId = r.getLicenceId();
            this.envelope = r.getLicenceEnvelope();
            this.customerName = r.getCustomerName();
            this.importDate = r.getImportDate();
            this.expiryDate = r.getExpiryDate();
            this.cvmValidationInfo = r.getCvmValidationInfo();
        }
    }

    public List<Entry> licences;

    protected CvmLicencesMetadata() {
    }

    /** The metadata of the given licence records; null gives no licences. The hash is computed. */
    public CvmLicencesMetadata(List<PssLicenceRecord> records) {
        this.licences = new ArrayList<>();
        if (records != null) {
            for (PssLicenceRecord r : records) {
                licences.add(new Entry(r));
            }
        }
        licences.sort(Comparator.comparing(e -> e.licenceId == null ? "" : e.licenceId));
        recomputeHash();
    }
}
