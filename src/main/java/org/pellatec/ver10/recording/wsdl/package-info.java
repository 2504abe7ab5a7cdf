/**
 * ONVIF types of the namespace http://www.pellatec.org/ver10/recording/wsdl.
 */
@XmlSchema(namespace = "http://www.pellatec.org/ver10/recording/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
