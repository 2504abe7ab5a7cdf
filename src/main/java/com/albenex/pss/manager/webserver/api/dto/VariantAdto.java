/*
 * Holds a Variant value split into text, date, timestamp and checkbox fields for the API, and
 * rebuilds a Variant from whichever field is set. Equality, hashing and toString all go through
 * that rebuilt Variant.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;

@XmlRootElement(name = "VariantAdto")
public class VariantAdto {

   @Schema(description = "Text value")
   public String text;

   @Schema(description = "Date value")
   public LocalDate date;

   @Schema(description = "Timestamp value")
   public Date timestamp;

   @Schema(description = "Checkbox value")
   public Boolean bool;

   protected VariantAdto() {}

   public VariantAdto(Variant v) {
      this.text = v.getText();
      this.date = v.getDate();
      this.timestamp = v.getTimestamp();
      this.bool = v.getBool();
   }

   public static VariantAdto forVariant(Variant v) {
      return v == null ? null : new VariantAdto(v);
   }

   /**
    * Picks the first non-null field in the order text, date, timestamp, bool. A false bool yields
    * null, so an object holding only bool=false rebuilds to the same value as an empty one and
    * equals it.
    */
   public Variant getVariant() {
      if (text != null) {
         return Variant.text(text);
      } else if (date != null) {
         return Variant.date(date);
      } else if (timestamp != null) {
         return Variant.timestamp(timestamp);
      } else if (bool != null) {
         return bool ? Variant.bool(true) : null;
      } else {
         return null;
      }
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof VariantAdto)) return false;
      return ObjectUtil.areEqual(getVariant(), ((VariantAdto) o).getVariant());
   }

   @Override
   public int hashCode() {
      return Objects.hash(getVariant());
   }

   @Override
   public String toString() {
      Variant v = getVariant();
      // When nothing rebuilds, the raw fields are printed, so a false bool or an all-null state
      // stays visible.
      if (v == null) return String.format("VariantAdto{ tx=%s, d=%s, ts=%s, b=%s }", text, date, timestamp, bool);
      return v.toString();
   }
}
