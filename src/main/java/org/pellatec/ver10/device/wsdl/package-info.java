/**
 * ONVIF types of the namespace http://www.pellatec.org/ver10/device/wsdl.
 */
@XmlSchema(namespace = "http://www.pellatec.org/ver10/device/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
