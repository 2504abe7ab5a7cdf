/**
 * ONVIF types of the namespace http://www.pellatec.org/ver10/search/wsdl.
 */
@XmlSchema(namespace = "http://www.pellatec.org/ver10/search/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
