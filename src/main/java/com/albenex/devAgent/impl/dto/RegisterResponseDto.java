package com.albenex.devAgent.impl.dto;

import java.util.List;

/**
 * The server's answer to an agent's registration: the API version and the features it offers.
 */
public class RegisterResponseDto {
   /** The server's API version and features. */
   public static class InterfaceVersionDto {
      public List<ServerApiCapability> features;
   }

   public InterfaceVersionDto interfaceVersion;
}
