/*
 * Replaces replicate_version_sequence with a one-row replicate_version_allocation table, carrying
 * the sequence's position across. The pre-upgrade step stores a value drawn from the sequence in
 * the temporary table old_rvn_alloc. The post-upgrade step inserts that value as
 * highest_allocated_number. The nested Undo class reverses this by restarting the recreated
 * sequence above the stored number.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class NewReplicatableVersionNumberStrategy extends AbstractUpgrader {
  
  @Override
  public void doPreUpgradeOperations( Sql sql ) throws SQLException {
    // Queued ahead of the base pre-upgrade work, so the sequence is read while it still exists.
    sql.addExecute( D.selectIntoTemporaryTable( "old_rvn_alloc", D.nextSequenceValue( "replicate_version_sequence" ) + " as value" ) );
    sql.addExecute( D.updateTempTableStats( "old_rvn_alloc" ) );
    
    super.doPreUpgradeOperations(sql);
  }

  @Override
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects( "replicate_version_allocation" );
  }
  
  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects( "replicate_version_sequence" );
  }
  
  @Override
  public void doPostUpgradeOperations( Sql sql ) throws SQLException {
    super.doPostUpgradeOperations(sql);
    
    String t = D.tmpTable( "old_rvn_alloc" );
    // Runs after the base post-upgrade work, by which point replicate_version_allocation exists to
    // receive the carried-over value.
    sql.addExecute( "insert into replicate_version_allocation( highest_allocated_number ) select value from " + t );
    sql.addExecute( "drop table " + t );
  }
  
  public static class Undo extends AbstractUpgrader {
    /**
     * Shared between the query callback and doPostUpgradeOperations. It stays 5000 when
     * replicate_version_allocation has no row.
     */
    long value = 5000;
    
    @Override
    public void doPreUpgradeOperations( Sql sql ) throws SQLException {
      sql.addQuery( "select highest_allocated_number as value from replicate_version_allocation", rs -> {
        if ( rs.next() ) {
          value = rs.getLong( 1 );
        }
      } );
      
      super.doPreUpgradeOperations(sql);
    }
    
    @Override
    public void doPostUpgradeOperations( Sql sql ) throws SQLException {
      // value is read when this statement string is built. A stored 12000 restarts the sequence at
      // 13000, while the unchanged default restarts it at 6000.
      sql.addExecute( "alter sequence replicate_version_sequence restart with " + (value + 1000) );
      super.doPostUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfAddedObjects() {
      return namesOfAddedObjects( "replicate_version_sequence" );
    }
    
    @Override
    public String[] getNamesOfRemovedObjects() {
      return namesOfRemovedObjects( "replicate_version_allocation" );
    }
  }
}
