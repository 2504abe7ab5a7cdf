/*
 * Checks OIDC client and custom scope settings before they are used, throwing
 * OidcConfigurationValidationException with a field-specific message for the first rule that
 * fails. The client check covers identifiers, the secret hash against the authentication method,
 * every redirect and post-logout URI, and then each scope through validateScope. All checks go
 * through require, so a valid configuration passes silently.
 */
package com.albenex.pss.oidc.configuration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;
import java.util.regex.Pattern;

public final class OidcConfigurationValidator {

    /**
     * Custom scopes with these names are refused, so the standard OIDC scope names cannot be
     * redefined by configuration.
     */
    private static final Set<String> RESERVED_SCOPES = Set.of(
            "openid",
            "profile",
            "email",
            "address",
            "phone",
            "offline_access");
    /**
     * Accepts {bcrypt} followed by $2a, $2b or $2y, a two-digit cost from 04 to 31, and exactly 53
     * characters from the bcrypt alphabet.
     */
    private static final Pattern BCRYPT = Pattern.compile(
            "\\{bcrypt}\\$2[aby]\\$(?:0[4-9]|[12][0-9]|3[01])\\$[./A-Za-z0-9]{53}");
    /**
     * Accepts {pbkdf2} with exactly 80 hex digits, or the versioned id with exactly 96 hex digits;
     * nothing else counts as pbkdf2.
     */
    private static final Pattern PBKDF2 = Pattern.compile(
            "(?:\\{pbkdf2}[0-9a-fA-F]{80}|\\{pbkdf2@SpringSecurity_v5_8}[0-9a-fA-F]{96})");

    private OidcConfigurationValidator() {
    }

    public static void validateClient(OidcClient client) {
        require(client != null, "Client is required");
        token(client.getClientId(), "Client ID");
        text(client.getDisplayName(), "Display name", 255);
        token(client.getAudience(), "Audience");
        // token has already rejected a null audience, so equals cannot throw here; an audience
        // equal to the client ID is refused.
        require(!client.getAudience().equals(client.getClientId()), "Audience must differ from client ID");
        require(client.getAuthenticationMethod() != null, "Authentication method is required");

        String hash = client.getSecretHash();
        // Public clients must have no hash at all. Every other method, currently only
        // CLIENT_SECRET_BASIC, needs a hash of at most 255 characters that matches one of the two
        // patterns.
        if (client.getAuthenticationMethod() == OidcClientAuthenticationMethod.NONE) {
            require(hash == null, "Public clients must not have a secret hash");
        } else {
            require(hash != null && hash.length() <= 255
                            && (BCRYPT.matcher(hash).matches() || PBKDF2.matcher(hash).matches()),
                    "Confidential clients require a supported encoded bcrypt or pbkdf2 secret hash");
        }

        // Redirect URIs must be non-empty, while post-logout URIs may be an empty set but not
        // null.
        require(client.getRedirectUris() != null && !client.getRedirectUris().isEmpty(),
                "At least one redirect URI is required");
        validateUris(client.getRedirectUris(), client.getAuthenticationMethod(), "Redirect URI");
        require(client.getPostLogoutRedirectUris() != null, "Post-logout redirect URIs must not be null");
        validateUris(client.getPostLogoutRedirectUris(), client.getAuthenticationMethod(), "Post-logout redirect URI");
        require(client.getScopes() != null, "Custom scopes must not be null");
        client.getScopes().forEach(OidcConfigurationValidator::validateScope);
    }

    public static void validateScope(OidcScope scope) {
        require(scope != null, "Scope is required");
        String name = scope.getName();
        // Allowed characters are printable ASCII except space, double quote and backslash, so
        // "read:events" passes and "read events" fails.
        require(name != null && !name.isEmpty() && name.length() <= 255 && name.chars()
                        .allMatch(c -> c == 0x21 || c >= 0x23 && c <= 0x5B || c >= 0x5D && c <= 0x7E),
                "Scope name must be an RFC 6749 ASCII scope-token of at most 255 characters");
        require(!RESERVED_SCOPES.contains(name),
                "Built-in or unsupported standard scopes cannot be configured as custom scopes");
        require(scope.getDescription() == null || scope.getDescription().length() <= 2048,
                "Scope description must not exceed 2048 characters");
        require(scope.getPermissionIds() != null && !scope.getPermissionIds().isEmpty(),
                "Custom scopes require at least one permission ID");
        // Runs only after the non-empty check above, so a null set has already thrown; null
        // entries and negative values both fail.
        require(scope.getPermissionIds().stream().allMatch(id -> id != null && id.intValue() >= 0),
                "Permission IDs must be nonnegative database ordinals");
    }

    private static void validateUris(Set<String> values, OidcClientAuthenticationMethod method, String field) {
        for (String value : values) {
            // Cheap string checks run before parsing, so wildcards and any whitespace or control
            // character are refused even where URI would otherwise parse the value.
            require(value != null && !value.isBlank() && value.length() <= 2048 && value.indexOf('*') < 0
                            && value.codePoints().noneMatch(OidcConfigurationValidator::whitespaceOrControl),
                    field + " must be a nonblank URI of at most 2048 characters without wildcards or whitespace");
            URI uri;
            try {
                uri = new URI(value);
            } catch (URISyntaxException exception) {
                throw new OidcConfigurationValidationException(field + " must be a valid absolute URI", exception);
            }
            require(uri.isAbsolute() && !uri.isOpaque() && uri.getHost() != null && uri.getRawUserInfo() == null
                            && uri.getRawFragment() == null && !uri.getRawAuthority().endsWith(":")
                            && uri.getPort() >= -1 && uri.getPort() <= 65535,
                    field + " must have a host, no userinfo or fragment, and a valid exact port");
            boolean publicLoopback = method == OidcClientAuthenticationMethod.NONE
                    && "http".equalsIgnoreCase(uri.getScheme())
                    && ("localhost".equalsIgnoreCase(uri.getHost()) || "127.0.0.1".equals(uri.getHost())
                            || "[::1]".equals(uri.getHost()));
            require("https".equalsIgnoreCase(uri.getScheme()) || publicLoopback,
                    field + " must use HTTPS, or HTTP on a loopback host for a public client");
        }
    }

    private static void token(String value, String field) {
        // text runs first, so value is known non-null before its code points are scanned.
        text(value, field, 255);
        require(value.codePoints().noneMatch(OidcConfigurationValidator::whitespaceOrControl),
                field + " must not contain whitespace or controls");
    }

    private static boolean whitespaceOrControl(int value) {
        // isSpaceChar also catches Unicode spaces such as no-break space, which isWhitespace does
        // not count.
        return Character.isWhitespace(value) || Character.isSpaceChar(value) || Character.isISOControl(value);
    }

    private static void text(String value, String field, int limit) {
        // Length is counted in UTF-16 units, and a value of only whitespace counts as blank.
        require(value != null && !value.isBlank() && value.length() <= limit,
                field + " must be nonblank and at most " + limit + " characters");
    }

    private static void require(boolean valid, String message) {
        if (!valid) {
            throw new OidcConfigurationValidationException(message);
        }
    }
}
