/*
 * PostgreSQL dialect with the column types of the schema: every string type is text, timestamps
 * and times carry no precision and binary data is bytea, so the generated DDL uses only the types
 * the schema validator allows.
 */
package com.albenex.pss.database.hibernate;

import static org.hibernate.type.SqlTypes.BLOB;
import static org.hibernate.type.SqlTypes.CHAR;
import static org.hibernate.type.SqlTypes.CLOB;
import static org.hibernate.type.SqlTypes.LONG32NVARCHAR;
import static org.hibernate.type.SqlTypes.LONG32VARCHAR;
import static org.hibernate.type.SqlTypes.LONGNVARCHAR;
import static org.hibernate.type.SqlTypes.LONGVARCHAR;
import static org.hibernate.type.SqlTypes.NCHAR;
import static org.hibernate.type.SqlTypes.NCLOB;
import static org.hibernate.type.SqlTypes.NVARCHAR;
import static org.hibernate.type.SqlTypes.TIME;
import static org.hibernate.type.SqlTypes.TIMESTAMP;
import static org.hibernate.type.SqlTypes.VARCHAR;

import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.hibernate.boot.model.TypeContributions;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.descriptor.jdbc.LongVarcharJdbcType;
import org.hibernate.type.descriptor.sql.internal.DdlTypeImpl;

public class PostgresExtendedSQLDialect extends PostgreSQLDialect implements DialectWithColumnType {

	public PostgresExtendedSQLDialect() {
		super();
	}

	public PostgresExtendedSQLDialect(DialectResolutionInfo info) {
		super(info);
	}

	@Override
	public String columnType(int sqlTypeCode) {
		return switch (sqlTypeCode) {
			case VARCHAR, NVARCHAR, LONGVARCHAR, LONGNVARCHAR, LONG32VARCHAR, LONG32NVARCHAR, CLOB, NCLOB, CHAR, NCHAR -> "text";
			case TIMESTAMP -> "timestamp";
			case TIME -> "time";
			case BLOB -> "bytea";
			default -> super.columnType(sqlTypeCode);
		};
	}

	/** The column type of {@link UuidUserType}'s own type code. */
	@Override
	protected void registerColumnTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
		super.registerColumnTypes(typeContributions, serviceRegistry);
		typeContributions.getTypeConfiguration().getDdlTypeRegistry()
				.addDescriptor(new DdlTypeImpl(UuidUserType.TYPE_UUID, "uuid", this));
	}

	/** CLOB values live in text columns here, so they are bound and read as strings, not as large objects. */
	@Override
	public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
		super.contributeTypes(typeContributions, serviceRegistry);
		typeContributions.getTypeConfiguration().getJdbcTypeRegistry().addDescriptor(CLOB, LongVarcharJdbcType.INSTANCE);
		typeContributions.getTypeConfiguration().getJdbcTypeRegistry().addDescriptor(NCLOB, LongVarcharJdbcType.INSTANCE);
	}
}
