package com.albenex.pss.manager.util.wintimezonexml.supplementalmetadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of the CLDR supplementalMetadata.xml resource (which holds the time zone aliases), as
 * JAXB reads it.
 */
@XmlRootElement(name = "supplementalData")
@XmlAccessorType(XmlAccessType.FIELD)
public class SupplementalMetadataXml {
}
