package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.boundary.BoundaryServiceError;

/** An error reported by a boundary service: its kind and the details. */
public class BoundaryErrorMsg {
    public BoundaryServiceError errorType;
    public String errorDetails;

    public BoundaryErrorMsg() {
    }

    public BoundaryErrorMsg(BoundaryServiceError errorType, String errorDetails) {
        this.errorType = errorType;
        this.errorDetails = errorDetails;
    }

    @Override
    public String toString() {
        return "BoundaryErrorMsg [errorType=" + errorType + ", errorDetails=" + errorDetails + "]";
    }
}
