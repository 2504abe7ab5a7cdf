/*
 * Parses a shared access signature of the form "SharedAccessSignature k=v&k=v..." into its
 * resource, signature, expiry and key name. The constructor splits the string into a map and reads
 * four keys from it. extractExpiryTime builds an instance and returns only the expiry.
 */
package com.albenex.pss.manager.logic.ccaware.model.token;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class SharedAccessSignatureAdto
{
    public String sr;
    public String sig;
    public Instant expires;
    public String skn;

    public SharedAccessSignatureAdto(String sharedAccessSignature)
    {
        Map<String, String> params = parseParams(sharedAccessSignature);

        // Only sr is URL-decoded; sig is kept in the encoded form it arrived in.
        sr = URLDecoder.decode(params.get("sr"), StandardCharsets.UTF_8);
        sig = params.get("sig");
        // se is read as epoch seconds, so "se=60" means one minute after the epoch. If se is
        // absent, get returns null and parseLong throws.
        expires = Instant.ofEpochSecond(Long.parseLong(params.get("se")));
        skn = params.get("skn");
    }

    private Map<String, String> parseParams(String sharedAccessSignature)
    {
        Map<String, String> params = new HashMap<>();
        // The prefix is removed, then each "&" part is split on "=", with the left side as key and
        // the right side as value.
        String[] parts = sharedAccessSignature.replace("SharedAccessSignature ", "").split("&");
        for (String part : parts)
        {
            String[] pair = part.split("=");
            params.put(pair[0], pair[1]);
        }
        return params;
    }

    public static Instant extractExpiryTime(String sas)
    {
        SharedAccessSignatureAdto sig = new SharedAccessSignatureAdto(sas);
        return sig.expires;
    }
}
