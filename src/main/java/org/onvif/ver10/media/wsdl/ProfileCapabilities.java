/*
 * Reports the maximum number of media profiles as one optional integer XML attribute, bound
 * through its field. Null omits the attribute, while 0 is written as 0.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The media profile capabilities of the media service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileCapabilities")
public class ProfileCapabilities {

    @XmlAttribute(name = "MaximumNumberOfProfiles")
    protected Integer maximumNumberOfProfiles;

    public void setMaximumNumberOfProfiles(Integer value) {
        this.maximumNumberOfProfiles = value;
    }
}
