package com.albenex.devAgent.impl.dto;


/**
 * The server's answer to an agent's login.
 */
public class LoginResponseDto {
   public boolean success;
}
