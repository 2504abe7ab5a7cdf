/*
 * Serialisable copy of one Windows group's SID string and name.
 */
package com.albenex.pss.authslave;

public class AuthWindowsAccount {
    public String sid;
    public String name;
}
