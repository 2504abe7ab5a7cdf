/**
 * ONVIF types of the namespace http://www.onvif.org/ver10/schema.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/schema", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
