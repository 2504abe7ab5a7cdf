/*
 * Holds the export deletion settings, a switch and a keep span in seconds, with toString, equals
 * and hashCode all built from those two fields.
 */
package com.albenex.pss.manager.webserver.api.dto.deletionpolicy;

import java.util.Objects;

public class ExportDeletionPolicyAdto {

    public boolean deletionPolicyAutoDeleteExports;
    public long deletionPolicyKeepExportsForSecs;

    @Override
    public String toString() {
        return "ExportDeletionPolicyAdto{" +
                "deletionPolicyAutoDeleteExports=" + deletionPolicyAutoDeleteExports +
                ", deletionPolicyKeepExportsForSecs=" + deletionPolicyKeepExportsForSecs +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExportDeletionPolicyAdto that)) {
            return false;
        }
        // Both fields are primitives, so == compares values; hashCode below hashes the same two,
        // keeping the hashes of equal instances equal.
        return deletionPolicyAutoDeleteExports == that.deletionPolicyAutoDeleteExports &&
               deletionPolicyKeepExportsForSecs == that.deletionPolicyKeepExportsForSecs;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deletionPolicyAutoDeleteExports, deletionPolicyKeepExportsForSecs);
    }
}
