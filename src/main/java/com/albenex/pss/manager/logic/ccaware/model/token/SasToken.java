package com.albenex.pss.manager.logic.ccaware.model.token;

import java.time.Duration;
import java.time.Instant;

/**
 * A granted SAS token (the first of a token list) with its expiry, in the forms the Service Bus
 * client needs.
 */
public class SasToken {
    private final SasObjectAdto sas;
    private final Instant expires;

    public SasToken(SasTokenListAdto list) {
        if (list.tokens == null || list.tokens.isEmpty() || list.tokens.get(0).sasToken == null) {
            throw new IllegalArgumentException("No SAS token granted");
        }
        this.sas = list.tokens.get(0);
        this.expires = SharedAccessSignatureAdto.extractExpiryTime(sas.sasToken);
    }

    public SasObjectAdto getSasObject() {
        return sas;
    }

    public boolean willExpireWithinMins(int mins) {
        return Instant.now().plus(Duration.ofMinutes(mins)).isAfter(expires);
    }

    /** A Service Bus connection string that authenticates with this SAS token. */
    public String toConnectionString() {
        return "Endpoint=sb://" + sas.resourceNamespace + sas.namespaceDomain + "/;SharedAccessSignature=" + sas.sasToken;
    }

    public String resourceName() {
        return sas.resourceName;
    }

    public String subscriptionName() {
        return sas.subscriptionName;
    }
}
