package com.albenex.pss.boundary;

/**
 * The kind of an error a boundary service reports to the core over the grid link. Only the
 * catch-all is named by the tree.
 */
public enum BoundaryServiceError {
    UnknownError
}
