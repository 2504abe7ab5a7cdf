/*
 * Plain data holder for one firmware entry: identity, version, required flag, notes, date,
 * download location and its signature.
 */
package com.albenex.pss.manager.logic.ccvault.firmware;

public class Firmware {
    public Signature signature;
    public String firmware_id;
    public String version;
    public boolean required;
    public String release_notes_url;
    public String release_date;
    public String url;
}
