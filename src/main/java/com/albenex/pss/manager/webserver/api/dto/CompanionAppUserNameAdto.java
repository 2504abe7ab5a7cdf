/*
 * Extends the user name API form with a uniqueUserId and fills the inherited fields from a
 * PssUserOrGroup model.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class CompanionAppUserNameAdto extends UserNameAdto {

  private static final long serialVersionUID = 4682985865644275262L;
  public String uniqueUserId;

  public CompanionAppUserNameAdto(PssUserOrGroup pssUser, String uniqueUserId) {
    super(pssUser.getId(), pssUser.getType(), pssUser.getUsername(), pssUser.getDisplayName(),
        pssUser.isDeleted());
    this.uniqueUserId = uniqueUserId;
  }

  /**
   * Tolerates null: a null user yields null instead of reaching the constructor, which would throw
   * on pssUser.getId().
   */
  public static CompanionAppUserNameAdto convert(PssUserOrGroup pssUser, String uniqueUserId) {
    if (pssUser == null) {
      return null;
    }
    return new CompanionAppUserNameAdto(pssUser, uniqueUserId);
  }

  @Override
  public String toString() {
    // Prints only uniqueUserId and leaves out the inherited fields.
    return "CompanionAppUserNameAdto{" + "uniqueUserId='" + uniqueUserId + '\'' + '}';
  }
}
