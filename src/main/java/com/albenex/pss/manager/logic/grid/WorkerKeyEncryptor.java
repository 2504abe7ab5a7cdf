/*
 * Encrypts and decrypts on a worker by leaning on the core. getKey fetches the core's key once
 * with a blocking SCRAMBLE_KEY_REQ and caches it until recheckKeyFile clears it. Operations with a
 * named key, and the creation of new keys, are each a blocking request answered by the core. Three
 * helpers, one for each response type, wait for the answers, and the handleResponse overloads
 * route each incoming response to the helper that is waiting for it. The string methods turn text
 * into bytes or back and carry ciphertext as base64.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.certificates.BaseKeyEncryptor;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataRespMsg;
import com.albenex.pss.manager.webserver.api.dto.CryptoKeyStatusAdto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The key encryptor of a grid worker, which holds no key of its own: the core's key is fetched
 * once over the grid socket (SCRAMBLE_KEY_REQ) and used locally, and operations with a named key
 * are done by the core (SCRAMBLE_DATA_REQ, DESCRAMBLE_DATA_REQ, NEW_SCRAMBLE_KEY_REQ). Strings are
 * carried as base64 of the encrypted bytes, as the core's encryptor does.
 */
public class WorkerKeyEncryptor extends BaseKeyEncryptor {

    /**
     * Exposes the blocking send-and-wait of the base helper for one response type, so each helper
     * matches only responses of its own type.
     */
    private static class Helper<R extends com.albenex.pss.manager.logic.grid.dto.GridMsgWithId> extends BaseBlockingWorkerHelper<R> {
        Helper(GridWorkerWebSocket socket) {
            super(socket);
        }

        R request(GridMessageType type, com.albenex.pss.manager.logic.grid.dto.GridMsgWithId req) throws BlockingRequestInterrupted {
            return sendAndWaitForResponse(type, req);
        }
    }

    /**
     * Key fetches, data operations and key creation each have their own helper, so waiting on one
     * kind does not consume the responses of another.
     */
    private final Helper<ScrambleKeyRespMsg> keyHelper;
    private final Helper<ScrambledDataRespMsg> dataHelper;
    private final Helper<NewScrambleKeyRespMsg> newKeyHelper;

    /**
     * Cached core key; null until the first successful fetch and again after recheckKeyFile.
     */
    private byte[] key;
    /**
     * Starts true and is overwritten by the core's keyOk on every fetch, including a fetch that
     * returns no key.
     */
    private boolean keyOk = true;

    public WorkerKeyEncryptor(GridWorkerWebSocket socket) {
        keyHelper = new Helper<>(socket);
        dataHelper = new Helper<>(socket);
        newKeyHelper = new Helper<>(socket);
    }

    public void handleResponse(ScrambleKeyRespMsg resp) {
        keyHelper.handleResponse(resp);
    }

    public void handleResponse(ScrambledDataRespMsg resp) {
        dataHelper.handleResponse(resp);
    }

    public void handleResponse(NewScrambleKeyRespMsg resp) {
        newKeyHelper.handleResponse(resp);
    }

    @Override
    protected synchronized byte[] getKey(boolean createIfMissing) throws ScrambleKeyMissingException {
        if (key != null) {
            return key;
        }
        ScrambleKeyReqMsg req = new ScrambleKeyReqMsg();
        req.createIfMissing = createIfMissing;
        ScrambleKeyRespMsg resp;
        try {
            resp = keyHelper.request(GridMessageType.SCRAMBLE_KEY_REQ, req);
        } catch (BlockingRequestInterrupted e) {
            throw new ScrambleKeyMissingException("Interrupted while fetching the key from the core", e);
        }
        // Recorded before the null check, so a refused fetch still updates isKeyOk.
        keyOk = resp.keyOk;
        if (resp.key == null) {
            throw new ScrambleKeyMissingException("The core has no key: " + resp.error, null);
        }
        key = resp.key;
        return key;
    }

    /** The key is fetched again from the core on next use. */
    @Override
    protected synchronized boolean recheckKeyFile() {
        // Always reports false; the only effect is that the next getKey asks the core again.
        key = null;
        return false;
    }

    @Override
    public ScrambleKeyRespMsg processScrambleKeyRequest(ScrambleKeyReqMsg req) {
        ScrambleKeyRespMsg resp = new ScrambleKeyRespMsg();
        resp.msgId = req.msgId;
        resp.createIfMissing = req.createIfMissing;
        resp.error = "A grid worker does not hand out keys";
        return resp;
    }

    @Override
    public boolean isKeyOk() {
        return keyOk;
    }

    /** A worker reports no key error of its own; the core reports its key's state. */
    @Override
    public CryptoKeyStatusAdto getKeyStatus() {
        // An empty status object, with none of its fields set here.
        return new CryptoKeyStatusAdto();
    }

    @Override
    public String newEncryptionKey() throws EncryptionKeyException {
        try {
            // A null keyId in the answer means the core could not create a key, and the core's
            // error text goes into the exception.
            NewScrambleKeyRespMsg resp = newKeyHelper.request(GridMessageType.NEW_SCRAMBLE_KEY_REQ, new NewScrambleKeyReqMsg());
            if (resp.keyId == null) {
                throw new EncryptionKeyException("Core could not create a key: " + resp.error);
            }
            return resp.keyId;
        } catch (BlockingRequestInterrupted e) {
            throw new EncryptionKeyException("Interrupted while asking the core for a key", e);
        }
    }

    /**
     * Shared by encryption and decryption; the message type alone tells the core which one to do.
     */
    private ScrambledDataRespMsg scramble(GridMessageType type, String keyId, byte[] data) throws EncryptionKeyException {
        ScrambledDataReqMsg req = new ScrambledDataReqMsg();
        req.keyId = keyId;
        req.data = data;
        try {
            return dataHelper.request(type, req);
        } catch (BlockingRequestInterrupted e) {
            throw new EncryptionKeyException("Interrupted while waiting for the core", e);
        }
    }

    @Override
    public byte[] encryptBytes(String keyId, byte[] cleartext) throws EncryptionKeyException {
        ScrambledDataRespMsg resp = scramble(GridMessageType.SCRAMBLE_DATA_REQ, keyId, cleartext);
        if (resp.data == null) {
            throw new EncryptionKeyException("Core could not encrypt: " + resp.error);
        }
        return resp.data;
    }

    @Override
    public byte[] decryptBytes(String keyId, byte[] cyphertext) throws KeyInvalidException, EncryptionKeyException {
        ScrambledDataRespMsg resp = scramble(GridMessageType.DESCRAMBLE_DATA_REQ, keyId, cyphertext);
        // Checked before the data, so a key the core rejects surfaces as KeyInvalidException and
        // not as a general failure.
        if (resp.keyInvalid) {
            throw new KeyInvalidException(resp.error);
        }
        if (resp.data == null) {
            throw new EncryptionKeyException("Core could not decrypt: " + resp.error);
        }
        return resp.data;
    }

    @Override
    public String encrypt(String keyId, String data) throws EncryptionKeyException, EncryptionFailureException {
        return encrypt(keyId, data, false);
    }

    @Override
    public String encrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, EncryptionFailureException {
        // Null passes through as null without a round trip to the core.
        if (data == null) {
            return null;
        }
        byte[] clear;
        try {
            // With the flag false, "abc" is sent as its three UTF-8 bytes; with it true, the input
            // must be base64 and its decoded bytes are sent.
            clear = asBase64EncodedString ? Base64.getDecoder().decode(data) : data.getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new EncryptionFailureException("Data is not base64", e);
        }
        // The result is always base64 of whatever bytes the core returns.
        return Base64.getEncoder().encodeToString(encryptBytes(keyId, clear));
    }

    @Override
    public String decrypt(String keyId, String data) throws EncryptionKeyException, KeyInvalidException {
        return decrypt(keyId, data, false);
    }

    @Override
    public String decrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, KeyInvalidException {
        if (data == null) {
            return null;
        }
        byte[] cypher;
        try {
            // The ciphertext is always read as base64; the flag only decides whether the cleartext
            // comes back as base64 or as UTF-8 text.
            cypher = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new KeyInvalidException("Encrypted data is not base64", e);
        }
        byte[] clear = decryptBytes(keyId, cypher);
        return asBase64EncodedString ? Base64.getEncoder().encodeToString(clear) : new String(clear, StandardCharsets.UTF_8);
    }
}
