/*
 * Lifecycle states a single allocated review can be in.
 */
package com.albenex.pss.manager.model.recordingreview;

public enum ReviewStatus
{
   ALLOCATED,
   SKIPPED,    //  for whatever reason the review was skipped
   COMPLETE    //  review has been done
}
