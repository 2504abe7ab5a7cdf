/*
 * Holds a theme's eleven color strings, covering page, text, links, dark and light areas,
 * navigation states and the in-incident header, with equality and hashing over all eleven.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class ThemeStyleAdto implements Serializable {

   /**
    * Serializable needs a stable id; changing it makes previously serialized instances unreadable.
    */
   private static final long serialVersionUID = 1L;

   public String pageBg;
   public String textFg;
   public String anchorFg;
   public String darkBg;
   public String lightBg;
   public String navFg;
   public String navActiveFg;
   public String navBg;
   public String navActiveBg;
   public String navHoverBg;
   public String inIncidentHeaderBg;

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      ThemeStyleAdto other = (ThemeStyleAdto) obj;
      // Every field is compared with StringUtil.areEqual, and the && chain stops at the first
      // differing color.
      return StringUtil.areEqual(pageBg, other.pageBg)
            && StringUtil.areEqual(textFg, other.textFg)
            && StringUtil.areEqual(anchorFg, other.anchorFg)
            && StringUtil.areEqual(darkBg, other.darkBg)
            && StringUtil.areEqual(lightBg, other.lightBg)
            && StringUtil.areEqual(navFg, other.navFg)
            && StringUtil.areEqual(navActiveFg, other.navActiveFg)
            && StringUtil.areEqual(navBg, other.navBg)
            && StringUtil.areEqual(navActiveBg, other.navActiveBg)
            && StringUtil.areEqual(navHoverBg, other.navHoverBg)
            && StringUtil.areEqual(inIncidentHeaderBg, other.inIncidentHeaderBg);
   }

   @Override
   public int hashCode() {
      // Lists the same eleven fields as equals, which keeps equal themes at equal hash codes.
      return Objects.hash(pageBg, textFg, anchorFg, darkBg, lightBg, navFg,
            navActiveFg, navBg, navActiveBg, navHoverBg, inIncidentHeaderBg);
   }

}
