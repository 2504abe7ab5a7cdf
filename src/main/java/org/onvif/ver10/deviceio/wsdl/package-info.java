/**
 * ONVIF types of the namespace http://www.onvif.org/ver10/deviceio/wsdl.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/deviceio/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
