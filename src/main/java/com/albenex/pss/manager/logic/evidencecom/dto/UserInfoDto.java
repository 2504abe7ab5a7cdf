package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * A user of the agency, as found by badge number; its id is the evidence owner.
 */
public class UserInfoDto {
    public String id;
    public String badgeNumber;
}
