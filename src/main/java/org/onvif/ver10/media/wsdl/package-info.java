/**
 * ONVIF types of the namespace http://www.onvif.org/ver10/media/wsdl.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/media/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
