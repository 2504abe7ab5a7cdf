/**
 * ONVIF types of the namespace http://www.onvif.org/ver20/media/wsdl.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver20/media/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
