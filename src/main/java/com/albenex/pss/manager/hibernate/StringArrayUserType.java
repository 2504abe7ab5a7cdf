package com.albenex.pss.manager.hibernate;

/**
 * Hibernate type that stores a String array as a JSON array in a text column.
 */
public class StringArrayUserType extends JsonUserType<String[]> {

    public StringArrayUserType() {
        super(String[].class);
    }
}
