/*
 * Holds one named HTTP notification target, filled in key by key from configuration text through
 * setParameter and checked for completeness with configured(). Method starts as POST and content
 * type as plain UTF-8 text, while endpoint, template and at least one event must be supplied
 * before configured() returns true.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.http.HttpMethod;

public class NotificationReceiver {
    public String name;
    public String endpoint;
    public String method = HttpMethod.POST.asString();
    public Set<NotificationEventType> events = new HashSet<>();
    public String template;
    public String contentType = "text/plain; charset=utf-8"; // default contentType

    public NotificationReceiver(String name) {
        this.name = name;
    }

    public void setParameter(String param, String value) {
        // Values StringUtil treats as empty are ignored, so such a setting keeps the current
        // value; unknown or differently cased names, such as "contentType", fall through the
        // switch with no effect, and a null param with a non-empty value throws from the string
        // switch.
        if(StringUtil.isEmpty(value)) { return; }
        switch (param) {
            case "endpoint": setEndpoint(value); break;
            case "method":setMethod(value); break;
            case "event": setEvent(value); break;
            case "template": setTemplate(value); break;
            case "contenttype": setContentType(value); break;
        }
    }

    private void setEndpoint(String value) {
        this.endpoint = value;
    }

    private void setMethod(String value) {
        // When fromString returns null for an unrecognised verb, method becomes null and
        // configured() then returns false; "get" is upper-cased to "GET" before the lookup.
        HttpMethod httpMethod = HttpMethod.fromString(value.toUpperCase());
        this.method = httpMethod != null ? httpMethod.asString() : null;
    }

    private void setEvent(String value) {
        // Comma-separated keys are matched to NotificationEventType names, e.g.
        // "stream.start,report" adds STREAM_START and REPORT; tokens are not trimmed, so " report"
        // matches nothing, unknown tokens are skipped, and repeated calls add to the set rather
        // than replace it.
        String[] values = value.toLowerCase().split(",");
        for(String ev : values) {
            ev = ev.toLowerCase();
            for(NotificationEventType event : NotificationEventType.values()) {
                if(StringUtil.areEqual(event.getName(), ev)) {
                    this.events.add(event);
                    break;
                }
            }
        }
    }

    private void setTemplate(String value) {
        this.template = value;
    }

    private void setContentType(String value) {
        this.contentType = value;
    }

    public boolean configured() {
        return StringUtil.isNotEmpty(endpoint)
                && StringUtil.isNotEmpty(method)
                && StringUtil.isNotEmpty(template)
                && StringUtil.isNotEmpty(contentType)
                && !events.isEmpty();
    }

}
