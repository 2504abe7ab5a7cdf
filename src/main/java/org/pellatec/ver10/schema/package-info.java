/**
 * ONVIF types of the namespace http://www.pellatec.org/ver10/schema.
 */
@XmlSchema(namespace = "http://www.pellatec.org/ver10/schema", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver10.schema;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
