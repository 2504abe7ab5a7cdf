/*
 * Issues an OpenID Connect nonce per login correlator and later returns it once so it can be
 * checked against the id_token. populateNonce stores a fresh nonce with the caller's visit binding
 * and returns the template variables oauth2Nonce and oauth2NonceState. getNonce must follow with
 * the same correlator and binding; it redeems the entry through
 * OAuth2CorrelatorUtil.requireCached, which removes it on success.
 */
package com.albenex.pss.manager.logic.authentication.impl;

import com.albenex.pss.manager.logic.authentication.OAuth2LoginException;
import com.albenex.pss.manager.logic.authentication.OAuth2NonceService;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.nimbusds.openid.connect.sdk.Nonce;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class OAuth2NonceServiceImpl implements OAuth2NonceService {

    private static final Log LOG = Log.makeLog();

    /**
     * Keyed by correlator: written by populateNonce, consumed by getNonce.
     */
    private final Cache<String, BoundNonce> nonceCache;

    /**
     * Pairs an ID-token nonce with the binding to the pre-auth login challenge
     * that created it; only a caller presenting the same binding may redeem it.
     *
     * @param nonce        the ID-token nonce verified against the id_token.
     * @param visitBinding the pre-auth challenge binding owning the entry.
     */
    record BoundNonce(Nonce nonce, String visitBinding) {

        /**
         * Compares this entry's binding against the visit-bound nonce supplied
         * on the callback in constant time, so a guesser cannot lift bit-by-bit
         * from comparison timing; null inputs never bind.
         */
        boolean isBoundTo(String candidate) {
            if (visitBinding == null || candidate == null) {
                return false;
            }
            return MessageDigest.isEqual(
                    visitBinding.getBytes(StandardCharsets.UTF_8), candidate.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String toString() {
            // keep nonces/bindings out of logs even if an entry gets printed
            return "BoundNonce[redacted]";
        }
    }

    public OAuth2NonceServiceImpl() {
        nonceCache = CacheBuilder.newBuilder()
                .expireAfterWrite(OAuth2CorrelatorUtil.CORRELATOR_TTL).maximumSize(OAuth2CorrelatorUtil.CORRELATOR_CACHE_MAX_SIZE).build();
    }

    @Override
    public Map<String, Object> populateNonce(OAuth2Settings oauthSettings, String correlator, String visitBinding) {
        // The settings are only null-checked; nothing in them changes the nonce.
        OAuth2CorrelatorUtil.requireSettings(oauthSettings, "populating nonce", LOG);
        Nonce nonce = new Nonce();
        // bound to the pre-auth challenge that issued it so a concurrent pre-auth cannot redeem it
        nonceCache.put(correlator, new BoundNonce(nonce, visitBinding));
        LOG.info("NONCE_CREATED(stateFp=%s)", OAuth2CorrelatorUtil.stateFingerprint(correlator));
        Map<String, Object> oauthSettingsVariables = new HashMap<>();
        oauthSettingsVariables.put("oauth2Nonce", nonce.getValue());
        oauthSettingsVariables.put("oauth2NonceState", correlator);
        return oauthSettingsVariables;
    }

    @Override
    public Nonce getNonce(OAuth2Settings oauthSettings, String correlator, String visitBinding) throws OAuth2LoginException {
        OAuth2CorrelatorUtil.requireSettings(oauthSettings, "retrieving nonce", LOG);
        // A blank binding is rejected before any lookup, so the cached entry is left untouched,
        // and the log gives the separate reason missing-visit-binding.
        if (visitBinding == null || visitBinding.isBlank()) {
            LOG.warn("NONCE_MISSING(stateFp=%s, reason=missing-visit-binding)", OAuth2CorrelatorUtil.stateFingerprint(correlator));
            throw new OAuth2LoginException("nonce is missing");
        }
        // On a binding mismatch the entry stays cached and the call throws; on a match the entry
        // is removed and only its Nonce is returned.
        return OAuth2CorrelatorUtil.requireCached(
                nonceCache, correlator, stored -> stored.isBoundTo(visitBinding), "NONCE", "nonce", LOG).nonce();
    }

    /**
     * Returns the live cache itself, so changes made through it affect what getNonce finds.
     */
    Cache<String, BoundNonce> getNonceCache() {
        return nonceCache;
    }

}
