package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Web API JSON for one custom field condition of a search: the field, by name, and either a
 * single value to match exactly or a range. For a range, {@link #value} is the lower end and
 * {@link #value2} the upper end; both ends are inclusive and either may be left out.
 */
@Schema(description = "A custom field value or range to search for.")
public class CustomFieldValueAdto {

    @Schema(description = "Name of the custom field.")
    public String name;

    @Schema(description = "Value to match, or the lower end of a range.")
    public VariantAdto value;

    @Schema(description = "Upper end of a range; leave out to match the value exactly.")
    public VariantAdto value2;

    public CustomFieldValueAdto() {
    }

    public CustomFieldValueAdto(String name, VariantAdto value, VariantAdto value2) {
        this.name = name;
        this.value = value;
        this.value2 = value2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomFieldValueAdto)) return false;
        CustomFieldValueAdto that = (CustomFieldValueAdto) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value) && Objects.equals(value2, that.value2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, value2);
    }

    @Override
    public String toString() {
        return "CustomFieldValueAdto{" + name + "=" + value + (value2 != null ? ".." + value2 : "") + "}";
    }
}
