/**
 * ONVIF types of the namespace http://www.onvif.org/ver10/device/wsdl.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/device/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
