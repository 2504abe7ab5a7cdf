/*
 * Serializable value object wrapping a list of date pairs, stored in the database through its
 * nested JsonUserType subclass. Its equals and hashCode treat the list as a set, so order and
 * repeated pairs do not affect equality.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * POJO used to store pairs of start/end dates.
 */
public class CustomReportConfiguration implements Serializable {
    private static final long serialVersionUID = -8869929934346684686L;

    private List<CustomScheduleDatePair> datePairs;

    @NotNull
    public List<CustomScheduleDatePair> getDatePairs() {
        return datePairs;
    }

    public void setDatePairs(final List<CustomScheduleDatePair> datePairs) {
        this.datePairs = datePairs;
    }

    /**
     * Passes the class token to JsonUserType so the stored value is read back as a
     * CustomReportConfiguration.
     */
    public static class CustomReportConfigurationUserType extends JsonUserType<CustomReportConfiguration> {
        public CustomReportConfigurationUserType() {
            super(CustomReportConfiguration.class);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CustomReportConfiguration other = (CustomReportConfiguration) obj;
        // Mutual containsAll compares the lists as sets: [a, b] equals [b, a, a], because each
        // list contains every element of the other.
        return datePairs.containsAll(other.datePairs) && other.datePairs.containsAll(datePairs);
    }

    /**
     * Like equals, this hash ignores the order and duplicates of the pairs, so two equal objects
     * give the same hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(datePairs == null ? null : new HashSet<>(datePairs));
    }
}
