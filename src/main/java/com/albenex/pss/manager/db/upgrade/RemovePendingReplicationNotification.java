/*
 * Schema upgrade step whose only change is listing the pending_vault_notification table as a
 * removed object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

/**
 * Removes the table of pending vault notifications.
 * 
 */
public class RemovePendingReplicationNotification extends SimpleUpgrader {

  public RemovePendingReplicationNotification() {
  }

  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects("pending_vault_notification");
  }

}
