/*
 * Reports two optional search flags, MetadataSearch and GeneralStartEvents, as XML attributes of
 * one element bound by JAXB through the fields. Each setter only stores its Boolean, and a null
 * flag is omitted on output.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The capabilities of the search service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {

    @XmlAttribute(name = "MetadataSearch")
    protected Boolean metadataSearch;

    @XmlAttribute(name = "GeneralStartEvents")
    protected Boolean generalStartEvents;

    public void setMetadataSearch(Boolean value) {
        this.metadataSearch = value;
    }

    public void setGeneralStartEvents(Boolean value) {
        this.generalStartEvents = value;
    }
}
