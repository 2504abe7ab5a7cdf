/*
 * Wraps the host-key KeyEncryptor so OIDC persistence can store payloads as single strings.
 * encrypt asks the encryptor for a new protected key on every call, encrypts with it, and packs a
 * version tag, the base64url-encoded key and the ciphertext into one envelope. decrypt splits that
 * envelope and hands the key and ciphertext back to the same encryptor.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.oidc.persistence.OidcPayloadCipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

/**
 * Encrypts OIDC persistence payloads with the PSS host key.
 */
public final class PssOidcPayloadCipher implements OidcPayloadCipher
{
   private final KeyEncryptor encryptor;

   public PssOidcPayloadCipher( KeyEncryptor encryptor )
   {
      this.encryptor = Objects.requireNonNull( encryptor );
   }

   /**
    * Encrypts with a fresh key and returns a versioned, size-bounded envelope
    * of the form "1.&lt;base64url key&gt;.&lt;ciphertext&gt;".
    */
   @Override
   public String encrypt( String plaintext )
   {
      try
      {
         final String protectedKey = Objects.requireNonNull( this.encryptor.newEncryptionKey() );
         final String encryptedText = Objects.requireNonNull(
               this.encryptor.encrypt( protectedKey, plaintext ) );
         // The key is base64url-encoded without padding, so it contains no dots and the first two
         // dots stay the only separators.
         final String envelope = "1." + Base64.getUrlEncoder().withoutPadding()
               .encodeToString( protectedKey.getBytes( StandardCharsets.UTF_8 ) )
               + "." + encryptedText;
         // Checked after the whole envelope is built; this IllegalArgumentException is not in the
         // catch below, so it reaches the caller unwrapped.
         if( envelope.length() > 2097152 )
         {
            throw new IllegalArgumentException( "OIDC encrypted state size limit exceeded" );
         }
         return envelope;
      }
      catch( EncryptionKeyException | EncryptionFailureException e )
      {
         throw new IllegalStateException( "Cannot encrypt OIDC state with the host key", e );
      }
   }

   @Override
   public String decrypt( String envelope )
   {
      try
      {
         if( envelope == null || envelope.length() > 2097152 )
            throw new IllegalArgumentException( "Invalid OIDC encrypted state size" );
         // A limit of three keeps any dots in the ciphertext inside parts[2]; for example
         // "1.k.c.d" splits into "1", "k" and "c.d".
         final String[] parts = envelope.split( "\\.", 3 );
         if( parts.length != 3 || !"1".equals( parts[0] ) )
            throw new IllegalArgumentException( "Unsupported OIDC encrypted state format" );
         final String protectedKey = new String(
               Base64.getUrlDecoder().decode( parts[1] ),
               StandardCharsets.UTF_8 );
         return Objects.requireNonNull( this.encryptor.decrypt( protectedKey, parts[2] ) );
      }
      catch( EncryptionKeyException | KeyInvalidException | DecryptionFailureException
            | IllegalArgumentException e )
      {
         // Invalid base64 from the URL decoder also raises IllegalArgumentException, so size,
         // format and decoding failures all surface as one IllegalStateException.
         throw new IllegalStateException( "Cannot decrypt OIDC state with the host key", e );
      }
   }
}
