/*
 * Builds an EmailMessageService for each set of e-mail settings, first decrypting the stored SMTP
 * password with the certificate logic's encryptor.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;

/**
 * Makes SMTP e-mail channels, decrypting the stored SMTP password with the server's key encryptor.
 */
public class EmailServiceProviderImpl implements EmailServiceProvider {

    private final Logic logic;

    public EmailServiceProviderImpl(Logic logic) {
        this.logic = logic;
    }

    @Override
    public EmailMessageService createEmailService(EmailProperties emailProperties) throws KeyInvalidException, ScrambleKeyMissingException {
        // Only a non-empty stored password is decrypted; otherwise null is passed on. Decryption
        // failures propagate as the declared key exceptions.
        String password = StringUtil.isNotEmpty(emailProperties.emailPassword)
                ? logic.certificateLogic().getEncryptor().decrypt(emailProperties.emailPassword)
                : null;
        return new EmailMessageService(emailProperties, password);
    }
}
