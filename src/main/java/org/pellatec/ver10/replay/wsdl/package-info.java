/**
 * ONVIF types of the namespace http://www.pellatec.org/ver10/replay/wsdl.
 */
@XmlSchema(namespace = "http://www.pellatec.org/ver10/replay/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver10.replay.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
