/*
 * Exposes email settings to the API. The stored list of generic mail properties is split: five
 * known SMTP keys go into typed fields, and every other non-empty property passes through in
 * emailProperties. The stored password text is not copied onto this object.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.EmailProperty;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EmailPropertiesAdto extends BaseSettingsAdto {

    public boolean enable;
    public List<EmailProperty> emailProperties;
    public String emailUsername;
    public String emailPassword;
    public String emailFrom;
    //expanded properties
    public String smtpHost;
    public Integer smtpPort;
    public Boolean smtpAuth;
    public Boolean smtpStartTlsEnable;
    public Boolean smtpTrust;
    public String emailTo;

    public EmailPropertiesAdto(Settings settings, boolean readOnly, String password) {
        super(settings, readOnly);
        EmailProperties ep = settings.getEmailProperties();
        this.enable = ep.enable;
        this.emailProperties = new ArrayList<>();
        this.emailUsername = ep.emailUsername;
        // The caller's password is returned only when a stored password exists. A missing or empty
        // stored password gives null.
        this.emailPassword = StringUtil.isNotEmpty(ep.emailPassword) ? password : null;
        this.emailFrom = ep.emailFrom;
        // A null stored list leaves emailProperties empty and all SMTP fields null.
        if (ep.emailProperties != null) {
            for(EmailProperty emailProperty: ep.emailProperties) {
                // An entry with an empty name or an empty value is dropped; it appears neither as
                // a typed field nor in the list.
                if (StringUtil.isNotEmpty(emailProperty.property) && StringUtil.isNotEmpty(emailProperty.value)) {
                    switch(emailProperty.property) {
                        case "mail.smtp.host":
                            this.smtpHost = emailProperty.value;
                            break;
                        case "mail.smtp.port":
                            // A non-numeric port value throws NumberFormatException out of the
                            // constructor.
                            this.smtpPort = Integer.parseInt(emailProperty.value);
                            break;
                        case "mail.smtp.auth":
                            // Any text other than "true", ignoring case, gives false.
                            this.smtpAuth = Boolean.parseBoolean(emailProperty.value);
                            break;
                        case "mail.smtp.starttls.enable":
                            this.smtpStartTlsEnable = Boolean.parseBoolean(emailProperty.value);
                            break;
                        case "mail.smtp.ssl.trust":
                            // Always true at this point, because the value was already checked to
                            // be non-empty. The trust text itself is not exposed.
                            this.smtpTrust = StringUtil.isNotEmpty(emailProperty.value);
                            break;
                        default:
                            this.emailProperties.add(emailProperty);
                            break;
                    }
                }
            }
        }
    }
}
