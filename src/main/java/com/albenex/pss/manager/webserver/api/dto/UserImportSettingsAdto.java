package com.albenex.pss.manager.webserver.api.dto;

import java.io.Serializable;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.UserImportSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Web API JSON for the user import tool settings: the tool's XML configuration, what to do with
 * users missing from the import and which data to leave out, the uploaded files the tool reads and
 * the schedule it runs on. (The schedule is carried as the text the client sends.)
 */
public class UserImportSettingsAdto extends BaseSettingsAdto {

    /** One file for the tool to import: where it is stored on the server and its name. */
    @EqualsAndHashCode
    public static class UserImportFileDataAdto implements Serializable {
        public String path;
        public String fileName;
    }

    public String userImportConfiguration;
    public String handleMissingData;
    public String excludeData;
    public List<UserImportFileDataAdto> files = new ArrayList<>();
    public String userImportSchedule;

    public UserImportSettingsAdto() {
    }

    public UserImportSettingsAdto(Settings settings, boolean readOnly, UserImportSettings config) {
        super(settings, readOnly);
        if (config != null) {
            this.userImportConfiguration = config.configuration;
            this.handleMissingData = config.handleMissingData;
            this.excludeData = config.excludeData;
            if (config.files != null) {
                this.files = new ArrayList<>(config.files);
            }
            this.userImportSchedule = config.userImportSchedule;
        }
    }
}
