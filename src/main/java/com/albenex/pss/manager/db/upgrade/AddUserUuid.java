/*
 * Fills the new pss_user.uuid column with a UUID derived from each user's username_lower value.
 * The constructor registers a new-UUID default for that column with the superclass. The pre step
 * collects each user's computed UUID into idToUuidMap, and the post step updates each row by id.
 * The map is the only link between the two steps, so both must run on the same instance.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("nls")
public class AddUserUuid extends SimpleUpgrader {

	private final HashMap<Long, UUID> idToUuidMap = new HashMap<>();

	public AddUserUuid() {
		super(DefaultValueSet.DefaultValueEntry.newUuid("pss_user", "uuid"));
	}

	@Override
	public void doPreUpgradeOperations(final Sql sql) throws SQLException {
		super.doPreUpgradeOperations(sql);
		// Cleared so that a repeated pre step starts from an empty map rather than keeping ids
		// from an earlier run.
		idToUuidMap.clear();
		sql.addQuery("select u.id, u.username_lower from pss_user u", rs -> {
			while (rs.next()) {
				final long id = rs.getLong(1);
				final String usernameLower = rs.getString(2);
				final UUID uuid = PssUserOrGroup.calculateUuidForUsernameLower(usernameLower);
				idToUuidMap.put(id, uuid);
			}
		});
	}

	@Override
	public void doPostUpgradeOperations(final Sql sql) throws SQLException {
		super.doPostUpgradeOperations(sql);
		sql.addBindingUpdate("update pss_user set uuid = ? where id = ?", new Sql.Binder() {
			private Iterator<Map.Entry<Long, UUID>> uuidIterator;

			@Override
			public boolean next() {
				if (uuidIterator == null) {
					// Made on the first call, so it walks the map as the pre-step query left it.
					uuidIterator = idToUuidMap.entrySet().iterator();
				}
				return uuidIterator.hasNext();
			}

			@Override
			public void bind(PreparedStatement st) throws SQLException {
				final Map.Entry<Long, UUID> entry = uuidIterator.next();
				// Parameter 1 is the uuid and parameter 2 the id, matching the order of the
				// placeholders in the update text.
				st.setObject(1, entry.getValue());
				st.setLong(2, entry.getKey());
			}
		});
	}


}
