/*
 * DAO for the single SchemaInfo row; it adds nothing to SingletonDAO.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.DataSourceIdentity;

public class SchemaInfoDAO extends SingletonDAO<SchemaInfo> {

	public SchemaInfoDAO(DataSourceIdentity identity) {
		super(SchemaInfo.class, identity);
	}

}
