package com.albenex.pss.boundary;

/**
 * The kind of an error a boundary service reports to the core over the grid link. Only the
 * catch-all exists.
 */
public enum BoundaryServiceError {
    UnknownError
}
