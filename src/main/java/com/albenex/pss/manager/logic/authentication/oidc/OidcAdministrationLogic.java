/*
 * Administers the stored OIDC clients and scopes for the management API: reading, creating,
 * updating, deleting and rotating client secrets. Every write opens an outer context, loads the
 * row through its Locked lookup, checks the caller's version, and builds and validates a separate
 * candidate before touching the managed entity. It then writes an audit entry and calls commit as
 * the last step. An exception thrown earlier skips the commit call. Reads use a read-only context
 * and map entities to API objects.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissionCategory;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.OidcClientAdto;
import com.albenex.pss.manager.webserver.api.dto.OidcClientRegistrationAdto;
import com.albenex.pss.manager.webserver.api.dto.OidcScopeAdto;
import com.albenex.pss.manager.webserver.api.dto.PssPermissionAdto;
import com.albenex.pss.oidc.configuration.OidcClient;
import com.albenex.pss.oidc.configuration.OidcClientAuthenticationMethod;
import com.albenex.pss.oidc.configuration.OidcClientSecrets;
import com.albenex.pss.oidc.configuration.OidcConfigurationValidationException;
import com.albenex.pss.oidc.configuration.OidcConfigurationValidator;
import com.albenex.pss.oidc.configuration.OidcScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Spring service whose only state is the shared Logic, which supplies database contexts and the
 * audit logic.
 */
@Service
public class OidcAdministrationLogic {

	private final Logic logic;

	public OidcAdministrationLogic(Logic logic) {
		this.logic = logic;
	}

	/**
	 * Returns every client sorted by client ID. An empty table yields an empty list.
	 */
	public List<OidcClientAdto> getClients() {
		try (PssHibernateThreadContext ctx = logic.getReadOnlyContext()) {
			return ctx.db.oidcClients.findAll().stream().sorted(Comparator.comparing(OidcClient::getClientId))
					.map(OidcClientAdto::new).toList();
		}
	}

	/**
	 * Uses the unlocked lookup because nothing is written. An unknown id raises
	 * OidcConfigurationNotFoundException.
	 */
	public OidcClientAdto getClient(long id) {
		try (PssHibernateThreadContext ctx = logic.getReadOnlyContext()) {
			return new OidcClientAdto(requireClient(ctx, id, false));
		}
	}

	/**
	 * Rejects a request carrying an id or version, because those belong to stored rows. Only
	 * CLIENT_SECRET_BASIC gets a generated secret. The hash goes into the entity, and the plain
	 * secret appears only in the returned registration, so the caller must keep it. Validation
	 * runs before the duplicate check, so an invalid request reports a validation error rather
	 * than a conflict.
	 */
	public OidcClientRegistrationAdto createClient(OidcClientAdto request, AuditSession auditSession) {
		if (request == null)
			throw new OidcConfigurationValidationException("No request data provided.");
		if (request.id != null || request.version != null)
			throw new OidcConfigurationValidationException("A new client must not have a database ID or version");
		try (PssHibernateThreadContext ctx = logic.getOuterContext(false)) {
			// A missing client ID is replaced by a random UUID string.
			String clientId = request.clientId == null ? UUID.randomUUID().toString() : request.clientId;
			OidcClient client = new OidcClient(clientId);
			OidcClientSecrets.GeneratedSecret secret = request.authenticationMethod == OidcClientAuthenticationMethod.CLIENT_SECRET_BASIC
					? OidcClientSecrets.generate() : null;
			configureClient(ctx, client, request, secret == null ? null : secret.hash());
			OidcConfigurationValidator.validateClient(client);
			// Checked after validation but before save. A duplicate raises a conflict and nothing
			// is saved.
			if (ctx.db.oidcClients.findByClientId(clientId) != null)
				throw new OidcConfigurationConflictException("The client ID is already registered");
			ctx.db.oidcClients.save(client);
			audit(auditSession, AuditTemplateType.OIDC_CLIENT_CREATED, clientId, describeClient(client));
			ctx.commit();
			return new OidcClientRegistrationAdto(new OidcClientAdto(client), secret == null ? null : secret.secret());
		}
	}

	/**
	 * The version must match the stored one, and neither the database id nor the client ID may
	 * change; a null id or clientId in the request means unchanged. A new secret is generated only
	 * when switching to CLIENT_SECRET_BASIC from another method. A client that is already basic
	 * keeps its hash, and the response secret is null.
	 */
	public OidcClientRegistrationAdto updateClient(long id, OidcClientAdto request, AuditSession auditSession) {
		if (request == null)
			throw new OidcConfigurationValidationException("No request data provided.");
		try (PssHibernateThreadContext ctx = logic.getOuterContext(false)) {
			OidcClient client = requireClient(ctx, id, true);
			requireVersion(request.version, client.getVersion());
			if (request.id != null && request.id != id)
				throw new OidcConfigurationValidationException("The database ID cannot be changed");
			if (request.clientId != null && !request.clientId.equals(client.getClientId()))
				throw new OidcConfigurationValidationException("The client ID cannot be changed");
			OidcClientSecrets.GeneratedSecret secret = request.authenticationMethod == OidcClientAuthenticationMethod.CLIENT_SECRET_BASIC
					&& client.getAuthenticationMethod() != OidcClientAuthenticationMethod.CLIENT_SECRET_BASIC
					? OidcClientSecrets.generate() : null;
			// NONE drops the hash; otherwise a newly generated hash wins over the stored one.
			// Example: basic to basic keeps client.getSecretHash(), while NONE to basic stores
			// secret.hash().
			String hash = request.authenticationMethod == OidcClientAuthenticationMethod.NONE ? null
					: secret == null ? client.getSecretHash() : secret.hash();
			// Configured on a detached candidate so that a validation failure leaves the managed
			// client untouched. Only after validation does copyClientConfiguration overwrite it.
			OidcClient candidate = new OidcClient(client.getClientId());
			configureClient(ctx, candidate, request, hash);
			OidcConfigurationValidator.validateClient(candidate);
			// Captured before the copy so the audit entry records both the old and the new
			// settings.
			String before = describeClient(client);
			copyClientConfiguration(candidate, client);
			audit(auditSession, AuditTemplateType.OIDC_CLIENT_UPDATED, client.getClientId(), before, describeClient(client));
			ctx.commit();
			return new OidcClientRegistrationAdto(new OidcClientAdto(client), secret == null ? null : secret.secret());
		}
	}

	/**
	 * Replaces the stored hash with a fresh one and returns the new plain secret once. Clients not
	 * using CLIENT_SECRET_BASIC are rejected, and the version check stops a rotation based on a
	 * stale read.
	 */
	public OidcClientRegistrationAdto rotateClientSecret(long id, Long version, AuditSession auditSession) {
		try (PssHibernateThreadContext ctx = logic.getOuterContext(false)) {
			OidcClient client = requireClient(ctx, id, true);
			requireVersion(version, client.getVersion());
			if (client.getAuthenticationMethod() != OidcClientAuthenticationMethod.CLIENT_SECRET_BASIC)
				throw new OidcConfigurationValidationException("A public client does not have a client secret");
			OidcClientSecrets.GeneratedSecret secret = OidcClientSecrets.generate();
			client.setSecretHash(secret.hash());
			audit(auditSession, AuditTemplateType.OIDC_CLIENT_SECRET_ROTATED, client.getClientId());
			ctx.commit();
			return new OidcClientRegistrationAdto(new OidcClientAdto(client), secret.secret());
		}
	}

	public void deleteClient(long id, Long version, AuditSession auditSession) {
		try (PssHibernateThreadContext ctx = logic.getOuterContext(false)) {
			OidcClient client = requireClient(ctx, id, true);
			requireVersion(version, client.getVersion());
			// Described before the delete so the audit keeps the removed configuration.
			audit(auditSession, AuditTemplateType.OIDC_CLIENT_DELETED, client.getClientId(), describeClient(client));
			ctx.db.oidcClients.delete(client);
			ctx.commit();
		}
	}

	/**
	 * openid always comes first because it has no stored entity. Stored scopes follow, sorted by
	 * name.
	 */
	public List<OidcScopeAdto> getScopes() {
		try (PssHibernateThreadContext ctx = logic.getReadOnlyContext()) {
			List<OidcScopeAdto> scopes = new ArrayList<>();
			scopes.add(OidcScopeAdto.openid());
			ctx.db.oidcScopes.findAll().stream().sorted(Comparator.comparing(OidcScope::getName)).map(OidcScopeAdto::new)
					.forEach(scopes::add);
			return scopes;
		}
	}

	public OidcScopeAdto getScope(long id) {
		try (PssHibernateThreadContext ctx = logic.getReadOnlyContext()) {
			return new OidcScopeAdto(requireScope(ctx, id, false));
		}
	}

	/**
	 * The name is checked and the scope is configured and validated before any database context
	 * opens, so a malformed request never reaches the database. Only the duplicate-name check and
	 * the save use the context.
	 */
	public OidcScopeAdto createScope(OidcScopeAdto request, AuditSession auditSession) {
		if (request == null)
			throw new OidcConfigurationValidationException("No request data provided.");
		if (request.id != null || request.version != null)
			throw new OidcConfigurationValidationException("A new scope must not have a database ID or version");
		if (request.name == null || request.name.isBlank())
			throw new OidcConfigurationValidationException("A scope name is required");
		OidcScope scope = new OidcScope(request.name);
		configureScope(scope, request);
		validateScope(scope);
		try (PssHibernateThreadContext ctx = logic.getOuterContext(false)) {
			if (ctx.db.oidcScopes.findByName(scope.getName()) != null)
				throw new OidcConfigurationConflictException("The scope name is already registered");
			ctx.db.oidcScopes.save(scope);
			audit(auditSession, AuditTemplateType.OIDC_SCOPE_CREATED, scope.getName(), describeScope(scope));
			ctx.commit();
			return new OidcScopeAdto(scope);
		}
	}

	/**
	 * Follows the same pattern as updateClient: version check, unchangeable id and name,
	 * validation on a candidate. Only description, enabled and permission IDs are then copied onto
	 * the managed scope.
	 */
	public OidcScopeAdto updateScope(long id, OidcScopeAdto request, AuditSession auditSession) {
		if (request == null)
			throw new OidcConfigurationValidationException("No request data provided.");
		try (PssHibernateThreadContext ctx = logic.getOuterContext(false)) {
			OidcScope scope = requireScope(ctx, id, true);
			requireVersion(request.version, scope.getVersion());
			if (request.id != null && request.id != id)
				throw new OidcConfigurationValidationException("The database ID cannot be changed");
			if (request.name != null && !request.name.equals(scope.getName()))
				throw new OidcConfigurationValidationException("The scope name cannot be changed");
			OidcScope candidate = new OidcScope(scope.getName());
			configureScope(candidate, request);
			validateScope(candidate);
			String before = describeScope(scope);
			scope.setDescription(candidate.getDescription());
			scope.setEnabled(candidate.getEnabled());
			// Copied into a new set so the managed scope does not share the candidate's
			// collection.
			scope.setPermissionIds(new LinkedHashSet<>(candidate.getPermissionIds()));
			audit(auditSession, AuditTemplateType.OIDC_SCOPE_UPDATED, scope.getName(), before, describeScope(scope));
			ctx.commit();
			return new OidcScopeAdto(scope);
		}
	}

	public void deleteScope(long id, Long version, AuditSession auditSession) {
		try (PssHibernateThreadContext ctx = logic.getOuterContext(false)) {
			OidcScope scope = requireScope(ctx, id, true);
			requireVersion(version, scope.getVersion());
			// Refuses with a conflict when isScopeInUse reports the scope as referenced by a
			// client, before anything is audited or deleted.
			if (ctx.db.oidcClients.isScopeInUse(scope))
				throw new OidcConfigurationConflictException("Remove the scope from all clients before deleting it");
			audit(auditSession, AuditTemplateType.OIDC_SCOPE_DELETED, scope.getName(), describeScope(scope));
			ctx.db.oidcScopes.delete(scope);
			ctx.commit();
		}
	}

	/**
	 * Lists the permissions a scope may require, dropping the REMOVED, INTERNAL and AGENT_SPECIAL
	 * categories through isMappablePermission, the same filter validateScope applies.
	 */
	public List<PssPermissionAdto> getPermissions() {
		return Arrays.stream(PssPermission.values()).filter(OidcAdministrationLogic::isMappablePermission)
				.map(permission -> new PssPermissionAdto(permission, true)).toList();
	}

	/**
	 * Fills a client from the request, replacing every field, including the secret hash chosen by
	 * the caller. Redirect and scope lists must be non-null, scopes may hold no null entries, and
	 * they must name openid. Lists become LinkedHashSets, so duplicate URIs collapse. Scope names
	 * are sorted, then each one except openid must resolve through findByNameLocked; a single
	 * unknown name aborts the whole call. Example: ["profile", "openid"] sorts to ["openid",
	 * "profile"], openid is skipped, and only profile is looked up.
	 */
	private void configureClient(PssHibernateThreadContext ctx, OidcClient client, OidcClientAdto request, String hash) {
		if (request.redirectUris == null || request.postLogoutRedirectUris == null || request.scopes == null
				|| request.scopes.stream().anyMatch(Objects::isNull) || !request.scopes.contains("openid"))
			throw new OidcConfigurationValidationException("Redirect URI and scope lists are required; client scopes must include openid");
		client.setDisplayName(request.displayName);
		client.setEnabled(request.enabled);
		client.setAuthenticationMethod(request.authenticationMethod);
		client.setSecretHash(hash);
		client.setRedirectUris(new LinkedHashSet<>(request.redirectUris));
		client.setPostLogoutRedirectUris(new LinkedHashSet<>(request.postLogoutRedirectUris));
		client.setAudience(request.audience);
		Set<OidcScope> scopes = new LinkedHashSet<>();
		for (String name : request.scopes.stream().sorted().toList()) {
			// openid is implicit and has no stored scope entity
			if (name.equals("openid"))
				continue;
			OidcScope scope = ctx.db.oidcScopes.findByNameLocked(name);
			if (scope == null)
				throw new OidcConfigurationValidationException("Unknown OIDC scope: " + name);
			scopes.add(scope);
		}
		client.setScopes(scopes);
	}

	/**
	 * Copies every configurable field and leaves the client ID, database id and version as they
	 * are. Collections go into new sets rather than being shared with the candidate.
	 */
	private static void copyClientConfiguration(OidcClient source, OidcClient target) {
		target.setDisplayName(source.getDisplayName());
		target.setEnabled(source.getEnabled());
		target.setAuthenticationMethod(source.getAuthenticationMethod());
		target.setSecretHash(source.getSecretHash());
		target.setRedirectUris(new LinkedHashSet<>(source.getRedirectUris()));
		target.setPostLogoutRedirectUris(new LinkedHashSet<>(source.getPostLogoutRedirectUris()));
		target.setAudience(source.getAudience());
		target.setScopes(new LinkedHashSet<>(source.getScopes()));
	}

	/**
	 * Rejects requests flagged builtIn, and a null permission list, because the scope's permission
	 * set is replaced outright.
	 */
	private static void configureScope(OidcScope scope, OidcScopeAdto request) {
		if (request.builtIn)
			throw new OidcConfigurationValidationException("Built-in scopes cannot be changed");
		scope.setDescription(request.description);
		scope.setEnabled(request.enabled);
		if (request.permissionIds == null)
			throw new OidcConfigurationValidationException("Permission requirements are required");
		scope.setPermissionIds(new LinkedHashSet<>(request.permissionIds));
	}

	private static boolean isMappablePermission(PssPermission permission) {
		return permission.getCategory() != PssPermissionCategory.REMOVED
				&& permission.getCategory() != PssPermissionCategory.INTERNAL
				&& permission.getCategory() != PssPermissionCategory.AGENT_SPECIAL;
	}

	/**
	 * Runs the shared validator, then maps each stored permission id back through fromDbOrdinal.
	 * An id with no permission, or one in a non-mappable category, rejects the scope.
	 */
	private static void validateScope(OidcScope scope) {
		OidcConfigurationValidator.validateScope(scope);
		for (Integer id : scope.getPermissionIds()) {
			PssPermission permission = PssPermission.fromDbOrdinal(id);
			if (permission == null || !isMappablePermission(permission))
				throw new OidcConfigurationValidationException("Unknown or non-configurable permission: " + id);
		}
	}

	/**
	 * A null version is a malformed request and raises a validation error. A different version
	 * means the caller read an older copy, which raises a conflict. Example: supplied 3 against
	 * current 4 fails with the reload message.
	 */
	private static void requireVersion(Long supplied, Long current) {
		if (supplied == null)
			throw new OidcConfigurationValidationException("The current configuration version is required");
		if (!supplied.equals(current))
			throw new OidcConfigurationConflictException("The configuration has changed; reload it before making changes");
	}

	/**
	 * Write paths pass lock=true to use findByIdLocked. A missing row raises
	 * OidcConfigurationNotFoundException carrying the id.
	 */
	private static OidcClient requireClient(PssHibernateThreadContext ctx, long id, boolean lock) {
		OidcClient client = lock ? ctx.db.oidcClients.findByIdLocked(id) : ctx.db.oidcClients.findById(id);
		if (client == null)
			throw new OidcConfigurationNotFoundException("OIDC client not found: " + id);
		return client;
	}

	/**
	 * Works like requireClient, but for scopes.
	 */
	private static OidcScope requireScope(PssHibernateThreadContext ctx, long id, boolean lock) {
		OidcScope scope = lock ? ctx.db.oidcScopes.findByIdLocked(id) : ctx.db.oidcScopes.findById(id);
		if (scope == null)
			throw new OidcConfigurationNotFoundException("OIDC scope not found: " + id);
		return scope;
	}

	/**
	 * Builds a fresh audit entry from the session on each call and passes the arguments to the
	 * template unchanged.
	 */
	private void audit(AuditSession auditSession, AuditTemplateType template, Object... arguments) {
		logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), template, arguments);
	}

	/**
	 * Sorts the URI and scope-name lists so the audit text does not depend on set iteration order.
	 * This lets the before and after strings of an update be compared.
	 */
	private static String describeClient(OidcClient client) {
		return "name=" + client.getDisplayName() + ", enabled=" + client.getEnabled() + ", authentication="
				+ client.getAuthenticationMethod() + ", audience=" + client.getAudience() + ", redirects="
				+ client.getRedirectUris().stream().sorted().toList() + ", logoutRedirects="
				+ client.getPostLogoutRedirectUris().stream().sorted().toList() + ", scopes="
				+ client.getScopes().stream().map(OidcScope::getName).sorted().toList();
	}

	private static String describeScope(OidcScope scope) {
		return "description=" + scope.getDescription() + ", enabled=" + scope.getEnabled()
				+ ", requiredPermissions=" + scope.getPermissionIds().stream().sorted().toList();
	}
}
