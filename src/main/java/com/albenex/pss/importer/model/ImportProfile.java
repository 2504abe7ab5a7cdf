/*
 * Persists a named import profile as an entity: a name, a description, an automatic flag, an auth
 * key, a secret, three template strings and a nested ImportProfileAdto holding the detailed
 * settings. fromAdto builds a new entity from a web API DTO. It parses the DTO's profile text into
 * ImportProfileAdto, copies the plain fields and keeps the id only when one is supplied. It then
 * stores the secret encrypted by the certificate logic's encryptor, unless the secret is the
 * no-change marker. The mapping annotations sit on the getters, not the fields.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/* A named import profile
 */
@Entity
public class ImportProfile extends SerializableHibernateEntity {
  private static final long serialVersionUID = -8733425201272175108L;
  
  @AuditIdentifier
  private String name;
  private String description;
  private ImportProfileAdto profile;
  private String commitFilePathTemplate;
  private String confirmFilePathTemplate;
  private String confirmFileTemplate;
  
  private boolean automatic;
  
  private String authKey;
  /**
   * Holds what fromAdto stored: the encryptor's output for a newly supplied secret, or the marker
   * string itself when the DTO sent the no-change marker.
   */
  private String secret;
  
  public ImportProfile() { }
  
  /**
   * Sets every persistent value except the id, auth key and secret, which fromAdto assigns
   * afterwards through their setters.
   */
  public ImportProfile(String name, String description, ImportProfileAdto profile, boolean automatic, String commitFilePathTemplate, String confirmFilePathTemplate, String confirmFileTemplate) {
    this.name = name;
    this.description = description;
    this.profile = profile;
    this.automatic = automatic;
    this.commitFilePathTemplate = commitFilePathTemplate;
    this.confirmFilePathTemplate = confirmFilePathTemplate;
    this.confirmFileTemplate = confirmFileTemplate;
  }
  
  public static ImportProfile fromAdto(Logic logic, com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto adto) throws ScrambleKeyMissingException, EncryptionFailureException {
    // The DTO carries the profile as text, and Gson turns it into ImportProfileAdto here, so the
    // parse happens before any entity is built.
    ImportProfileAdto profile = MetadataGsonBuilder.createWebApiGson(true).fromJson(adto.profile, ImportProfileAdto.class);
    ImportProfile newProfile = new ImportProfile(adto.name, adto.description, profile, adto.automatic, adto.commitFilePathTemplate, adto.confirmFilePathTemplate, adto.confirmFileTemplate);    
    // Only a supplied id is copied; without one, the entity's id stays as the no-arg base class
    // leaves it.
    if(adto.id != null) newProfile.setId(adto.id);
    newProfile.setAuthKey(adto.authKey);
    
    // Handle the secret
    String crsSecret = adto.secret;
    // Example: a secret of "abc" goes through encrypt and its result is stored, while
    // "-(noChange)-" skips the encryptor and is stored as it is.
    if(!StringUtil.areEqual(crsSecret, "-(noChange)-")) {
      crsSecret = logic.certificateLogic().getEncryptor().encrypt(adto.secret);
    }
    newProfile.setSecret(crsSecret);
    
    return newProfile;
  }
  
  /**
   * The whole nested profile is mapped as one value through the custom user type declared inside
   * ImportProfileAdto, not spread over separate columns.
   */
  @Type(ImportProfileAdto.ImportProfileUserType.class)
  public ImportProfileAdto getProfile() {
    return profile;
  }

  public void setProfile(ImportProfileAdto profile) {
    this.profile = profile;
  }

  /**
   * Type code 2005 is java.sql.Types.CLOB, so the name is stored as a character large object;
   * every other text getter here carries the same code.
   */
  @JdbcTypeCode(2005)
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @JdbcTypeCode(2005)
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isAutomatic() {
    return automatic;
  }

  public void setAutomatic(boolean automatic) {
    this.automatic = automatic;
  }

  @JdbcTypeCode(2005)
  public String getAuthKey() {
    return authKey;
  }

  public void setAuthKey(String authKey) {
    this.authKey = authKey;
  }

  @JdbcTypeCode(2005)
  public String getSecret() {
    return secret;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }
  
  @JdbcTypeCode(2005)
  public String getCommitFilePathTemplate() {
    return commitFilePathTemplate;
  }
  
  public void setCommitFilePathTemplate(String templateString) {
    this.commitFilePathTemplate = templateString;
  }
  
  @JdbcTypeCode(2005)
  public String getConfirmFilePathTemplate() {
    return confirmFilePathTemplate;
  }
  
  public void setConfirmFilePathTemplate(String templateString) {
    this.confirmFilePathTemplate = templateString;
  }
  
  @JdbcTypeCode(2005)
  public String getConfirmFileTemplate() {
    return confirmFileTemplate;
  }
  
  public void setConfirmFileTemplate(String templateString) {
    this.confirmFileTemplate = templateString;
  }
}
