package com.albenex.pss.manager.util.wintimezonexml.windowszones;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of the CLDR windowsZones.xml resource (the mapping of Windows time zone names to IANA
 * zones), as JAXB reads it.
 */
@XmlRootElement(name = "supplementalData")
@XmlAccessorType(XmlAccessType.FIELD)
public class WindowsSupplementalDataXml {
}
