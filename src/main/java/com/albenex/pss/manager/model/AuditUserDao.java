/*
 * Finds or creates AuditUser rows that identify who performed an audited action: the system and
 * public built-ins, API keys and OAuth clients, email, RTSP, local users or groups, and domain
 * users. Each find-or-create path reduces its inputs to a user type plus name, domain and domain
 * user name, then goes through the private findOrCreate. That method matches all four columns,
 * treating null as IS NULL, and saves a new FULL_AUDIT row when none matches. Some public paths
 * then set the ApiKey, PssUserOrGroup, audit status or password flag on the returned entity.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.AuditUser.UserType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.util.StringUtil;

import com.albenex.pss.database.DataSourceIdentity;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class AuditUserDao extends DAO<AuditUser> {

  public AuditUserDao() {
    super(AuditUser.class);
  }

  public AuditUserDao(DataSourceIdentity dataSourceIdentity) {
    super(AuditUser.class, dataSourceIdentity);
  }

  /**
   * Matches on userType alone; the callers below treat a null result as meaning that no row exists
   * yet.
   */
  private AuditUser findByType(UserType userType) {
    JpaCriteriaQuery<AuditUser> query = buildCriteriaQuery((builder, criteria, root, predicates) ->
        predicates.add(builder.equal(root.get("userType"), userType)));
    return findUniqueByCriteria(query);
  }

  public void initialiseBuiltInAuditUsers() {
    // find or create the system user
    // Built-in users are found by type alone, so at most one SYSTEM and one PUBLIC row is
    // expected.
    AuditUser systemUser = findByType(UserType.SYSTEM);
    if (systemUser == null) {
      systemUser = new AuditUser(UserType.SYSTEM, null, null, null, AuditStatus.FULL_AUDIT);
      save(systemUser);
    } else {
      // An existing built-in row is reset to FULL_AUDIT whatever status it held, and no save is
      // called here.
      systemUser.setAuditStatus(AuditStatus.FULL_AUDIT);
    }

    // find or create the public user
    AuditUser publicUser = findByType(UserType.PUBLIC);
    if (publicUser == null) {
      publicUser = new AuditUser(UserType.PUBLIC, null, null, null, AuditStatus.FULL_AUDIT);
      save(publicUser);
    } else {
      publicUser.setAuditStatus(AuditStatus.FULL_AUDIT);
    }
    AuditUser.setupBuiltInUsers(systemUser, publicUser);
  }

  public AuditUser findOrCreateForApiKey(ApiKey apiKey) {
    return findOrCreateForApiKey(apiKey, null);
  }

  /**
   * Without impersonation, the row is an API_KEY keyed by the key's name; with impersonation, it
   * is IMPERSONATED_USER keyed by the impersonated username. The key value fills the
   * domainUserName slot in both cases, so two keys impersonating the same user get separate rows.
   */
  public AuditUser findOrCreateForApiKey(ApiKey apiKey, PssUserOrGroup impersonatedUser) {
    AuditUser user = findOrCreate(
      impersonatedUser == null ? UserType.API_KEY : UserType.IMPERSONATED_USER,
      impersonatedUser == null ? apiKey.getName() : impersonatedUser.getUsername(),
      null,
      apiKey.getKey());
    user.setApiKey(apiKey);
    user.setPssUser(impersonatedUser);
    return user;
  }

  /**
   * An API client that signed in with an OAuth2 bearer token, known only by its client ID: kept
   * like an API-key user (the client ID as name and key value) but without an ApiKey row; with
   * impersonation the row is keyed by the impersonated username.
   */
  public AuditUser findOrCreateForApiClient(String clientId, PssUserOrGroup impersonatedUser) {
    // For example, client 'abc' impersonating 'bob' gives type IMPERSONATED_USER, name 'bob' and
    // domainUserName 'abc'.
    AuditUser user = findOrCreate(
      impersonatedUser == null ? UserType.API_KEY : UserType.IMPERSONATED_USER,
      impersonatedUser == null ? clientId : impersonatedUser.getUsername(),
      null,
      clientId);
    user.setPssUser(impersonatedUser);
    return user;
  }

  public AuditUser findOrCreateForEmail(String emailAddress) {
    return findOrCreate(UserType.EMAIL, emailAddress, null, null);
  }

  public AuditUser findOrCreateForRtsp(RtspIdentity rtspUser) {
    // A null identity, an identity flagged anonymous, or an empty user name all fall back to the
    // name 'anonymous', so every such session shares one RTSP row.
    String rtspUserName = rtspUser != null && !rtspUser.isAnonymous() && !StringUtil.isEmpty(rtspUser.getUserName())
      ? rtspUser.getUserName() : "anonymous";
    return findOrCreate(UserType.RTSP, rtspUserName, null, null);
  }

  /**
   * The case is chosen by which inputs are present. A PSS user alone gives PSS_USER or PSS_GROUP
   * by name; both inputs give PSS_USER_WITH_DOMAIN_AUTH with all three fields; a domain user alone
   * gives DOMAIN_USER with domain and domain user name; neither input returns null.
   */
  public AuditUser findOrCreate(PssUserOrGroup pssUser, DomainUser domainUser, AuditStatus auditStatus, boolean loggedInWithPassword) {
    if (pssUser == null && domainUser == null) {
      return null;
    }

    // user details
    String userName = null;
    String domain = null;
    String domainUserName = null;
    AuditUser.UserType userType;
    if (pssUser != null && domainUser == null) {
      // pss user, no domain user
      userType = pssUser.isGroup() ? AuditUser.UserType.PSS_GROUP : AuditUser.UserType.PSS_USER;
      userName = pssUser.getUsername();
    } else if (pssUser != null && domainUser != null) {
      // pss user and domain user
      userType = AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH;
      userName = pssUser.getUsername();
      domainUserName = domainUser.getUsername();
      domain = domainUser.domainname();
    } else if (pssUser == null && domainUser != null) {
      // domain user, no PSS user
      userType = AuditUser.UserType.DOMAIN_USER;
      domainUserName = domainUser.getUsername();
      domain = domainUser.domainname();
    } else {
      return null;
    }

    AuditUser user = findOrCreate(userType, userName, domain, domainUserName);
    // Unlike the other paths, the caller's audit status overrides the FULL_AUDIT default on every
    // call, whether the row was found or new.
    user.setAuditStatus(auditStatus);
    user.setPssUser(pssUser);
    user.setLoggedOnWithPassword(loggedInWithPassword);
    return user;
  }

  public AuditUser findOrCreate(PssUserOrGroup pssUser, DomainUser domainUser, boolean loggedOnWithPassword) {
    return findOrCreate(pssUser, domainUser, AuditStatus.FULL_AUDIT, loggedOnWithPassword);
  }

  public AuditUser findOrCreate(PssUserOrGroup pssUser, DomainUser domainUser) {
    return findOrCreate(pssUser, domainUser, AuditStatus.FULL_AUDIT, false);
  }

  /**
   * Rebuilds the lookup key from stored metadata, and sets no associations on the result.
   */
  public AuditUser findOrCreate(AuditUserMetadata userMetadata) {
    return findOrCreate(userMetadata.getUserType(), userMetadata.getUserName(), userMetadata.getDomain(), userMetadata.getDomainUserName());
  }

  /**
   * Each null argument becomes an IS NULL condition rather than being left out. So (PSS_USER,
   * 'bob', null, null) never matches a row for 'bob' that also has a domain.
   */
  private AuditUser findOrCreate(AuditUser.UserType userType, String userName, String domain, String domainUserName) {
    JpaCriteriaQuery<AuditUser> query = buildCriteriaQuery((builder, criteria, root, predicates) -> {
      predicates.add(builder.equal(root.get("userType"), userType));
      predicates.add(userName == null ? builder.isNull(root.get("userName")) : builder.equal(root.get("userName"), userName));
      predicates.add(domain == null ? builder.isNull(root.get("domain")) : builder.equal(root.get("domain"), domain));
      predicates.add(domainUserName == null ? builder.isNull(root.get("domainUserName"))
          : builder.equal(root.get("domainUserName"), domainUserName));
    });
    AuditUser user = findUniqueByCriteria(query, 1);
    if (user == null) {
      // New rows start at FULL_AUDIT; callers that need another status set it on the returned
      // entity.
      user = new AuditUser(userType, userName, domain, domainUserName, AuditStatus.FULL_AUDIT);
      save(user);
    }

    return user;
  }

  /*
   * Returns all audit users with the given searched-for user name, whether that's the pss user name
   * or the domain user name
   */
  public List<AuditUser> findByUsername(String username) {
    // Ignores user type and domain, so one name can return several rows spread across types and
    // domains.
    JpaCriteriaQuery<AuditUser> query = buildCriteriaQuery((builder, criteria, root, predicates) ->
        predicates.add(builder.or(builder.equal(root.get("userName"), username),
            builder.equal(root.get("domainUserName"), username))));
    return findByCriteria(query);
  }

  public AuditUser findById(long id) {
    return get(id);
  }

  /*
   * Passes every AuditUser to the given processor
   */
  public void processAll(QueryResultProcessor<AuditUser> processor) {
    // The empty predicate list selects every row.
    processResultsWithNoJoinsByCriteria(buildCriteriaQuery((builder, criteria, root, predicates) -> { }), processor);
  }
}
