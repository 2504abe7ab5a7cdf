/*
 * Defines the kinds of stored certificate and sorts each one into a usage group: app and Android
 * SSL, footage signing, timestamp authority, VMA, client, or deprecated. A static check tests that
 * the group sizes add up to the number of constants. otherTypesToBeDelete maps a type to every
 * type that is removed along with it.
 */
package com.albenex.pss.manager.model.security;

import java.util.Set;

public enum StoredCertificateType
{
    COMPAPP_AUTH_CA,
    COMPAPP_AUTH_CLIENT_APP,
    COMPAPP_AUTH_SERVER_DEVICE,
    XXX_ESTATE_BLE_KEY,
    XXX_KEY_ENCRYPTOR_CHECK,
    ANDROID_SSL_CA,
    ANDROID_SSL_SIGNING,

    // Footage signing certificates.
    FOOTAGE_SIGNING_CA,
    DEVICE_FOOTAGE_SIGNING,
    FOOTAGE_SIGNING_SITE_CA,

    // Timestamp authority.
    TRUSTED_TIMESTAMP_CA,

    // VMA certificates.
    VMA_CA,
    VMA_SIGNING,
    SERVER_TRUST_ROOT,
    CLIENT_TRUST_ROOT,

    // Client certificates.
    ECMS_CLIENT,
    VMA_CLIENT,
    TRANSFER_AGENT_CLIENT,
    VMA_DEVICE_CLIENT;

    private StoredCertificateType()
    {
    }

    // Sets of types grouped by the area they're used for.
    public static final Set<StoredCertificateType> COMP_APP_CERT_TYPES =
            Set.of(COMPAPP_AUTH_CA, COMPAPP_AUTH_CLIENT_APP, COMPAPP_AUTH_SERVER_DEVICE, ANDROID_SSL_CA,
                   ANDROID_SSL_SIGNING);
    public static final Set<StoredCertificateType> FOOTAGE_SIGNING_CERT_TYPES =
            Set.of(FOOTAGE_SIGNING_CA, DEVICE_FOOTAGE_SIGNING, FOOTAGE_SIGNING_SITE_CA);
    private static final Set<StoredCertificateType> TRUSTED_TIMESTAMP_CERT_TYPES =
            Set.of(TRUSTED_TIMESTAMP_CA);
    public static final Set<StoredCertificateType> VMA_CERT_TYPES =
            Set.of(VMA_CA, VMA_SIGNING, SERVER_TRUST_ROOT, CLIENT_TRUST_ROOT);
    // Deprecated types.
    private static final Set<StoredCertificateType> DEPRECATED_TYPES =
            Set.of(XXX_ESTATE_BLE_KEY, XXX_KEY_ENCRYPTOR_CHECK);
    public static final Set<StoredCertificateType> CLIENT_CERT_TYPES =
            Set.of(VMA_CLIENT, ECMS_CLIENT, TRANSFER_AGENT_CLIENT, VMA_DEVICE_CLIENT);

    /**
     * This block must stay below the set fields so that they are already built when it runs. It
     * only runs the check when assertions are enabled. A new constant left out of every set makes
     * the sum one short and fails the check.
     */
    static
    {
        // Make sure we have added every certificate type into one Set.
        assert values().length ==
                COMP_APP_CERT_TYPES.size() +
                        FOOTAGE_SIGNING_CERT_TYPES.size() +
                        TRUSTED_TIMESTAMP_CERT_TYPES.size() +
                        VMA_CERT_TYPES.size() +
                        CLIENT_CERT_TYPES.size() +
                        DEPRECATED_TYPES.size();
    }

    /**
     * Returns an immutable set. For FOOTAGE_SIGNING_CA it is all three footage types, for VMA_CA
     * it is {VMA_CA, VMA_SIGNING}, and for ECMS_CLIENT it is just {ECMS_CLIENT}. A null type
     * throws NullPointerException at the switch.
     */
    public static Set<StoredCertificateType> otherTypesToBeDelete(StoredCertificateType type)
    {
        Set<StoredCertificateType> set;
        switch (type)
        {
        case FOOTAGE_SIGNING_CA:
            set = FOOTAGE_SIGNING_CERT_TYPES;
            break;
        case VMA_CA:
            set = Set.of(VMA_CA, VMA_SIGNING);
            break;
        default:
            set = Set.of(type);
            break;
        }
        return set;
    }

}
