/**
 * ONVIF types of the namespace http://www.onvif.org/ver10/search/wsdl.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/search/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
