/*
 * Carries one public shoulder Led value and no behaviour.
 */
package com.albenex.pss.uifsm.definitions;

public class PreRecordingSettings {
    public Led shoulder;
}
