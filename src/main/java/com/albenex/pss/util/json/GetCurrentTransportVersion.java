/*
 * Prints the transport version number computed by Transport.
 */
package com.albenex.pss.util.json;

public class GetCurrentTransportVersion {

  public static void main(String[] args) {
    System.out.println(Transport.VERSION);
  }

}
