/**
 * ONVIF types of the namespace http://www.pellatec.org/ver20/media/wsdl.
 */
@XmlSchema(namespace = "http://www.pellatec.org/ver20/media/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
