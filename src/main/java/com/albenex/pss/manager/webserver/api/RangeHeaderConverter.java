package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.ext.ParamConverter;

/**
 *
 * This is used so that JAX-RS calls RangeHeader.valueOf so that any header request parameters of type
 * RangeHeader will be parsed automatically.
 *
 */
public class RangeHeaderConverter implements ParamConverter<RangeHeader> {

    @Override
    public RangeHeader fromString(String value) {
        // A missing header becomes a null RangeHeader rather than an error; a malformed header
        // still throws IllegalArgumentException.
        if (value == null) {
            return null;
        }
        return RangeHeader.valueOf(value);
    }

    @Override
    public String toString(RangeHeader value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }



}
