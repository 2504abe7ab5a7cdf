/**
 * ONVIF types of the namespace http://www.onvif.org/ver10/recording/wsdl.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/recording/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
