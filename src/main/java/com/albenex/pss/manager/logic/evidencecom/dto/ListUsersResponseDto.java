package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.List;

/**
 * A page of agency users.
 */
public class ListUsersResponseDto {
    public List<UserInfoDto> data;
}
