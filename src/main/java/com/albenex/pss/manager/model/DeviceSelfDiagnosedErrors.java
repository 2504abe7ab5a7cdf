package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceSelfDiagnosedErrorAdto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The faults a device reported from its last self-test; an empty list means the test found none.
 * Stored as JSON in the device row.
 */
public class DeviceSelfDiagnosedErrors implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Binds this class to a JSON column.
     */
    public static class DeviceSelfDiagnosedErrorsUserType extends JsonUserType<DeviceSelfDiagnosedErrors> {
        public DeviceSelfDiagnosedErrorsUserType() {
            super(DeviceSelfDiagnosedErrors.class);
        }
    }

    public List<DeviceSelfDiagnosedErrorAdto> errors;

    public DeviceSelfDiagnosedErrors() {
        this.errors = new ArrayList<>();
    }

    public DeviceSelfDiagnosedErrors(DeviceSelfDiagnosedErrorAdto[] errors) {
        this.errors = new ArrayList<>(Arrays.asList(errors));
    }

    /** The error keys, joined by ", ", for the audit log; empty when there are none. */
    public String asCodeKeyList() {
        if (errors == null) {
            return "";
        }
        return errors.stream().filter(Objects::nonNull).map(DeviceSelfDiagnosedErrorAdto::getErrorKey)
                .filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeviceSelfDiagnosedErrors that && Objects.equals(errors, that.errors);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(errors);
    }
}
