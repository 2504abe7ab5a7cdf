/*
 * Moves each user's RFID ids out of the rfid_id column of pss_user into rows of the
 * pss_user_rfid_id table. Before the restructure, the pre step saves the id and non-empty rfid_id
 * of each user into tmp_rfid_ids. Afterwards, the post step reads that table, splits each value
 * into a set of ids, drops the table and inserts one row per user and id. tmp_rfid_ids is the only
 * link between the two steps, so the pre step must run first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.MultiSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AddUserRfidIdTable extends AbstractUpgrader {

	@Override
	public void doPreUpgradeOperations(final Sql sql) throws SQLException {
		sql.addExecute(D.selectIntoTemporaryTable("tmp_rfid_ids", "id, rfid_id")
				+ " from pss_user where rfid_id <> ''");
		sql.addExecute(D.updateTempTableStats("tmp_rfid_ids"));
		super.doPreUpgradeOperations(sql);
	}

	@Override
	public void doPostUpgradeOperations(final Sql sql) throws SQLException {
		final MultiSet<Long, String> userToRfidId = new MultiSet<>();
		sql.addQuery("select id, rfid_id from " + D.tmpTable("tmp_rfid_ids"), rs -> {
			// Cleared at the start of the callback so that running the query again does not add
			// the pairs a second time.
			userToRfidId.clear();
			while (rs.next()) {
				final long userId = rs.getLong(1);
				final String rfidIdStr = rs.getString(2);
				final Set<String> rfidIdSet = PssUserOrGroup.splitRfidIds(rfidIdStr);
				// A value that splits into no ids is skipped, so that user gets no rows in the new
				// table.
				if (!rfidIdSet.isEmpty()) {
					userToRfidId.put(userId, rfidIdSet);
				}
			}
		});
		sql.addExecute("drop table " + D.tmpTable("tmp_rfid_ids"));
		sql.addBindingExecute("insert into pss_user_rfid_id (pss_user_id, rfid_id) values (?, ?)",
				new Sql.Binder() {
			private Iterator<Map.Entry<Long, String>> iterator;
			@Override
			public boolean next() {
				// The iterator is made on the first call rather than when the binder is built, so
				// it walks the pairs the query callback above has put in the set by then.
				if (iterator == null) {
					iterator = userToRfidId.flatEntryIterator();
				}
				return iterator.hasNext();
			}

			@Override
			public void bind(final PreparedStatement st) throws SQLException {
				final Map.Entry<Long, String> entry = iterator.next();
				st.setLong(1, entry.getKey());
				st.setString(2, entry.getValue());
			}
		});
		super.doPostUpgradeOperations(sql);
	}


	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("pss_user_rfid_id");
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("pss_user");
	}

	@Override
	public String getRenamedColumnName(final Table table, final Column column) {
		// Returning null here instead of deferring to the superclass gives the old
		// pss_user.rfid_id column no renamed counterpart; its values reach the new table through
		// tmp_rfid_ids.
		if (column.namesMatch(table, "pss_user", "rfid_id")) {
			return null;
		}
		return super.getRenamedColumnName(table, column);
	}
}
