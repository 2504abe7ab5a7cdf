package com.albenex.pss.manager.logic.encryption;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.BaseKeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.encryption.service.KmsService;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;

/**
 * Whether secrets are kept with a key management service (KMS), and the encryptor that uses it.
 * Disabled unless KMS was set up at start up on the DB core.
 */
public class KmsLogic extends BaseLogic {

    private final KmsService service;

    private KmsLogic(Logic logic, PssServerListenerSet listeners, KmsService service) {
        super(logic, listeners);
        this.service = service;
    }

    public static KmsLogic enabled(Logic logic, PssServerListenerSet listeners, KmsService service) {
        return new KmsLogic(logic, listeners, service);
    }

    public static KmsLogic disabled(Logic logic, PssServerListenerSet listeners) {
        return new KmsLogic(logic, listeners, null);
    }

    public boolean isKmsActive() {
        return service != null;
    }

    /**
     * The encryptor for new secrets: the KMS one while KMS is active, else the local one.
     */
    public KeyEncryptor getKeyEncryptor(BaseKeyEncryptor local) {
        return service != null ? new KmsKeyEncryptor(service, local) : local;
    }
}
