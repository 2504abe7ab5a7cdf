/*
 * Mutable holder for the values IsomBoxProbe gathers from one file.
 */
package com.albenex.pss.importer;

public class JavaProbeResult {
   public int mdats;
   public boolean fMp4;
   public boolean stssMissing;
}
