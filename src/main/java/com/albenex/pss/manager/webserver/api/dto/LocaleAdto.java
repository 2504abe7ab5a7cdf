/*
 * Describes one UI locale for the locale-management screens: its name, display names, origin flags
 * and a string of permitted action letters. The one-argument constructor picks display names and
 * the starting letters from the locale name. The setters then add or remove letters, so the order
 * of calls changes the result. equals, hashCode and toString all cover the same twelve fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.LocaleUtil;

import java.util.Locale;
import java.util.Objects;

public class LocaleAdto {

    public String localeName;

    public String localeDisplayName;

    public String localeServerSelectName;

    public boolean isImported = false;

    public boolean isBuiltIn = false;

    public boolean isServer = false;

    public boolean isClient = false;

    public boolean devOnly = false;

    public boolean advancedOnly = false;

    public boolean hasHelpFile = false;

    /**
     * Letters are added and removed by plain string operations, with no check for duplicates.
     */
    public String allowedActions;

    /**
     * Neither constructor sets this flag, so it stays false until it is assigned directly.
     */
    public boolean enabled;

    /**
     * Every path starts from "c". The pseudo-locales "key" and "q" keep just "c", "xl" gets "cd",
     * and a real locale name gets "cdh". localeName must be non-null, because equals is called on
     * it.
     */
    public LocaleAdto(String localeName) {
        StringBuilder allowedActionsBuilder = new StringBuilder("c");
        this.localeName = localeName;
        if (localeName.equals("key")) {
            localeDisplayName = "Key (displays the key for a string as its value)";
            localeServerSelectName = "Key";
            advancedOnly = true;
        } else if (localeName.equals("q")) {
            localeDisplayName = "Q (displays Q as the value for all strings)";
            localeServerSelectName = "Q";
            devOnly = true;
        } else if (localeName.equals("xl")) {
            localeDisplayName = "XL (displays all strings doubled in size)";
            localeServerSelectName = "XL";
            devOnly = true;
            allowedActionsBuilder.append("d");
        } else {
            // When LocaleUtil finds no locale, the raw name becomes the display name. Otherwise
            // the language is named in its own language, so "fr" gives "français ( fr )".
            Locale locale = LocaleUtil.valueOf(localeName);
            localeDisplayName = locale == null ? localeName : locale.getDisplayLanguage(locale) + " ( " + localeName + " )";
            localeServerSelectName = localeDisplayName;
            allowedActionsBuilder.append("dh");
        }

        allowedActions = allowedActionsBuilder.toString();
    }

    /**
     * This constructor starts allowedActions empty, so the setters add or strip letters from an
     * empty string.
     */
    public LocaleAdto(Long id, String localeName) {
        this.localeName = localeName;
        allowedActions = "";
        isImported = false;
    }

    /**
     * Each call appends "Xx" again, so calling it twice leaves duplicate letters.
     */
    public void setImported() {
        this.isImported = true;
        allowedActions += "Xx";
    }

    public void setBuiltIn(boolean builtIn) {
        isBuiltIn = builtIn;
    }

    /**
     * Every "x" is stripped whatever the argument is, even for false. After constructing "fr",
     * setImported() followed by setServer(...) gives "cdhX", but calling setServer first leaves
     * "cdhXx".
     */
    public void setServer(boolean server) {
        isServer = server;
        allowedActions = allowedActions.replace("x", "");
    }

    /**
     * Every lowercase "c" is stripped whatever the argument is; an uppercase "X" is untouched.
     */
    public void setClient(boolean client) {
        isClient = client;
        allowedActions = allowedActions.replace("c", "");
    }

    public void setHasHelpFile(boolean hasHelpFile) {
        this.hasHelpFile = hasHelpFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocaleAdto that = (LocaleAdto) o;
        return isImported == that.isImported
                && isBuiltIn == that.isBuiltIn
                && isServer == that.isServer
                && isClient == that.isClient
                && devOnly == that.devOnly
                && advancedOnly == that.advancedOnly
                && hasHelpFile == that.hasHelpFile
                && enabled == that.enabled
                && Objects.equals(localeName, that.localeName)
                && Objects.equals(localeDisplayName, that.localeDisplayName)
                && Objects.equals(localeServerSelectName, that.localeServerSelectName)
                && Objects.equals(allowedActions, that.allowedActions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localeName, localeDisplayName, localeServerSelectName, isImported, isBuiltIn, isServer, isClient, devOnly,
            advancedOnly, hasHelpFile, allowedActions, enabled);
    }

    @Override
    public String toString() {
        return "LocaleAdto{" +
                "localeName='" + localeName + '\'' +
                ", localeDisplayName='" + localeDisplayName + '\'' +
                ", localeServerSelectName='" + localeServerSelectName + '\'' +
                ", isImported=" + isImported +
                ", isBuiltIn=" + isBuiltIn +
                ", isServer=" + isServer +
                ", isClient=" + isClient +
                ", devOnly=" + devOnly +
                ", advancedOnly=" + advancedOnly +
                ", hasHelpFile=" + hasHelpFile +
                ", allowedActions='" + allowedActions + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
