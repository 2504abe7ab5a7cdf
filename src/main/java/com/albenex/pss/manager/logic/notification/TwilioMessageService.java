/*
 * Sends SMS messages through the Twilio client, using an API key, API secret and sender taken from
 * the init settings or passed in directly. The constructor decides once whether the sender is a
 * phone number. Twilio.init, which sets the client's credentials, is called only from initialise,
 * so send depends on a successful initialise having run first. send turns Twilio connection and
 * API failures into NotificationExceptions with a server-error cause.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.StringUtil;
import com.twilio.Twilio;
import com.twilio.exception.ApiConnectionException;
import com.twilio.exception.ApiException;
import com.twilio.exception.AuthenticationException;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TwilioMessageService implements MessageService {

    private final String apiKey;
    private final String apiSecret;
    private final String from;
    /**
     * Null when the sender is not a phone number; send then passes the raw from string instead.
     */
    private final PhoneNumber phoneFrom;

    @Autowired
    public TwilioMessageService(InitSettings initSettings) {
        this(initSettings.getSmsApiKey(), initSettings.getSmsApiSecret(), initSettings.getSmsFrom());
    }

    public TwilioMessageService(String apiKey, String apiSecret, String from) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.from = from;
        // A sender made only of digits, optionally after a leading plus sign, is treated as a phone
        // number. Any other value, such as an
        // alphanumeric sender ID or messaging service identifier, is passed to Twilio as a plain
        // string.
        if (NumberUtils.isDigits(StringUtils.removeStart(from, "+"))) {
            this.phoneFrom = new PhoneNumber(this.from);
        } else {
            this.phoneFrom = null;
        }
    }

    @Override
    public boolean initialise() throws NotificationException {
        // When all three values are empty, SMS is simply not configured, and the factory treats
        // that as disabled rather than as an error.
        if (StringUtil.isEmpty(apiKey) && StringUtil.isEmpty(apiSecret) && StringUtil.isEmpty(from)) {
            return false;
        }
        // This line is reached only when at least one value is set, so any value that is still
        // empty means the configuration is partial.
        if (StringUtil.isEmpty(apiKey) || StringUtil.isEmpty(apiSecret) || StringUtil.isEmpty(from)) {
            throw new NotificationException("Twilio missing configuration.",
                            NotificationException.NotificationFailureCause.INIT_FAILURE);
        }
        try {
            Twilio.init(apiKey, apiSecret);
        } catch (AuthenticationException e) {
            throw new NotificationException("Invalid Configuration.", NotificationException.NotificationFailureCause.INIT_FAILURE, e);
        }
        return true;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void send(NotificationMessage message) throws NotificationException {
        try {
            PhoneNumber phoneTo = new PhoneNumber(message.getTo());
            if (phoneFrom != null) {
                // If create returns null, control falls through to the send-error exception at the
                // end of the method.
                if (Message.creator(phoneTo, phoneFrom, message.getContent()).create() != null) {
                    return;
                }
            } else if (Message.creator(phoneTo, from, message.getContent()).create() != null) {
                return;
            }
        } catch (ApiConnectionException e) {
            throw new NotificationException(e.getMessage(), NotificationException.NotificationFailureCause.SERVER_ERROR, e);
        } catch (ApiException e) {
            // getStatusCode can be null, hence the check before comparing it with HTTP 401; an
            // authentication failure gets its own message, and other API errors keep Twilio's
            // message.
            if (e.getStatusCode() != null && e.getStatusCode() == 401) {
                throw new NotificationException("Sms authentication failed",
                                NotificationException.NotificationFailureCause.SERVER_ERROR, e);
            }
            throw new NotificationException(e.getMessage(), NotificationException.NotificationFailureCause.SERVER_ERROR, e);
        }
        throw new NotificationException("Could not send message: " + message.getTo(),
                        NotificationException.NotificationFailureCause.SEND_ERROR);
    }
}
