package com.albenex.pss.manager.model;

import java.io.Serializable;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.ThemeStyleAdto;

import lombok.EqualsAndHashCode;

/**
 * The web client's theme settings, stored as one JSON column of the settings row: the theme style (colours ...)
 * chosen by the administrator; a new config has an empty style, i.e. the defaults.
 */
@EqualsAndHashCode
public class ThemeConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Binds this class to a JSON column.
	 */
	public static class ThemeConfigUserType extends JsonUserType<ThemeConfig> {
		public ThemeConfigUserType() {
			super(ThemeConfig.class);
		}
	}

	public ThemeStyleAdto style = new ThemeStyleAdto();
}
