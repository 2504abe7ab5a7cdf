package com.albenex.devAgent.impl.dto;

/**
 * The assignment part of the configuration a server sends to an agent (the agent's copy of the
 * server's DeviceAssignmentConfigurationAdto): the operator the device is assigned to, null when
 * unassigned, and whether it may be reassigned automatically.
 */
public class DeviceAssignmentConfigurationDto {

   /** The assigned operator: user name and display name. */
   public static class OperatorDto {
      public String name;
      public String displayName;
   }

   public OperatorDto operator;
   public Boolean autoReassignEnabled;
}
