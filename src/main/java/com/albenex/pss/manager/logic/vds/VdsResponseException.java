/*
 * Checked exception carrying a VDS response, using its status message as the message; the response
 * is transient, so it is null after deserialization.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.vds.VdsResponse;

public class VdsResponseException extends Exception {

    private static final long serialVersionUID = -2373115838587186455L;
    private transient VdsResponse response;

    public VdsResponseException(VdsResponse response) {
        super(response.getStatusMessage());
        this.response = response;
    }

    public VdsResponse getResponse() {
        return response;
    }
}
