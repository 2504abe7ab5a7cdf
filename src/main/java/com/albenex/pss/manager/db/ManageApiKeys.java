/*
 * Command-line tool that adds, deletes or lists API keys and can be used only by an OS
 * administrator. main logs in, checks the subject, parses the arguments into an action, positional
 * values and flags, and validates them. It then opens a ManageApiKeys, which connects through
 * ManageWithDb, inside try-with-resources so the database is shut down after the action. Each
 * change runs in its own Hibernate thread context and records an audit entry. Exit codes: 0
 * success, 2 ProblemException, 3 not an administrator or login failure, 99 usage error, 1 anything
 * else.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.ApiKeyAdto;
import com.albenex.pss.util.ApiKeyUtil;
import com.albenex.pss.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public class ManageApiKeys extends ManageWithDb {

  private final static Log LOG = Log.makeLog();

  /**
   * Parsed from the first non-option argument without regard to case, e.g. "Delete" becomes
   * DELETE.
   */
  enum Action {
    ADD, DELETE, LIST
  }

  /**
   * Thrown by the argument checks in main. The catch prints the message if there is one, then the
   * usage text and role lists; the no-argument constructor leaves the message null, so only the
   * usage is printed.
   */
  private static class UsageException extends Exception {

    private static final long serialVersionUID = 535601837216833145L;

    public UsageException() {
    }

    public UsageException(String message) {
      super(message);
    }

  }

  /**
   *
   * Add, delete, or list API keys.
   *
   */
  @SuppressWarnings("unused")
  public static void main(String[] args) {
    try {
      Subject subject = Authorisation.loginIfRequired();
      // A non-administrator exits with 3, the same code used for a LoginException.
      if (!Authorisation.isOsAdminSubject(subject)) {
        System.err.println("You must be an administrator to use this tool");
        System.exit(3);
        return;
      }

      Action action = null;
      String name = null;
      ApiKeyRole keyRole = null;
      String role = null;
      String key = null;
      String secret = null;
      boolean replace = false;
      boolean passcode = false;
      boolean audit = false;
      for (String arg : args) {
        // Options may appear in any position and must match exactly, so "/replace" is rejected as
        // an unexpected option.
        if (arg.startsWith("-") || arg.startsWith("/")) {
          if (arg.equals("--replace")) {
            replace = true;
          } else if (arg.equals("--passcode")) {
            passcode = true;
          } else if (arg.equals("--audit")) {
            audit = true;
          } else {
            throw new UsageException("Unexpected option " + arg);
          }
        } else {
          if (action == null) {
            try {
              // Any word that is not an Action name becomes a usage error.
              action = Action.valueOf(arg.toUpperCase());
            } catch (IllegalArgumentException e) {
              throw new UsageException("Invalid command: " + arg);
            }
          } else {
            switch (action) {
              case ADD:
                // ADD positionals fill name, role, key and secret in that order; a fifth
                // positional is a usage error.
                if (name == null) {
                  name = arg;
                } else if (keyRole == null) {
                  // A role that is not an ApiKeyRole name is kept as a system role name, e.g.
                  // "Operators" gives USES_SYSTEM_ROLE with role "Operators"; addApiKey checks
                  // later that this role exists.
                  try {
                    keyRole = ApiKeyRole.valueOf(arg.toUpperCase());
                  } catch (IllegalArgumentException e) {
                    keyRole = ApiKeyRole.USES_SYSTEM_ROLE;
                    role = arg;
                  }
                } else if (key == null) {
                  key = arg;
                } else if (secret == null) {
                  secret = arg;
                } else {
                  throw new UsageException("Too many arguments");
                }
                break;
              case DELETE:
                if (name == null) {
                  name = arg;
                } else {
                  throw new UsageException("Too many arguments");
                }
                break;
              case LIST:
                // list takes no positional arguments at all.
                throw new UsageException("Too many arguments");
              default:
                throw new UsageException("Unknown command " + action);
            }
          }
        }
      }

      // With no arguments, or with options only, the usage is printed without a message.
      if (action == null) {
        throw new UsageException();
      }

      switch (action) {
        case ADD:
          // keyRole comes from the second positional, so this check also covers a missing name. A
          // key without a secret is rejected, while leaving out both passes a null key and secret
          // to addApiKey.
          if (keyRole == null)
            throw new UsageException("Too few arguments");
          if (key != null && secret == null) {
            throw new UsageException("If you provide the key, you must also provide the secret");
          }
          break;
        case DELETE:
          if (name == null)
            throw new UsageException("Too few arguments");
          break;
        default:
          break;
      }

      // The constructor connects, checks the schema and creates the audit user; close shuts the
      // database down whether the action ends normally or throws.
      try (ManageApiKeys obj = new ManageApiKeys()) {
        switch (action) {
          case ADD:
            obj.addApiKey(name, keyRole, role, key, secret, replace, passcode, audit);
            break;
          case DELETE:
            if (name == null)
              throw new UsageException("Too few arguments");
            obj.removeApiKeys(name);
            break;
          case LIST:
            obj.listApiKeys();
            break;
          default:
            break;
        }
      }
      // Reached only after the try-with-resources has closed the database.
      System.exit(0);
    } catch (ProblemException e) {
      System.err.println(e.getMessage());
      System.exit(2);
    } catch (LoginException e) {
      System.err.println(e.getMessage());
      System.exit(3);
    } catch (UsageException e) {
      // A second connection is opened just to list the system roles; if that fails, the error is
      // logged and the exit code is 1 instead of 99.
      try (ManageApiKeys usage = new ManageApiKeys()) {
        if (e.getMessage() != null) {
          System.err.println(e.getMessage());
        }
        System.err.println("Usage:");
        System.err.println(
            "ManageApiKeys add <name> <role> [--passcode] [--audit] [ [--replace] <key> <secret> ]");
        System.err.println("ManageApiKeys list");
        System.err.println("ManageApiKeys delete <name-or-key>");
        System.err.println("");
        System.err.println("Valid roles are: ");
        // The fixed ApiKeyRole values are printed in lower case, then validRoles adds the system
        // role names from the database.
        for (ApiKeyRole keyRole : ApiKeyRole.values()) {
          System.err.println("  " + keyRole.name().toLowerCase());
        }
        usage.validRoles();
      } catch (Exception e1) {
        LOG.error(e1, "Unexpected error");
        System.exit(1);
      }
      System.exit(99);
    }

    catch (FileNotFoundException e) {
      LOG.error(e, "You must run this as administrator to use this tool.");
      System.exit(1);
    } catch (Throwable t) {
      LOG.error(t, "Unexpected error");
      System.exit(1);
    }
  }

  private ManageApiKeys() throws SchemaUpgradeFailed, LoginException, SQLException, IOException,
      DatabaseConnectionException {
    super();
  }

  private void listApiKeys() {
    try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
      System.out.println("Key              Role                  Description");
      System.out.println("=======================================================");
      for (ApiKey key : ctxt.db.apiKeys.findAll()) {
        // Keys with a fixed role show their ApiKeyRole name; USES_SYSTEM_ROLE keys show the name
        // of the linked PssRole instead.
        String role = (key.getKeyRole() != ApiKeyRole.USES_SYSTEM_ROLE ? key.getKeyRole().name()
            : key.getRole().getName());
        // The key is right-aligned in 16 characters and the role left-aligned in 21, matching the
        // header columns.
        System.out.println(String.format("%16s %-21s %s", key.getKey(), role, key.getName()));
      }
    }
  }

  private void validRoles() {
    try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
      List<PssRole> roles = ctxt.db.pssRoles.getPssRoles();
      for (PssRole role : roles) {
        // Names that contain a space are quoted, so they can be pasted as a single command-line
        // argument.
        System.err.println("  "
            + (role.getName().contains(" ") ? "\"" + role.getName() + "\"" : role.getName()));
      }
    }
  }

  private void removeApiKeys(String name) {
    try (PssHibernateThreadContext ctxt = createContext()) {
      // findByText may match several keys; all of them are deleted and committed together after
      // the loop, while each audit call commits in its own context. If nothing matches, nothing is
      // deleted or printed.
      for (ApiKey key : ctxt.db.apiKeys.findByText(name)) {
        System.out.println("Deleting key: " + key.getKey() + " (" + key.getName() + ")");
        ctxt.db.apiKeys.delete(key);
        audit(AuditLog.apiKeyEvent(AuditEntry.EventType.API_KEY_DELETE, getAuditSession(), "Removed API key",
            key));
      }
      ctxt.commit();
    }
  }

  private void addApiKey(String name, ApiKeyRole keyRole, String roleName, String keyName,
      String secret, boolean replace, boolean passcode, boolean auditNominated)
      throws ProblemException {
    try (PssHibernateThreadContext ctxt = createContext()) {
      // The lookup happens only when a key was given; without one, --replace has no effect and a
      // new key is created.
      ApiKey key = (keyName == null ? null : ctxt.db.apiKeys.findByKey(keyName));
      PssRole role = null;
      if (roleName != null) {
        role = ctxt.db.pssRoles.find(roleName);
        if (role == null) {
          throw new ProblemException("Role " + roleName + " does not exist");
        }
      }

      // An existing key without --replace fails with exit code 2. With --replace, every field is
      // overwritten in place, including a null role when a fixed ApiKeyRole was given.
      if (key != null) {
        if (!replace) {
          throw new ProblemException("Key " + keyName + " already exists");
        }

        key.setSecret(secret);
        key.setName(name);
        key.setKeyRole(keyRole);
        key.setRole(role);
        key.setAudit(auditNominated);
        audit(AuditLog.apiKeyEvent(AuditEntry.EventType.API_KEY_UPDATE, getAuditSession(),
            "Updating API key", key));
      } else {
        key = new ApiKey(name, keyRole, role, keyName, secret, auditNominated);
        ctxt.db.apiKeys.save(key);
        audit(AuditLog.apiKeyEvent(AuditEntry.EventType.API_KEY_ADD, getAuditSession(),
            "Created API key", key));
      }
      // The commit comes before the passcode step, so the key stays stored even if passcode
      // generation fails; that error is only printed and not rethrown.
      ctxt.commit();

      if (passcode) {
        try {
          ApiKeyAdto apiKeyAdto = new ApiKeyAdto(key);
          apiKeyAdto.secret = key.getSecret();
          ApiKeyUtil.ApiKeyPasscodeAdto adto = ApiKeyUtil.passcodeFromApiKey(apiKeyAdto);
          System.out.println("Passcode: " + adto.passcode);
          System.out.println("Data: " + adto.data);
        } catch (ApiKeyUtil.ApiKeyException e) {
          System.out.println("Error generating passcode : " + e.getMessage());
        }
      }

      // Printed for every add, including a replace.
      System.out.println("Key: " + key.getKey());
      System.out.println("Secret: " + key.getSecret());
    }
  }

}
