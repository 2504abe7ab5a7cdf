/*
 * Makes certificate thumbprints unique. Before the upgrade it checks whether any footage-signing
 * CA shares its thumbprint with another row. If one does, the post step removes the certificates
 * that depend on such CAs and then the CA chain itself, working up from the leaves. The table is
 * reconstrained, and it is reindexed only when the old schema has certificate_thumbprint_idx.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

//Ensure thumbprint is unique in the certificate table
public class MakeCertificateThumbprintUnique extends AbstractUpgrader{

	/**
	 * Set from inside the query callback; it stays false when the check is skipped or finds no
	 * duplicate.
	 */
	private final AtomicBoolean hasDuplicateVmCa = new AtomicBoolean( false );

	@Override
	public void doPreUpgradeOperations( Sql sql ) throws SQLException{
		super.doPreUpgradeOperations( sql );

		Table t = oldSchema.getTables().get( "certificate" );
		// Older schemas without the table or the column skip the check, because the query would
		// reference them.
		if( t == null || t.findColumn( "thumbprint" ) == null ) return;


		// The count includes row a itself, so a count above 1 means another row shares the
		// thumbprint. A null thumbprint matches nothing, so it is never flagged.
		sql.addQuery( "select a.id from certificate a " +
				"where a.type = " + StoredCertificateType.FOOTAGE_SIGNING_CA.ordinal() +
				" and (select count(*) from certificate b where b.thumbprint = a.thumbprint) > 1", rs -> {
					if( rs.next() ){
						hasDuplicateVmCa.set( true );
					}
		} );
	}

	@Override
	public void doPostUpgradeOperations( Sql sql ) throws SQLException{
		super.doPostUpgradeOperations( sql );

		if( !hasDuplicateVmCa.get() ){
			return;
		}

		// When a VM CA certificate is duplicated, delete all VM certificates
		sql.addExecute( "delete from certificate where type = " + StoredCertificateType.DEVICE_FOOTAGE_SIGNING.ordinal() );
		// Device and site certificates go first, so they no longer count as issuers in the passes
		// below.
		sql.addExecute( "delete from certificate where type = " + StoredCertificateType.FOOTAGE_SIGNING_SITE_CA.ordinal() );

		final String vmcaDeleteStatement = "delete from certificate a where type = " + StoredCertificateType.FOOTAGE_SIGNING_CA.ordinal()
				// only delete certificates no other certificate names as its issuer, so the chain is removed from the end
				+ " and a.id not in (select issuer_id from certificate b where issuer_id is not null)";
		// Each pass deletes only the CA certificates that no remaining row names as its issuer, so
		// six passes clear CA chains up to six levels deep.
		for( int i = 0; i < 6; i++ ){
			sql.addExecute( vmcaDeleteStatement );
		}
	}

	@Override
	public String[] getNamesOfReconstrainedTables(){
		return namesOfReconstrainedTables( "certificate" );
	}

	@Override
	public String[] getNamesOfReindexedTables(){
		// Reindexing happens only when the old schema has the thumbprint index; otherwise the
		// superclass list is used.
		Table t = oldSchema.getTables().get( "certificate" );
		if( t == null || t.getIndexes().get( "certificate_thumbprint_idx" ) == null ){
			return super.getNamesOfReindexedTables();
		}
		return namesOfReindexedTables( "certificate" );
	}
}
