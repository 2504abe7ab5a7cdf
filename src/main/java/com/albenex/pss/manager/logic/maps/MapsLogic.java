package com.albenex.pss.manager.logic.maps;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.ArcGisAddressCandidatesAdto;
import com.albenex.pss.manager.webserver.api.dto.ArcGisSuggestionsAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.function.Consumer;

import org.eclipse.jetty.client.BufferingResponseListener;
import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.util.Fields;

/**
 * Address look-ups for the web maps through the ArcGIS geocoding service configured in Settings:
 * suggestions while typing, address candidates for a chosen suggestion, and the OAuth access token
 * (client credentials) that the server and the web client use with ArcGIS.
 */
public class MapsLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /** Renew the token this long before ArcGIS says it expires. */
    private static final long TOKEN_EXPIRY_MARGIN_MS = 60_000;

    private final Gson gson = new Gson();
    private ArcGisToken currentToken;

    /** Receives the result of getArcGisSuggestions; exactly one method is called. */
    public interface SuggestionsListener {
        void onSuggestions(ArcGisSuggestionsAdto suggestions);

        void onFailed();
    }

    /** Receives the result of getArcGisAddressCandidates; exactly one method is called. */
    public interface AddressCandidatesListener {
        void onAddressCandidates(ArcGisAddressCandidatesAdto addressCandidates);

        void onFailed();
    }

    /** An ArcGIS access token and the time (ms since the epoch) at which it expires. */
    public static class ArcGisToken {
        public final String token;
        public final long expires;

        public ArcGisToken(String token, long expires) {
            this.token = token;
            this.expires = expires;
        }
    }

    /** The OAuth token endpoint's answer. */
    private static class TokenResponse {
        @SerializedName("access_token")
        String accessToken;
        @SerializedName("expires_in")
        long expiresIn;
    }

    public MapsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /** True when an ArcGIS token URL, client id and client secret are all set. */
    public boolean isArcGisAuthConfigured() {
        Settings s = getSettings().get();
        return StringUtil.isNotEmpty(s.getArcGisAuthUrl())
                && StringUtil.isNotEmpty(s.getArcGisClientId())
                && StringUtil.isNotEmpty(s.getArcGisClientSecret());
    }

    /**
     * Passes the current token on while it is still valid; otherwise asks the token endpoint for a
     * new one. The consumer gets null when no token could be had.
     */
    public void getOrGenerateArcGisToken(Consumer<ArcGisToken> consumer) {
        ArcGisToken token;
        synchronized (this) {
            token = currentToken;
        }
        if (token != null && token.expires - TOKEN_EXPIRY_MARGIN_MS > System.currentTimeMillis()) {
            consumer.accept(token);
            return;
        }
        if (!isArcGisAuthConfigured()) {
            consumer.accept(null);
            return;
        }
        Settings s = getSettings().get();
        Fields fields = new Fields();
        fields.add("grant_type", "client_credentials");
        fields.add("client_id", s.getArcGisClientId());
        fields.add("client_secret", s.getArcGisClientSecret());
        fields.add("f", "json");
        try {
            Request request = httpClient().POST(s.getArcGisAuthUrl()).body(new FormRequestContent(fields));
            send(request, body -> {
                TokenResponse resp = gson.fromJson(body, TokenResponse.class);
                if (resp == null || StringUtil.isEmpty(resp.accessToken)) {
                    LOG.warn("ArcGIS token endpoint returned no access token");
                    consumer.accept(null);
                    return;
                }
                ArcGisToken newToken = new ArcGisToken(resp.accessToken, System.currentTimeMillis() + resp.expiresIn * 1000L);
                synchronized (this) {
                    currentToken = newToken;
                }
                consumer.accept(newToken);
            }, () -> consumer.accept(null));
        } catch (Throwable t) {
            LOG.error(t, "Could not request ArcGIS token");
            consumer.accept(null);
        }
    }

    /** Asks the geocoding service's suggest operation for completions of the text. */
    public void getArcGisSuggestions(String text, SuggestionsListener listener) {
        withOptionalToken(token -> {
            try {
                Request request = httpClient().newRequest(geocodeUrl("suggest"))
                        .param("text", text)
                        .param("f", "json");
                if (token != null) {
                    request.param("token", token.token);
                }
                send(request, body -> {
                    ArcGisSuggestionsAdto result = gson.fromJson(body, ArcGisSuggestionsAdto.class);
                    if (result == null) {
                        listener.onFailed();
                    } else {
                        listener.onSuggestions(result);
                    }
                }, listener::onFailed);
            } catch (Throwable t) {
                LOG.error(t, "ArcGIS suggest failed");
                listener.onFailed();
            }
        }, listener::onFailed);
    }

    /**
     * Asks the geocoding service's findAddressCandidates operation for the places matching the
     * text, narrowed by the magic key of a suggestion when one is given.
     */
    public void getArcGisAddressCandidates(String text, String magicKey, AddressCandidatesListener listener) {
        withOptionalToken(token -> {
            try {
                Request request = httpClient().newRequest(geocodeUrl("findAddressCandidates"))
                        .param("SingleLine", text)
                        .param("outFields", "*")
                        .param("f", "json");
                if (StringUtil.isNotEmpty(magicKey)) {
                    request.param("magicKey", magicKey);
                }
                if (token != null) {
                    request.param("token", token.token);
                }
                send(request, body -> {
                    ArcGisAddressCandidatesAdto result = gson.fromJson(body, ArcGisAddressCandidatesAdto.class);
                    if (result == null) {
                        listener.onFailed();
                    } else {
                        listener.onAddressCandidates(result);
                    }
                }, listener::onFailed);
            } catch (Throwable t) {
                LOG.error(t, "ArcGIS findAddressCandidates failed");
                listener.onFailed();
            }
        }, listener::onFailed);
    }

    /**
     * Runs the action with a token when ArcGIS authentication is configured, and with null when it
     * is not; calls onFailed when it is configured but no token could be had.
     */
    private void withOptionalToken(Consumer<ArcGisToken> action, Runnable onFailed) {
        if (!isArcGisAuthConfigured()) {
            action.accept(null);
            return;
        }
        getOrGenerateArcGisToken(token -> {
            if (token == null) {
                onFailed.run();
            } else {
                action.accept(token);
            }
        });
    }

    private String geocodeUrl(String operation) {
        String base = getSettings().get().getArcGisServerUrl();
        if (StringUtil.isEmpty(base)) {
            throw new IllegalStateException("No ArcGIS server URL configured");
        }
        return (base.endsWith("/") ? base : base + "/") + operation;
    }

    private HttpClient httpClient() throws IOException {
        return HttpUtil.getHttpClient();
    }

    /** Sends the request; a 2xx answer's body goes to onBody, anything else to onFailed. */
    private void send(Request request, Consumer<String> onBody, Runnable onFailed) {
        request.send(new BufferingResponseListener() {
            @Override
            public void onComplete(org.eclipse.jetty.client.Result result) {
                if (result.isFailed() || result.getResponse().getStatus() / 100 != 2) {
                    LOG.warn("ArcGIS request %s failed: %s", request.getURI(),
                            result.isFailed() ? result.getFailure() : result.getResponse().getStatus());
                    onFailed.run();
                    return;
                }
                try {
                    onBody.accept(getContentAsString());
                } catch (Throwable t) {
                    LOG.error(t, "Could not read ArcGIS response from %s", request.getURI());
                    onFailed.run();
                }
            }
        });
    }
}
