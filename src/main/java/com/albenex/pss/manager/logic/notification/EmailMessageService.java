/*
 * Sends notification messages as e-mail through a jakarta.mail session. initialise builds the
 * session from the settings' property entries and adds a password authenticator when SMTP
 * authentication is on. send needs that session, so initialise must succeed before any send, and
 * shutdown drops the session again. Send failures become NotificationException: bad addresses are
 * marked SEND_ERROR and other mail errors SERVER_ERROR.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.EmailProperty;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends notifications by e-mail through the SMTP server of the e-mail settings: the settings' mail
 * properties configure the session, and the user name and password log in when SMTP
 * authentication is on.
 */
public class EmailMessageService implements MessageService {

    private static final Log LOG = Log.makeLog();

    private final EmailProperties emailProperties;

    /**
     * Already decrypted by the caller; it may be null, which initialise treats as an empty
     * password.
     */
    private final String password;

    /**
     * Null until initialise succeeds and again after shutdown; send checks it before building a
     * message.
     */
    private Session session;

    public EmailMessageService(EmailProperties emailProperties, String password) {
        this.emailProperties = emailProperties;
        this.password = password;
    }

    /** True if the text is one valid e-mail address. */
    public static boolean validateEmailAddress(String address) {
        if (StringUtil.isEmpty(address)) {
            return false;
        }
        try {
            // The true flag asks for strict parsing of a single address, and validate then checks
            // its syntax; any AddressException means the text is not valid.
            new InternetAddress(address, true).validate();
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    @Override
    public boolean initialise() throws NotificationException {
        // Returns false without creating a session, so a later send fails with INIT_FAILURE.
        if (!emailProperties.appearsToBeConfiguredAndEnabled()) {
            return false;
        }
        Properties props = new Properties();
        for (EmailProperty p : emailProperties.emailProperties) {
            // Properties cannot hold null keys or values, so incomplete entries are skipped.
            if (p.property != null && p.value != null) {
                props.setProperty(p.property, p.value);
            }
        }
        if (emailProperties.isSmtpAuthEnabled()) {
            String user = emailProperties.emailUsername;
            String pw = password == null ? "" : password;
            // The user name and password are captured now, so changed settings only take effect
            // through a new initialise.
            session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, pw);
                }
            });
        } else {
            session = Session.getInstance(props);
        }
        return true;
    }

    @Override
    public void send(NotificationMessage message) throws NotificationException {
        if (session == null) {
            throw new NotificationException("E-mail service is not set up", NotificationException.NotificationFailureCause.INIT_FAILURE);
        }
        try {
            MimeMessage mime = new MimeMessage(session);
            mime.setFrom(new InternetAddress(emailProperties.emailFrom));
            // InternetAddress.parse accepts a comma-separated list, so one message can go to
            // several recipients.
            mime.setRecipients(Message.RecipientType.TO, InternetAddress.parse(message.getTo()));
            mime.setSubject(message.getSubject(), "UTF-8");
            // A null content is sent as an empty body.
            String content = message.getContent() == null ? "" : message.getContent();
            if (message.isSendAsHtml()) {
                mime.setContent(content, "text/html; charset=UTF-8");
            } else {
                mime.setText(content, "UTF-8");
            }
            mime.setSentDate(new Date());
            Transport.send(mime);
        } catch (AddressException e) {
            throw new NotificationException("Invalid e-mail address: " + e.getMessage(), NotificationException.NotificationFailureCause.SEND_ERROR, e);
        } catch (MessagingException e) {
            LOG.warn("Failed to send e-mail to %s: %s", message.getTo(), e.getMessage());
            throw new NotificationException(e.getMessage(), NotificationException.NotificationFailureCause.SERVER_ERROR, e);
        }
    }

    @Override
    public void shutdown() {
        session = null;
    }
}
