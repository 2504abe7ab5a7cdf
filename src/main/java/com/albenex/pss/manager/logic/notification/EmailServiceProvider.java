package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.EmailProperties;

/**
 * Makes the e-mail channel for a set of e-mail settings.
 */
public interface EmailServiceProvider {

    EmailMessageService createEmailService(EmailProperties emailProperties) throws KeyInvalidException, ScrambleKeyMissingException;
}
