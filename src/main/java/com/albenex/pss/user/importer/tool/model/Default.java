package com.albenex.pss.user.importer.tool.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A default value for a column of an import source, used where a row leaves the column empty;
 * read from a "default" element holding "column" and "value" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Default {

	@XmlElement
	private String column;

	@XmlElement
	private String value;

	public String getColumn() {
		return column;
	}

	public String getValue() {
		return value;
	}
}
