/**
 * ONVIF types of the namespace http://www.pellatec.org/ver10/media/wsdl.
 */
@XmlSchema(namespace = "http://www.pellatec.org/ver10/media/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
