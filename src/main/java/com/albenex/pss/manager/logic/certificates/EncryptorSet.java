package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.Logic;

/**
 * The encryptors for stored secrets: the local core encryptor (null on a grid worker, which gets
 * its key from the core) and the one used for keys and secrets, which is the KMS encryptor while
 * KMS is active.
 */
public record EncryptorSet(BaseKeyEncryptor coreEncryptor, KeyEncryptor keyEncryptor) {

    public static EncryptorSet buildEncryptors(Logic logic) {
        if (logic.gridLogic().isWorker()) {
            return new EncryptorSet(null, logic.gridLogic().getWorkerKeyEncryptor());
        }
        CoreKeyEncryptor core = new CoreKeyEncryptor(logic);
        return new EncryptorSet(core, logic.keyManagementServiceLogic().getKeyEncryptor(core));
    }
}
