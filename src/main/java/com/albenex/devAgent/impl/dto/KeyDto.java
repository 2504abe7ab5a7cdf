package com.albenex.devAgent.impl.dto;


/**
 * A shared key as a device agent reports it (fingerprint and description) or reads it from its configuration.
 */
public class KeyDto {
   public String fingerprint;
   public String description;
   /** The public key in OpenSSH form ("ssh-rsa" and the Base64 key); only read from configuration, never reported. */
   public String publicKey;
}
