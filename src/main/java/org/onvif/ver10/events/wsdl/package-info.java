/**
 * ONVIF types of the namespace http://www.onvif.org/ver10/events/wsdl.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/events/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
