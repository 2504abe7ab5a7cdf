/*
 * Converts Spring Authorization Server authorizations and consents to and from a versioned JSON
 * form built from the nested records below, and rejects anything outside a narrow, known shape.
 * encode and encodeConsent copy the framework objects into plain records, turning the principal,
 * the authorization request, attributes and token metadata into tagged Value trees, then write
 * checks the size. decode and decodeConsent go the other way: read parses under strict stream
 * limits, requireFormat checks the version, and builders rebuild the framework objects. An
 * unsupported grant, principal, authority, token type or value type fails with
 * IllegalArgumentException instead of being skipped.
 */
package com.albenex.pss.oidc.persistence;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.FactorGrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationCode;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsent;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

import tools.jackson.core.StreamReadConstraints;
import tools.jackson.core.StreamReadFeature;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonFactoryBuilder;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

final class OidcAuthorizationCodec {
    /**
     * Upper bound of 1 MiB (1,048,576) shared by the parser's document limit, read's length check
     * and write's UTF-8 byte check.
     */
    private static final int MAX_PAYLOAD = 1024 * 1024;

    /**
     * Parsing fails on JSON nested deeper than 48 levels, strings over 128 KiB, documents over
     * MAX_PAYLOAD, a key repeated within one object, or a property the target record does not
     * declare, so a payload must match these records exactly.
     */
    private final JsonMapper mapper = JsonMapper.builder(JsonFactory.builder()
            .streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(48).maxStringLength(128 * 1024)
                    .maxDocumentLength(MAX_PAYLOAD).build())
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build())
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

    /**
     * Tagged form of one metadata value: type names the kind and only the matching slot is filled,
     * scalar for strings, numbers, booleans, instants and links, items for lists and sets, members
     * for maps; for example Integer 5 becomes type "integer" with scalar "5" and both other slots
     * null.
     */
    record Value(String type, String scalar, List<Value> items, Map<String, Value> members) {}
    record Authority(String name, String issuedAt) {}
    record User(String name, List<Authority> authorities) {}
    record Request(String uri, String clientId, String redirectUri, Set<String> scopes, String state,
            String requestUri, Map<String, Value> parameters, Map<String, Value> attributes) {}
    record Token(String type, String value, String issuedAt, String expiresAt, Set<String> scopes,
            Map<String, Value> metadata) {}
    /**
     * Top-level stored authorization; format is written as 1 and checked on read, and tokens holds
     * at most one entry per token type.
     */
    record Authorization(int format, String id, String client, String principal, Set<String> scopes, User user,
            Request request, Map<String, Value> attributes, List<Token> tokens) {}
    record Consent(int format, String client, String principal, List<String> authorities) {}

    String encode(OAuth2Authorization authorization) {
        // Because && binds tighter than ||, this rejects a grant other than authorization code,
        // any refresh token, or an access token whose type is not bearer; an authorization with no
        // access token yet passes.
        if (!AuthorizationGrantType.AUTHORIZATION_CODE.equals(authorization.getAuthorizationGrantType())
                || authorization.getRefreshToken() != null || authorization.getAccessToken() != null
                && !OAuth2AccessToken.TokenType.BEARER.equals(authorization.getAccessToken().getToken().getTokenType())) {
            throw new IllegalArgumentException("Unsupported OIDC authorization grant or token");
        }
        // Works on a copy so the authorization's own attributes stay untouched while the version
        // attribute, principal and request are taken out; whatever remains must be expressible as
        // Value trees.
        var attributes = new LinkedHashMap<>(authorization.getAttributes());
        attributes.remove(PersistentOidcAuthorizationService.VERSION_ATTRIBUTE);
        // The principal and request are removed so they are stored once in their dedicated fields
        // and not again among the generic attributes.
        var principal = attributes.remove(Principal.class.getName());
        var user = principal == null ? null : encodeUser(principal);
        var requestValue = attributes.remove(OAuth2AuthorizationRequest.class.getName());
        var request = requestValue == null ? null : encodeRequest(requestValue);
        var tokens = new ArrayList<Token>();
        // Tokens are added in the fixed order code, access, id, and absent ones are skipped, so a
        // fresh authorization may carry only the code.
        addToken(tokens, "code", authorization.getToken(OAuth2AuthorizationCode.class));
        addToken(tokens, "access_token", authorization.getAccessToken());
        addToken(tokens, "id_token", authorization.getToken(OidcIdToken.class));
        return write(new Authorization(1, authorization.getId(), authorization.getRegisteredClientId(),
                authorization.getPrincipalName(), authorization.getAuthorizedScopes(), user, request,
                encodeMap(attributes, 0), tokens));
    }

    /**
     * Returns null when the repository has no client with the stored id; otherwise rebuilds the
     * authorization with the grant type set to authorization code, the only grant encode accepts.
     */
    OAuth2Authorization decode(String payload, RegisteredClientRepository clients) {
        var stored = read(payload, Authorization.class);
        requireFormat(stored.format());
        var client = clients.findById(stored.client());
        if (client == null) {
            return null;
        }
        var builder = OAuth2Authorization.withRegisteredClient(client)
                .id(stored.id()).principalName(stored.principal())
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .authorizedScopes(stored.scopes())
                .attributes(attributes -> attributes.putAll(decodeMap(stored.attributes())));
        if (stored.user() != null) {
            // An authority stored with issuedAt comes back as a FactorGrantedAuthority with that
            // ISO-8601 instant, one without as a SimpleGrantedAuthority, mirroring encodeUser.
            var authorities = stored.user().authorities().stream().map(authority -> authority.issuedAt() == null
                    ? (GrantedAuthority) new SimpleGrantedAuthority(authority.name())
                    : FactorGrantedAuthority.withAuthority(authority.name())
                            .issuedAt(Instant.parse(authority.issuedAt())).build())
                    .toList();
            // Recreated as an authenticated token with null credentials, the only form encodeUser
            // accepts.
            builder.attribute(Principal.class.getName(), UsernamePasswordAuthenticationToken
                    .authenticated(stored.user().name(), null, authorities));
        }
        if (stored.request() != null) {
            var request = stored.request();
            builder.attribute(OAuth2AuthorizationRequest.class.getName(), OAuth2AuthorizationRequest.authorizationCode()
                    .authorizationUri(request.uri()).clientId(request.clientId()).redirectUri(request.redirectUri())
                    .scopes(request.scopes()).state(request.state()).authorizationRequestUri(request.requestUri())
                    .additionalParameters(decodeMap(request.parameters())).attributes(decodeMap(request.attributes()))
                    .build());
        }
        // Tracks token types already restored; a second entry with the same type fails the whole
        // decode.
        var seen = new LinkedHashSet<String>();
        for (var token : stored.tokens()) {
            if (!seen.add(token.type())) {
                throw new IllegalArgumentException("Duplicate OIDC token type");
            }
            var issuedAt = instant(token.issuedAt());
            var expiresAt = instant(token.expiresAt());
            var metadata = decodeMap(token.metadata());
            OAuth2Token oauthToken = switch (token.type()) {
                case "code" -> new OAuth2AuthorizationCode(token.value(), issuedAt, expiresAt);
                case "access_token" -> new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, token.value(),
                        issuedAt, expiresAt, token.scopes());
                // The ID token's claims come from its own metadata, so an id_token without a
                // claims map in its metadata cannot be decoded.
                case "id_token" -> new OidcIdToken(token.value(), issuedAt, expiresAt, claims(metadata));
                default -> throw new IllegalArgumentException("Unsupported OIDC token type");
            };
            // Restores the stored metadata onto the token, including the claims entry that fed the
            // ID token.
            builder.token(oauthToken, values -> values.putAll(metadata));
        }
        return builder.build();
    }

    String encodeConsent(OAuth2AuthorizationConsent consent) {
        return write(new Consent(1, consent.getRegisteredClientId(), consent.getPrincipalName(),
                consent.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList()));
    }

    /**
     * Consent payloads hold only client, principal and authority names, so every authority comes
     * back as a SimpleGrantedAuthority whatever its class when saved.
     */
    OAuth2AuthorizationConsent decodeConsent(String payload) {
        var stored = read(payload, Consent.class);
        requireFormat(stored.format());
        var builder = OAuth2AuthorizationConsent.withId(stored.client(), stored.principal());
        stored.authorities().forEach(name -> builder.authority(new SimpleGrantedAuthority(name)));
        return builder.build();
    }

    private static User encodeUser(Object value) {
        // Only an authenticated UsernamePasswordAuthenticationToken with a String principal and
        // null credentials is stored, so no credential enters the payload and decode can rebuild
        // it from the name alone.
        if (!(value instanceof UsernamePasswordAuthenticationToken principal) || !principal.isAuthenticated()
                || !(principal.getPrincipal() instanceof String) || principal.getCredentials() != null) {
            throw new IllegalArgumentException("Unsupported OIDC principal");
        }
        return new User(principal.getName(), principal.getAuthorities().stream()
                .map(authority -> {
                    // FactorGrantedAuthority is tested before SimpleGrantedAuthority and keeps its
                    // issue instant as ISO-8601 text; any other authority class fails.
                    if (authority instanceof FactorGrantedAuthority factor) {
                        return new Authority(factor.getAuthority(), factor.getIssuedAt().toString());
                    }
                    if (authority instanceof SimpleGrantedAuthority simple) {
                        return new Authority(simple.getAuthority(), null);
                    }
                    throw new IllegalArgumentException("Unsupported OIDC authority");
                })
                .toList());
    }

    private static Request encodeRequest(Object value) {
        if (!(value instanceof OAuth2AuthorizationRequest request)
                || !AuthorizationGrantType.AUTHORIZATION_CODE.equals(request.getGrantType())) {
            throw new IllegalArgumentException("Unsupported OIDC authorization request");
        }
        return new Request(request.getAuthorizationUri(), request.getClientId(), request.getRedirectUri(),
                request.getScopes(), request.getState(), request.getAuthorizationRequestUri(),
                encodeMap(request.getAdditionalParameters(), 0), encodeMap(request.getAttributes(), 0));
    }

    private static void addToken(List<Token> tokens, String type, OAuth2Authorization.Token<?> wrapper) {
        // A null wrapper means the authorization lacks that token and adds nothing.
        if (wrapper != null) {
            var token = wrapper.getToken();
            // Scopes are kept only for access tokens and other types get an empty set; missing
            // issue or expiry instants stay null through text.
            tokens.add(new Token(type, token.getTokenValue(), text(token.getIssuedAt()), text(token.getExpiresAt()),
                    token instanceof OAuth2AccessToken access ? access.getScopes() : Set.of(),
                    encodeMap(wrapper.getMetadata(), 0)));
        }
    }

    /**
     * Starts at depth 0 so each top-level value is encoded at depth 1, where encodeValue begins
     * counting.
     */
    private static Map<String, Value> encodeMap(Map<String, Object> source, int depth) {
        var result = new LinkedHashMap<String, Value>();
        source.forEach((key, value) -> result.put(key, encodeValue(value, depth + 1)));
        return result;
    }

    private static Value encodeValue(Object value, int depth) {
        // Values down to depth 12 are accepted and depth 13 fails: a top-level value is depth 1,
        // the entries of a map at depth 1 are depth 2, and so on.
        if (depth > 12) {
            throw new IllegalArgumentException("OIDC metadata nesting limit exceeded");
        }
        if (value == null) {
            return new Value("null", null, null, null);
        }
        // Scalars are recognised by exact runtime class; a non-finite Double falls to default and,
        // being neither map nor collection, ends in the unsupported-type failure, as do Float,
        // Short and other classes not listed.
        var type = switch (value) {
            case String ignored -> "string";
            case Boolean ignored -> "boolean";
            case Integer ignored -> "integer";
            case Long ignored -> "long";
            case Double number when Double.isFinite(number) -> "double";
            case Instant ignored -> "instant";
            case URI ignored -> "uri";
            case URL ignored -> "url";
            case Date ignored -> "date";
            default -> null;
        };
        if (type != null) {
            // Stores the toString form, e.g. an Instant becomes ISO-8601 text that Instant.parse
            // reads back; a Date is stored as its Instant's text for the same reason.
            return new Value(type, value instanceof Date date ? date.toInstant().toString() : value.toString(), null, null);
        }
        if (value instanceof Map<?, ?> map) {
            var result = new LinkedHashMap<String, Value>();
            map.forEach((key, entry) -> {
                // Keys must be Strings because the stored members become JSON object keys.
                if (!(key instanceof String name)) {
                    throw new IllegalArgumentException("OIDC metadata keys must be strings");
                }
                result.put(name, encodeValue(entry, depth + 1));
            });
            return new Value("map", null, null, result);
        }
        if (value instanceof Collection<?> collection) {
            // Any Set is tagged "set" and every other collection "list", so decoding gives a
            // LinkedHashSet or an unmodifiable list in the original iteration order.
            return new Value(value instanceof Set ? "set" : "list", null,
                    collection.stream().map(entry -> encodeValue(entry, depth + 1)).toList(), null);
        }
        throw new IllegalArgumentException("Unsupported OIDC metadata value type");
    }

    private static Map<String, Object> decodeMap(Map<String, Value> source) {
        var result = new LinkedHashMap<String, Object>();
        source.forEach((key, value) -> result.put(key, decodeValue(value)));
        return result;
    }

    private static Object decodeValue(Value value) {
        return switch (value.type()) {
            case "null" -> null;
            case "string" -> value.scalar();
            case "boolean" -> {
                // Checks the text exactly because Boolean.valueOf would turn any other string,
                // such as "yes", into false.
                if (!Set.of("true", "false").contains(value.scalar())) {
                    throw new IllegalArgumentException("Invalid OIDC boolean");
                }
                yield Boolean.valueOf(value.scalar());
            }
            case "integer" -> Integer.valueOf(value.scalar());
            case "long" -> Long.valueOf(value.scalar());
            case "double" -> {
                var number = Double.parseDouble(value.scalar());
                // Double.parseDouble accepts texts such as "NaN" and "Infinity", so non-finite
                // numbers are refused here as they are on encode.
                if (!Double.isFinite(number)) {
                    throw new IllegalArgumentException("Invalid OIDC number");
                }
                yield number;
            }
            case "instant" -> Instant.parse(value.scalar());
            case "date" -> Date.from(Instant.parse(value.scalar()));
            case "uri" -> URI.create(value.scalar());
            case "url" -> url(value.scalar());
            // Nested maps and lists recurse without a depth count; the parser's nesting limit of
            // 48 bounds how deep they can go.
            case "map" -> decodeMap(value.members());
            case "list" -> value.items().stream().map(OidcAuthorizationCodec::decodeValue).toList();
            case "set" -> new LinkedHashSet<>(value.items().stream().map(OidcAuthorizationCodec::decodeValue).toList());
            default -> throw new IllegalArgumentException("Unsupported OIDC metadata type");
        };
    }

    private String write(Object value) {
        var payload = mapper.writeValueAsString(value);
        // Measures UTF-8 bytes, which are never fewer than the string's chars, so anything that
        // passes here also passes read's character-count check.
        if (payload.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("OIDC payload limit exceeded");
        }
        return payload;
    }

    private <T> T read(String payload, Class<T> type) {
        // A null payload fails with the same size error before the text reaches the strict mapper.
        if (payload == null || payload.length() > MAX_PAYLOAD) {
            throw new IllegalArgumentException("Invalid OIDC payload size");
        }
        return mapper.readValue(payload, type);
    }

    private static void requireFormat(int format) {
        // Format 1 is the only version written, so any other number is refused instead of being
        // read with the wrong layout.
        if (format != 1) {
            throw new IllegalArgumentException("Unsupported OIDC payload version");
        }
    }

    private static String text(Instant instant) { return instant == null ? null : instant.toString(); }
    private static Instant instant(String value) { return value == null ? null : Instant.parse(value); }

    private static URL url(String value) {
        try {
            // URI.create reports bad syntax as IllegalArgumentException, and a
            // MalformedURLException from toURL is rewrapped, so every bad value surfaces as
            // IllegalArgumentException.
            return URI.create(value).toURL();
        } catch (MalformedURLException exception) {
            throw new IllegalArgumentException("Invalid OIDC URL", exception);
        }
    }

    private static Map<String, Object> claims(Map<String, Object> metadata) {
        var claims = metadata.get(OAuth2Authorization.Token.CLAIMS_METADATA_NAME);
        // Claims must be a map under the framework's claims metadata name; maps here come from
        // decodeMap, so their keys are Strings and the cast below holds.
        if (!(claims instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Missing OIDC ID token claims");
        }
        var result = new LinkedHashMap<String, Object>();
        map.forEach((key, value) -> result.put((String) key, value));
        return result;
    }
}
