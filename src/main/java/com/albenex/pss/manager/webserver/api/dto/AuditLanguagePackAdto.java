/*
 * Describes one audit log language pack for the API, deriving a display label and a built-in flag
 * from the pack's locale code.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.manager.hibernate.LanguagePack;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Locale;

@Schema(description = "Audit log language pack configuration.")
public class AuditLanguagePackAdto {

	@Schema(description = "Whether the language pack is enabled for use.")
	public boolean enabled;

	@Schema(description = "The locale code (e.g., 'en', 'fr', 'de').")
	public String localeName;

	@Schema(description = "Human-readable display name for the locale.")
	public String localeDisplayName;

	@Schema(description = "Whether this is a built-in language pack that cannot be deleted.")
	public boolean isBuiltIn = false;

	public AuditLanguagePackAdto(boolean enabled, LanguagePack languagePack) {
		this.enabled = enabled;
		localeName = languagePack.getLocaleCode();
		Locale locale = LocaleUtil.valueOf(localeName);
		// The label shows the language's name in that language plus the code, e.g. "fr" gives
		// "français ( fr )". A code that LocaleUtil.valueOf cannot resolve is shown on its own.
		localeDisplayName = locale == null ? localeName : locale.getDisplayLanguage(locale) + " ( " + localeName + " )";
		isBuiltIn = AuditUiBundle.isBuiltIn(localeName);
	}
}
