/*
 * Looks up and bulk-deletes stored private keys by type through the shared DAO base. Single
 * lookups and the replication list use criteria queries, while bulk removal uses native SQL with
 * the types bound as integer ordinals.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.security.StoredPrivateKey_;

import java.util.List;
import java.util.Set;

import org.hibernate.type.StandardBasicTypes;

public class StoredPrivateKeyDao extends DAO<StoredPrivateKey> {

	public StoredPrivateKeyDao(DataSourceIdentity dataSourceIdentity) {
		super(StoredPrivateKey.class, dataSourceIdentity);
	}

	/**
	 * Compares the type column with the given type. With no ordering set, it returns the first of the
	 * keys that share the type, or null when there are none.
	 */
	public StoredPrivateKey find(StoredPrivateKeyType keyType) {
		List<StoredPrivateKey> keys  = getList(buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get(StoredPrivateKey_.type), keyType))
		));
		return keys.isEmpty() ? null : keys.get(0);
	}

	public List<StoredPrivateKey> getReplicatableKeys() {
		return getList(buildCriteriaQuery((builder, criteriaQuery, root, predicates)
				-> predicates.add(builder.equal(root.get(StoredPrivateKey_.type), StoredPrivateKeyType.ESTATE_BLE_KEY))));
	}

	/**
	 * Delete all private keys which are of certain types described in the corresponding enum
	 *
	 * @param types the type of private keys to be deleted
	 */
	public void deleteAllOfType(Set<StoredPrivateKeyType> types) {
		// The assert only runs when the JVM has assertions enabled; otherwise nothing here stops
		// an empty set from reaching the IN list.
		assert !types.isEmpty();
		SQLQuery<?> q = createSQLQuery("delete from private_key where type in ( :types )");
		q.setParameterList("types", getOrdinals(types), StandardBasicTypes.INTEGER);
		q.executeUpdate();
	}
}
