/*
 * Replaces vds_site_account.basestation_random_id with a basestation_id reference. The pairs of
 * account id and random id are saved into a temporary table before the restructure, and the new
 * column starts null. Afterwards a basestation row is created for each random id not yet known,
 * accounts are linked by random id, and the temporary table is dropped. The pre- and post-upgrade
 * steps therefore have to share one session.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class MakeVdsSiteAccountReferenceBaseStation extends AbstractUpgrader {
	@Override
	public String[] getNamesOfRestructuredTables() {
		return super.namesOfRestructuredTables("vds_site_account");
	}
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return super.namesOfReconstrainedTables("vds_site_account");
	}

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		// Saves the random ids while the old column still exists.
		sql.addExecute("select id, basestation_random_id into temporary table vds_site_account_basestation_ids from vds_site_account "); 
		super.doPreUpgradeOperations(sql);
	}

	@Override
	public String getRenamedColumnName(Table newTable, Column newColumn) {
		// For vds_site_account.basestation_random_id this returns null instead of the inherited
		// answer, and other columns defer to AbstractUpgrader.
		if (newColumn.namesMatch(newTable, "vds_site_account", "basestation_random_id")) {
			return null;
		} else {
			return super.getRenamedColumnName(newTable, newColumn);
		}
	}
	
	@Override
	public String getNewColumnDefault(Table newTable, Column newColumn) {
		// Existing accounts start without a basestation, and the post-upgrade update sets the
		// link.
		if (newColumn.namesMatch(newTable, "vds_site_account", "basestation_id")) {
			return "null";
		} else {
			return super.getNewColumnDefault(newTable, newColumn);
		}
	}	
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		// Creates a non-local basestation for each distinct random id that is nonzero and not yet
		// in basestation. Each new row has wrong_uuid true and a uuid made of a fixed prefix plus
		// eight hex digits of the random id, so random id 42 ends in 0000002a.
		sql.addExecute("insert into basestation (id, version, random_id, uuid, wrong_uuid, local)"+
						" select "+HibernateEntity.NEXT_HIBERNATE_ID_SQL()+
						", 0, x.basestation_random_id, 'fa69414f-1036-499f-8e9f-1f8f' || lpad(to_hex(basestation_random_id),8,'0'), true, false from"+
						" (select distinct basestation_random_id from vds_site_account_basestation_ids) as x where x.basestation_random_id not in (select random_id from basestation) and x.basestation_random_id <> 0");
		
		// Links each account through its saved random id. An account whose random id matches no
		// basestation keeps a null basestation_id, for example 0 when no basestation has that
		// random id.
		sql.addExecute("update vds_site_account vsa set basestation_id = bs.id from vds_site_account_basestation_ids bids  "+
				" inner join basestation bs on bs.random_id = bids.basestation_random_id"+
				" where bids.id = vsa.id");
		
		// The table is dropped only after both statements above have read it.
		sql.addExecute("drop table vds_site_account_basestation_ids");
		
		super.doPostUpgradeOperations(sql);
	}
}
