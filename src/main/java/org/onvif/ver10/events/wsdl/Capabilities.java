/*
 * Reports three optional subscription-related support flags of the event service as XML attributes
 * of one element, bound by JAXB through the fields. A null flag is omitted when marshalled,
 * whereas false is written. Other classes share the simple name Capabilities, and the package and
 * its namespace are what tell them apart.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The capabilities of the event service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {

    @XmlAttribute(name = "WSSubscriptionPolicySupport")
    protected Boolean wsSubscriptionPolicySupport;

    @XmlAttribute(name = "WSPullPointSupport")
    protected Boolean wsPullPointSupport;

    @XmlAttribute(name = "WSPausableSubscriptionManagerInterfaceSupport")
    protected Boolean wsPausableSubscriptionManagerInterfaceSupport;

    public void setWSSubscriptionPolicySupport(Boolean value) {
        this.wsSubscriptionPolicySupport = value;
    }

    public void setWSPullPointSupport(Boolean value) {
        this.wsPullPointSupport = value;
    }

    public void setWSPausableSubscriptionManagerInterfaceSupport(Boolean value) {
        this.wsPausableSubscriptionManagerInterfaceSupport = value;
    }
}
