/*
 * Lists eight RFID modes whose integer values are 0 through 7, with mode0 as the default, and maps
 * an integer back to its mode.
 */
package com.albenex.pss.manager.rfid;

import java.util.Arrays;

public enum RfidMode
{
  mode0( 0x00 ),
  mode1( 0x01 ),
  mode2( 0x02 ),
  mode3( 0x03 ),
  mode4( 0x04 ),
  mode5( 0x05 ),
  mode6( 0x06 ),
  mode7( 0x07 );

  public static final RfidMode DEFAULT_MODE = mode0;

  public final int value;

  RfidMode( final int mode )
  {
    this.value = mode;
  }

  /**
   * Searches the constants in order; a value outside 0–7, for example 8, throws
   * IllegalArgumentException with the message "8 does not exist".
   */
  public static final RfidMode forValue( int mode )
  {
    return Arrays.stream( RfidMode.values() )
                 .filter( m -> m.value == mode )
                 .findFirst()
                 .orElseThrow( () -> new IllegalArgumentException( mode + " does not exist" ) );
  }
}
