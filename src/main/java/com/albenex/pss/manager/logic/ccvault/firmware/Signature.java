/*
 * Plain pair of strings holding a signature's function and value.
 */
package com.albenex.pss.manager.logic.ccvault.firmware;

public class Signature {
    public String function;
    public String value;
}
