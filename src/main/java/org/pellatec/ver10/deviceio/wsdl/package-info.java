/**
 * ONVIF types of the namespace http://www.pellatec.org/ver10/deviceio/wsdl.
 */
@XmlSchema(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
