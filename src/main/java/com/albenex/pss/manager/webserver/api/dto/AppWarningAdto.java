/*
 * Copies one application-monitor warning into plain fields for the web client, resolving its title
 * and description through the caller's UI bundle accessor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.monitor.Warning;

import java.util.Date;
import java.util.List;

/**
 * Web API JSON for one warning of the application monitor, with its title and description in the
 * caller's language.
 */
public class AppWarningAdto {

    public long id;
    public Warning.WarningCode code;
    public Warning.WarningLevel level;
    public boolean read;
    public boolean resolved;
    public Date raiseDate;
    public Date lastReportedDate;
    public String title;
    public String description;
    public List<String> suggestions;
    public boolean markdown;

    public AppWarningAdto() {
    }

    public AppWarningAdto(Warning warning, UiBundle.Accessor ui) {
        this.id = warning.getId();
        this.code = warning.getWarningCode();
        this.level = warning.getWarningLevel();
        this.read = warning.isRead();
        // Taken from isNowResolved, the current resolved state of the warning.
        this.resolved = warning.isNowResolved();
        this.raiseDate = warning.getRaiseDate();
        this.lastReportedDate = warning.getLastReportedDate();
        // A null title or description stays null instead of being passed to formatString; any
        // other value is formatted in the caller's language.
        this.title = warning.getTitle() == null ? null : ui.formatString(warning.getTitle());
        this.description = warning.getDescription() == null ? null : ui.formatString(warning.getDescription());
        // Unlike the title and description, the suggestions are passed on unformatted.
        this.suggestions = warning.getSuggestions();
        this.markdown = warning.isMarkdown();
    }
}
