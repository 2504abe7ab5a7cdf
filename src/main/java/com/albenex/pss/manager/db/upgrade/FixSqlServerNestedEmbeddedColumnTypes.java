/*
 * Converts the five address columns of pss_user_wifi_networks from Java-serialized Inet4Address
 * blobs to integers, and changes several column types on SQL Server. doPreUpgradeOperations
 * decodes the blobs into ipData and nulls the columns, and getAlteredColumnType makes them Int.
 * doPostUpgradeOperations then writes the saved integers back in a batch, keyed by user id and
 * idx. The pre step must therefore run before the post step on the same instance, since the saved
 * rows live only in ipData.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.Inet4AddressUserType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.ObjectUtil;

import java.net.Inet4Address;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

//Converts the serialized ip address columns of pss_user_wifi_networks to integers
//and fixes some column types on SQL Server
public class FixSqlServerNestedEmbeddedColumnTypes extends AbstractUpgrader {

	/**
	 * One wifi network row: its key (user id and idx) and the five addresses as integers, each
	 * null when absent or not decodable.
	 */
	private class IpData{
		long userId;
		int idx;
		Integer ip;
		Integer mask;
		Integer gateway;
		Integer dnsServer1;
		Integer dnsServer2;
	}

	/**
	 * Filled by the pre-upgrade query and consumed by the post-upgrade binder.
	 */
	private ArrayList< IpData > ipData = new ArrayList< IpData >();
	/**
	 * Created on the binder's first next() call and reset to null at the start of each
	 * post-upgrade run.
	 */
	private Iterator< IpData > ipIterator;

	@Override
	public void doPreUpgradeOperations( Sql sql )throws SQLException{
		super.doPreUpgradeOperations( sql );
		// Clearing first keeps a repeated pre-upgrade run from saving rows twice.
		ipData.clear();
		sql.addQuery( "select pss_user_id, idx, ip, mask, gateway, dns_server1, dns_server2 from pss_user_wifi_networks",
				rs -> {
					while( rs.next() ){
						IpData ipd = new IpData();
						ipd.ip = decodeIp( rs.getBytes( 3 ) );
						ipd.mask = decodeIp( rs.getBytes( 4 ) );
						ipd.gateway = decodeIp( rs.getBytes( 5 ) );
						ipd.dnsServer1 = decodeIp( rs.getBytes( 6 ) );
						ipd.dnsServer2 = decodeIp( rs.getBytes( 7 ) );
						// Rows whose five values all decode to null are not saved, because the
						// columns are being nulled anyway and no write-back is needed.
						if( ipd.ip == null && ipd.mask == null && ipd.gateway == null && ipd.dnsServer1 == null && ipd.dnsServer2 == null ) continue;
						ipd.userId = rs.getLong( 1 );
						ipd.idx = rs.getInt( 2 );
						ipData.add( ipd );
					}
				} );
		// With every address nulled, the column type change has no serialized bytes to convert;
		// the values come back from ipData afterwards.
		sql.addExecute( "update pss_user_wifi_networks set ip = null, mask = null, gateway = null, dns_server1 = null, dns_server2 = null" );
	}

	/**
	 * Returns null for null bytes, for an object that is not an Inet4Address (for example an IPv6
	 * address), and for a class that cannot be found while deserializing.
	 */
	private Integer decodeIp( byte[] data ){
		if( data != null ){
			try{
				Object o = ObjectUtil.deserialize( data );
				if( ! (o instanceof Inet4Address) ) return null;
				return Inet4AddressUserType.addressToInt( (Inet4Address) o );
			}catch( ClassNotFoundException e ){
				return null;
			}
		}
		return null;
	}

	@Override
	public AlteredColumnType getAlteredColumnType( Table table, Column column ){
		// On PostgreSQL the "using null" clause lets the alter skip converting old values; other
		// databases get no clause.
		if( column.namesMatch( table, "pss_user_wifi_networks", "ip" ) ||
			column.namesMatch( table, "pss_user_wifi_networks", "mask" ) ||
			column.namesMatch( table, "pss_user_wifi_networks", "gateway" ) ||
			column.namesMatch( table, "pss_user_wifi_networks", "dns_server1" ) ||
			column.namesMatch( table, "pss_user_wifi_networks", "dns_server2" ) ){
				//we actually just set the values to null and migrate the data in the doPostUpgradeOperations method
				return new AlteredColumnType.Int( table, column, DatabaseType.get() == DatabaseType.POSTGRES ? "using null" : null );

		}
		// Applies on every database, unlike the SQL Server-only changes below.
		if( column.namesMatch( table, "custom_field_conditions", "date" ) ){
			return new AlteredColumnType( table, column, Types.DATE, "date", null );
		}
		if( DatabaseType.get() == DatabaseType.SQLSERVER ){
			if( column.namesMatch( table, "pss_user_wifi_networks", "key_text" ) || column.namesMatch( table, "wifi_profile_network", "key_text" ) ){
				return new AlteredColumnType( table, column, Types.NVARCHAR, "nvarchar(max)", null );
			}

			if( column.namesMatch( table, "custom_field_conditions", "text" ) ){
				return new AlteredColumnType( table, column, Types.NVARCHAR, "nvarchar(max)", null );
			}

			//fix issue with *DateType mappings being wrong on SQL server:
			if( column.namesMatch( table, "file_space_allocation", "last_reserve_date" ) ){
				// datetime2(3) is a SQL Server timestamp with millisecond precision.
				return new AlteredColumnType( table, column, Types.TIMESTAMP, "datetime2(3)", null );
			}
		}
		return super.getAlteredColumnType( table, column );
	}

	@Override
	public void doPostUpgradeOperations( Sql sql )throws SQLException{
		super.doPostUpgradeOperations( sql );
		// Resetting makes the binder start from the beginning of ipData.
		ipIterator = null;
		sql.addBindingUpdate(
				"update pss_user_wifi_networks set ip = ?, mask = ?, gateway = ?, dns_server1 = ?, dns_server2 = ? where pss_user_id = ? and idx = ?",
				new Sql.Binder() {
					// Called before each bind; an empty ipData makes the first call return false,
					// so no update runs.
					@Override public boolean next(){
						if( ipIterator == null ) ipIterator = ipData.iterator();
						return ipIterator.hasNext();
					}
					// Consumes one saved row per call, relying on next() having returned true just
					// before.
					@Override public void bind( PreparedStatement st )throws SQLException{
						IpData ipd = ipIterator.next();
						setParam( st, 1, ipd.ip );
						setParam( st, 2, ipd.mask );
						setParam( st, 3, ipd.gateway );
						setParam( st, 4, ipd.dnsServer1 );
						setParam( st, 5, ipd.dnsServer2 );
						st.setLong( 6, ipd.userId );
						st.setInt( 7, ipd.idx );
					}
				} );
	}

	@Override
	public String[] getNamesOfRestructuredTables(){
		// The list follows getAlteredColumnType: file_space_allocation and wifi_profile_network
		// are altered only on SQL Server, while the other two tables are altered on every
		// database.
		if( DatabaseType.get() == DatabaseType.SQLSERVER ){
			return namesOfRestructuredTables( "file_space_allocation", "wifi_profile_network", "pss_user_wifi_networks", "custom_field_conditions" );
		}
		return namesOfRestructuredTables( "pss_user_wifi_networks", "custom_field_conditions" );
	}

	/**
	 * setInt takes a primitive, so a null Integer is bound as an SQL NULL of INTEGER type instead
	 * of being unboxed.
	 */
	static void setParam( PreparedStatement st, int position, Integer number )throws SQLException{
		if( number == null ){
			st.setNull( position, Types.INTEGER );
		}else{
			st.setInt( position, number );
		}
	}
}
