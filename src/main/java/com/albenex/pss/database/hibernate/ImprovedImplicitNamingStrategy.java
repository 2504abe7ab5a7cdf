/*
 * Implicit naming strategy of the schema: the JPA-compliant names (entity_attribute collection
 * tables, owner_inverse join tables, attribute_id join columns), which the physical strategy then
 * writes in lower case with underscores.
 */
package com.albenex.pss.database.hibernate;

import org.hibernate.boot.model.naming.ImplicitNamingStrategyJpaCompliantImpl;

public class ImprovedImplicitNamingStrategy extends ImplicitNamingStrategyJpaCompliantImpl {
	private static final long serialVersionUID = 1L;

	public static final ImprovedImplicitNamingStrategy INSTANCE = new ImprovedImplicitNamingStrategy();

	protected ImprovedImplicitNamingStrategy() {
	}
}
