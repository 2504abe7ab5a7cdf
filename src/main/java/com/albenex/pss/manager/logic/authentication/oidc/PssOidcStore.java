/*
 * Backs the OIDC persistence interface with PSS database records for authorizations and consents.
 * Reads open a read-only context and either copy the record into an Authorization value or return
 * the consent payload. Every write opens an outer context, looks the record up with the second
 * argument true, changes it and commits. Authorizations use optimistic versioning: the caller
 * passes the version it last read, and a mismatch raises OidcStorageConflictException before the
 * commit. Consents are overwritten without any such check.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.oidc.persistence.OidcAuthorizationRecord;
import com.albenex.pss.oidc.persistence.OidcConsentRecord;
import com.albenex.pss.oidc.persistence.OidcStorageConflictException;
import com.albenex.pss.oidc.persistence.OidcStore;

import java.util.Objects;

/**
 * Adapts OIDC persistence to PSS transactions and revision checks.
 */
public final class PssOidcStore implements OidcStore
{
   private final Logic logic;

   public PssOidcStore( Logic logic )
   {
      this.logic = Objects.requireNonNull( logic );
   }

   @Override
   public Authorization findAuthorization( String key )
   {
      try( final PssHibernateThreadContext context = this.logic.getReadOnlyContext() )
      {
         // The copy is made before the context closes, so callers never hold the managed record.
         return snapshot( context.db.oidcAuthorizations.findByKey( key, false ) );
      }
   }

   @Override
   public Authorization findAuthorizationByToken( String tokenHash, String tokenType )
   {
      try( final PssHibernateThreadContext context = this.logic.getReadOnlyContext() )
      {
         return snapshot( context.db.oidcAuthorizations.findByTokenHash( tokenHash, tokenType ) );
      }
   }

   @Override
   public void saveAuthorization( Authorization authorization )
   {
      try( final PssHibernateThreadContext context = this.logic.getOuterContext( false ) )
      {
         OidcAuthorizationRecord record = context.db.oidcAuthorizations.findByKey(
               authorization.key(),
               true );
         if( record == null )
         {
            // A new authorization must come with a null version; any other value means the caller
            // expected a record that is not there.
            requireVersion( authorization.version(), null );
            record = new OidcAuthorizationRecord();
            record.setAuthorizationKey( authorization.key() );
            update( record, authorization );
            context.db.oidcAuthorizations.save( record );
         }
         else
         {
            // For example, a caller holding version 3 against a stored version 4 gets a conflict
            // here, and the exception skips the commit below.
            requireVersion( authorization.version(), record.getVersion() );
            update( record, authorization );
         }
         context.commit();
      }
   }

   @Override
   public void removeAuthorization( String key, Long version )
   {
      try( final PssHibernateThreadContext context = this.logic.getOuterContext( false ) )
      {
         final OidcAuthorizationRecord record = context.db.oidcAuthorizations.findByKey( key, true );
         if( record != null )
         {
            // A missing record is not an error, so removal is idempotent, but an existing record
            // is deleted only when the version matches.
            requireVersion( version, record.getVersion() );
            context.db.oidcAuthorizations.delete( record );
         }
         context.commit();
      }
   }

   @Override
   public int purgeExpiredAuthorizations( long now, int limit )
   {
      try( final PssHibernateThreadContext context = this.logic.getOuterContext( false ) )
      {
         // The repository's count is returned only after the commit succeeds.
         final int removed = context.db.oidcAuthorizations.purgeExpired(
               now,
               limit );
         context.commit();
         return removed;
      }
   }

   @Override
   public String findConsent( String key )
   {
      try( final PssHibernateThreadContext context = this.logic.getReadOnlyContext() )
      {
         final OidcConsentRecord record = context.db.oidcConsents.findByKey( key, false );
         return record == null ? null : record.getPayload();
      }
   }

   @Override
   public void saveConsent( String key, String payload )
   {
      try( final PssHibernateThreadContext context = this.logic.getOuterContext( false ) )
      {
         // Consent saving is an upsert with no version check, so concurrent saves simply overwrite
         // each other.
         OidcConsentRecord record = context.db.oidcConsents.findByKey( key, true );
         if( record == null )
         {
            record = new OidcConsentRecord();
            record.setConsentKey( key );
            record.setPayload( payload );
            context.db.oidcConsents.save( record );
         }
         else
         {
            record.setPayload( payload );
         }
         context.commit();
      }
   }

   @Override
   public void removeConsent( String key )
   {
      try( final PssHibernateThreadContext context = this.logic.getOuterContext( false ) )
      {
         // Removing an absent consent is a no-op that still commits.
         final OidcConsentRecord record = context.db.oidcConsents.findByKey( key, true );
         if( record != null )
         {
            context.db.oidcConsents.delete( record );
         }
         context.commit();
      }
   }

   private static Authorization snapshot( OidcAuthorizationRecord record )
   {
      // A null record maps to null, which callers read as not found.
      return record == null
            ? null
            : new Authorization(
                  record.getAuthorizationKey(),
                  record.getVersion(),
                  record.getPayload(),
                  record.getStateHash(),
                  record.getCodeHash(),
                  record.getAccessTokenHash(),
                  record.getIdTokenHash(),
                  record.getExpiresAt() );
   }

   /**
    * The key and version are left alone: the key is set only on creation, and the version is never
    * written from the caller's value.
    */
   private static void update( OidcAuthorizationRecord record, Authorization authorization )
   {
      record.setPayload( authorization.payload() );
      record.setStateHash( authorization.stateHash() );
      record.setCodeHash( authorization.codeHash() );
      record.setAccessTokenHash( authorization.accessTokenHash() );
      record.setIdTokenHash( authorization.idTokenHash() );
      record.setExpiresAt( authorization.expiresAt() );
   }

   private static void requireVersion( Long expectedVersion, Long actualVersion )
   {
      // Objects.equals makes two nulls match, which is how a null version passes for a new record.
      if( !Objects.equals( expectedVersion, actualVersion ) )
         throw new OidcStorageConflictException();
   }
}
