package com.albenex.pss.manager.logic.encryption.service.request;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

/**
 * One item of a KMS request message in the JSON form of the key management protocol: a tag, a
 * type, and a value that is text, a number, or the list of the items of a structure. A structure's
 * type is left out, as structure is the type of an item that names none. The static methods build
 * the items the requests use and the whole request message around their batch items.
 */
public class CryptoMessage {

    private static final Gson GSON = new Gson();

    /** The protocol version the requests state in their header. */
    static final int PROTOCOL_VERSION_MAJOR = 1;
    static final int PROTOCOL_VERSION_MINOR = 4;

    private final String tag;
    private final String type;
    private final Object value;

    /**
     * A structure item holding the given items in order; type is null for a plain structure.
     */
    public CryptoMessage(String tag, String type, CryptoMessage... values) {
        this(tag, type, (Object) Arrays.asList(values));
    }

    private CryptoMessage(String tag, String type, Object value) {
        this.tag = tag;
        this.type = type;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    /** This item as a JSON object. */
    @SuppressWarnings("unchecked")
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("tag", tag);
        if (type != null) {
            json.addProperty("type", type);
        }
        if (value instanceof List<?> list) {
            JsonArray array = new JsonArray();
            for (CryptoMessage item : (List<CryptoMessage>) list) {
                array.add(item.toJson());
            }
            json.add("value", array);
        } else if (value instanceof Number number) {
            json.addProperty("value", number);
        } else {
            json.addProperty("value", (String) value);
        }
        return json;
    }

    @Override
    public String toString() {
        return GSON.toJson(toJson());
    }

    // ---- items

    public static CryptoMessage structure(String tag, CryptoMessage... values) {
        return new CryptoMessage(tag, null, values);
    }

    public static CryptoMessage textString(String tag, String value) {
        return new CryptoMessage(tag, "TextString", (Object) value);
    }

    public static CryptoMessage enumeration(String tag, String value) {
        return new CryptoMessage(tag, "Enumeration", (Object) value);
    }

    public static CryptoMessage integer(String tag, int value) {
        return new CryptoMessage(tag, "Integer", (Object) value);
    }

    /** An integer item given by the names of its flags, e.g. "Encrypt|Decrypt" for a usage mask. */
    public static CryptoMessage integerFlags(String tag, String flags) {
        return new CryptoMessage(tag, "Integer", (Object) flags);
    }

    /** Bytes go as hex text. */
    public static CryptoMessage byteString(String tag, byte[] value) {
        return new CryptoMessage(tag, "ByteString", (Object) Hex.toHexString(value == null ? new byte[0] : value));
    }

    /** A date and time goes as ISO 8601 text in UTC, to the second. */
    public static CryptoMessage dateTime(String tag, Date value) {
        return new CryptoMessage(tag, "DateTime", (Object) value.toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
    }

    /** One attribute of a template: its name and its value. */
    public static CryptoMessage attribute(String name, CryptoMessage attributeValue) {
        return structure("Attribute", textString("AttributeName", name), attributeValue);
    }

    public static CryptoMessage cryptoAlgorithm(String algorithm) {
        return attribute("Cryptographic Algorithm", enumeration("AttributeValue", algorithm));
    }

    public static CryptoMessage cryptoLength(int length) {
        return attribute("Cryptographic Length", integer("AttributeValue", length));
    }

    public static CryptoMessage cryptoMask(String mask) {
        return attribute("Cryptographic Usage Mask", integerFlags("AttributeValue", mask));
    }

    public static CryptoMessage activationTime(Date activationDate) {
        return attribute("Activation Date", dateTime("AttributeValue", activationDate));
    }

    public static CryptoMessage operationTypeAs(CryptoOperation operation) {
        return enumeration("Operation", operation.getNameForPayload());
    }

    public static CryptoMessage requestPayloadAs(CryptoMessage... values) {
        return structure("RequestPayload", values);
    }

    public static CryptoMessage uniqueKeyAs(String uid) {
        return textString("UniqueIdentifier", uid);
    }

    /**
     * The parameters of an encrypt or decrypt; a null parameter is left out.
     */
    public static CryptoMessage cryptoParametersAs(String algorithm, String paddingMethod, String hashingAlgorithm, String blockCipher) {
        List<CryptoMessage> parameters = new java.util.ArrayList<>();
        if (blockCipher != null) {
            parameters.add(enumeration("BlockCipherMode", blockCipher));
        }
        if (paddingMethod != null) {
            parameters.add(enumeration("PaddingMethod", paddingMethod));
        }
        if (hashingAlgorithm != null) {
            parameters.add(enumeration("HashingAlgorithm", hashingAlgorithm));
        }
        if (algorithm != null) {
            parameters.add(enumeration("CryptographicAlgorithm", algorithm));
        }
        return structure("CryptographicParameters", parameters.toArray(new CryptoMessage[0]));
    }

    public static CryptoMessage dataAs(byte[] data) {
        return byteString("Data", data);
    }

    /** One batch item: the operation and its request payload. */
    public static CryptoMessage batchItemPayloadWith(CryptoMessage operation, CryptoMessage requestPayload) {
        return structure("BatchItem", operation, requestPayload);
    }

    // ---- whole messages

    /**
     * The request message for one batch item, with the protocol header and the user name and
     * password.
     */
    public static String jsonForMessageWithHeadersAndCredentials(String username, String password, CryptoMessage batchItem) {
        return jsonForMessageWithHeadersAndCredentials(username, password, 1, batchItem);
    }

    /**
     * The request message for batchCount batch items, run by the KMS in the order given, with the
     * protocol header and the user name and password.
     */
    public static String jsonForMessageWithHeadersAndCredentials(String username, String password, int batchCount, CryptoMessage... batchItems) {
        CryptoMessage header = structure("RequestHeader",
                structure("ProtocolVersion",
                        integer("ProtocolVersionMajor", PROTOCOL_VERSION_MAJOR),
                        integer("ProtocolVersionMinor", PROTOCOL_VERSION_MINOR)),
                structure("Authentication",
                        structure("Credential",
                                enumeration("CredentialType", "UsernameAndPassword"),
                                structure("CredentialValue",
                                        textString("Username", username),
                                        textString("Password", password)))),
                integer("BatchCount", batchCount));
        CryptoMessage[] values = new CryptoMessage[batchItems.length + 1];
        values[0] = header;
        System.arraycopy(batchItems, 0, values, 1, batchItems.length);
        return structure("RequestMessage", values).toString();
    }
}
