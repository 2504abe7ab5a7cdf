package com.albenex.pss.manager.logic.notification;

import java.util.HashMap;
import java.util.Map;

/**
 * One notification to send: the recipient address (e-mail address or phone number), subject and
 * text, the event it is about, and the values that fill the templates of HTTP notifications.
 */
public class NotificationMessage {

    private String content;

    private String subject;

    private String to;

    private NotificationEventType event;

    private boolean sendAsHtml;

    private final Map<String, Object> templateModel = new HashMap<>();

    public NotificationMessage() {
    }

    public NotificationMessage(String content, String subject, String to) {
        this.content = content;
        this.subject = subject;
        this.to = to;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public NotificationEventType getEvent() {
        return event;
    }

    public void setEvent(NotificationEventType event) {
        this.event = event;
    }

    /** True if the content is HTML rather than plain text. */
    public boolean isSendAsHtml() {
        return sendAsHtml;
    }

    public void setSendAsHtml(boolean sendAsHtml) {
        this.sendAsHtml = sendAsHtml;
    }

    /** Sets a value that templates refer to by the key. */
    public void setTemplateValue(String key, Object value) {
        templateModel.put(key, value);
    }

    /** The values for the templates, by key. */
    public Map<String, Object> getTemplateModel() {
        return templateModel;
    }
}
