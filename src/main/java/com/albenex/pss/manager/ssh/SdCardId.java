/*
 * Decodes two hex register strings, cid and csd, into identity and layout fields and formats them
 * as text. The constructor parses each string as a number and extracts every field by bit offset
 * and width through bits. The csd fields beyond its 2-bit structure value, capacity included, are
 * decoded only when that value is 1; otherwise they stay zero or false. toString, toCsv and
 * getShortDescription render the decoded fields, print lists every field and flags values that
 * differ from the ones it expects, and main runs all four formats over a fixed set of samples.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.util.StringUtil;

import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SdCardId implements DeviceController.StorageInfo
{
	private String csd;
	private String cid;

	private int manfid;
	private String oemid;

	private String name;
	private int revh;
	private int revl;

	/**
	 * Held as a long because the 32-bit field can exceed Integer.MAX_VALUE.
	 */
	private long serial;

	private int year;
	private int month;

	private int csdStructure;

	private int taak;
	private int nsac;
	private int tranSpeed;
	private int ccc;
	private int readBlLen;
	private boolean readBlPartial;
	private boolean writeBlMisalign;
	private boolean readBlMisalign;
	private boolean dsrImp;
	private int cSize;
	/**
	 * Bytes, derived from cSize in the constructor; it stays 0 when csdStructure is not 1.
	 */
	private long capacity;
	private boolean eraseBlkEn;
	private int sectorSize;
	private int wpGrpSize;
	private boolean wpGrpEnable;
	private int r2wFactor;
	private int writeBlLen;
	private boolean writeBlPartial;
	private int fileFormatGrp;
	private boolean copy;
	private boolean permWriteProtect;
	private boolean tmpWriteProtect;
	private int fileFormat;


	public SdCardId( String csd, String cid )
	{
		this.csd = csd;
		this.cid = cid;

		// Parsing as an unsigned hex number counts bit positions from the right end of the string,
		// so a shorter string has its high fields read as zero.
		BigInteger cidN = new BigInteger( cid, 16 );
		manfid = bits( cidN, 120, 8 ).intValue();
		// toByteArray returns the minimal two's-complement bytes, so a field's leading zero bytes
		// are dropped, and a field with its top bit set gains a leading zero byte, before the
		// ASCII decode.
		oemid = new String( bits( cidN, 104, 16 ).toByteArray(), StringUtil.ASCII );
		name = new String( bits( cidN, 64, 40 ).toByteArray(), StringUtil.ASCII );
		revh = bits( cidN, 60, 4 ).intValue();
		revl = bits( cidN, 56, 4 ).intValue();
		serial = bits( cidN, 24, 32 ).longValue();
		// The 8-bit field is added to 2000, which gives the range 2000 to 2255.
		year = bits( cidN, 12, 8 ).intValue() + 2000;
		month = bits( cidN, 8, 4 ).intValue();

		BigInteger csdN = new BigInteger( csd, 16 );

		csdStructure = bits( csdN, 126, 2 ).intValue();

		// Any other structure value leaves every remaining field and capacity at zero or false, so
		// the descriptions then report 0MB.
		if ( csdStructure != 1 )
			return;

		taak = bits( csdN, 112, 8 ).intValue();
		nsac = bits( csdN, 104, 8 ).intValue();
		tranSpeed = bits( csdN, 96, 8 ).intValue();
		ccc = bits( csdN, 84, 12 ).intValue();
		readBlLen = bits( csdN, 80, 4 ).intValue();
		readBlPartial = bits( csdN, 79, 1 ).testBit( 0 );
		writeBlMisalign = bits( csdN, 78, 1 ).testBit( 0 );
		readBlMisalign = bits( csdN, 77, 1 ).testBit( 0 );
		dsrImp = bits( csdN, 76, 1 ).testBit( 0 );
		cSize = bits( csdN, 48, 22 ).intValue();
		// Each cSize step is 512 KiB: cSize 15 gives 16 × 524288 = 8388608 bytes, shown as 8MB
		// after the integer division by 1000000. The 1L forces long arithmetic, because at the
		// 22-bit maximum the product is 2^41 and would overflow an int.
		capacity = ( cSize + 1L ) * 512L * 1024L;
		eraseBlkEn = bits( csdN, 46, 1 ).testBit( 0 );
		sectorSize = bits( csdN, 39, 7 ).intValue();
		wpGrpSize = bits( csdN, 32, 7 ).intValue();
		wpGrpEnable = bits( csdN, 31, 1 ).testBit( 0 );
		r2wFactor = bits( csdN, 26, 3 ).intValue();
		writeBlLen = bits( csdN, 22, 4 ).intValue();
		writeBlPartial = bits( csdN, 21, 1 ).testBit( 0 );
		fileFormatGrp = bits( csdN, 15, 1 ).intValue();
		copy = bits( csdN, 14, 1 ).testBit( 0 );
		permWriteProtect = bits( csdN, 13, 1 ).testBit( 0 );
		tmpWriteProtect = bits( csdN, 12, 1 ).testBit( 0 );
		fileFormat = bits( csdN, 10, 2 ).intValue();
	}


	/**
	 * Bits n.shiftRight(shift)[bits-1:0]
	 */
	private static BigInteger bits( BigInteger n, int shift, int bits )
	{
		// With assertions on, shift and bits must each be at least 1.
		assert shift > 0;
		assert bits > 0;
		// The mask is 2^bits − 1 and is ANDed with n shifted right: shift 8 and bits 4 on 0x1234
		// give 0x12 & 0xF = 0x2.
		BigInteger mask = BigInteger.ZERO.setBit( bits ).subtract( BigInteger.ONE );
		return n.shiftRight( shift ).and( mask );
	}


	@Override
	public String toString()
	{
		return String.format( "csd=%s cid=%s capacity=%d manfid=%02x oemid=%s name=%s rev=%d.%d serial=%08x date=%02d/%04d",
				csd, cid, capacity, manfid, oemid, name, revh, revl, serial, month, year );
	}


	public String toCsv( String device )
	{
		// One Date supplies both the %tF date and the %tT time, so both parts come from the same
		// instant; name is trimmed and capacity is shown in whole MB.
		Date now = new Date();

		return String.format( "%s, %tF %tT, %s, %s, %dMB, %02x, %s, %s, %d.%d, %08x, %02d/%04d", device, now, now,
				csd, cid, capacity / 1000000, manfid, oemid, name.trim(), revh, revl, serial, month, year );
	}


	@Override
	public String getShortDescription()
	{
		// Uses the same MB unit and rounding as toCsv, without the raw register strings or the
		// serial.
		return String.format( "%dMB %s %s %d.%d %02d/%04d", capacity / 1000000, oemid, name.trim(), revh, revl, month,
				year );
	}


	private void print( PrintStream ps )
	{
		ps.println( "csd=" + csd );
		ps.println( "cid=" + cid );
		ps.println( String.format( "manfid=%02x", manfid ) );
		ps.println( "oemid=" + oemid );
		ps.println( "name=" + name );
		ps.println( "rev=" + revh + "." + revl );
		ps.println( String.format( "serial=%08x", serial ) );
		ps.println( String.format( "date=%02d/%04d", month, year ) );

		ps.println( "csdStructure=" + csdStructure );

		// Mirrors the constructor, where only structure 1 has the detailed fields.
		if ( csdStructure != 1 )
			return;

		ps.println( "(taak)=" + expect( taak, 14 ) );
		ps.println( "(nsac)=" + expect( nsac, 0 ) );
		ps.println( "(tranSpeed)=" + expect( tranSpeed, 0x32, 0x5a, 0x0b, 0x2b ) );
		ps.println( String.format( "ccc=%03x", ccc ) );
		ps.println( "(readBlLen)=" + expect( readBlLen, 9 ) + " (" + ( 1 << readBlLen ) + ")" );
		ps.println( "(readBlPartial)=" + expect( readBlPartial, false ) );
		ps.println( "(writeBlMisalign)=" + expect( writeBlMisalign, false ) );
		ps.println( "(readBlMisalign)=" + expect( readBlMisalign, false ) );
		ps.println( "dsrImp=" + dsrImp );
		ps.println( "cSize=" + cSize + " (" + capacity / 1000000 + "MB)" );
		ps.println( "(eraseBlkEn)=" + expect( eraseBlkEn, true ) );
		// The sector size in KiB is derived from the write block length: sectorSize 127 and
		// writeBlLen 9 give 128 × 512 / 1024 = 64KiB.
		ps.println( "(sectorSize)=" + expect( sectorSize, 127 ) + " (" + ( sectorSize + 1 ) * ( 1 << writeBlLen )
				/ 1024 + "KiB)" );
		ps.println( "(wpGrpSize)=" + expect( wpGrpSize, 0 ) );
		ps.println( "(wpGrpEnable)=" + expect( wpGrpEnable, false ) );
		ps.println( "(r2wFactor)=" + expect( r2wFactor, 2 ) );
		ps.println( "(writeBlLen)=" + expect( writeBlLen, 9 ) + " (" + ( 1 << writeBlLen ) + ")" );
		ps.println( "(writeBlPartial)=" + expect( writeBlPartial, false ) );
		ps.println( "(fileFormatGrp)=" + expect( fileFormatGrp, 0 ) );
		ps.println( "copy=" + copy );
		ps.println( "permWriteProtect=" + permWriteProtect );
		ps.println( "tmpWriteProtect=" + tmpWriteProtect );
		ps.println( "(fileFormat)=" + expect( fileFormat, 0 ) );
	}


	private String expect( int value, int expected )
	{
		// Returns the value alone when it matches; otherwise it appends the expected value for the
		// print listing.
		return value == expected ? value + "" : value + " (expected " + expected + ")";
	}


	/**
	 * Accepts any of several values. A call with a single int still binds to the int overload,
	 * because varargs are tried only when no fixed-arity method fits.
	 */
	private String expect( int value, Integer... expecteds )
	{
		for ( int expected : expecteds )
			if ( value == expected )
				return value + "";

		return value + " (expected " + StringUtil.cList( expecteds ) + ")";
	}


	private String expect( boolean value, boolean expected )
	{
		return value == expected ? value + "" : value + " (expected " + expected + ")";
	}


	/**
	 * Prints each sample four ways in insertion order, which the LinkedHashMap keeps. Any
	 * exception, such as a parse error from a malformed string, is printed instead of propagated.
	 */
	public static void main( String args[] )
	{
		try {
			Map<String, SdCardId> cards = new LinkedHashMap<String, SdCardId>();

			cards.put( "SanDisk 8Gb class 2", new SdCardId( "400e00325b5900003b377f800a4040af",
					"035344535530384780707b060600969b" ) );
			cards.put( "Unbranded 8Gb class 2", new SdCardId( "400e00325b5900003b377f800a4040af",
					"0395480c5af463ae96939112a008e30a" ) );
			cards.put( "SanDisk 8Gb class 4", new SdCardId( "400e00325b5900003b377f800a4040af",
					"03534453553038478014c2797600c1bf" ) );
			cards.put( "Transcend 8Gb class 4", new SdCardId( "400e00325b5900003b377f800a4040af",
					"0313b5c3d8c804e9b56d6f505ad47805" ) );
			cards.put( "Transcend 8Gb class 6", new SdCardId( "400e00325b5900003bbd7f800a4000fb",
					"74418156c33e96fd28b2be10b282a5ee" ) );

			for ( Map.Entry<String, SdCardId> e : cards.entrySet() )
				System.out.println( e.getValue() );

			System.out.println();

			for ( Map.Entry<String, SdCardId> e : cards.entrySet() )
				System.out.println( e.getValue().toCsv( e.getKey() ) );

			System.out.println();

			for ( Map.Entry<String, SdCardId> e : cards.entrySet() )
				System.out.println( e.getValue().getShortDescription() );

			System.out.println();

			for ( Map.Entry<String, SdCardId> e : cards.entrySet() ) {
				e.getValue().print( System.out );
				System.out.println();
			}
		} catch( Throwable e ) {
			e.printStackTrace();
		}
	}
}
